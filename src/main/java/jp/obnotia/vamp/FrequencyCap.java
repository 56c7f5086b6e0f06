package jp.obnotia.vamp;

/**
 * Impression cap of one placement: at most impressionLimit shows within timeLimit minutes,
 * counted from startTime, the time of the first show in the window.
 */
final class FrequencyCap {
    private int impressions = 0;
    private int impressionLimit = 0;
    private int timeLimit = 0;
    private long startTime = 0L;

    FrequencyCap() {
    }

    int getImpressions() {
        return impressions;
    }

    void setImpressions(int impressions) {
        this.impressions = impressions;
    }

    int getImpressionLimit() {
        return impressionLimit;
    }

    void setImpressionLimit(int impressionLimit) {
        this.impressionLimit = impressionLimit;
    }

    int getTimeLimit() {
        return timeLimit;
    }

    void setTimeLimit(int minutes) {
        this.timeLimit = minutes;
    }

    long getStartTime() {
        return startTime;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    boolean isActive() {
        return impressionLimit > 0 && timeLimit > 0;
    }

    boolean isCapped() {
        return isActive() && impressions >= impressionLimit && getRemainingTime() > 0;
    }

    /**
     * Whole minutes left in the window, rounded up; 0 when no window has started or it is over.
     */
    int getRemainingTime() {
        if (startTime <= 0L) {
            return 0;
        }
        long remaining = startTime + timeLimit * 60000L - System.currentTimeMillis();
        if (remaining <= 0L) {
            return 0;
        }
        return (int) ((remaining + 59999L) / 60000L);
    }
}
