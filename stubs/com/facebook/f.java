// Stand-in for the Facebook SDK's callback manager interface: a(requestCode, resultCode, data) takes an activity result.
package com.facebook;

import android.content.Intent;

public interface f {
    boolean a(int requestCode, int resultCode, Intent data);
}
