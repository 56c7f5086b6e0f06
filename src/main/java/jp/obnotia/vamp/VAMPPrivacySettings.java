package jp.obnotia.vamp;

import android.app.Activity;

/**
 * The user's privacy choices as the SDK passes them to the mediation request and the ad networks.
 * Each starts as UNKNOWN.
 */
public final class VAMPPrivacySettings {
    public enum ConsentStatus {
        ACCEPTED,
        DENIED,
        UNKNOWN,
    }

    public enum ChildDirected {
        TRUE,
        FALSE,
        UNKNOWN,
    }

    public enum UnderAgeOfConsent {
        TRUE,
        FALSE,
        UNKNOWN,
    }

    public interface UserConsentListener {
        void onRequired(boolean required);
    }

    private static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private static ChildDirected childDirected = ChildDirected.UNKNOWN;
    private static UnderAgeOfConsent underAgeOfConsent = UnderAgeOfConsent.UNKNOWN;

    private VAMPPrivacySettings() {
    }

    /**
     * Always answers the listener, on the calling thread: consent is required while the user has
     * given no answer yet.
     */
    public static void requestUserConsent(Activity activity, UserConsentListener listener) {
        if (listener != null) {
            listener.onRequired(consentStatus == ConsentStatus.UNKNOWN);
        }
    }

    public static ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public static ChildDirected getChildDirected() {
        return childDirected;
    }

    public static UnderAgeOfConsent underAgeOfConsent() {
        return underAgeOfConsent;
    }
}
