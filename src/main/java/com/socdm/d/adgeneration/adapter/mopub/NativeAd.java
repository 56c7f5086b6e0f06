/*
 * Requests one MoPub native ad with a caller-supplied static renderer and reports the result to a
 * NativeAdListener. The context, unit id and listener are fixed at construction. setRenderer must
 * come before startRequestProcess, which first initializes the MoPub SDK if needed and then makes
 * the request from its completion callback.
 */
package com.socdm.d.adgeneration.adapter.mopub;

import android.content.Context;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeErrorCode;

public class NativeAd implements MoPubNative.MoPubNativeNetworkListener {
    private Context context;
    private MoPubNative mopubNative;
    private NativeAdListener listener = null;
    private MoPubStaticNativeAdRenderer renderer = null;
    private String unitId = null;

    public NativeAd(Context context, String unitId, NativeAdListener listener) {
        this.context = context;
        this.unitId = unitId;
        this.listener = listener;
    }

    /**
     * Each call builds a new MoPubNative with this object as its network listener, so results come
     * back through onNativeLoad or onNativeFail.
     */
    private void loadNative() {
        this.mopubNative = new MoPubNative(this.context, this.unitId, this);
        this.mopubNative.registerAdRenderer(this.renderer);
        this.mopubNative.makeRequest();
    }

    private SdkInitializationListener createInitListener() {
        return new SdkInitializationListener() {
            @Override // com.mopub.common.SdkInitializationListener
            public void onInitializationFinished() {
                NativeAd.this.loadNative();
            }
        };
    }

    @Override // com.mopub.nativeads.MoPubNative.MoPubNativeNetworkListener
    public void onNativeFail(NativeErrorCode errorCode) {
        // The listener receives the error code in its string form.
        this.listener.onNativeFail(errorCode.toString());
    }

    @Override // com.mopub.nativeads.MoPubNative.MoPubNativeNetworkListener
    public void onNativeLoad(com.mopub.nativeads.NativeAd nativeAd) {
        this.listener.onNativeLoad(nativeAd);
    }

    public void setRenderer(MoPubStaticNativeAdRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Without a renderer nothing is requested and no callback ever fires.
     */
    public void startRequestProcess() {
        if (this.renderer != null) {
            if (!MoPub.isSdkInitialized()) {
                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(this.unitId).build();
                MoPub.initializeSdk(this.context, sdkConfiguration, createInitListener());
                return;
            }
            loadNative();
        }
    }
}
