/*
 * Drives per-gauge timing from a shared Timer: each run adds the task period to the elapsed
 * counters of every active gauge and, when a counter reaches that gauge's cycle, resets it and has
 * the sampler tick that gauge. Gauges with mode bit 0 set keep a second counter for a separate
 * poll interval. When a run starts ten seconds or more late, the task cancels itself and puts a
 * fresh copy on Service_Pack.sampleTimer, which stops the fixed-rate Timer from firing a burst of
 * catch-up runs.
 */
package com.welteza.free;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodic task that increments per-gauge elapsed timers and dispatches poll
 * requests via {@link DialAnimator}.
 */
class PidPollTask extends TimerTask {
    DialAnimator sampler = new DialAnimator();
    private final int periodMs;

    PidPollTask(int periodMs) {
        this.periodMs = periodMs;
    }

    @Override
    public void run() {
        // Reschedules itself when running 10 s or more behind schedule.
        long drift = System.currentTimeMillis() - scheduledExecutionTime();
        if (drift >= 10000L) {
            cancel();
            Timer timer = Service_Pack.sampleTimer;
            PidPollTask task = new PidPollTask(periodMs);
            // The current run still goes on below, and the new task starts one period from now.
            timer.scheduleAtFixedRate(task, periodMs, periodMs);
        }
        if (!Service_Pack.running) {
            return;
        }
        // The count 56 is fixed here, so GaugeTable.gauges must hold at least 56 entries.
        for (int gid = 0; gid < 56; gid++) {
            if (GaugeTable.gauges[gid].mode == 0) {
                // skip inactive gauge
            } else {
                // The check comes before the period is added, so the cycle rounds up to whole
                // periods: with periodMs 100 and dispCycleMs 250, elapsed goes 100, 200, 300,
                // ticks at 300, restarts at 100, and ticks every third run, about every 300 ms.
                if (GaugeTable.gauges[gid].elapsedMs >= GaugeTable.gauges[gid].dispCycleMs) {
                    GaugeTable.gauges[gid].elapsedMs = 0;
                    sampler.tick(gid);
                }
                GaugeTable.gauges[gid].elapsedMs += periodMs;
                boolean usesSecondaryPoll = (GaugeTable.gauges[gid].mode & 1) != 0;
                if (usesSecondaryPoll) {
                    if (GaugeTable.gauges[gid].pollElapsedMs >= GaugeTable.gauges[gid].pollIntervalMs) {
                        GaugeTable.gauges[gid].pollElapsedMs = 0;
                        sampler.tickSecondary(gid);
                    }
                    GaugeTable.gauges[gid].pollElapsedMs += periodMs;
                }
            }
        }
    }
}
