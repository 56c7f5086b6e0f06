/*
 * Runs rewarded video ads through the Tapjoy SDK without any com.tapjoy type at compile time:
 * every SDK class, method and field is looked up by name through reflection. configure must run
 * first, because it picks one of two connector strategies (full connect or limited connect) and
 * stores the trimmed app key and placement name that the connectors read later. connectSdk passes
 * privacy settings to the SDK and then either connects or, when already connected, requests
 * content. The connector creates one placement object on first use and caches it, and the
 * readiness check, show and content request all share it. SDK callbacks reach three
 * InvocationHandler classes, which filter by placement name and turn events into AdIdValidator
 * objects passed to postEvent.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import jp.obnotia.vamp.AdIdValidator;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPPrivacySettings;
import jp.obnotia.vamp.log.AppLogger;
import jp.obnotia.vamp.log.QueryParams;

import org.json.JSONObject;

/**
 * This class implements mediation with Tapjoy SDK.
 */

@SuppressWarnings("WeakerAccess")
public class TapjoyMediation extends RewardedAd {
    /**
     * Placement name.
     */
    private String placementName;

    /**
     * Application key.
     */
    private String appKey;

    /**
     * This is a connector to Tapjoy SDK.
     */
    private ITapjoyConnector connector;

    /**
     * Must run before anything that touches connector, because connector is assigned only here and
     * getAdapterName, connectSdk and the content checks all dereference it. The trimmed
     * placementName is what both listener handlers compare with the SDK's getName() using equals,
     * so surrounding whitespace would make every placement callback be dropped as a name mismatch.
     */
    @Override
    final void configure(String adSiteId, JSONObject config) {
        appKey = adSiteId;
        placementName = config.optString("placement");

        if (appKey != null) {
            appKey = appKey.trim();
        }

        if (placementName != null) {
            placementName = placementName.trim();
        }

        // optBoolean gives false when the key is missing, so SimpleConnect is the default and
        // LimitedConnect needs an explicit true.
        if (config.optBoolean("limitedConnect")) {
            buildLogMessage("LimitedConnect.", (Object[]) null);
            AppLogger.info();

            connector = new TapjoyLimitedConnector();
        } else {
            buildLogMessage("SimpleConnect.", (Object[]) null);
            AppLogger.info();

            connector = new TapjoySimpleConnector();
        }

        // getAdapterName depends on which connector was chosen, so this log line has to come after
        // the assignment above.
        AppLogger.debug(getAdapterName() + " SDK ver." + getSdkVersion());
    }

