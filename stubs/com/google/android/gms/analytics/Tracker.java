// Stand-in for Google Analytics v4's Tracker (not served on Maven Central): keeps its settings, sends no hits.
package com.google.android.gms.analytics;

public class Tracker {
    private final int configResId;
    private boolean advertisingIdCollection;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }
}
