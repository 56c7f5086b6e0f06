/*
 * Runs one ad network adapter through load and show. Builder instantiates the subclass by
 * reflection, checks SDK and OS support, fills the shared fields and starts loading. Subclasses
 * implement the SDK calls and report back by posting AdIdValidator events with the codes below.
 * Each posted event is dispatched on the main thread, where the loading, failed, showing, playing
 * and completed flags decide which EventListener call it becomes. A timeout scheduled at load
 * start turns a missing load result into MEDIATION_TIMEOUT, and whichever comes first, the result
 * or the timeout, clears loading so the other is ignored.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import jp.obnotia.vamp.AdIdValidator;
import jp.obnotia.vamp.AdNetworkEntry;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.log.AppLogger;
import jp.obnotia.vamp.log.QueryParams;

/**
 * Base of the ad network adapters. An adapter is created by class name from a mediation entry,
 * starts loading at once, and reports through EventListener on the main thread: one load result
 * per load (success, failure or MEDIATION_TIMEOUT), then the show events.
 */
public abstract class RewardedAd {

    /**
     * Event codes an adapter posts in an AdIdValidator.
     */
    static final int EVENT_COMPLETE = 4;
    /**
     * The codes are distinct bits, but dispatch matches whole values, so a code that combines two
     * of them falls to default and is dropped.
     */
    static final int EVENT_DISMISS = 8;
    static final int EVENT_PLAY_FAILURE = 16;
    static final int EVENT_VIDEO_START = 64;
    static final int EVENT_CONTENT_READY = 128;
    static final int EVENT_LOAD_FAILURE = 256;
    static final int EVENT_CLICK = 1024;

    public interface EventListener {
        void onClose(String networkName, boolean completed);

        void onComplete(String networkName);

        void onFail(String networkName, VAMPError error, QueryParams queryParams);

        void onImpression(String networkName);

        void onLoadFailure(String networkName, VAMPError error, QueryParams queryParams);

        void onLoadSuccess(String networkName);

        void onShowStart(String networkName);
    }

    /**
     * Thrown by build for each reason an adapter cannot be made; the message names the network.
     */
    public static final class BuildErrorException extends Exception {
        public BuildErrorException(String message) {
            super(message);
        }
    }

    /**
     * Creates the adapter named by the entry: "Tapjoy" gives TapjoyMediation in this package.
     */
    public static final class Builder {
        private final Activity activity;
        private final AdNetworkEntry entry;
        private EventListener listener;
        /**
         * In milliseconds. If it is left at 0, no timeout is scheduled and a load waits for the
         * adapter's own result.
         */
        private long timeout;

        public Builder(Activity activity, AdNetworkEntry entry) {
            this.activity = activity;
            this.entry = entry;
        }

        public Builder setEventListener(EventListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTimeout(long milliseconds) {
            this.timeout = milliseconds;
            return this;
        }

        /**
         * Fails when the adapter class, the network's SDK or OS support is missing; otherwise the
         * returned adapter is already loading.
         */
        public RewardedAd build() throws BuildErrorException {
            String name = entry.getName();
            RewardedAd ad;
            try {
                // The class name is built from the entry name: the name "Foo" gives
                // jp.obnotia.vamp.mediation.adnw.FooMediation. Any failure here becomes the same
                // "adapter not found" error, whether it is a missing class, a missing no-argument
                // constructor or a class that is not a RewardedAd.
                ad = (RewardedAd) Class.forName("jp.obnotia.vamp.mediation.adnw." + name + "Mediation")
                        .getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new BuildErrorException(name + " adapter not found.");
            }

            // The checks run in order, so an adapter whose SDK is missing is never asked about OS
            // support.
            if (!ad.hasSdkClasses()) {
                throw new BuildErrorException(name + " SDK not found.");
            }

            if (!ad.isOsSupported()) {
                throw new BuildErrorException(name + " does not support this OS version.");
            }

            // These fields are set before configure and startLoading, because connectSdk and any
            // event it posts may use the activity, the listener and the name.
            ad.activity = activity;
            ad.name = name;
            ad.eventListener = listener;
            ad.debugEnabled = VAMP.isTestMode();
            ad.configure(entry.getUnitId(), entry.getConfig());
            // Loading starts inside build, so the listener and timeout must be set on the builder
            // first. If no listener was set, eventListener stays null and events are dropped.
            ad.startLoading(timeout);
            return ad;
        }
    }

