// Stand-in for the AdGeneration SDK's ADGInterstitialListener (not served on Maven Central).
package com.socdm.d.adgeneration.interstitial;

import com.socdm.d.adgeneration.ADGConsts;

public abstract class ADGInterstitialListener {
    public abstract void onReceiveAd();

    public abstract void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode);

    public abstract void onClickAd();

    public abstract void onCloseInterstitial();
}
