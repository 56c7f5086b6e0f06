package com.welteza.free;

import android.content.Context;

import java.util.TimerTask;

/**
 * Periodic task that writes the active gauges to the data-log session. The
 * first write, once the session is ready, is the detail line. Cancels itself
 * and shows an error toast when logging is not possible or a write fails.
 */
class DataLogTask extends TimerTask {
    private Context context;
    /**
     * The detail line must be written once, before any plain PID lines.
     */
    private boolean pending = true;

    DataLogTask(Context context) {
        this.context = context;
        pending = true;
    }

    /** Builds a comma-separated line from the active gauges' {@code text} fields and hands it to {@code session}. */
    private boolean buildPidList() {
        // Any logFormat other than 0, 1 or 2 returns false, which makes run() cancel logging.
        if (Service_Pack.logFormat == 0 || Service_Pack.logFormat == 1
                || Service_Pack.logFormat == 2) {
            String pidList = "";
            for (int i = 0; i < Service_Pack.activePids.length; i++) {
                int slot = Service_Pack.activePids[i];
                // Negative or out-of-range slots are skipped and leave no empty field in the line.
                if (slot >= 0) {
                    if (slot < 56) {
                        // Every entry ends with a comma, including the last one.
                        pidList = pidList + GaugeTable.gauges[slot].text + ",";
                    }
                }
            }
            return Service_Pack.session.appendLogLine(pidList);
        }
        return false;
    }

    /** Builds the detail list (slot_LABEL(UNIT),...) and hands it to {@code session}. */
    private boolean buildPidDetails() {
        boolean result = false;
        // If the session is not ready, this returns false, so run() cancels logging.
        if (Service_Pack.session.createLogFile()) {
            if (Service_Pack.logFormat == 0 || Service_Pack.logFormat == 1
                    || Service_Pack.logFormat == 2) {
                String detailList = "";
                for (int i = 0; i < Service_Pack.activePids.length; i++) {
                    int slot = Service_Pack.activePids[i];
                    if (slot >= 0 && slot < 56) {
                        detailList = detailList + slot + "_";
                        detailList = detailList + context.getString(GaugeTable.gauges[slot].nameResId);
                        detailList = detailList + "(";
                        detailList = detailList + context.getString(GaugeTable.gauges[slot].unitResId);
                        detailList = detailList + "),";
                    }
                }
                result = Service_Pack.session.appendLogLine(detailList);
            }
            // This is cleared once the session is ready, even if appendLogLine failed. In that case
            // run() still cancels.
            pending = false;
        }
        return result;
    }

    @Override
    public void run() {
        boolean failed = true;
        // Every path that does not reach a successful write counts as a failure. A failure stops
        // this task and disables logging.
        if (Service_Pack.running && Service_Pack.boundEnabled) {
            if (Service_Pack.workspaceState == 2 && Service_Pack.session != null) {
                if (pending) {
                    failed = !buildPidDetails();
                } else {
                    failed = !buildPidList();
                }
            }
        }
        if (!failed) {
            return;
        }
        cancel();
        Service_Pack.boundEnabled = false;
        Service_Pack.showToast(context.getString(R.string.toast_log_error), 0);
    }
}
