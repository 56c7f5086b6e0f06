package jp.obnotia.vamp.player.cache;

import java.net.URL;

import jp.obnotia.vamp.internal.model.VastEvent;
import jp.obnotia.vamp.util.format.OffsetFormat;

/**
 * One VAST tracking URL for an event. Progress trackers also carry an offset, a time or a
 * percentage of the total play time, at which they are due.
 */
public final class TrackingPoint {
    public enum State {
        PENDING,
        DONE,
    }

    private final VastEvent event;
    private final URL url;
    private final String offset;
    private State state = State.PENDING;

    public TrackingPoint(VastEvent event, URL url, String offset) {
        this.event = event;
        this.url = url;
        this.offset = offset;
    }

    public VastEvent getEvent() {
        return event;
    }

    public URL getUrl() {
        return url;
    }

    public String getOffset() {
        return offset;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isDone() {
        return state == State.DONE;
    }

    public void markDone() {
        state = State.DONE;
    }

    /**
     * For example "PROGRESS[00:00:05]", or "START" without an offset.
     */
    public String getLabel() {
        return offset != null ? event + "[" + offset + "]" : String.valueOf(event);
    }

    /**
     * position and total are in the same unit, milliseconds. A tracker without a readable offset
     * is never reached.
     */
    public boolean isReached(long position, float total) {
        if (OffsetFormat.isTime(offset)) {
            return position >= OffsetFormat.toMillis(offset);
        }
        if (OffsetFormat.isPercent(offset)) {
            float percent = Float.parseFloat(offset.replace("%", "").trim());
            return total > 0f && position >= total * percent / 100f;
        }
        return false;
    }
}
