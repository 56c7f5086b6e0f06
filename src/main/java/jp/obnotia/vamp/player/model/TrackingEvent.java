package jp.obnotia.vamp.player.model;

/**
 * VAST tracking events. toString() gives the event attribute of the VAST Tracking element, which
 * is the key of TrackingAd's event trackers.
 */
public enum TrackingEvent {
    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    RESUME("resume");

    private final String vastName;

    TrackingEvent(String vastName) {
        this.vastName = vastName;
    }

    @Override
    public String toString() {
        return vastName;
    }
}
