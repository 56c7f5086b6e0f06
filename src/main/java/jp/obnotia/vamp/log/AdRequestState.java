/*
 * A serializable record of one ad request: its id, state, error, URL, body, title, label, host and
 * a creation timestamp. Each field has a plain getter or setter that does no checks, except that
 * requestId, url and title have both. String fields start empty rather than null, the error starts
 * null and the state starts at Idle.
 */
package jp.obnotia.vamp.log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.obnotia.vamp.VAMPError;

public final class AdRequestState implements Serializable {
    /**
     * Idle is the only constant and is also the starting state.
     */
    public enum State {
        Idle,
    }

    private String requestId = "";
    private State state = State.Idle;
    /**
     * Stays null until setError is called.
     */
    private VAMPError error;
    private String url = "";
    private String body = "";
    private String title = "";
    private String label = "";
    private String host = "";
    private String timestamp = "";

    public AdRequestState() {
        // Locale.US keeps the digits ASCII whatever the device locale is. The 'Z' is literal text,
        // so the next line is what makes the printed time really UTC.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Fixed once, when the object is built; there is no setter for it.
        this.timestamp = format.format(new Date());
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setError(VAMPError error) {
        this.error = error;
    }

    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return this.state;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return this.body;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public VAMPError getError() {
        return this.error;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getLabel() {
        return this.label;
    }

    public String getHost() {
        return this.host;
    }

    public String getTimestamp() {
        return this.timestamp;
    }
}
