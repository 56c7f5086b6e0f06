package jp.obnotia.vamp;

/**
 * Settings shared by every VAMP instance of the process.
 */
public final class VAMPConfiguration {
    private static VAMPConfiguration instance;

    /**
     * Whether the user may close the video player before the video ends.
     */
    private boolean playerCancelable = false;

    private VAMPConfiguration() {
    }

    public static synchronized VAMPConfiguration getInstance() {
        if (instance == null) {
            instance = new VAMPConfiguration();
        }
        return instance;
    }

    public void setPlayerCancelable(boolean cancelable) {
        this.playerCancelable = cancelable;
    }
}
