package jp.obnotia.vamp;

/**
 * Per ad network progress of a load: one onLoadStart, then one onLoadResult, for each network
 * tried during mediation.
 */
public interface AdvancedListener {
    void onLoadStart(String adnwName, String placementId);

    void onLoadResult(String adnwName, boolean success, String placementId, String message);
}
