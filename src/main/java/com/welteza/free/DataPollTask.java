/*
 * Timer task that calls updateScores and then checkAdLoaded, but only while Service_Pack is
 * running, featureFlags is nonzero and connectPhase is zero.
 */
package com.welteza.free;

import java.util.TimerTask;

class DataPollTask extends TimerTask {
    public void run() {
        if (Service_Pack.running) {
            if ((Service_Pack.featureFlags != 0x00000000) &&
                    (Service_Pack.connectPhase == 0)) {
                Service_Pack.updateScores();
                Service_Pack.checkAdLoaded();
            }
        }
    }
}
