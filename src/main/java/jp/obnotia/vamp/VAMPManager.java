/*
 * Runs the load-and-show cycle for one rewarded ad placement and keeps per-placement frequency
 * caps. load() checks requirements, waits for the user consent answer and then the advertising ID,
 * requests a mediation list over HTTP, builds one RewardedAd per network entry and loads them in
 * list order. The manager is the event listener of every ad it builds, so load, show, close and
 * failure callbacks drive a state machine (IDLE, LOADING, LOADED, SHOWING) that returns to IDLE
 * whenever the manager resets. Caps live in a static map shared by all managers, guarded by lock
 * and mirrored in SharedPreferences. loadPlacement has to run before load, because load rejects a
 * missing placementId.
 */
package jp.obnotia.vamp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.obnotia.vamp.log.AdvertisingIdLoader;
import jp.obnotia.vamp.log.AppLogger;
import jp.obnotia.vamp.log.HttpExecutor;
import jp.obnotia.vamp.log.HttpUrlConnectionTask;
import jp.obnotia.vamp.log.NetworkUtil;
import jp.obnotia.vamp.log.QueryParams;
import jp.obnotia.vamp.mediation.adnw.RewardedAd;

class VAMPManager implements RewardedAd.EventListener {

    /**
     * Fires on the Timer's thread and posts the expiry to a Handler, so expire runs on the thread
     * that built the task rather than on the timer thread.
     */
    private static class ExpirationTimerTask extends TimerTask {

        /**
         * Handler() binds to the Looper of the constructing thread, which is the thread running
         * onLoadSuccess; on a thread without a Looper this constructor throws.
         */
        private Handler handler = new Handler();
        /**
         * Held weakly so a scheduled task does not keep a discarded manager reachable; if the
         * manager is gone, the posted runnable only cancels the task.
         */
        private WeakReference<VAMPManager> managerRef;

