// Stand-in for the AdGeneration SDK's banner listener ADGListener (not served on Maven Central).
package com.socdm.d.adgeneration;

public abstract class ADGListener {
    public abstract void onReceiveAd();

    public abstract void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode);

    public abstract void onClickAd();
}
