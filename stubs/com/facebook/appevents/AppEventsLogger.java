// Stand-in for the Facebook app events logger: activateApp(context) marks the app activated.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {
    static boolean activated;

    public static void activateApp(Context context) {
        // Nothing is logged; the real call records an app activation event.
        activated = true;
    }
}
