// Stand-in for the AdGeneration SDK's banner view ADG (not served on Maven Central): an ad service that never fills; each start() fails with COMMUNICATION_ERROR.
package com.socdm.d.adgeneration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class ADG extends FrameLayout {
    public enum AdFrameSize {
        SP
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String locationId;
    private AdFrameSize adFrameSize;
    private ADGListener listener;
    private boolean enableSound;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdFrameSize(AdFrameSize adFrameSize) {
        this.adFrameSize = adFrameSize;
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    public void setEnableSound(boolean enableSound) {
        this.enableSound = enableSound;
    }

    /** Requests an ad; the listener hears the failure later on the main thread. */
    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.COMMUNICATION_ERROR);
                }
            }
        });
    }

    /** Cancels the pending request. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Cancels the pending request. */
    public void pause() {
        handler.removeCallbacksAndMessages(null);
    }
}
