package jp.obnotia.vamp.internal.model;

/**
 * The VAST tracking events a VastDocument keeps trackers for. PROGRESS trackers carry an offset.
 */
public enum VastEvent {
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE,
    PROGRESS,
}
