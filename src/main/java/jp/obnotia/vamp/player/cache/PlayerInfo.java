package jp.obnotia.vamp.player.cache;

import java.io.Serializable;
import java.net.URL;

/**
 * Player settings that come with an ad, from its response headers. It travels to the player in
 * AdData, so every field is serializable.
 */
public final class PlayerInfo implements Serializable {
    private boolean soundEnabled = true;
    private int skipOffset = -1;
    private URL errorUrl;
    private int refreshTime;

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setSkipOffset(int skipOffset) {
        this.skipOffset = skipOffset;
    }

    public void setErrorUrl(URL errorUrl) {
        this.errorUrl = errorUrl;
    }

    public void setRefreshTime(int refreshTime) {
        this.refreshTime = refreshTime;
    }
}