        ExpirationTimerTask(VAMPManager manager) {
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void run() {
            // Captured so the posted runnable can cancel this outer task; the anonymous Runnable's
            // own this is a different object.
            final ExpirationTimerTask timerTask = this;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VAMPManager manager = managerRef.get();
                    if (manager != null) {
                        AppLogger.info("Expired.");
                        manager.expire("VAMP");
                    }
                    // Cancellation happens whether or not the manager still exists, so the
                    // one-shot task cannot run again.
                    timerTask.cancel();
                }
            });
        }
    }

    /**
     * Every call in this class passes the manager's placementId as str and the network name in the
     * parameter called placementId; onStateChanged receives the old state first, then the new one.
     */
    interface VAMPManagerListener {
        void onOpened(String str, String placementId);
        void onClosed(String str, String placementId, boolean completed);
        void onCompleted(String str, String placementId);
        void onFailed(String str, String placementId, VAMPError vampError, QueryParams queryParams);
        void onExpired(String str, String placementId);
        void onStartLoading(String str, String placementId);
        void onLoadSuccess(String str, String placementId);
        void onLoadFailure(String str, String placementId, VAMPError vampError, QueryParams queryParams);
        void onReportImpression(String str, String placementId);
        void onStateChanged(VAMPState vampState, VAMPState vampState2);
    }

    /**
     * The declaration order matters: setState allows a move only to the next ordinal or back to
     * IDLE.
     */
    enum VAMPState {
        IDLE,
        LOADING,
        LOADED,
        SHOWING,
    }

    private static final String VAMP_PREFERENCE_NAME = "jp.obnotia.vamp";
    /**
     * Seconds each ad network may take to load; setMediationTimeout clamps it to 5..60, and load
     * multiplies it by 1000 for RewardedAd.
     */
    static int mediationTimeout = 15;
    /**
     * Written under lock by the consent callback in load and read later in the same request when
     * choosing consent status and URL.
     */
    static boolean consentRequired = false;
    /**
     * Guards writes to frequencyCaps and to consentRequired, shared by every manager instance.
     */
    static final Object lock = new Object();
    /**
     * Keyed by the trimmed placementId; because it is static, a cap set for a placement applies to
     * every manager using that id.
     */
    private static HashMap<String, FrequencyCap> frequencyCaps = new HashMap<>();
    /**
     * Builds SharedPreferences keys such as "impression.abc" for placement "abc".
     */
    private static String joinKey(String str, String str2) {
        return str + "." + str2;
    }

    Activity activity;
    private VAMPManagerListener listener;
    String placementId;
    VAMPState state = VAMPState.IDLE;
    ArrayList<RewardedAd> ads = new ArrayList<>();
    /**
     * Position in ads of the network currently being loaded or shown; load's success path sets it
     * to 0 and onLoadFailure advances it.
     */
    int currentAdIndex = 0;
    private Timer expirationTimer = null;
    private ExpirationTimerTask expirationTask = null;

    VAMPManager(Activity activity, VAMPManagerListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Clamps to 5..60 seconds: 3 becomes 5, 90 becomes 60, 30 stays 30.
     */
    static void setMediationTimeout(int seconds) {
        mediationTimeout = Math.max(5, seconds);
        mediationTimeout = Math.min(mediationTimeout, 60);
    }

    /**
     * Removes every key in the preference file, not only frequency cap keys, then empties the
     * in-memory map so the next loadPlacement starts from new caps; mode 0 is
     * Context.MODE_PRIVATE.
     */
    static void clearAllFrequencyCap(Context context) {
        if (context == null) {
            AppLogger.error("context is null.");
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(VAMP_PREFERENCE_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();

        Map<String, ?> map = preferences.getAll();

        // With no stored keys the editor is dropped without apply, since there is nothing to
        // remove.
        if (map.size() > 0) {
            for (String key : map.keySet()) {
                editor.remove(key);
            }

            editor.apply();
        }

        synchronized (lock) {
            frequencyCaps.clear();
        }
    }

    /**
     * Deletes the four stored values of one trimmed placement and drops its cached cap, so the
     * next loadPlacement creates a new one from empty preferences.
     */
    static void clearFrequencyCap(Context context, String placementId) {
        if (context == null) {
            AppLogger.error("context is null");
            return;
        }

        if (placementId == null) {
            AppLogger.error("placementId is null.");
            return;
        }

        placementId = placementId.trim();

        if (placementId.isEmpty()) {
            AppLogger.error("placementId is empty.");
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(VAMP_PREFERENCE_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(joinKey("frequencycap/impressions", placementId));
        editor.remove(joinKey("frequencycap/timelimit", placementId));
        editor.remove(joinKey("frequencycap/starttime", placementId));
        editor.remove(joinKey("impression", placementId));
        editor.apply();

        synchronized (lock) {
            frequencyCaps.remove(placementId);
        }
    }

    /**
     * Stores limits only in memory; show writes them to preferences the next time it finds the cap
     * active. Example: setFrequencyCap("p", 3, 60) allows three impressions per 60 minutes.
     */
    static void setFrequencyCap(String placementId, int impressions, int minutes) {
        if (placementId == null) {
            AppLogger.error("placementId is null.");
            return;
        }

        placementId = placementId.trim();

        if (placementId.isEmpty()) {
            AppLogger.error("placementId is empty.");
            return;
        }

        if (impressions <= 0) {
            AppLogger.error("impressions must not be less than 1.");
            return;
        }

        // 60 * 24 = 1440, the number of minutes in a day, is the largest window accepted.
        if (minutes <= 0 || minutes > (60 * 24)) {
            AppLogger.error("minutes must be an integer between 1 and 1440.");
            return;
        }

        FrequencyCap frequencyCap = frequencyCaps.get(placementId);
        // The refusal depends on the impression count, not on the limit, so a cap that has limits
        // but no impressions yet can still be overwritten.
        if (frequencyCap != null) {
            if (frequencyCap.getImpressions() > 0) {
                AppLogger.error("FrequencyCap has already been set. Please call clearFrequencyCap method before call this method.");
                return;
            }
        } else {
            frequencyCap = new FrequencyCap();
        }

        synchronized (lock) {
            frequencyCap.setImpressionLimit(impressions);
            frequencyCap.setTimeLimit(minutes);
            frequencyCaps.put(placementId, frequencyCap);
            new StringBuilder()
                    .append("setFrequencyCap succeed. ")
                    .append("impressionLimit:").append(frequencyCap.getImpressionLimit())
                    .append(" ")
                    .append("timeLimit:").append(frequencyCap.getTimeLimit());
            AppLogger.debug();
        }
    }

    /**
     * Examples: LOADING to LOADED (ordinal 1 to 2) goes through, SHOWING to IDLE goes through,
     * IDLE to LOADED is dropped silently. The listener hears the change before the state field is
     * updated.
     */
    private void setState(VAMPState vampState) {
        VAMPState tmpState = this.state;

        if (vampState == tmpState) {
            return;
        }

        if (vampState == VAMPState.IDLE || vampState.ordinal() == tmpState.ordinal() + 1) {
            if (this.listener != null) {
                this.listener.onStateChanged(tmpState, vampState);
            }
            this.state = vampState;
        }
    }

    /**
     * Tests run in a fixed order and the first failing one sets the error; reporting goes through
     * onFail, which also resets the manager and releases any ads.
     */
    private boolean checkRequirements(Activity activity, String placementId) {
        String str;
        VAMPError error;
        QueryParams errorParams = new QueryParams();
        if (Build.VERSION.SDK_INT < VAMP.SupportedOSVersion()) {
            str = "Supported API is " + VAMP.SupportedOSVersion() + " or higher.";
            AppLogger.error(str);
            error = VAMPError.NOT_SUPPORTED_OS_VERSION;
        } else if (activity == null) {
            str = "VAMP must have activity instance.";
            AppLogger.error(str);
            error = VAMPError.INVALID_PARAMETER;
        } else if (activity.isFinishing()) {
            str = "Parent activity of VAMP have finished.";
            AppLogger.error(str);
            error = VAMPError.INVALID_PARAMETER;
        } else if (activity.checkCallingOrSelfPermission("android.permission.INTERNET") != 0 || activity.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != 0) {
            str = "android.permission.INTERNET or android.permission.ACCESS_NETWORK_STATE missing in AndroidManifest.";
            AppLogger.error(str);
            error = VAMPError.SETTING_ERROR;
        } else if (!NetworkUtil.isConnected(activity)) {
            str = "Need network connection.";
            AppLogger.error(str);
            error = VAMPError.NEED_CONNECTION;
        } else if (!AdvertisingIdLoader.isAvailable()) {
            str = "Please get the Google Play services SDK to show ads.";
            AppLogger.error(str);
            error = VAMPError.SETTING_ERROR;
        } else if (placementId == null || placementId.isEmpty()) {
            str = "locationId is not set.";
            AppLogger.error(str);
            error = VAMPError.INVALID_PARAMETER;
        } else {
            return true;
        }

        onFail("VAMP", error, errorParams.addParam(str));
        return false;
    }

    /**
     * Returns false only when index is past the end of ads; a true result does not mean the ad is
     * loaded. A ready ad succeeds at once through onLoadSuccess, otherwise the method only logs
     * and leaves the outcome to the ad's onLoadSuccess or onLoadFailure callbacks.
     */
    private boolean loadAd(int index) {
        if (index >= this.ads.size()) {
            return false;
        }

        RewardedAd ad = this.ads.get(index);
        String network = ad.getName();

        AppLogger.debug(String.format("Start loading %s. [%s]", new Object[]{network, ad.isReady() ? "READY" : "NOT READY"}));
        // Fired before the ready test so a listener always sees a start event before the success
        // event for the same network.
        onLoadStart(network);

        if (ad.isReady()) {
            onLoadSuccess(network);
        } else {
            AppLogger.info(String.format("Load %s. [%s]", network, Boolean.valueOf(ad.isLoading())));
        }
        return true;
    }

    private static boolean isLoading(VAMPState vampState) {
        return vampState == VAMPState.LOADING;
    }

    /**
     * Zeroes the impression count and start time in memory only; limits stay, and preferences keep
     * their old values until show or onShowStart writes them again.
     */
    static void resetFrequencyCap(String placementId) {
        if (placementId == null) {
            AppLogger.error("placementId is null.");
            return;
        }

        placementId = placementId.trim();

        if (placementId.isEmpty()) {
            AppLogger.error("placementId is empty.");
            return;
        }

        FrequencyCap frequencyCap = frequencyCaps.get(placementId);
        synchronized (lock) {
            if (frequencyCap != null) {
                frequencyCap.setImpressions(0);
                frequencyCap.setStartTime(0L);
            }
        }
    }

    /**
     * Returns null for a null id and an all-zero, uncapped status when no cap exists or it is not
     * active; the minute field called hasPassedMinute receives the time limit.
     */
    static VAMPFrequencyCappedStatus getFrequencyCapStatus(String placementId) {
        if (placementId == null) {
            AppLogger.error("placementId is null.");
            return null;
        }

        placementId = placementId.trim();
        FrequencyCap frequencyCap = frequencyCaps.get(placementId);

        if (frequencyCap == null || !frequencyCap.isActive()) {
            return new VAMPFrequencyCappedStatus(false, 0, 0, 0, 0);
        }

        boolean isFrequencyCapped = frequencyCap.isCapped();
        int numberOfImpression = frequencyCap.getImpressions();
        int numberOfMaxImpression = frequencyCap.getImpressionLimit();
        int hasPassedMinute = frequencyCap.getTimeLimit();
        int remainingMinute = frequencyCap.getRemainingTime();

        // Once the window has run out the count is reported as 0, matching the reset that show
        // performs before capping.
        if (remainingMinute <= 0) {
            numberOfImpression = 0;
        }

        return new VAMPFrequencyCappedStatus(
                isFrequencyCapped,
                numberOfImpression,
                numberOfMaxImpression,
                hasPassedMinute,
                remainingMinute
        );
    }

    /**
     * Used after failure, close and expiry; the listener is told about the move to IDLE before the
     * ads are released and the timer is cancelled.
     */
    private void reset() {
        setState(VAMPState.IDLE);
        releaseAds();
        cancelExpirationTimer();
    }

    /**
     * Calls release on each ad and empties the list; currentAdIndex is left as it is, so isReady
     * and the posted show runnable see an index at or past the empty list's end.
     */
    final void releaseAds() {
        for (RewardedAd ad : this.ads) {
            ad.release();
        }
        this.ads.clear();
    }

    /**
     * Cancelling the Timer discards any scheduled task; both fields are cleared so onLoadSuccess
     * builds a new pair.
     */
    private void cancelExpirationTimer() {
        if (this.expirationTimer != null) {
            this.expirationTimer.cancel();
            this.expirationTimer = null;
        }
        if (this.expirationTask != null) {
            this.expirationTask.cancel();
            this.expirationTask = null;
        }
    }

    /**
     * Trims and stores the placement id, then with an activity present makes sure a cap object
     * exists and replaces its four values with the stored ones, each defaulting to 0 when not
     * stored.
     */
    final void loadPlacement(String placementId) {
        if (placementId == null) {
            AppLogger.error("locationId is null.");
        } else {
            this.placementId = placementId.trim();
            if (this.activity != null) {
                FrequencyCap frequencyCap = frequencyCaps.get(this.placementId);
                SharedPreferences preferences = activity.getSharedPreferences(VAMP_PREFERENCE_NAME, 0);
                synchronized (lock) {
                    if (frequencyCap == null) {
                        frequencyCap = new FrequencyCap();
                        frequencyCaps.put(this.placementId, frequencyCap);
                    }

                    if (preferences != null) {
                        frequencyCap.setImpressionLimit(
                                preferences.getInt(joinKey("frequencycap/impressions", this.placementId), 0)
                        );

                        frequencyCap.setTimeLimit(
                                preferences.getInt(joinKey("frequencycap/timelimit", this.placementId), 0)
                        );

                        frequencyCap.setImpressions(
                                preferences.getInt(joinKey("impression", this.placementId), 0)
                        );

                        frequencyCap.setStartTime(
                                preferences.getLong(joinKey("frequencycap/starttime", this.placementId), 0L)
                        );

                        new StringBuilder()
                                .append("VAMP Preference has been loaded. ")
                                .append("frequencyCapImpression:").append(frequencyCap.getImpressionLimit()).append(" ")
                                .append("frequencyCapTimeLimit:").append(frequencyCap.getTimeLimit()).append(" ")
                                .append("impression:").append(frequencyCap.getImpressions()).append(" ")
                                .append("frequencyCapStartTime:").append(frequencyCap.getStartTime());
                        AppLogger.debug();
                    }
                }
            }
        }
    }

    /**
     * True only in LOADED with the current index inside ads and that ad reporting ready.
     */
    final boolean isReady() {
        if (this.state != VAMPState.LOADED || this.currentAdIndex >= this.ads.size() || this.currentAdIndex < 0) {
            return false;
        }

        RewardedAd ad = this.ads.get(this.currentAdIndex);
        return ad != null && ad.isReady();
    }

    /**
     * Ignored while LOADING or SHOWING; from LOADED it first drops to IDLE. The request then runs
     * asynchronously: consent answer, advertising ID, HTTP request, ad construction, and finally
     * loadAd(0).
     */
    final void load() {
        if (this.state == VAMPState.LOADING) {
            AppLogger.debug("Loading has already been called. The current vampState is LOADING.");
            return;
        }

        if (this.state == VAMPState.SHOWING) {
            AppLogger.debug("Loading has already been called. The current vampState is SHOWING.");
            return;
        }

        // setState only allows forward steps by one, so the state is brought back to IDLE first to
        // allow the later move to LOADING.
        setState(VAMPState.IDLE);

        if (!checkRequirements(this.activity, this.placementId)) {
            return;
        }

        VAMPPrivacySettings.requestUserConsent(this.activity, new VAMPPrivacySettings.UserConsentListener() {
            @Override
            public void onRequired(final boolean required) {
                synchronized (lock) {
                    consentRequired = required;
                }

                AdvertisingIdLoader.load(activity, new AdvertisingIdLoader.AdvertisingIdListener() {
                    @Override
                    public void onLoaded(AdvertisingIdClient.Info info) {
                        AppLogger.info("Start requestAd.");

                        // Until this point the state is still IDLE, so the LOADING guard in load
                        // does not apply to calls made while consent or the advertising ID is
                        // pending.
                        setState(VAMPState.LOADING);
                        final boolean isTestMode = VAMP.isTestMode();
                        String orientation = "";
                        int screenWidth = 0;
                        int screenHeight = 0;

                        if (activity != null) {
                            Resources resources = activity.getResources();
                            DisplayMetrics metrics = resources.getDisplayMetrics();
                            float density = metrics.density;
                            // Converts pixels to density-independent units with rounding: 1080 px
                            // at density 2.625 gives 411.43 + 0.5, truncated to 411.
                            screenWidth = (int)((float)metrics.widthPixels / density + 0.5f);
                            screenHeight = (int)((float)metrics.heightPixels / density + 0.5f);
                            int currentOrientation = resources.getConfiguration().orientation;
                            // Any orientation other than landscape or portrait, such as undefined,
                            // is sent as an empty string.
                            orientation =
                                    currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" :
                                    currentOrientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "";
                        }

                        // When consent is required the request reports DENIED; otherwise it
                        // reports UNKNOWN.
                        VAMPPrivacySettings.ConsentStatus consent = consentRequired
                                ? VAMPPrivacySettings.ConsentStatus.DENIED
                                : VAMPPrivacySettings.ConsentStatus.UNKNOWN;
                        VAMPPrivacySettings.ChildDirected child = VAMPPrivacySettings.getChildDirected();

                        // An explicit ChildDirected.TRUE is kept; otherwise an under-age answer of
                        // TRUE or FALSE overrides it, and any other answer leaves the current
                        // value.
                        if (child != VAMPPrivacySettings.ChildDirected.TRUE) {
                            child = VAMPPrivacySettings.underAgeOfConsent()
                                    == VAMPPrivacySettings.UnderAgeOfConsent.TRUE
                                    ? VAMPPrivacySettings.ChildDirected.TRUE
                                    : VAMPPrivacySettings.underAgeOfConsent() == VAMPPrivacySettings.UnderAgeOfConsent.FALSE
                                    ? VAMPPrivacySettings.ChildDirected.FALSE : child;
                        }

                        String url;

                        // The normal request URL is built when consent is not required or
                        // AdIdValidator rejects the placement; when consent is required and the
                        // placement is valid, the request goes to a per-placement JSON address.
                        if (!consentRequired || !AdIdValidator.isValid(placementId, activity)) {
                            try {
                                url = AdNetworkEntry.buildRequestUrl(
                                        activity, placementId, null, null,
                                        isTestMode, consent, child,
                                        screenWidth, screenHeight,
                                        orientation
                                );
                            } catch (Exception ex) {
                                // Any exception while building the URL ends the load with UNKNOWN
                                // and resets the manager.
                                onFail("VAMP", VAMPError.UNKNOWN, new QueryParams());
                                return;
                            }
                        } else if (!AdIdValidator.isValid(placementId, activity)) {
                            url = null;
                        } else {
                            url = String.format(
                                    "https://adid-cdn.example/adid/%s.json",
                                    placementId
                            );
                        }

                        new StringBuilder()
                                .append("requestAd() ")
                                .append(url);
                        AppLogger.debug();

                        // A cancelled request reaches onCancelled, which does nothing, so the
                        // state is left as it was.
                        HttpExecutor.execute(new HttpUrlConnectionTask(url, new HttpUrlConnectionTask.Callback() {

                                    @Override
                                    public void onSuccess(int statusCode, String response) {
                                        AppLogger.info("HTTP request succeeded.");

                                        // Only 200 counts as success; for example a 204 ends the
                                        // load with SERVER_ERROR and the code in the params.
                                        if (statusCode != 200) {
                                            AppLogger.error("responseCode:" + statusCode);
                                            onFail("VAMP", VAMPError.SERVER_ERROR, new QueryParams().addParam("HTTP response code " + statusCode));
                                            return;
                                        }

                                        MediationResponse mediationResponse = new MediationResponse(AdNetworkEntry.parseResponse(response));

                                        if (mediationResponse.isInvalid()) {
                                            String str = new StringBuilder()
                                                    .append("Received response is not mediation.")
                                                    .append(" [PlacementId:").append(placementId).append("]")
                                                    .toString();

                                            AppLogger.error(str);
                                            onFail("VAMP", VAMPError.SERVER_ERROR, new QueryParams().addParam(str));
                                            return;
                                        }

                                        if (mediationResponse.isNoAd()) {
                                            AppLogger.info("Received NoAd.");
                                            onFail("VAMP", VAMPError.NO_ADNETWORK, new QueryParams());
                                            return;
                                        }

                                        // Ads from an earlier load are released before the new
                                        // list is built, and the index restarts so mediation
                                        // begins at the first entry.
                                        releaseAds();
                                        currentAdIndex = 0;
                                        // For the default 15 seconds each ad gets 15000 ms; the
                                        // 60-second ceiling keeps this far below int overflow.
                                        long timeout = VAMPManager.mediationTimeout * 1000;
                                        ArrayList<String> adNames = new ArrayList<>(mediationResponse.getAdNetworks().size());
                                        ArrayList<String> debugTexts = new ArrayList<>(mediationResponse.getAdNetworks().size());

                                        for (AdNetworkEntry entry : mediationResponse.getAdNetworks()) {
                                            RewardedAd ad;
                                            try {
                                                ad = new RewardedAd.Builder(activity, entry)
                                                        .setEventListener(VAMPManager.this)
                                                        .setTimeout(timeout)
                                                        .build();
                                            } catch (RewardedAd.BuildErrorException ex) {
                                                AppLogger.error(ex.getMessage());
                                                continue;
                                            }

                                            String name = ad.getName();

                                            adNames.add(AdNetworkEntry.createKey(name, entry.getUnitId()));
                                            debugTexts.add(new StringBuilder()
                                                    .append("(")
                                                    .append(name).append(" ")
                                                    .append("weight:").append(entry.getWeight()).append(" ")
                                                    .append("ready:").append(ad.isReady())
                                                    .append(")")
                                                    .toString()
                                            );

                                            ads.add(ad);
                                        }

                                        // Joins the per-ad descriptions with commas and no
                                        // trailing separator.
                                        StringBuilder debugSb = new StringBuilder();
                                        int length = debugTexts.size();

                                        for (int i = 0; i < length; i++) {
                                            debugSb.append(debugTexts.get(i));
                                            if (i < length - 1) debugSb.append(",");
                                        }

                                        AppLogger.info(debugSb.toString());

                                        // loadAd(0) fails only when ads is empty, meaning no entry
                                        // could be built.
                                        if (!loadAd(currentAdIndex)) {
                                            onFail("VAMP", VAMPError.NO_ADSTOCK, new QueryParams().addParam("startMediation failed."));
                                        }
                                    }

                                    @Override
                                    public void onError(Exception ex, int statusCode, String response) {
                                        AppLogger.warn("HTTP request failed.");
                                        onFail("VAMP", VAMPError.SERVER_ERROR, new QueryParams().addParam("HTTP request failed."));
                                    }

                                    @Override
                                    public void onCancelled() {
                                    }
                                }), new String[0]);
                    }
                });
            }
        });
    }

    /**
     * The listener hears about expiry only while LOADED; the reset happens in every state.
     */
    final void expire(String networkName) {
        if (listener != null && this.state == VAMPState.LOADED) {
            listener.onExpired(placementId, networkName);
        }

        reset();
    }

    /**
     * Checks readiness and the frequency cap, sets SHOWING, then posts the actual show to the main
     * thread. A true result means the show was scheduled; the opening is reported through
     * onShowStart.
     */
    final boolean show() {
        if (!isReady() || this.currentAdIndex >= this.ads.size()) {
            onFail("VAMP", VAMPError.NOT_LOADED_AD, new QueryParams());
            return false;
        }

        if (this.activity != null && !this.activity.isFinishing()) {
            FrequencyCap frequencyCap = frequencyCaps.get(this.placementId);

            // When the cap window has run out, count and start time restart at 0 before the cap
            // test, so an expired window never blocks a show.
            if (frequencyCap != null && frequencyCap.isActive()) {
                synchronized (VAMPManager.lock) {
                    if (frequencyCap.getRemainingTime() <= 0) {
                        frequencyCap.setImpressions(0);
                        frequencyCap.setStartTime(0L);
                    }
                }

                if (activity != null) {
                    // All four cap values are written here, which is where limits set by
                    // setFrequencyCap first reach preferences for loadPlacement to restore.
                    SharedPreferences preferences = activity.getSharedPreferences(VAMP_PREFERENCE_NAME, 0);
                    SharedPreferences.Editor editor = preferences.edit();

                    if (editor != null) {
                        editor.putInt(joinKey("impression", placementId), frequencyCap.getImpressions());
                        editor.putInt(joinKey("frequencycap/timelimit", placementId), frequencyCap.getTimeLimit());
                        editor.putInt(joinKey("frequencycap/impressions", placementId), frequencyCap.getImpressionLimit());
                        editor.putLong(joinKey("frequencycap/starttime", placementId), frequencyCap.getStartTime());
                        editor.apply();
                    }
                }

                // A capped show goes through onFail, which resets the manager and releases the
                // ads, so a new load is needed before the next show.
                if (frequencyCap.isCapped()) {
                    AppLogger.info("Frequency capped.");
                    onFail("VAMP", VAMPError.FREQUENCY_CAPPED, new QueryParams().addParam("Frequency capped."));
                    return false;
                }
            }

            // SHOWING is set before the network test; if that test fails, onFail moves the state
            // back to IDLE.
            setState(VAMPState.SHOWING);
            new StringBuilder()
                    .append("VAMPManager#show ")
                    .append(activity.toString());
            AppLogger.debug();

            if (!NetworkUtil.isConnected(activity)) {
                AppLogger.error("Need network connection.");
                onFail("VAMP", VAMPError.NEED_CONNECTION, new QueryParams().addParam("Need network connection."));
                return false;
            } else {
                final VAMPManager manager = this;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The index is checked again because a reset between posting and running
                        // empties ads.
                        if (manager.currentAdIndex >= manager.ads.size()) {
                            return;
                        }

                        // The expiry timer is cancelled just before the ad is shown, so it cannot
                        // expire an ad on screen.
                        manager.cancelExpirationTimer();
                        manager.ads.get(manager.currentAdIndex).show(manager.activity);
                    }
                });
                return true;
            }
        } else {
            AppLogger.error("activity is null or finishing.");
            onFail("VAMP", VAMPError.INVALID_PARAMETER, new QueryParams().addParam("activity is null or finishing."));
            return false;
        }
    }

    /**
     * Forwards the close with the completion flag and then resets, which releases the ads and
     * returns to IDLE.
     */
    @Override
    public void onClose(String networkName, boolean completed) {
        if (listener != null) {
            listener.onClosed(placementId, networkName, completed);
        }

        reset();
    }

    @Override
    public void onComplete(String networkName) {
        if (listener == null) return;

        // IDLE is accepted so that a completion arriving after onClose has reset the state is
        // still forwarded.
        if (state == VAMPState.SHOWING || state == VAMPState.IDLE) {
            listener.onCompleted(placementId, networkName);
        }
    }

    @Override
    public void onFail(String networkName, VAMPError error, QueryParams queryParams) {
        if (listener != null) {
            listener.onFailed(placementId, networkName, error, queryParams);
        }

        reset();
    }

    @Override
    public void onImpression(String networkName) {
        // Impressions are forwarded only while SHOWING, so one reported after a reset is dropped.
        if (listener != null && state == VAMPState.SHOWING) {
            listener.onReportImpression(placementId, networkName);
        }
    }

    @Override
    public void onLoadFailure(String networkName, VAMPError error, QueryParams queryParams) {
        if (listener != null && isLoading(state)) {
            listener.onLoadFailure(placementId, networkName, error, queryParams);
        }

        // On a timeout the scan starts after the current ad and stops at the first one whose
        // isUnavailable() is false; -1 marks that none is left and ends mediation with
        // MEDIATION_TIMEOUT.
        if (error == VAMPError.MEDIATION_TIMEOUT) {
            ArrayList<RewardedAd> ads = this.ads;
            int index = this.currentAdIndex;

            while (true) {
                index++;
                if (index >= ads.size()) {
                    index = -1;
                    break;
                }

                if (!ads.get(index).isUnavailable()) {
                    break;
                }
            }

            if (index != -1) {
                this.currentAdIndex = index;
                loadAd(index);
            } else {
                onFail("VAMP", VAMPError.MEDIATION_TIMEOUT, new QueryParams());
            }
        } else {
            // Unlike the timeout branch, this path is ignored unless LOADING and moves to the next
            // ad without consulting isUnavailable.
            if (this.state != VAMPState.LOADING) {
                AppLogger.info("LoadFailed called. The current vampState is not LOADING.");
                return;
            }

            // Pre-increment advances the index before loading; with three ads, a failure at index
            // 2 tries index 3, loadAd returns false and the load ends with NO_ADSTOCK.
            if (!loadAd(++this.currentAdIndex)) {
                onFail("VAMP", VAMPError.NO_ADSTOCK, new QueryParams().addParam("Failed to all adnetwork."));
            }
        }
    }

    /**
     * Called from loadAd for each ad tried; the listener hears it only while LOADING.
     */
    public void onLoadStart(String networkName) {
        if (listener != null && state == VAMPState.LOADING) {
            listener.onStartLoading(placementId, networkName);
        }
    }

    @Override
    public void onLoadSuccess(String networkName) {
        // The listener is told only while LOADING; setState below likewise moves to LOADED only
        // from LOADING, yet the expiry timer is restarted in any state.
        if (listener != null && isLoading(state)) {
            listener.onLoadSuccess(placementId, networkName);
        }

        setState(VAMPState.LOADED);
        cancelExpirationTimer();
        // cancelExpirationTimer has just cleared the field, so renewTimer always receives null
        // here.
        this.expirationTimer = AdNetworkEntry.renewTimer(this.expirationTimer);
        this.expirationTask = new ExpirationTimerTask(this);
        // A loaded ad expires after 55 minutes.
        this.expirationTimer.schedule(this.expirationTask, 3300000L);
    }

    /**
     * Tells the listener the ad opened, then counts the impression against an active cap and
     * stores the new count and start time.
     */
    @Override
    public void onShowStart(String networkName) {
        if (listener != null) {
            listener.onOpened(placementId, networkName);
        }

        FrequencyCap frequencyCap = frequencyCaps.get(placementId);

        if (frequencyCap != null && frequencyCap.isActive()) {
            synchronized (lock) {
                int newImpression = frequencyCap.getImpressions() + 1;
                frequencyCap.setImpressions(newImpression);
                AppLogger.info("FrequencyCap " + newImpression);

                // The first impression in a window stamps the start time, which starts the time
                // limit counted by the cap; later impressions keep that stamp.
                if (newImpression == 1) {
                    frequencyCap.setStartTime(System.currentTimeMillis());
                }
            }

            if (activity != null) {
                SharedPreferences preferences = activity.getSharedPreferences(VAMP_PREFERENCE_NAME, 0);
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(joinKey("impression", placementId), frequencyCap.getImpressions());
                    editor.putLong(joinKey("frequencycap/starttime", placementId), frequencyCap.getStartTime());
                    editor.apply();
                }
            }
        }
    }
}
