/*
 * Immutable record of a frequency cap at one moment: whether it is capped, impressions shown
 * against the limit, the window length and the time left. The constructor stores each argument
 * unchanged.
 */
package jp.obnotia.vamp;

/**
 * Snapshot of a placement's frequency cap.
 */
public final class VAMPFrequencyCappedStatus {
    private final boolean capped;
    private final int impressions;
    private final int impressionLimit;
    private final int timeLimit;
    private final int remainingTime;

    public VAMPFrequencyCappedStatus(boolean capped, int impressions, int impressionLimit, int timeLimit, int remainingTime) {
        this.capped = capped;
        this.impressions = impressions;
        this.impressionLimit = impressionLimit;
        this.timeLimit = timeLimit;
        this.remainingTime = remainingTime;
    }
}
