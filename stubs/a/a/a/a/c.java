// Stand-in for the crash reporting start-up: a(context, kits) records the kits it was started with.
package a.a.a.a;

import android.content.Context;

public final class c {
    static Object[] kits;

    public static void a(Context context, Object... started) {
        kits = started;
    }
}
