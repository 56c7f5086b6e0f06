package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ELM327 link (Service_Pack's ConnectThread and CommunicationThread) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObdLinkTest {

    private final List<Message> messages = new ArrayList<>();
    private final Handler recorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };
    private Elm327Link link;

    @Before
    public void setUp() {
        AcceptedSession.endRun();
        Service_Pack.running = false;
        Service_Pack.session = null;
        Service_Pack.uiHandler = null;
        Service_Pack.driveStartTime = "NO_DATA";
        Service_Pack.vehicleType = 0;
    }

    @After
    public void tearDown() {
        AcceptedSession.endRun();
        // the reply timeout PollingController.obtain sets
        Service_Pack.timeoutNanos = 10_000_000_000L;
        if (link != null) {
            link.close();
        }
    }

    /** Opens the link as Screen_0.connectBluetooth does, and waits for the connected report. */
    private void connect() {
        link = Elm327Link.pair();
        Service_Pack.uiHandler = recorder;
        Service_Pack.ConnectThread connect = new Service_Pack.ConnectThread(link.device);
        connect.setDaemon(true);
        connect.start();
        assertTrue(AcceptedSession.waitFor(() -> has(2, 0, 3), 3000));
        assertTrue(Service_Pack.communicationThread.isAlive());
    }

    private boolean has(int what, int arg1, int arg2) {
        for (Message m : messages) {
            if (m.what == what && m.arg1 == arg1 && m.arg2 == arg2) {
                return true;
            }
        }
        return false;
    }

    private static String text(byte[] buffer) {
        synchronized (buffer) {
            return new String(buffer, 0, Service_Pack.findTerminator(buffer));
        }
    }

    /**
     * Rules the handshake rests on: a command without a reply times out (-1) and the link serves the
     * next one; a PID the vehicle lacks answers NO DATA, still completes the pass, and is not taken
     * as supported.
     */
    @Test
    public void timeoutAndNoDataReplies() {
        connect();
        Service_Pack.timeoutNanos = 300_000_000L;
        Service_Pack.queueCommand("AT E0\r");
        final int first = Service_Pack.pendingSeq;
        assertTrue(AcceptedSession.waitFor(() -> Service_Pack.responseCode == first, 3000));
        assertTrue(text(Service_Pack.responseBuffer), text(Service_Pack.responseBuffer).endsWith("OK"));

        link.simulator.setAnswering(false);
        int timeouts = Service_Pack.pollTimeouts;
        Service_Pack.queueCommand("AT RV\r");
        assertTrue(AcceptedSession.waitFor(() -> Service_Pack.responseCode == -1, 3000));
        assertEquals(timeouts + 1, Service_Pack.pollTimeouts);
        link.simulator.setAnswering(true);
        Service_Pack.queueCommand("AT I\r");
        final int third = Service_Pack.pendingSeq;
        assertTrue(AcceptedSession.waitFor(() -> Service_Pack.responseCode == third, 3000));
        assertEquals("ELM327 v1.5", text(Service_Pack.responseBuffer));
        Service_Pack.resetCommandState();

        // PID 0A (fuel pressure) is not fitted, PID 0D (speed) is
        int errors = Service_Pack.pollErrors;
        Service_Pack.applyMaskFlags((1 << 0x0A) | (1 << 0x0D));
        final int cycles = Service_Pack.pollCycles;
        assertTrue(AcceptedSession.waitFor(() -> Service_Pack.pollCycles > cycles + 1, 3000));
        assertEquals("NO DATA", text(Service_Pack.commands[0x0A].buffer));
        assertTrue(text(Service_Pack.commands[0x0D].buffer).startsWith("41 0D"));
        assertTrue(Service_Pack.pollErrors > errors);
        assertEquals(1 << 0x0D, Service_Pack.applyFilterMask(0));
        Service_Pack.applyMaskFlags(0);
    }

    /**
     * Link lost during a session: the link thread ends, the OBD session and poll masks are cleared,
     * the screen in front hears "idle" and, being a page, is sent to the communication error screen.
     */
    @Test
    public void linkLostClosesEverythingAndClearsTheSession() {
        AcceptedSession session = AcceptedSession.start();
        link = session.link;
        Service_Pack.CommunicationThread thread = Service_Pack.communicationThread;
        // page 1 in front (its licence check on resume is not part of this job)
        Service_Pack.currentScreenId = 100;
        Service_Pack.uiHandler = recorder;
        assertNotEquals(0, Service_Pack.activeMask);
        assertTrue(GaugeTable.gauges[0].enabled);

        // the link notices the loss when it next writes, after a pending reply has timed out: a
        // short timeout keeps that within the test's bound
        Service_Pack.timeoutNanos = 300_000_000L;
        link.close();
        assertTrue(AcceptedSession.waitFor(() -> !thread.isAlive(), 3000));
        assertEquals(0, Service_Pack.featureFlags);
        assertEquals(0, Service_Pack.activeMask);
        assertEquals(0, Service_Pack.mask1 | Service_Pack.mask2 | Service_Pack.mask3);
        assertEquals(0, Service_Pack.obdState);
        assertTrue(AcceptedSession.waitFor(() -> has(2, 0, 0), 1000));
        assertTrue(AcceptedSession.waitFor(() -> has(0, 2, -1), 3000));
        for (Message m : messages) {
            if (m.what == 0) {
                assertEquals(Screen_ERR_COM.class, m.obj);
            }
        }
        assertFalse(GaugeTable.gauges[0].enabled);
        session.close();
    }
}
