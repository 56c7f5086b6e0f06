// Stand-in for the AdGeneration SDK's MoPub banner adapter listener (not served on Maven Central).
package com.socdm.d.adgeneration.adapter.mopub;

import com.mopub.mobileads.MoPubView;

public interface AdListener {
    void onBannerClicked(MoPubView banner);

    void onBannerCollapsed(MoPubView banner);

    void onBannerExpanded(MoPubView banner);

    void onBannerFailed(MoPubView banner, String errorCode);

    void onBannerLoaded(MoPubView banner);
}