    Activity activity;
    boolean debugEnabled = false;
    /**
     * Package fields for subclasses; show resets both to true before each play.
     */
    boolean initialVideoStart = true;
    boolean initialVideoComplete = true;

    private String name;
    private EventListener eventListener;
    /**
     * Bound to the main looper, so the timeout and dispatched events always run on the main
     * thread, whatever thread created the adapter or posted an event.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from startLoading until the first load result or the timeout. dispatch reports load
     * results only while it is true.
     */
    private boolean loading = false;
    /**
     * Set by a load failure or a timeout; startLoading resets it to false.
     */
    private boolean failed = false;
    private boolean showing = false;
    private boolean playing = false;
    private boolean completed = false;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // A load that has already ended removed this task, but this check also stops a late
            // run from reporting a second result.
            if (!loading) {
                return;
            }
            loading = false;
            failed = true;
            productLog("timeout", VAMPError.MEDIATION_TIMEOUT, "", "No load result in time.");
            if (eventListener != null) {
                // Reported directly rather than posted, since this already runs on the main
                // thread. An adapter result that arrives later finds loading false and is ignored.
                eventListener.onLoadFailure(getAdapterName(), VAMPError.MEDIATION_TIMEOUT, new QueryParams());
            }
        }
    };

    abstract void configure(String adSiteId, JSONObject config);

    abstract boolean hasSdkClasses();

    abstract boolean isOsSupported();

    abstract boolean connectSdk() throws
            ClassNotFoundException,
            IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException,
            InvocationTargetException;

    abstract boolean isContentReady() throws
            ClassNotFoundException,
            IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException;

    abstract void showContent() throws
            ClassNotFoundException,
            IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException;

    public abstract String getAdapterName();

    public abstract String getSdkVersion();

    public abstract void release();

    /**
     * A connect that throws or returns false is a load failure, posted like any adapter event.
     */
    private void startLoading(long timeout) {
        loading = true;
        failed = false;
        // Scheduled before connecting; a timeout of 0 or less schedules nothing.
        if (timeout > 0) {
            handler.postDelayed(timeoutTask, timeout);
        }

        String message = null;
        try {
            // A false return and a thrown exception are treated alike; for an exception, its text
            // becomes the message.
            if (!connectSdk()) {
                message = "connect failed.";
            }
        } catch (Exception e) {
            message = e.toString();
        }

        // The failure is posted rather than reported at once. As a result, build returns the
        // adapter first, and the listener hears of the failure on a later main-thread pass, where
        // loading is still true and the timeout is removed.
        if (message != null) {
            productLog("connectSdk", VAMPError.ADNETWORK_ERROR, "", message);
            postEvent(new AdIdValidator(EVENT_LOAD_FAILURE, getAdapterName(), VAMPError.ADNETWORK_ERROR,
                    new QueryParams().addParam(message)));
        }
    }

    public final String getName() {
        return name;
    }

    /**
     * An exception from the adapter's readiness check is logged at debug level and read as not
     * ready.
     */
    public final boolean isReady() {
        try {
            return isContentReady();
        } catch (Exception e) {
            AppLogger.debug(buildLogMessage(e.toString(), null));
            return false;
        }
    }

    public final boolean isLoading() {
        return loading;
    }

    /**
     * True once loading has failed or timed out.
     */
    public final boolean isUnavailable() {
        return failed;
    }

    /**
     * A null activity keeps the one from build. All show flags are reset first, so completed and
     * playing from an earlier show do not carry into this one.
     */
    public final void show(Activity activity) {
        if (activity != null) {
            this.activity = activity;
        }
        initialVideoStart = true;
        initialVideoComplete = true;
        completed = false;
        playing = false;
        showing = true;

        // Unlike adapter events, a throw from showContent is reported synchronously on the calling
        // thread, as onFail with ADNETWORK_ERROR and the exception text.
        try {
            showContent();
        } catch (Exception e) {
            productLog("showContent", VAMPError.ADNETWORK_ERROR, "", e.toString());
            showing = false;
            if (eventListener != null) {
                eventListener.onFail(getAdapterName(), VAMPError.ADNETWORK_ERROR, new QueryParams().addParam(e.toString()));
            }
        }
    }

    boolean isPlaying() {
        return playing;
    }

    /**
     * Subclass hooks that track playback; handleVideoComplete also marks the show completed, which
     * onClose later reports.
     */
    void handleVideoStart() {
        playing = true;
    }

    void handleVideoComplete() {
        playing = false;
        completed = true;
    }

    /**
     * Adapter callbacks may come on any thread; the event is handed on from the main thread.
     */
    void postEvent(final AdIdValidator event) {
        // dispatch runs on a later pass of the main thread even when this is called from it.
        // Events therefore always arrive after the current call returns, and in posting order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(event);
            }
        });
    }

    /**
     * A load result counts only while loading; a load failure that arrives during a show is a
     * show failure.
     */
    private void dispatch(AdIdValidator event) {
        String networkName = event.getAdapterName();
        switch (event.getCode()) {
            case EVENT_CONTENT_READY:
                // A ready event that comes after a timeout or failure finds loading false and is
                // dropped, and so is a second ready event.
                if (loading) {
                    loading = false;
                    handler.removeCallbacks(timeoutTask);
                    if (eventListener != null) {
                        eventListener.onLoadSuccess(networkName);
                    }
                }
                break;
            case EVENT_LOAD_FAILURE:
                if (loading) {
                    loading = false;
                    failed = true;
                    handler.removeCallbacks(timeoutTask);
                    if (eventListener != null) {
                        eventListener.onLoadFailure(networkName, event.getError(), event.getParams());
                    }
                } else if (showing) {
                    showing = false;
                    playing = false;
                    if (eventListener != null) {
                        eventListener.onFail(networkName, event.getError(), event.getParams());
                    }
                }
                break;
            // Each VIDEO_START gives onShowStart and then onImpression; nothing here suppresses a
            // repeated start.
            case EVENT_VIDEO_START:
                if (eventListener != null) {
                    eventListener.onShowStart(networkName);
                    eventListener.onImpression(networkName);
                }
                break;
            // Recorded so the following DISMISS can report it. COMPLETE then DISMISS gives
            // onClose(name, true); DISMISS alone gives false, because show reset the flag.
            case EVENT_COMPLETE:
                completed = true;
                if (eventListener != null) {
                    eventListener.onComplete(networkName);
                }
                break;
            case EVENT_DISMISS:
                showing = false;
                playing = false;
                if (eventListener != null) {
                    eventListener.onClose(networkName, completed);
                }
                break;
            // Ends the show like DISMISS, but reports onFail instead of onClose.
            case EVENT_PLAY_FAILURE:
                showing = false;
                playing = false;
                if (eventListener != null) {
                    eventListener.onFail(networkName, event.getError(), event.getParams());
                }
                break;
            case EVENT_CLICK:
                AppLogger.debug(buildLogMessage("clicked.", null));
                break;
            default:
                break;
        }
    }

    /**
     * For example "[Tapjoy] onVideoStart called. [placement]".
     */
    String buildLogMessage(String message, Object[] args) {
        // With null or empty args no suffix is added. For example, buildLogMessage("clicked.",
        // null) gives the adapter name in brackets followed by " clicked.".
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(getAdapterName()).append("] ").append(message);
        if (args != null && args.length > 0) {
            sb.append(" ").append(Arrays.toString(args));
        }
        return sb.toString();
    }

    /**
     * Makes an object that implements only the given interface, loaded with that interface's class
     * loader. Each call on it goes to the handler.
     */
    static Object createProxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * Logs an ad network failure with the callback it came from and the network's own code.
     */
    void productLog(String method, VAMPError error, String code, String message) {
        // For example, productLog("timeout", MEDIATION_TIMEOUT, "", "No load result in time.")
        // logs "[name] timeout MEDIATION_TIMEOUT code: message:No load result in time." at warn
        // level.
        AppLogger.warn(buildLogMessage(method + " " + error + " code:" + code + " message:" + message, null));
    }
}
