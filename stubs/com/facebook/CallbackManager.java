// Stand-in for the Facebook SDK's callback manager interface: onActivityResult(requestCode, resultCode, data) takes an activity result.
package com.facebook;

import android.content.Intent;

/**
 * Lacks the real interface's nested Factory.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
