/*
 * Loads a MoPub full-screen interstitial for an Activity and forwards each of its events to an
 * InterstitialAdListener, turning failure codes into strings. loadProcess stores the unit id and
 * listener. It starts loading at once if the MoPub SDK is initialized; otherwise it initializes
 * the SDK with the unit id and loads from the completion callback. show displays the ad only once
 * MoPub reports it ready. finishProcess destroys the current interstitial and clears the
 * reference.
 */
package com.socdm.d.adgeneration.adapter.mopub;

import android.app.Activity;
import android.text.TextUtils;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class InterstitialAd implements MoPubInterstitial.InterstitialAdListener {
    private Activity activity;
    private MoPubInterstitial interstitial;
    private InterstitialAdListener listener = null;
    private String unitId = null;

    public InterstitialAd(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call destroys any previous MoPubInterstitial and builds a new one in its place.
     */
    private void loadInterstitial() {
        finishProcess();
        this.interstitial = new MoPubInterstitial(this.activity, this.unitId);
        this.interstitial.setInterstitialAdListener(this);
        this.interstitial.load();
    }

    private SdkInitializationListener createInitListener() {
        return new SdkInitializationListener() {
            @Override // com.mopub.common.SdkInitializationListener
            public void onInitializationFinished() {
                InterstitialAd.this.loadInterstitial();
            }
        };
    }

    public void finishProcess() {
        MoPubInterstitial moPubInterstitial = this.interstitial;
        if (moPubInterstitial != null) {
            moPubInterstitial.destroy();
            this.interstitial = null;
        }
    }

    /**
     * Returns true when a load was started or deferred to SDK initialization, and false for a null
     * or empty unit id, in which case nothing is loaded.
     */
    public boolean loadProcess(String unitId, InterstitialAdListener listener) {
        this.listener = listener;
        this.unitId = unitId;
        if (!TextUtils.isEmpty(this.unitId)) {
            if (!MoPub.isSdkInitialized()) {
                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(this.unitId).build();
                // The SDK is configured with this ad's unit id, and loading waits for
                // onInitializationFinished.
                MoPub.initializeSdk(this.activity, sdkConfiguration, createInitListener());
            } else {
                loadInterstitial();
            }
            return true;
        }
        return false;
    }

    @Override // com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        // Callbacks dereference the listener stored by loadProcess.
        this.listener.onInterstitialClicked(interstitial);
    }

    @Override // com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        this.listener.onInterstitialDismissed(interstitial);
    }

    @Override // com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        this.listener.onInterstitialFailed(interstitial, errorCode.toString());
    }

    @Override // com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        this.listener.onInterstitialLoaded(interstitial);
    }

    @Override // com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        this.listener.onInterstitialShown(interstitial);
    }

    /**
     * Returns false without showing anything while isReady reports false, for example before
     * loading has completed.
     */
    public boolean show() {
        if (this.interstitial.isReady()) {
            this.interstitial.show();
            return true;
        }
        return false;
    }
}
