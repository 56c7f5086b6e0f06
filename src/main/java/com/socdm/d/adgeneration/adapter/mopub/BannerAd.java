/*
 * Wraps a MoPub banner view for one caller. loadProcess replaces any earlier view with a fresh,
 * non-refreshing MoPubView sized to the given width and height. It then loads the view and adds it
 * to the caller's container, either at once or after the MoPub SDK finishes initializing. Every
 * banner event MoPub reports is forwarded to the AdListener passed to loadProcess, with failure
 * codes turned into strings. finishProcess destroys the current view, so a load still waiting on
 * SDK initialization finds no view and does nothing.
 */
package com.socdm.d.adgeneration.adapter.mopub;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.socdm.d.adgeneration.utils.LogUtils;

public class BannerAd implements MoPubView.BannerAdListener {
    private MoPubView adView;
    private AdListener listener = null;
    private Context context = null;
    private ViewGroup container = null;
    private String unitId = null;

    public BannerAd(Context context) {
        this.context = context;
    }

    /**
     * Runs either directly from loadProcess or from the SDK-initialized callback. The guard makes
     * it a no-op if finishProcess cleared the view in between, or if no container or unit id was
     * given.
     */
    private void loadAndAttach() {
        if (this.adView == null || this.container == null || TextUtils.isEmpty(this.unitId)) {
            return;
        }
        this.adView.setAdUnitId(this.unitId);
        this.adView.loadAd();
        // The view is added to the container only after the load has been requested, and only
        // here, so a view that never loads is never attached.
        this.container.addView(this.adView);
    }

    private SdkInitializationListener createInitListener() {
        return new SdkInitializationListener() {
            @Override // com.mopub.common.SdkInitializationListener
            public void onInitializationFinished() {
                BannerAd.this.loadAndAttach();
            }
        };
    }

    public void finishProcess() {
        MoPubView moPubView = this.adView;
        if (moPubView != null) {
            moPubView.destroy();
            this.adView = null;
        }
    }

    public boolean loadProcess(String unitId, AdListener listener, ViewGroup container, int width, int height) {
        this.listener = listener;
        this.container = container;
        this.unitId = unitId;
        // Detaches the old view from its parent before it is destroyed, so the container does not
        // keep a dead banner.
        if (this.adView != null && this.adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.adView.getParent()).removeView(this.adView);
        }
        finishProcess();
        this.adView = new MoPubView(this.context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        // 17 is Gravity.CENTER, which centers the banner inside a LinearLayout container.
        params.gravity = 17;
        this.adView.setLayoutParams(params);
        this.adView.setBannerAdListener(this);
        // With autorefresh off, a new ad appears only through another loadProcess call.
        this.adView.setAutorefreshEnabled(false);
        if (!TextUtils.isEmpty(this.unitId)) {
            if (!MoPub.isSdkInitialized()) {
                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(this.unitId).build();
                MoPub.initializeSdk(this.context, sdkConfiguration, createInitListener());
            } else {
                loadAndAttach();
            }
            return true;
        }
        // With a null or empty unit id, a new view is still built and kept, but nothing is loaded
        // or attached.
        return false;
    }

    @Override // com.mopub.mobileads.MoPubView.BannerAdListener
    public void onBannerClicked(MoPubView banner) {
        // Each callback dereferences the listener stored by loadProcess, so events are expected
        // only after that call.
        this.listener.onBannerClicked(banner);
    }

    @Override // com.mopub.mobileads.MoPubView.BannerAdListener
    public void onBannerCollapsed(MoPubView banner) {
        this.listener.onBannerCollapsed(banner);
    }

    @Override // com.mopub.mobileads.MoPubView.BannerAdListener
    public void onBannerExpanded(MoPubView banner) {
        this.listener.onBannerExpanded(banner);
    }

    @Override // com.mopub.mobileads.MoPubView.BannerAdListener
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        LogUtils.d("onBannerFailed: " + errorCode.toString());
        this.listener.onBannerFailed(banner, errorCode.toString());
    }

    @Override // com.mopub.mobileads.MoPubView.BannerAdListener
    public void onBannerLoaded(MoPubView banner) {
        this.listener.onBannerLoaded(banner);
    }
}
