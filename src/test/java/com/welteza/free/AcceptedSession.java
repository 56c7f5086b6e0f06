package com.welteza.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper (test code only): the state an accepted OBD session leaves behind the licence check.
 * The app is initialised by Screen_0 and Service_Pack is created from the intent Screen_0 starts;
 * the ELM327 stand-in is paired and linked through Service_Pack.ConnectThread; the protocol's init
 * commands and the PID polls go through the app's own mailbox and link. Then, as
 * PollingController's accepted branch does: featureFlags = the bits with data plus the battery
 * bit, command table of an ELM327 v1.3+, ELM data reset. The service's StatusPollTask then starts
 * the session (obdState 1) and the polling, as after a real connection. The licence check itself
 * is not touched. Close it at the end of the test (stops the service and the link).
 *
 * <pre>try (AcceptedSession s = AcceptedSession.start()) { ... Screen_1 ... }</pre>
 */
final class AcceptedSession implements AutoCloseable {

    private static ServiceController<Service_Pack> lastService;

    /** The paired stand-in (its simulator: pinTime, setAnswering). */
    final Elm327Link link;
    /** The running Service_Pack. */
    final ServiceController<Service_Pack> service;

    private AcceptedSession(Elm327Link link, ServiceController<Service_Pack> service) {
        this.link = link;
        this.service = service;
    }

    /**
     * Pairs the stand-in and sets up an accepted session on a live link (at most a few seconds).
     * Store no BT_DEVICE before it: Screen_0 would then start its own connection.
     */
    static AcceptedSession start() {
        endRun();
        Elm327Link link = Elm327Link.pair();
        // Screen_0 loads settings and gauges and starts the service; with no adapter stored it opens the picker
        ActivityController<Screen_0> screen = Robolectric.buildActivity(Screen_0.class).setup();
        ServiceController<Service_Pack> service = startedService();
        screen.pause().stop().destroy();
        Service_Pack.uiHandler = null;
        // the link, as Screen_0.connectBluetooth opens it for the stored adapter
        Service_Pack.selectedDevice = link.deviceRow();
        new Service_Pack.ConnectThread(link.device).run();
        check(Service_Pack.communicationThread != null && Service_Pack.communicationThread.isAlive(), "no link");
        // the protocol's init commands, one by one through the mailbox
        String init = ObdConfig.protocolCommands[Service_Pack.vehicleType].command;
        for (int t = 0; t < init.length(); ) {
            int t2 = init.indexOf('\r', t) + 1;
            Service_Pack.queueCommand(init.substring(t, t2));
            final int seq = Service_Pack.pendingSeq;
            check(waitFor(() -> Service_Pack.responseCode == seq, 3000), "no reply to " + init.substring(t, t2));
            Service_Pack.resetCommandState();
            t = t2;
        }
        // as after AT I answers "ELM327 v1.5": the newer command table
        Service_Pack.buildCommandTable(true);
        // every PID and AT RV polled once; the accepted result keeps the bits with data and the battery bit
        Service_Pack.applyMaskFlags(0x7FFFFFFF);
        final int cycles = Service_Pack.pollCycles;
        check(waitFor(() -> Service_Pack.pollCycles > cycles + 1, 5000), "no poll pass");
        Service_Pack.featureFlags = Service_Pack.applyFilterMask(0x40000000);
        Service_Pack.resetCommandState();
        // StatusPollTask starts the session and the polling
        check(waitFor(() -> Service_Pack.obdState != 0, 3000), "session not started");
        return new AcceptedSession(link, service);
    }

    /** Stops the service (its onDestroy closes the link) and powers the stand-in off. */
    @Override
    public void close() {
        endRun();
        link.close();
    }

    /** Creates Service_Pack from the intent Screen_0 started, as the system does (create, start command). */
    static ServiceController<Service_Pack> startedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        check(intent != null && Service_Pack.class.getName().equals(intent.getComponent().getClassName()),
                "Service_Pack not started");
        lastService = Robolectric.buildService(Service_Pack.class, intent).create().startCommand(0, 1);
        return lastService;
    }

    /**
     * For @Before/@After (the app's statics outlive a test): ends a connection sequence still
     * running, destroys the service created by startedService if it still runs, ends the link
     * threads, and clears the link and session state a new process starts without.
     */
    static void endRun() {
        PollingController sequence = ReflectionHelpers.getStaticField(PollingController.class, "instance");
        sequence.stop();
        if (Service_Pack.running && lastService != null) {
            lastService.destroy();
        }
        lastService = null;
        Service_Pack.running = false;
        Service_Pack.uiHandler = null;
        for (Thread t : new Thread[] {Service_Pack.connectThread, Service_Pack.communicationThread}) {
            if (t instanceof Service_Pack.ConnectThread) {
                ((Service_Pack.ConnectThread) t).cancel();
            } else if (t instanceof Service_Pack.CommunicationThread) {
                ((Service_Pack.CommunicationThread) t).cancel();
            }
            try {
                if (t != null) {
                    t.join(2000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // a new process would start without them (a first start saves them as the settings)
        Service_Pack.selectedDevice = null;
        Service_Pack.standAlone = false;
        Service_Pack.featureFlags = 0;
        Service_Pack.obdState = 0;
        Service_Pack.mask1 = Service_Pack.mask2 = Service_Pack.mask3 = 0;
        Service_Pack.applyMaskFlags(0);
        Service_Pack.clearResponses();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds, for at most about ms milliseconds of real time; returns cond. */
    static boolean waitFor(BooleanSupplier cond, long ms) {
        // counted in real sleeps: the looper clock stands still while idle()
        for (long i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return cond.getAsBoolean();
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError("AcceptedSession: " + what);
        }
    }
}
