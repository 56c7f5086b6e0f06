package jp.obnotia.vamp.player.model;

/**
 * How far an ad's playback has got. TrackingAd compares states by this declaration order.
 */
public enum PlaybackState {
    NONE,
    IMPRESSION,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE,
}
