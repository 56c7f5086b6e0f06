package jp.obnotia.vamp;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Timer;

import jp.obnotia.vamp.log.AdvertisingIdLoader;

/**
 * One ad network of a mediation response: its name, the unit id it is loaded with, its weight and
 * its settings. The static helpers build the mediation request and read its response.
 */
public final class AdNetworkEntry {
    /**
     * Mediation endpoint. No server answers under this reserved name, so the request fails and the
     * load ends with SERVER_ERROR.
     */
    private static final String MEDIATION_URL = "https://mediation.example/v1/rewarded";

    private final String name;
    private final String unitId;
    private final int weight;
    private final JSONObject config;

    AdNetworkEntry(String name, String unitId, int weight, JSONObject config) {
        this.name = name;
        this.unitId = unitId;
        this.weight = weight;
        this.config = config != null ? config : new JSONObject();
    }

    public String getName() {
        return name;
    }

    public String getUnitId() {
        return unitId;
    }

    public int getWeight() {
        return weight;
    }

    public JSONObject getConfig() {
        return config;
    }

    /**
     * The ad id is taken from AdvertisingIdLoader when none is given, and left out when ad
     * tracking is limited; the app version is read from the package when none is given.
     */
    static String buildRequestUrl(Context context, String placementId, String adId, String appVersion,
                                  boolean testMode, VAMPPrivacySettings.ConsentStatus consent,
                                  VAMPPrivacySettings.ChildDirected childDirected,
                                  int width, int height, String orientation) throws Exception {
        if (adId == null) {
            adId = AdvertisingIdLoader.isLimitAdTrackingEnabled() ? "" : AdvertisingIdLoader.getAdvertisingId();
        }
        if (appVersion == null) {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (appVersion == null) {
                appVersion = "";
            }
        }

        return Uri.parse(MEDIATION_URL).buildUpon()
                .appendQueryParameter("placement", placementId)
                .appendQueryParameter("sdkv", VAMP.SDKVersion())
                .appendQueryParameter("os", "android")
                .appendQueryParameter("osv", Build.VERSION.RELEASE)
                .appendQueryParameter("model", Build.MODEL)
                .appendQueryParameter("app", context.getPackageName())
                .appendQueryParameter("appv", appVersion)
                .appendQueryParameter("adid", adId)
                .appendQueryParameter("test", testMode ? "1" : "0")
                .appendQueryParameter("consent", consent.name())
                .appendQueryParameter("child", childDirected.name())
                .appendQueryParameter("w", String.valueOf(width))
                .appendQueryParameter("h", String.valueOf(height))
                .appendQueryParameter("orientation", orientation)
                .build()
                .toString();
    }

    /**
     * Returns null when the body is not a JSON object.
     */
    static JSONObject parseResponse(String body) {
        if (body == null) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    static String createKey(String name, String unitId) {
        return name + ":" + unitId;
    }

    /**
     * Cancels the given timer, if any, and returns a new one whose thread does not keep the
     * process alive.
     */
    static Timer renewTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
        return new Timer(true);
    }
}
