// Stand-in for the analytics entry point: getInstance(context) gives the instance, newTracker() a new tracker.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Takes no tracking id here, unlike the real newTracker.
     */
    public Tracker newTracker() {
        return new Tracker();
    }
}
