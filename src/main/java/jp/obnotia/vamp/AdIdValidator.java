package jp.obnotia.vamp;

import android.app.Activity;

import jp.obnotia.vamp.log.AdvertisingIdLoader;
import jp.obnotia.vamp.log.QueryParams;

/**
 * An event an ad network adapter reports to its RewardedAd: the event code, the adapter name and,
 * for failures, the error and its details. The static isValid tells whether the advertising id
 * may be used for a placement.
 */
public final class AdIdValidator {
    private final int code;
    private final String adapterName;
    private final VAMPError error;
    private final QueryParams params;

    public AdIdValidator(int code, String adapterName) {
        this(code, adapterName, null, null);
    }

    public AdIdValidator(int code, String adapterName, VAMPError error) {
        this(code, adapterName, error, null);
    }

    public AdIdValidator(int code, String adapterName, VAMPError error, QueryParams params) {
        this.code = code;
        this.adapterName = adapterName;
        this.error = error;
        this.params = params != null ? params : new QueryParams();
    }

    public int getCode() {
        return code;
    }

    public String getAdapterName() {
        return adapterName;
    }

    public VAMPError getError() {
        return error;
    }

    public QueryParams getParams() {
        return params;
    }

    /**
     * True when the device has an advertising id and ad tracking is not limited.
     */
    static boolean isValid(String placementId, Activity activity) {
        return placementId != null && activity != null
                && !AdvertisingIdLoader.isLimitAdTrackingEnabled()
                && !AdvertisingIdLoader.getAdvertisingId().isEmpty();
    }
}
