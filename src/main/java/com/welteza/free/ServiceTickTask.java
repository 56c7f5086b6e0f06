/*
 * One-second tick that, while Service_Pack is running with nonzero featureFlags and connectPhase
 * zero, counts sumTick and calls the per-second updates in a fixed order. It then saves trip
 * totals whenever a session exists.
 */
package com.welteza.free;

import android.content.Context;

import java.util.TimerTask;

class ServiceTickTask extends TimerTask {
    private final Context context;

    ServiceTickTask(final Context context) {
        super();
        this.context = context;
    }

    public void run() {
        // reschedule when this run fell far behind its planned time
        if ((System.currentTimeMillis() - scheduledExecutionTime()) >= 10000) {
            // This instance is cancelled and a fresh one is scheduled on secondTimer with a 1000
            // ms delay and period; a run starting 12000 ms late is replaced, one 9000 ms late is
            // not. The current run still does the work below.
            cancel();
            Service_Pack.secondTimer.scheduleAtFixedRate(new ServiceTickTask(context), 1000, 1000);
        }
        if (Service_Pack.running) {
            if ((Service_Pack.featureFlags != 0x00000000) &&
                    (Service_Pack.connectPhase == 0)) {
                Service_Pack.sumTick++;
                Service_Pack.setReadyFlag();
                Service_Pack.updateIdleRpm();
                Service_Pack.recordSample();
                Service_Pack.updateCoachScores();
                Service_Pack.recordSpeedBin();
                Service_Pack.updateTripTotals();
                Service_Pack.updateIdleState();
                Service_Pack.accumulateCoastFuel();
                Service_Pack.checkSampleStall();
            }
            // Runs on every tick while running, even when the gated updates above were skipped.
            if (Service_Pack.session != null) {
                Service_Pack.session.saveTripTotals();
            }
        }
    }
}
