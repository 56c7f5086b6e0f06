/*
 * Timer task that calls runStateMachine each time it runs, but only while Service_Pack is running.
 */
package com.welteza.free;

import java.util.TimerTask;

class StatusPollTask extends TimerTask {
    public void run() {
        if (Service_Pack.running) {
            Service_Pack.runStateMachine();
        }
    }
}
