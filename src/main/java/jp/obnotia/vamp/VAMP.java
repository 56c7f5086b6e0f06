/*
 * Wraps one VAMPManager per instance and routes its callbacks. Show events, receives and expiry go
 * to the app's VAMPListener, and per-network load progress goes to the AdvancedListener. The
 * factory creates the manager with an inner listener and passes it the placement id; the app then
 * sets listeners, calls load, checks isReady and calls show. A failure goes to onFailedToShow or
 * onFailedToLoad depending on the inShow flag and the manager's state, so show sets that flag
 * around its call into the manager.
 */
package jp.obnotia.vamp;

import android.app.Activity;

import jp.obnotia.vamp.log.QueryParams;

/**
 * Public entry to the rewarded video SDK. Each instance drives one VAMPManager for one placement
 * and passes the manager's callbacks on to the VAMPListener and the AdvancedListener.
 */
public final class VAMP {
    private static final String SDK_VERSION = "1.0.0";
    /**
     * Lowest Android API level the SDK loads on.
     */
    private static final int SUPPORTED_OS_VERSION = 16;
    private static boolean testMode = false;

    /**
     * Created once in the constructor with a ManagerListener. Being an inner class, that listener
     * reads the listener fields at each callback, so listeners set later still receive later
     * events.
     */
    private final VAMPManager manager;
    /**
     * Null until setVAMPListener is called. Each callback checks it, so events that arrive while
     * it is null are dropped.
     */
    private VAMPListener listener;
    private AdvancedListener advancedListener;
    /**
     * True while show() runs, so a failure reported from inside it goes to onFailedToShow.
     */
    private boolean inShow = false;

    private VAMP(Activity activity) {
        this.manager = new VAMPManager(activity, new ManagerListener());
    }

    public static VAMP getVampInstance(Activity activity, String placementId) {
        VAMP vamp = new VAMP(activity);
        // The placement id is handed to the manager before the instance is returned, so it is in
        // place before any load call.
        vamp.manager.loadPlacement(placementId);
        return vamp;
    }

    public static String SDKVersion() {
        return SDK_VERSION;
    }

    public static int SupportedOSVersion() {
        return SUPPORTED_OS_VERSION;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public void setVAMPListener(VAMPListener listener) {
        this.listener = listener;
    }

    public void setAdvancedListener(AdvancedListener listener) {
        this.advancedListener = listener;
    }

    public void load() {
        this.manager.load();
    }

    public boolean isReady() {
        return this.manager.isReady();
    }

    public boolean show() {
        // Set before calling the manager and cleared in finally. It is therefore true only for
        // failures reported synchronously during the call, and it is cleared even when show
        // throws.
        this.inShow = true;
        try {
            return this.manager.show();
        } finally {
            this.inShow = false;
        }
    }

    /**
     * The manager calls back with the placement id first and the network name second.
     */
    private final class ManagerListener implements VAMPManager.VAMPManagerListener {
        @Override
        public void onOpened(String placementId, String adnwName) {
            if (listener != null) {
                listener.onOpen(placementId, adnwName);
            }
        }

        @Override
        public void onClosed(String placementId, String adnwName, boolean completed) {
            if (listener != null) {
                listener.onClose(placementId, adnwName, completed);
            }
        }

        @Override
        public void onCompleted(String placementId, String adnwName) {
            if (listener != null) {
                listener.onComplete(placementId, adnwName);
            }
        }

        /**
         * onFail runs before the manager resets, so its state still tells whether an ad was
         * being shown.
         */
        @Override
        public void onFailed(String placementId, String adnwName, VAMPError error, QueryParams queryParams) {
            if (listener == null) {
                return;
            }
            // Either sign of a show counts: the flag covers failures reported during the show
            // call, and the state covers those reported later while the ad is up. Any other
            // failure, for example one during a load, goes to onFailedToLoad.
            if (inShow || manager.state == VAMPManager.VAMPState.SHOWING) {
                listener.onFailedToShow(error, placementId);
            } else {
                listener.onFailedToLoad(error, placementId);
            }
        }

        @Override
        public void onExpired(String placementId, String adnwName) {
            if (listener != null) {
                listener.onExpired(placementId);
            }
        }

        @Override
        public void onStartLoading(String placementId, String adnwName) {
            if (advancedListener != null) {
                advancedListener.onLoadStart(adnwName, placementId);
            }
        }

        @Override
        public void onLoadSuccess(String placementId, String adnwName) {
            // A successful load reaches both listeners; the advanced one gets an empty message.
            if (listener != null) {
                listener.onReceive(placementId, adnwName);
            }
            if (advancedListener != null) {
                advancedListener.onLoadResult(adnwName, true, placementId, "");
            }
        }

        @Override
        public void onLoadFailure(String placementId, String adnwName, VAMPError error, QueryParams queryParams) {
            // Per-network failures reach only the AdvancedListener, with the query parameters as
            // text, or "" when they are null. The VAMPListener hears of a failed load only through
            // onFailed.
            if (advancedListener != null) {
                advancedListener.onLoadResult(adnwName, false, placementId,
                        queryParams != null ? queryParams.toString() : "");
            }
        }

        /**
         * Impressions and state changes are not passed on to either listener.
         */
        @Override
        public void onReportImpression(String placementId, String adnwName) {
        }

        @Override
        public void onStateChanged(VAMPManager.VAMPState oldState, VAMPManager.VAMPState newState) {
        }
    }
}
