// Stand-in for the Facebook SDK's start-up: sdkInitialize(context) marks the SDK initialized.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    static boolean initialized;

    public static void sdkInitialize(Context context) {
        // Only a flag is set; the real SDK loads its app settings.
        initialized = true;
    }
}
