package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Calendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Screen_0's own jobs: launch and service (1), mileage rows (2), Bluetooth dialog (3, 8), adapter picker (4), resume (9). */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /**
     * The Robolectric application, used for string resources, preferences and the shadow's record
     * of started and stopped services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, because Service_Pack keeps its session, flags and
     * threads in static fields that would otherwise carry from one test into the next.
     */
    @Before
    @After
    public void endRun() {
        AcceptedSession.endRun();
    }

    @Test
    public void launchStartsServiceInForegroundAndNoBluetoothStopsIt() {
        Elm327Link.pair();
        Screen_0 screen = Robolectric.buildActivity(Screen_0.class).setup().get();
        assertNotNull(screen.findViewById(R.id.statusText));
        // The session already exists once setup has run, before the service itself has been
        // created.
        assertNotNull(Service_Pack.session);
        // Robolectric only records Screen_0's start request; startedService turns it into a
        // running Service_Pack, whose controller is kept so it can be destroyed at the end.
        ServiceController<Service_Pack> service = AcceptedSession.startedService();
        assertTrue(Service_Pack.running);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertNotNull(Service_Pack.secondTimer);

        // a phone without Bluetooth: the next start screen stops the service and closes
        Service_Pack.bluetoothAdapter = null;
        Screen_0 again = Robolectric.buildActivity(Screen_0.class).setup().get();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(Service_Pack.class.getName(), stopped.getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertFalse(Service_Pack.running);
        // Destroying through the controller runs onDestroy, which leaves the foreground and clears
        // the static session.
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(null, Service_Pack.session);
    }

    @Test
    public void mileageRowsShowStoredBestAndLastInChosenUnits() {
        Calendar date = Calendar.getInstance();
        date.set(2024, Calendar.MARCH, 5, 12, 0);
        stored()
                .putInt("UNIT_FC_CAL", 5)                  // L/100km
                .putInt("UNIT_DIST", 1)                    // miles
                .putLong("BEST_FUEL", 30_000_000L)         // 30 L in µL
                .putLong("BEST_DIST", 500_000_000_000L)    // 500 km in µm
                .putLong("BEST_DATE", date.getTimeInMillis())
                .commit();
        Screen_0 screen = Robolectric.buildActivity(Screen_0.class).setup().get();
        // 30 L over 500 km gives 30 / 500 x 100 = 6.00 L/100km, printed with two decimals.
        assertEquals("6.00", text(screen, R.id.bestMileageText_2));
        assertEquals(app.getString(R.string.unit_str_lp100km), text(screen, R.id.bestMileageText_3));
        assertEquals("2024/03/05", text(screen, R.id.bestMileageDate_2));
        // 500 / 1.609344 = 310.69 miles, printed with one decimal.
        assertEquals("310.7", text(screen, R.id.bestMileageDist_2));   // 500 km in miles
        // no last drive stored
        assertEquals("--.--", text(screen, R.id.lastMileageText_2));
        assertEquals("--/--/--", text(screen, R.id.lastMileageDate_2));
        // An absent last distance shows as zero rather than dashes, unlike the mileage and the
        // date.
        assertEquals("0.0", text(screen, R.id.lastMileageDist_2));
    }

    @Test
    public void bluetoothOffDialogOkConnectsAndCancelGoesStandAlone() {
        Elm327Link link = Elm327Link.pair();
        // An adapter row is already stored, so this run goes through the Bluetooth-off dialog
        // instead of the picker tested further down.
        stored().putString("BT_DEVICE", link.deviceRow()).commit();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(false);
        ActivityController<Screen_0> first = Robolectric.buildActivity(Screen_0.class).setup();
        Screen_0 screen = first.get();
        AcceptedSession.startedService();
        assertEquals(app.getString(R.string.screen_bt_str_5), text(screen, R.id.statusText));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK: Bluetooth on, the stored adapter is connected and the OBD sequence starts
        assertTrue(AcceptedSession.waitFor(() -> app.getString(R.string.menu_popup_text_protocol_settings)
                .equals(text(screen, R.id.bottomAreaButton1)), 5000));
        assertTrue(bluetooth.isEnabled());
        assertTrue(Service_Pack.communicationThread.isAlive());

        // Cancel (Bluetooth off again at the next start screen): stand-alone mode on the first page
        first.pause().stop().destroy();
        shadowOf(bluetooth).setEnabled(false);
        Screen_0 second = Robolectric.buildActivity(Screen_0.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs whatever the Cancel handling left queued on the main looper before the flags are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Service_Pack.standAlone);
        assertFalse(bluetooth.isEnabled());
        // Stand-alone mode ends the communication thread that the first launch started; it is
        // polled because the thread ends on its own.
        assertTrue(AcceptedSession.waitFor(() -> !Service_Pack.communicationThread.isAlive(), 2000));
        assertEquals(Screen_1.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    /** Bluetooth comes up a while after the dialog's OK: the stored adapter is connected once it is on, not forgotten. */
    @Test
    @Config(shadows = {Elm327Link.ShadowObdDevice.class, SlowBluetooth.class})
    public void bluetoothOkWaitsForTheAdapterToTurnOnBeforeConnecting() {
        Elm327Link link = Elm327Link.pair();
        stored().putString("BT_DEVICE", link.deviceRow()).commit();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Any enable() still pending through SlowBluetooth would switch the adapter on after the
        // switch-off below. Waiting until it is on first makes the off state stick.
        assertTrue(AcceptedSession.waitFor(bluetooth::isEnabled, 2000));
        shadowOf(bluetooth).setEnabled(false);
        Screen_0 screen = Robolectric.buildActivity(Screen_0.class).setup().get();
        AcceptedSession.startedService();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AcceptedSession.waitFor(() -> app.getString(R.string.menu_popup_text_protocol_settings)
                .equals(text(screen, R.id.bottomAreaButton1)), 5000));
        // The selection still holds the stored row after the delayed switch-on, so the adapter was
        // not dropped while Bluetooth was turning on.
        assertEquals(link.deviceRow(), Service_Pack.selectedDevice);
    }

    /** Bluetooth as a phone turns it on: enable() returns at once, the adapter is on 300 ms later. */
    @Implements(BluetoothAdapter.class)
    public static class SlowBluetooth extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean enable() {
            // Reports turning-on at once, so a caller that checks the state right after enable()
            // still sees the adapter off.
            setState(BluetoothAdapter.STATE_TURNING_ON);
            // The wait runs on its own thread so enable() returns true immediately; an interrupt
            // skips the rest of the wait.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                    // on at once
                }
                setState(BluetoothAdapter.STATE_ON);
            }).start();
            return true;
        }
    }

    @Test
    public void noStoredAdapterPickerListsStandInAndStoresThePick() {
        Elm327Link link = Elm327Link.pair();
        ActivityController<Screen_0> screen = Robolectric.buildActivity(Screen_0.class).setup();
        AcceptedSession.startedService();
        assertEquals(app.getString(R.string.screen_bt_str_6), text(screen.get(), R.id.statusText));
        // The picker is opened for a result. Robolectric only records it, so the test builds the
        // picker from that same intent.
        Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Menu_Select_BT_Device.class.getName(), pick.getComponent().getClassName());
        Menu_Select_BT_Device picker = Robolectric.buildActivity(Menu_Select_BT_Device.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.ListViewArea);
        assertTrue(AcceptedSession.waitFor(() -> list.getAdapter().getCount() == 1, 3000));
        assertEquals(link.deviceRow(), list.getAdapter().getItem(0));
        // populateItems creates the row views that performItemClick needs, since the list was
        // never laid out on a real screen.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The pick lands both in the static selection and in preferences under BT_DEVICE, before
        // the start screen sees the result.
        assertEquals(link.deviceRow(), Service_Pack.selectedDevice);
        assertEquals(link.deviceRow(), prefs().getString("BT_DEVICE", null));
        // back on the start screen the picked adapter is connected
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, null);
        screen.pause().resume();
        assertTrue(AcceptedSession.waitFor(() -> app.getString(R.string.screen_0_text_1)
                .equals(text(screen.get(), R.id.statusText)), 5000));
        assertTrue(Service_Pack.communicationThread.isAlive());
    }

    @Test
    public void resumeWithRunningSessionOpensTheLastPage() {
        // Try-with-resources closes the session even when an assertion fails.
        try (AcceptedSession session = AcceptedSession.start()) {
            // the user was on page 3, then taps the launcher icon
            Robolectric.buildActivity(Screen_3.class).setup().pause();
            Screen_0 screen = Robolectric.buildActivity(Screen_0.class).setup().get();
            assertEquals(Screen_3.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
            assertTrue(Service_Pack.communicationThread.isAlive());
        }
    }

    /** With location on and allowed, the start screen starts GPS updates; a fix becomes the GPS items. */
    @Test
    public void locationOnStartsGpsUpdatesWhoseFixFeedsTheGpsItems() {
        // The location permission and an enabled GPS provider are both set, so the start screen
        // reports location as available.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Elm327Link.pair();
        Robolectric.buildActivity(Screen_0.class).setup();
        assertEquals(app.getString(R.string.toast_location_yes), ShadowToast.getTextOfLatestToast());
        AcceptedSession.startedService();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        fix.setSpeed(10f); // m/s
        shadowOf(manager).simulateLocation(fix);
        // Idles the main looper so a fix delivered through it reaches the app before the gauges
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // update(n) refreshes gauge n; per the asserts, index 50 carries latitude and index 53
        // speed.
        DialAnimator values = new DialAnimator();
        values.update(50);
        values.update(53);
        // Worked values: 35.5 degrees x 1,000,000 = 35,500,000, and 10 m/s x 3.6 = 36 km/h.
        assertEquals(35_500_000, GaugeTable.gauges[50].rawValue); // degrees x 1e6
        assertEquals(36, GaugeTable.gauges[53].rawValue);         // km/h
        // the service stops: its fix goes with the updates
        AcceptedSession.endRun();
        values.update(50);
        // Without a fix, the latitude gauge falls back to the three-dash text.
        assertEquals("---", GaugeTable.gauges[50].text);
    }

    /** Settings of an earlier run (CHECK_STR set: not the first start, which would overwrite them). */
    private SharedPreferences.Editor stored() {
        // Returns the editor uncommitted; callers add their values and must call commit() before
        // Screen_0 is built.
        return prefs().edit().putString("CHECK_STR", "YAMADA");
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE. This is the same file the app keeps its settings in, as
        // the BT_DEVICE check shows.
        return app.getSharedPreferences("nenpi", 0);
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // screen lacks it.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
