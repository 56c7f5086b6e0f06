// Stand-in for Google Analytics v4 (not served on Maven Central; the service is shut down): hands out trackers, sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /** One instance per process. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A new tracker configured by the given XML resource (R.xml.*). */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
