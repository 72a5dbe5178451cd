// Stand-in for the crash reporting start-up: with(context, kits) records the kits it was started with.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    static Object[] kits;

    /**
     * Starts no kit and returns void, unlike the real Fabric.with.
     */
    public static void with(Context context, Object... started) {
        kits = started;
    }
}
