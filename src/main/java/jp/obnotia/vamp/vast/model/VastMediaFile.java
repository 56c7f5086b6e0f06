/*
 * Mutable holder for one media file entry in a VAST response, filled through its setters. toString
 * formats the fields with the default locale. It calls url.toString(), so url must be set before
 * toString is used.
 */
package jp.obnotia.vamp.vast.model;

import java.io.Serializable;
import java.net.URL;
import java.util.Locale;

public final class VastMediaFile implements Serializable {
    private String id;
    private int width;
    private int height;
    private int bitrate;
    private String type;
    private URL url;

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setUrl(URL url) {
        this.url = url;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public final String toString() {
        return String.format(Locale.getDefault(), "type=%s bitrate=%d width=%d height=%d url=%s", type, bitrate, width, height, url.toString());
    }
}