    /**
     * Checks by name for each SDK class that later methods look up. One missing class returns
     * false, and none of the later Class.forName calls for these names are reached through this
     * check.
     */
    @Override
    final boolean hasSdkClasses() {
        try {
            Class.forName("com.tapjoy.Tapjoy");
            Class.forName("com.tapjoy.TapjoyConnectFlag");
            Class.forName("com.tapjoy.TJPlacementVideoListener");
            Class.forName("com.tapjoy.TJConnectListener");
            Class.forName("com.tapjoy.TJPlacement");
            Class.forName("com.tapjoy.TJPlacementListener");
            Class.forName("com.tapjoy.TJError");

            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    final boolean isOsSupported() {
        return Build.VERSION.SDK_INT >= 14; // Android 4.0 (API level 14) or later.
    }

    /**
     * The activity is handed to the SDK first, then the consent and age flags, and only after that
     * is a connection or content request made, so the privacy values are in place before connect
     * runs. Reflection errors inside the two privacy blocks are caught and logged so the
     * connection still goes ahead. Errors elsewhere propagate as the declared exceptions, and the
     * method returns true whenever it finishes without throwing.
     */
    @Override
    final boolean connectSdk() throws
            ClassNotFoundException,
            IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException,
            InvocationTargetException {

        Class<?> tapjoy = Class.forName("com.tapjoy.Tapjoy");
        Method setActivity = tapjoy.getMethod("setActivity", Activity.class);
        // setActivity is static, hence the null receiver; activity is not declared in this class
        // and comes from the superclass.
        setActivity.invoke(null, activity);

        // Consent is forwarded only when it is known. ACCEPTED sends "1", any other known status
        // sends "0", and UNKNOWN makes no SDK call at all.
        if (VAMPPrivacySettings.getConsentStatus()
                != VAMPPrivacySettings.ConsentStatus.UNKNOWN) {
            try {
                Method setUserConsent = tapjoy.getMethod("setUserConsent", String.class);
                if (VAMPPrivacySettings.getConsentStatus()
                        == VAMPPrivacySettings.ConsentStatus.ACCEPTED) {
                    setUserConsent.invoke(null, "1");
                    buildLogMessage("setUserConsent(1)", (Object[]) null);
                } else {
                    setUserConsent.invoke(null, "0");
                    buildLogMessage("setUserConsent(0)", (Object[]) null);
                }
                AppLogger.info();
            } catch (Exception e) {
                AppLogger.error(buildLogMessage(e.getMessage(), (Object[]) null));
            }
        }

        // The flag is sent when either age signal is known, and it is true if either one is TRUE.
        // For example, under-age UNKNOWN with child-directed TRUE sends true, while both FALSE
        // sends false.
        if (VAMPPrivacySettings.underAgeOfConsent() !=
                VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN ||
                VAMPPrivacySettings.getChildDirected() !=
                        VAMPPrivacySettings.ChildDirected.UNKNOWN) {
            try {
                Method setBelowConsentAge = tapjoy.getMethod("belowConsentAge", boolean.class);
                boolean underAgeOfConsent =
                        (VAMPPrivacySettings.underAgeOfConsent() ==
                                VAMPPrivacySettings.UnderAgeOfConsent.TRUE)
                                || (VAMPPrivacySettings.getChildDirected() ==
                                VAMPPrivacySettings.ChildDirected.TRUE);
                setBelowConsentAge.invoke(null, underAgeOfConsent);
                buildLogMessage("belowConsentAge(" + underAgeOfConsent + ")", (Object[]) null);
                AppLogger.info();
            } catch (Exception e) {
                AppLogger.error(buildLogMessage(e.getMessage(), (Object[]) null));
            }
        }

        // When already connected, no connect call is made, so content is requested here if the
        // placement has none. Otherwise connect() runs and TJConnectListenerHandler requests
        // content on onConnectSuccess.
        if (isSdkConnected()) {
            buildLogMessage("isConnected:true", (Object[]) null);
            AppLogger.info();

            // The first call here also creates and caches the placement, with its listener,
            // through connector.getPlacement.
            if (!isContentAvailable()) {
                buildLogMessage("isContentAvailable:false", (Object[]) null);
                AppLogger.info();

                requestContent();
            }
        } else {
            connector.connect();
        }

        return true;
    }

    @Override
    public final void release() {
        // Nothing to release.
    }

    /**
     * Returns true only if the SDK is connected, the placement reports content available, and the
     * placement then reports content ready. getPlacement hands back the cached instance after its
     * first call, so both checks look at the same placement.
     */
    @Override
    final boolean isContentReady() throws
            ClassNotFoundException,
            IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException {

        if (isSdkConnected() && isContentAvailable()) {
            Object placement = connector.getPlacement();
            boolean isContentReady = false;

            // A null placement gives false instead of a reflective call on it.
            if (placement != null) {
                Class<?> tjPlacement = Class.forName("com.tapjoy.TJPlacement");
                Method isContentReadyMethod = tjPlacement.getMethod("isContentReady");
                isContentReady = (Boolean) isContentReadyMethod.invoke(placement);
            } else {
                AppLogger.debug(buildLogMessage("current placement is null.", (Object[]) null));
            }

            return isContentReady;
        }

        return false;
    }

    /**
     * Attaches a fresh video listener proxy immediately before showContent, so this placement's
     * start, complete and error callbacks go to TJPlacementVideoListenerHandler. The placement is
     * the one cached in the connector, which is also the one requestContent and the readiness
     * checks used.
     */
    @Override
    final void showContent() throws
            ClassNotFoundException,
            IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException {

        Class<?> tjPlacement = Class.forName("com.tapjoy.TJPlacement");
        // getMethod needs the exact parameter type, so the listener interface is loaded before
        // setVideoListener is looked up.
        Class<?> videoListener = Class.forName("com.tapjoy.TJPlacementVideoListener");

        Object placement = connector.getPlacement();

        Method setVideoListener = tjPlacement.getMethod("setVideoListener", videoListener);
        setVideoListener.invoke(placement, createProxy(
                videoListener, new TJPlacementVideoListenerHandler()));

        Method showContent = tjPlacement.getMethod("showContent");
        showContent.invoke(placement);
    }

    @Override
    public final String getAdapterName() {
        // Before configure, connector is null and instanceof yields false, giving "Tapjoy". After
        // configure, the two connection modes report different adapter names.
        return connector instanceof TapjoyLimitedConnector ? "Tapjoy_c" : "Tapjoy";
    }

    /**
     * Any reflection failure is logged and replaced by an empty version string instead of
     * propagating, so the debug line in configure does not throw because of it.
     */
    @Override
    public final String getSdkVersion() {
        String sdkVersion;

        try {
            Class<?> tapjoy = Class.forName("com.tapjoy.Tapjoy");
            Method getVersion = tapjoy.getMethod("getVersion");
            sdkVersion = (String) getVersion.invoke(null);
        } catch (Exception e) {
            buildLogMessage(e.getMessage(), (Object[]) null);
            AppLogger.info();
            sdkVersion = "";
        }

        return sdkVersion;
    }

    /**
     * This is an interface which define the connection to Tapjoy.
     */
    interface ITapjoyConnector {
        /**
         * Starts the SDK connection; the outcome is reported through the TJConnectListenerHandler
         * proxy it passes, not through a return value.
         */
        void connect() throws
                ClassNotFoundException,
                IllegalAccessException,
                NoSuchFieldException,
                NoSuchMethodException,
                InvocationTargetException;

        /**
         * Reports the connection state for the mode this connector uses, so it has to match the
         * call made in connect.
         */
        boolean isConnected() throws
                ClassNotFoundException,
                IllegalAccessException,
                NoSuchMethodException,
                InvocationTargetException;

        /**
         * Returns the placement for placementName, creating it on the first call and caching it in
         * the implementation's own field for every later call.
         */
        Object getPlacement() throws
                ClassNotFoundException,
                IllegalAccessException,
                NoSuchMethodException,
                InvocationTargetException;
    }

    /**
     * This class implements the connection to Tapjoy by SimpleConnect method
     */
    class TapjoySimpleConnector implements ITapjoyConnector {
        /**
         * Kept explicitly, and equal to TapjoyMediation.this, so the connector can read appKey,
         * placementName, debugEnabled and activity from the outer instance.
         */
        private TapjoyMediation mediation;
        /**
         * Set once by getPlacement and reused for every later request, check and show; nothing in
         * this class resets it.
         */
        private Object placement;

        TapjoySimpleConnector() {
            mediation = TapjoyMediation.this;
        }

        @Override
        public final void connect() throws
                ClassNotFoundException,
                IllegalAccessException,
                NoSuchFieldException,
                NoSuchMethodException,
                InvocationTargetException {

            Class<?> tapjoyConnectFlag = Class.forName("com.tapjoy.TapjoyConnectFlag");
            Class<?> tapjoy = Class.forName("com.tapjoy.Tapjoy");
            Class<?> connectListener = Class.forName("com.tapjoy.TJConnectListener");

            // ENABLE_LOGGING is a static String constant whose value becomes the flag key, so the
            // key is read from the SDK rather than written into this code.
            Field isEnableLogging = tapjoyConnectFlag.getField("ENABLE_LOGGING");
            String tapjoyConnectEnableLogging = (String) isEnableLogging.get(null);

            Hashtable<String, String> flags = new Hashtable<>();
            // The value is the text "true" or "false" taken from the inherited debugEnabled.
            flags.put(tapjoyConnectEnableLogging, Boolean.toString(mediation.debugEnabled));

            Method connectMethod = tapjoy.getMethod("connect", Context.class, String.class,
                    Hashtable.class, connectListener);
            buildLogMessage("call connect.", (Object[]) null);
            AppLogger.info();

            // Passes the application context rather than the activity, and uses the appKey that
            // configure stored.
            connectMethod.invoke(null, mediation.activity.getApplicationContext(),
                    mediation.appKey, flags,
                    createProxy(connectListener, mediation.new TJConnectListenerHandler()));
        }

        @Override
        public final boolean isConnected() throws
                ClassNotFoundException,
                IllegalAccessException,
                NoSuchMethodException,
                InvocationTargetException {

            Class<?> tapjoy = Class.forName("com.tapjoy.Tapjoy");
            Method isConnected = tapjoy.getMethod("isConnected");
            return (Boolean) isConnected.invoke(null);
        }

        @SuppressWarnings("OverlyStrongTypeCast")
        @Override
        public final Object getPlacement() throws
                ClassNotFoundException,
                IllegalAccessException,
                NoSuchMethodException,
                InvocationTargetException {

            Class<?> tapjoy = Class.forName("com.tapjoy.Tapjoy");

            // Lazy setup: the listener proxy, the mediation name and the adapter version are
            // attached only when the placement is first obtained, not on later calls.
            if (placement == null) {
                Class<?> tjPlacementListener = Class.forName("com.tapjoy.TJPlacementListener");
                Method getPlacement = tapjoy.getMethod("getPlacement", String.class,
                        tjPlacementListener);
                placement = getPlacement.invoke(null, mediation.placementName,
                        createProxy(tjPlacementListener, mediation.new TJPlacementListenerHandler()));

                Class<?> tjPlacement = Class.forName("com.tapjoy.TJPlacement");
                Method setMediationName = tjPlacement.getMethod("setMediationName", String.class);
                setMediationName.invoke(placement, "ad-generation");
                buildLogMessage("setMediationName(ad-generation)", (Object[]) null);
                AppLogger.info();


                Method setAdapterVersion = tjPlacement.getMethod("setAdapterVersion", String.class);
                // The value from VAMP.SDKVersion() is what the SDK receives as the adapter
                // version.
                setAdapterVersion.invoke(placement, VAMP.SDKVersion());
                buildLogMessage("setAdapterVersion(" + VAMP.SDKVersion() + ")", (Object[]) null);
                AppLogger.info();
            }

            return placement;
        }
    }

    /**
     * This class implements the connection to Tapjoy by LimitedConnect method
     */
    class TapjoyLimitedConnector implements ITapjoyConnector {
        /**
         * Outer instance kept explicitly, the same as in TapjoySimpleConnector.
         */
        private TapjoyMediation mediation;
        private Object placement;

        TapjoyLimitedConnector() {
            mediation = TapjoyMediation.this;
        }

        @Override
        public final void connect() throws
                ClassNotFoundException,
                IllegalAccessException,
                NoSuchMethodException,
                InvocationTargetException {

            Class<?> tapjoy = Class.forName("com.tapjoy.Tapjoy");
            Class<?> connectListener = Class.forName("com.tapjoy.TJConnectListener");

            // Debug mode is only switched on here; when debugEnabled is false, no call is made at
            // all.
            if (mediation.debugEnabled) {
                Method setDebugEnabled = tapjoy.getMethod("setDebugEnabled", boolean.class);
                setDebugEnabled.invoke(null, mediation.debugEnabled);
                buildLogMessage("setDebugEnabled(" + mediation.debugEnabled + ")", (Object[]) null);
                AppLogger.info();
            }

            buildLogMessage("call limitedConnect.", (Object[]) null);
            AppLogger.info();
            // limitedConnect takes no flags table, unlike the connect call in
            // TapjoySimpleConnector.
            Method connectMethod = tapjoy.getMethod("limitedConnect",
                    Context.class, String.class, connectListener);

            connectMethod.invoke(null, mediation.activity.getApplicationContext(),
                    mediation.appKey, createProxy(connectListener, mediation.new TJConnectListenerHandler()));
        }

        @Override
        public final boolean isConnected() throws
                ClassNotFoundException,
                IllegalAccessException,
                NoSuchMethodException,
                InvocationTargetException {

            Class<?> tapjoy = Class.forName("com.tapjoy.Tapjoy");
            // Uses isLimitedConnected, which pairs with the limitedConnect call above.
            Method isLimitedConnected = tapjoy.getMethod("isLimitedConnected");
            return (Boolean) isLimitedConnected.invoke(null);
        }

        @SuppressWarnings("OverlyStrongTypeCast")
        @Override
        public final Object getPlacement() throws
                ClassNotFoundException,
                IllegalAccessException,
                NoSuchMethodException,
                InvocationTargetException {

            Class<?> tapjoy = Class.forName("com.tapjoy.Tapjoy");

            // Same one-time setup as the simple connector, but the placement comes from
            // getLimitedPlacement.
            if (placement == null) {
                Class<?> tjPlacementListener = Class.forName("com.tapjoy.TJPlacementListener");
                Method getLimitedPlacement = tapjoy.getMethod("getLimitedPlacement", String.class,
                        tjPlacementListener);
                placement = getLimitedPlacement.invoke(null, mediation.placementName,
                        createProxy(tjPlacementListener, mediation.new TJPlacementListenerHandler()));

                Class<?> tjPlacement = Class.forName("com.tapjoy.TJPlacement");
                Method setMediationName = tjPlacement.getMethod("setMediationName", String.class);
                setMediationName.invoke(placement, "ad-generation");
                buildLogMessage("setMediationName(ad-generation)", (Object[]) null);
                AppLogger.info();


                Method setAdapterVersion = tjPlacement.getMethod("setAdapterVersion", String.class);
                setAdapterVersion.invoke(placement, VAMP.SDKVersion());
                buildLogMessage("setAdapterVersion(" + VAMP.SDKVersion() + ")", (Object[]) null);
                AppLogger.info();
            }

            return placement;
        }
    }

    /**
     * This class holds mediation instance and implements the processing for
     * com.tapjoy.TJConnectListener when receive invoke method.
     */
    private class TJConnectListenerHandler implements InvocationHandler {
        private TapjoyMediation mediation;

        private TJConnectListenerHandler() {
            mediation = TapjoyMediation.this;
        }

        /**
         * Runs for every method of the TJConnectListener proxy. Any method name other than the two
         * connect callbacks falls through both switches, posts nothing and returns null.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws
                ClassNotFoundException,
                IllegalAccessException,
                NoSuchMethodException,
                InvocationTargetException {

            String name = method.getName();
            AppLogger.debug(mediation.buildLogMessage(String.format("%s called.", name), args));

            AdIdValidator validator = null;
            VAMPError error = null;
            boolean success = true;

            String errorCode = "";
            String errorMessage = "";

            switch (name) {
                case "onConnectSuccess":
                    success = true;
                    break;
                case "onConnectFailure":
                    success = false;
                    error = VAMPError.ADNETWORK_ERROR;
                    break;
            }

            switch (name) {
                case "onConnectSuccess":
                    // A successful connect leads straight to requestContent, after which the
                    // placement listener reports onRequestSuccess or onRequestFailure.
                    requestContent();
                    break;
                case "onConnectFailure":
                    // The event code depends on whether an ad is playing: 16 while playing,
                    // otherwise 256.
                    int line = mediation.isPlaying() ? 16 : 256;
                    productLog(name, error, errorCode, errorMessage);
                    validator = new AdIdValidator(line, mediation.getAdapterName(), error);
                    break;
            }

            // Only a failure posts an event here; success posts nothing and leaves the following
            // events to the placement callbacks.
            if (!success && validator != null) {
                mediation.postEvent(validator);
            }

            return null;
        }
    }

    /**
     * Called from connectSdk and from onConnectSuccess. Getting the placement creates it and
     * attaches TJPlacementListenerHandler on first use, so the callbacks for this request reach
     * that handler.
     */
    private void requestContent() throws
            ClassNotFoundException,
            IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException {
        Object placement = connector.getPlacement();

        if (placement != null) {
            Class<?> tjPlacement = Class.forName("com.tapjoy.TJPlacement");
            Method requestContent = tjPlacement.getMethod("requestContent");
            requestContent.invoke(placement);
        } else {
            AppLogger.error(buildLogMessage("request error. placement is null.", (Object[]) null));
        }
    }

    /**
     * This class holds mediation instance and implements the processing for
     * com.tapjoy.TJPlacementListener when receive invoke method.
     */
    private class TJPlacementListenerHandler implements InvocationHandler {
        private TapjoyMediation mediation;

        private TJPlacementListenerHandler() {
            mediation = TapjoyMediation.this;
        }

        /**
         * Filters callbacks twice, first by method name and then by the placement's name, so
         * events for any other placement are logged and ignored. Each event that passes both
         * filters produces at most one AdIdValidator for postEvent.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws
                ClassNotFoundException,
                IllegalAccessException,
                NoSuchMethodException,
                InvocationTargetException {

            String name = method.getName();
            AppLogger.debug(mediation.buildLogMessage(String.format("%s called.", name), args));

            // Only these callbacks are handled; the rest are ignored.
            switch (name) {
                case "onRequestSuccess":
                case "onRequestFailure":
                case "onContentReady":
                case "onContentDismiss":
                case "onClick":
                    break;
                default:
                    return null;
            }

            try {
                // args[0] is taken as the placement; any reflection error while reading its name
                // is logged, recorded with productLog, and the event is dropped.
                Object placement = args[0];
                Class<?> tjPlacement = Class.forName("com.tapjoy.TJPlacement");
                Method getName = tjPlacement.getMethod("getName");
                String pName = (String) getName.invoke(placement);

                if (!pName.equals(mediation.placementName)) {
                    mediation.buildLogMessage("pName:" + pName + " placementName:" +
                            mediation.placementName + " not equal.", (Object[]) null);
                    AppLogger.info();
                    return null;
                }
            } catch (Exception e) {
                productLog(name, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                AppLogger.error(mediation.buildLogMessage(e.getMessage(), (Object[]) null));
                return null;
            }

            AdIdValidator validator = null;
            VAMPError error;
            String sdkName;

            switch (name) {
                case "onRequestSuccess":
                    // A request can succeed with no content available; that case posts NO_ADSTOCK
                    // with code 256, while a success with content posts nothing until
                    // onContentReady arrives.
                    if (!mediation.isContentAvailable()) {
                        mediation.buildLogMessage("isContentAvailable is false.", (Object[]) null);
                        AppLogger.info();

                        error = VAMPError.NO_ADSTOCK;
                        productLog(name, error, "", "isContentAvailable is false.");

                        sdkName = mediation.getAdapterName();
                        validator = new AdIdValidator(256, sdkName, error);
                    }
                    break;
                case "onRequestFailure":
                    // code and description stay at 0 and an empty string if the error argument
                    // cannot be read, and are still posted. For example, code 5 with message "x"
                    // gives the query parameter "(5)x".
                    int code = 0;
                    String description = "";

                    try {
                        Class<?> tjError = Class.forName("com.tapjoy.TJError");
                        Object errorObject = args[1];

                        if (errorObject.getClass().isAssignableFrom(tjError)) {
                            Field codeField = tjError.getField("code");
                            Field message = tjError.getField("message");
                            code = codeField.getInt(errorObject);
                            description = (String) message.get(errorObject);
                        }
                    } catch (Exception e) {
                        AppLogger.error(mediation.buildLogMessage(e.getMessage(), (Object[]) null));
                    }

                    AppLogger.debug(mediation.buildLogMessage("Tapjoy error code:" + code +
                            " error message:" + description, (Object[]) null));
                    error = VAMPError.ADNETWORK_ERROR;
                    productLog(name, error, String.valueOf(code), description);
                    sdkName = mediation.getAdapterName();
                    validator = new AdIdValidator(256, sdkName, error,
                            new QueryParams().addParam("(" + code + ")" + description));
                    break;
                // Content ready, dismiss and click each post an event with no error and their own
                // code: 128, 8 and 1024.
                case "onContentReady":
                    sdkName = mediation.getAdapterName();
                    validator = new AdIdValidator(128, sdkName);
                    break;
                case "onContentDismiss":
                    sdkName = mediation.getAdapterName();
                    validator = new AdIdValidator(8, sdkName);
                    break;
                case "onClick":
                    sdkName = mediation.getAdapterName();
                    validator = new AdIdValidator(1024, sdkName);
                    break;
            }

            if (validator != null) {
                mediation.postEvent(validator);
            }

            return null;
        }
    }

    /**
     * This class holds mediation instance and implements the processing for
     * com.tapjoy.TJPlacementVideoListener when receive invoke method.
     */
    private class TJPlacementVideoListenerHandler implements InvocationHandler {
        private TapjoyMediation mediation;

        private TJPlacementVideoListenerHandler() {
            mediation = TapjoyMediation.this;
        }

        /**
         * Filters by method name and placement name in the same way as TJPlacementListenerHandler,
         * then turns video start, completion and error into events.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            AppLogger.debug(mediation.buildLogMessage(String.format("%s called.", name), args));

            switch (name) {
                case "onVideoStart":
                case "onVideoComplete":
                case "onVideoError":
                    break;
                default:
                    return null;
            }

            try {
                Object placement = args[0];
                Class<?> tjPlacement = Class.forName("com.tapjoy.TJPlacement");
                Method getName = tjPlacement.getMethod("getName");
                String pName = (String) getName.invoke(placement);

                if (!pName.equals(mediation.placementName)) {
                    mediation.buildLogMessage("pName:" + pName + " placementName:" +
                            mediation.placementName + " not equal.", (Object[]) null);
                    AppLogger.info();
                    return null;
                }
            } catch (Exception e) {
                productLog(name, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                AppLogger.error(mediation.buildLogMessage(e.getMessage(), (Object[]) null));
                return null;
            }

            AdIdValidator validator = null;
            VAMPError error;

            switch (name) {
                case "onVideoStart":
                    // initialVideoStart works as a one-shot guard: the first onVideoStart clears
                    // it, calls handleVideoStart and posts code 64, and any repeat while it stays
                    // false is logged and dropped.
                    if (!mediation.initialVideoStart) {
                        productLog(name, VAMPError.ADNETWORK_ERROR, "", "initialVideoStart is false.");
                        mediation.buildLogMessage("initialVideoStart is false.", (Object[]) null);
                        AppLogger.info();
                        return null;
                    }
                    mediation.initialVideoStart = false;
                    mediation.handleVideoStart();
                    validator = new AdIdValidator(64, mediation.getAdapterName());
                    break;
                case "onVideoComplete":
                    // Same one-shot guard for completion: the first call clears the flag, calls
                    // handleVideoComplete and posts code 4.
                    if (!mediation.initialVideoComplete) {
                        productLog(name, VAMPError.ADNETWORK_ERROR, "", "initialVideoComplete is false.");
                        mediation.buildLogMessage("initialVideoComplete is false.", (Object[]) null);
                        AppLogger.info();
                        return null;
                    }
                    mediation.initialVideoComplete = false;
                    mediation.handleVideoComplete();
                    validator = new AdIdValidator(4, mediation.getAdapterName());
                    break;
                case "onVideoError":
                    error = VAMPError.ADNETWORK_ERROR;
                    // args[1] is taken as the error text, and the current guard flags are appended
                    // directly, for example "failedinitialVideoStart:false
                    // initialVideoComplete:true".
                    String errorMessage = (String) args[1];
                    productLog(name, error, "", errorMessage + "initialVideoStart:" +
                            mediation.initialVideoStart + " initialVideoComplete:" +
                            mediation.initialVideoComplete);
                    // Same code choice as a connect failure: 16 while an ad is playing, otherwise
                    // 256.
                    int line = mediation.isPlaying() ? 16 : 256;
                    validator = new AdIdValidator(line, mediation.getAdapterName(), error);
                    break;
            }

            if (validator != null) {
                mediation.postEvent(validator);
            }

            return null;
        }
    }

    /**
     * Return whether SDK is connected or not.
     *
     * @return SDK is connected. True, not connected. False.
     */
    private boolean isSdkConnected() throws
            ClassNotFoundException,
            IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException {

        // Goes through the connector so the check matches the connection mode chosen in configure.
        return connector.isConnected();
    }

    /**
     * Return whether content is available or not.
     *
     * @return content is available. True, not available. False.
     */
    private boolean isContentAvailable() throws
            ClassNotFoundException,
            IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException {

        // Creates the placement on the first call, so even an availability check sets up the
        // placement listener, the mediation name and the adapter version.
        Object placement = connector.getPlacement();

        if (placement != null) {
            Class<?> tjPlacement = Class.forName("com.tapjoy.TJPlacement");
            Method isContentAvailable = tjPlacement.getMethod("isContentAvailable");
            return (Boolean) isContentAvailable.invoke(placement);
        } else {
            AppLogger.debug(buildLogMessage("current placement is null.", (Object[]) null));
        }

        return false;
    }
}
