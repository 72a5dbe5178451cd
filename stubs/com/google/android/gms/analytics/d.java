// Stand-in for the analytics entry point: a(context) gives the instance, c() a new tracker.
package com.google.android.gms.analytics;

import android.content.Context;

public final class d {
    private static d instance;

    public static synchronized d a(Context context) {
        if (instance == null) {
            instance = new d();
        }
        return instance;
    }

    public Tracker c() {
        return new Tracker();
    }
}
