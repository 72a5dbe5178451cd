// Stand-in for the Facebook app events logger: a(context) marks the app activated.
package com.facebook.a;

import android.content.Context;

public final class g {
    static boolean activated;

    public static void a(Context context) {
        activated = true;
    }
}
