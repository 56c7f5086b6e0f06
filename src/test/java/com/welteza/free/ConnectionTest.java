package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Connecting from Screen_0, and its error screens, against the ELM327 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both annotations sit on one method, so the same cleanup runs before and after every test.
     */
    @Before
    @After
    public void endRun() {
        AcceptedSession.endRun();
    }

    @Test
    public void connectRunsObdSequenceAgainstAdapterAndEndsAtLicenceRefusal() {
        Elm327Link link = Elm327Link.pair();
        // Stores the device as name, line separator and MAC, which is the row format
        // Menu_Select_BT_Device writes. Screen_0 reads it at start.
        stored().putString("BT_DEVICE", link.deviceRow()).commit();
        Screen_0 screen = Robolectric.buildActivity(Screen_0.class).setup().get();
        AcceptedSession.startedService();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog is the progress dialog, and its message names the device being
        // connected.
        assertTrue(((ShadowAlertDialog) Shadow.extract(progress)).getMessage().toString().contains(Elm327Link.NAME));
        // link up -> init commands, AT RV, AT I, PID support -> licence / OBD type check refuses
        assertTrue(AcceptedSession.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 15000));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Menu_License_NG.class.getName(), next.getComponent().getClassName());
        assertEquals(Service_Pack.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertFalse(progress.isShowing());
        assertEquals(0, Service_Pack.featureFlags);
        ProgressBar bar = screen.findViewById(R.id.ProgressBar);
        // A full bar means the sequence ran all its steps before the licence check refused it.
        assertEquals(bar.getMax(), bar.getProgress());
        // what the app sent: AT E0 (no echo), AT I (ELM v1.5: the one-reply table), the PID 00 query
        assertTrue(link.sent.toString().contains("AT E0\rAT KW0\rAT ST FF\rAT RV\rAT I\r01 00 1\r"));
        // text() cuts the reply buffer at the index findTerminator returns, so only the reply to
        // PID 00 is compared.
        assertTrue(text(Service_Pack.commands[0].buffer).startsWith("41 00 "));
        assertEquals("01 0D 1\r", new String(Service_Pack.commands[0x0D].request));
        // the licence screen stays (no bounce to Screen_0, which would restart the check)
        Activity ng = Robolectric.buildActivity(Menu_License_NG.class, next).setup().get();
        assertFalse(ng.isFinishing());
        assertNull(shadowOf(ng).getNextStartedActivity());
    }

    @Test
    public void protocolChosenOnScreen0IsStoredAndUsedForTheNextSequence() {
        Elm327Link link = Elm327Link.pair();
        stored().putString("BT_DEVICE", link.deviceRow()).commit();
        ActivityController<Screen_0> screen = Robolectric.buildActivity(Screen_0.class).setup();
        AcceptedSession.startedService();
        TextView button = screen.get().findViewById(R.id.bottomAreaButton1);
        String protocolSettings = app.getString(R.string.menu_popup_text_protocol_settings);
        // The test waits for the first bottom button to show the protocol-settings label before
        // tapping it.
        assertTrue(AcceptedSession.waitFor(() -> protocolSettings.equals(button.getText().toString()), 5000));
        button.performClick();
        Intent open = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Menu_Select_Protocol.class.getName(), open.getComponent().getClassName());
        // Screen_0 is paused while the menu is in front, so the resume on the later line triggers
        // a fresh sequence.
        screen.pause();
        Activity menu = Robolectric.buildActivity(Menu_Select_Protocol.class, open).setup().get();
        menu.findViewById(0x06).performClick();                     // ISO 15765-4 CAN 11 bit 500 kbaud
        menu.findViewById(R.id.bottomAreaButton1).performClick();   // Save
        assertTrue(menu.isFinishing());
        assertEquals(6, Service_Pack.vehicleType);
        // The value 6 is saved both in Service_Pack.vehicleType and under AT_INIT_MODE. It
        // reappears as "AT SP 6" in the next sequence.
        assertEquals(6, prefs().getInt("AT_INIT_MODE", -1));
        // back on Screen_0 the link is up: a new sequence sends the chosen protocol's commands
        screen.resume();
        assertTrue(AcceptedSession.waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null, 15000));
        assertTrue(link.sent.toString().contains("AT E0\rAT SP 6\r"));   // no automatic search
    }

    @Test
    public void failedLinkClearsAdapterAndPickerClosedWithoutOneShowsErrBt() throws IOException {
        Elm327Link link = Elm327Link.pair();
        stored().putString("BT_DEVICE", link.deviceRow()).commit();
        // the adapter is out of reach: connect() waits, then throws
        BluetoothSocket socket = link.device.createRfcommSocketToServiceRecord(ObdConfig.SPP_UUID);
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        shadowSocket.blockConnect();
        ActivityController<Screen_0> screen = Robolectric.buildActivity(Screen_0.class).setup();
        AcceptedSession.startedService();
        assertEquals(app.getString(R.string.screen_bt_stat_2), text(screen.get(), R.id.statusText));
        // The socket is closed before it is unblocked, so the waiting connect() fails instead of
        // succeeding.
        socket.close();
        shadowSocket.unblockConnect();
        String failed = app.getString(R.string.screen_bt_stat_4);
        assertTrue(AcceptedSession.waitFor(() -> failed.equals(text(screen.get(), R.id.statusText)), 5000));
        // A failed link clears the chosen device, which makes the next resume open the picker.
        assertNull(Service_Pack.selectedDevice);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the next resume opens the picker; closed without a device -> Screen_ERR_BT
        screen.pause().resume();
        Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Menu_Select_BT_Device.class.getName(), pick.getComponent().getClassName());
        // Canceled with no data, as when the picker is left without choosing a device.
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(Screen_ERR_BT.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    @Config(instrumentedPackages = "com.welteza.free")   // the app's timeouts follow the looper clock
    public void adapterThatDoesNotAnswerEndsOnErrCom() {
        Elm327Link link = Elm327Link.pair();
        link.simulator.setAnswering(false);
        stored().putString("BT_DEVICE", link.deviceRow()).commit();
        Screen_0 screen = Robolectric.buildActivity(Screen_0.class).setup().get();
        AcceptedSession.startedService();
        // every command times out (10 s each); the 60 s guard of the sequence ends it
        for (int i = 0; i < 200 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AcceptedSession.waitFor(() -> false, 20);
        }
        assertEquals(Screen_ERR_COM.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(0, Service_Pack.featureFlags);
        // AT PC is the command whose failure the app reports with the not-supported toast.
        assertTrue(ShadowToast.showedToast("AT PC" + app.getString(R.string.toast_elm327_command_not_supported)));
    }

    /**
     * Returns an uncommitted editor, so each caller adds its own keys and then commits.
     */
    private SharedPreferences.Editor stored() {
        return prefs().edit().putString("CHECK_STR", "YAMADA");   // not the first start
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences("nenpi", 0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(byte[] buffer) {
        // Decodes with the platform charset only the bytes before the index findTerminator
        // returns.
        return new String(buffer, 0, Service_Pack.findTerminator(buffer));
    }
}
