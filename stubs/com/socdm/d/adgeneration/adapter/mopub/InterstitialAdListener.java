// Stand-in for the AdGeneration SDK's MoPub interstitial adapter listener (not served on Maven Central).
package com.socdm.d.adgeneration.adapter.mopub;

import com.mopub.mobileads.MoPubInterstitial;

public interface InterstitialAdListener {
    void onInterstitialClicked(MoPubInterstitial interstitial);

    void onInterstitialDismissed(MoPubInterstitial interstitial);

    void onInterstitialFailed(MoPubInterstitial interstitial, String errorCode);

    void onInterstitialLoaded(MoPubInterstitial interstitial);

    void onInterstitialShown(MoPubInterstitial interstitial);
}
