/*
 * Holds one media rendition of an ad as a serializable value filled through setters: type, codec,
 * bitrate, width, height and URL, with the numbers starting at 0 and the strings and URL at null.
 */
package jp.obnotia.vamp.player.model;

import java.io.Serializable;
import java.net.URL;
import java.util.Locale;

public final class MediaFile implements Serializable
{
    private int width = 0;
    private int height = 0;
    private int bitrate = 0;
    private String type;
    private String codec;
    private URL url;

    public final String getType()
    {
        return this.type;
    }

    public final void setBitrate(int paramInt)
    {
        this.bitrate = paramInt;
    }

    public final void setCodec(String paramString)
    {
        this.codec = paramString;
    }

    public final void setUrl(URL paramURL)
    {
        this.url = paramURL;
    }

    public final int getBitrate()
    {
        return this.bitrate;
    }

    public final void setWidth(int paramInt)
    {
        this.width = paramInt;
    }

    public final void setType(String paramString)
    {
        this.type = paramString;
    }

    public final int getWidth()
    {
        return this.width;
    }

    public final void setHeight(int paramInt)
    {
        this.height = paramInt;
    }

    public final int getHeight()
    {
        return this.height;
    }

    public final URL getUrl()
    {
        return this.url;
    }

    @Override
    public final String toString()
    {
        // The URL must be set first: url.toString() is called directly, so a null url throws
        // NullPointerException, while null type or zero numbers just print as they are. Numbers
        // are formatted under the default locale.
        return String.format(Locale.getDefault(), "type=%s bitrate=%d width=%d height=%d url=%s", new Object[] { this.type, Integer.valueOf(this.bitrate), Integer.valueOf(this.width), Integer.valueOf(this.height), this.url.toString() });
    }
}
