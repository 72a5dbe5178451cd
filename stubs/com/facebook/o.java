// Stand-in for the Facebook SDK's start-up: a(context) marks the SDK initialized.
package com.facebook;

import android.content.Context;

public final class o {
    static boolean initialized;

    public static void a(Context context) {
        initialized = true;
    }
}
