package jp.obnotia.vamp;

/**
 * Callbacks of one VAMP instance. The first argument is the placement id, the second the name of
 * the ad network that served the ad.
 */
public interface VAMPListener {
    void onReceive(String placementId, String adnwName);

    void onFailedToLoad(VAMPError error, String placementId);

    void onFailedToShow(VAMPError error, String placementId);

    void onComplete(String placementId, String adnwName);

    void onClose(String placementId, String adnwName, boolean completed);

    void onExpired(String placementId);

    void onOpen(String placementId, String adnwName);
}
