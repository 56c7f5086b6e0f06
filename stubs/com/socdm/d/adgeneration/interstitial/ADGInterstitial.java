// Stand-in for the AdGeneration SDK's ADGInterstitial (not served on Maven Central): never fills; preload() fails with COMMUNICATION_ERROR, nothing is ready or shown.
package com.socdm.d.adgeneration.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.socdm.d.adgeneration.ADGConsts;

public class ADGInterstitial {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private Activity activity;
    private String locationId;
    private boolean enableSound;
    private int closeButtonType;
    private boolean fullScreen;
    private ADGInterstitialListener listener;

    public ADGInterstitial(Context context) {
        this.context = context;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setEnableSound(boolean enableSound) {
        this.enableSound = enableSound;
    }

    public void setCloseButtonType(int closeButtonType) {
        this.closeButtonType = closeButtonType;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setAdListener(ADGInterstitialListener listener) {
        this.listener = listener;
    }

    /** Requests an ad; the listener set at delivery time hears the failure later on the main thread. */
    public void preload() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.COMMUNICATION_ERROR);
                }
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    /** Nothing is loaded, so nothing is shown. */
    public boolean show() {
        return false;
    }

    public boolean isShow() {
        return false;
    }

    /** Nothing is on screen to close. */
    public void dismiss() {
    }
}
