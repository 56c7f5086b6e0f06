/*
 * Hosts the shared interstitial ad kept in Service_Pack.interstitialAd while it is on screen. Each
 * resume rebinds the ad to this activity with a fresh listener and shows it. The activity finishes
 * itself when the ad closes or cannot be shown, so it never stays open as an empty screen.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;

public class AdInterstitial extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.adg_interstitial); //Screenのレイアウトを設定

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Written on every resume, before the ad check, so the shared field holds this screen's
        // value even when the activity finishes at once.
        Service_Pack.currentScreenId = 38;

        if (Service_Pack.interstitialAd != null && Service_Pack.interstitialAd.isReady()) {
            if (Service_Pack.interstitialAd.isShow()) {
                // The listener is cleared before dismiss so the earlier listener gets no close
                // callback from this dismissal.
                Service_Pack.interstitialAd.setAdListener(null);
                Service_Pack.interstitialAd.dismiss();
            }
            Service_Pack.interstitialAd.setActivity(this);
            Service_Pack.interstitialAd.setAdListener(new ADGInterstitialListener() {
                @Override
                public void onReceiveAd() {}

                @Override
                public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {}

                @Override
                public void onClickAd() {
                    Context context = AdInterstitial.this.getApplicationContext();
                    final SharedPreferences prefData = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefData.edit();
                    // Clicking the ad stores BUS_CLOSED as true in the nenpi preferences, and
                    // apply writes it asynchronously.
                    edit.putBoolean("BUS_CLOSED", true);
                    edit.apply();
                }

                @Override
                public void onCloseInterstitial() {
                    AdInterstitial.this.finish();
                }
            });


            // The screen stays open only when show() reports success; a null, unready or failed ad
            // falls through to finish().
            if (Service_Pack.interstitialAd.show()) return;
        }

        finish();
    }

    @Override
    public void onRestart() {
        super.onRestart();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
