// Stand-in for the AdGeneration SDK's MoPub native adapter listener (not served on Maven Central).
package com.socdm.d.adgeneration.adapter.mopub;

public interface NativeAdListener {
    void onNativeFail(String errorCode);

    void onNativeLoad(com.mopub.nativeads.NativeAd nativeAd);
}
