/*
 * Checks the three fuel-consumption adjustment paths reached from Menu_Main2 under Robolectric:
 * starting a new measurement, deriving distance and fuel factors from a real fill-up, and typing
 * the factors by hand. Each test starts from the same saved trip counters, drives Menu_FC_Adjust
 * and its child screens by clicking buttons and answering dialogs through AppStart, then checks
 * the saved preferences and Service_Pack's static fields. Persistence is proven by clearing the
 * in-memory value and calling AppStart.reload, so a passing value must have come from storage.
 */
package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Fuel-consumption adjustment: new measurement, factors from a fill-up, factors by hand. */
@RunWith(RobolectricTestRunner.class)
public class FuelAdjustTest {

    /**
     * Runs before each test, so every test begins with the same trip counters already saved.
     */
    @Before
    public void start() {
        AppStart.standAlone();
        // the trip counters a drive left: 100 km on 10 L at factor 1.0
        Service_Pack.tripDistance = 1e11;
        Service_Pack.tripFuel = 1e7;
        // Saving here puts the counters into the preferences as well, so the zeroing checked later
        // is a change to stored values and not just to the static fields.
        Service_Pack.session.saveTripTotals();
    }

    @After
    public void end() {
        AcceptedSession.endRun();
    }

    /**
     * Opens page 1's menu with the single item "7", taps its only row and follows the started
     * intent to the adjustment screen that all three tests use.
     */
    private static Menu_FC_Adjust adjustMenu() {
        Menu_Main2 menu = AppStart.open(Menu_Main2.class, "screen_num", 1, "menu_id", "7");
        AppStart.clickRow(menu, 0);
        return AppStart.follow(menu, Menu_FC_Adjust.class);
    }

    /** A new measurement zeroes the trip counters after the confirmation; cancel keeps them. */
    @Test
    public void newMeasurementZeroesTheTripAfterConfirming() {
        Menu_FC_Adjust adjust = adjustMenu();
        adjust.findViewById(R.id.bottomAreaButton1).performClick();
        // The first attempt is cancelled, and the next line proves that the counters survive a
        // cancel.
        AppStart.pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1e7, Service_Pack.tripFuel, 0);
        adjust.findViewById(R.id.bottomAreaButton1).performClick();
        AppStart.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(adjust.getString(R.string.menu_fc_adjust_toast_ok), AppStart.toast());
        assertTrue(adjust.isFinishing());
        // The -1 default tells a missing key apart from a stored zero, so the check only passes
        // when confirming actually wrote 0.
        assertEquals(0L, AppStart.prefs().getLong("TRIP_FUEL", -1));
        assertEquals(0L, AppStart.prefs().getLong("TRIP_DIST", -1));
        // Reloading from the preferences shows that the zero was stored and not only set in
        // memory.
        AppStart.reload();
        assertEquals(0.0, Service_Pack.tripDistance, 0);
    }

    /** Factors from the real distance and fuel (miles and gallons converted); out of range is refused. */
    @Test
    public void fillUpGivesFactorsWithinRange() {
        Menu_FC_Adjust adjust = adjustMenu();
        adjust.findViewById(R.id.bottomAreaButton2).performClick();
        Menu_FC_Adjust_stop stop = AppStart.follow(adjust, Menu_FC_Adjust_stop.class);
        assertEquals(stop.getString(R.string.unit_str_km), ((TextView) stop.findViewById(R.id.scrollAreaUnit1)).getText().toString());
        EditText distance = (EditText) stop.findViewById(R.id.scrollAreaEditText1);
        EditText fuel = (EditText) stop.findViewById(R.id.scrollAreaEditText2);
        distance.setText("0*05"); // factor 500: below 1e4
        fuel.setText("10");
        // The dialog shown before the refused entry is kept, so the assertSame below proves that
        // no confirmation dialog opened for an out-of-range factor.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        stop.findViewById(R.id.bottomAreaButton1).performClick();
        assertEquals(stop.getString(R.string.menu_fc_adjust_stop_dialog_err), AppStart.toast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        distance.setText("110");
        fuel.setText("9*5");
        stop.findViewById(R.id.bottomAreaButton1).performClick();
        AppStart.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(stop.isFinishing());
        // With the trip at 100 km, an entered 110 km gives a factor of 1.1, stored as 1100000 on a
        // scale where 1000000 stands for 1.0; the fuel factor 950000 is likewise 0.95 of that
        // scale against the trip's 10 L.
        assertEquals(1100000, AppStart.prefs().getInt("FC_ADJ_DIST", 0));
        assertEquals(950000, AppStart.prefs().getInt("FC_ADJ_FUEL", 0));
        // Accepting fill-up factors also zeroes the trip, so the next measurement starts fresh.
        assertEquals(0L, AppStart.prefs().getLong("TRIP_DIST", -1));

        // in miles and gallons the entry is converted first
        Service_Pack.tripDistance = 1e11;
        Service_Pack.tripFuel = 1e7;
        Service_Pack.unitDistance = 1;
        Service_Pack.unitFuel = 1;
        // The screen is opened directly with miles and gallons selected; 62.137 mi is about 100 km
        // and 2.6417 gal is about 10 L, so both factors should come out near 1000000, within the
        // 2000 tolerance.
        stop = AppStart.open(Menu_FC_Adjust_stop.class);
        ((EditText) stop.findViewById(R.id.scrollAreaEditText1)).setText("62.137");
        ((EditText) stop.findViewById(R.id.scrollAreaEditText2)).setText("2.6417");
        stop.findViewById(R.id.bottomAreaButton1).performClick();
        AppStart.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1000000, Service_Pack.distanceFactor, 2000);
        assertEquals(1000000, Service_Pack.fuelFactor, 2000);
    }

    /** Factors typed by hand must be positive integers; they are saved and read back. */
    @Test
    public void factorsByHandMustBePositive() {
        Menu_FC_Adjust adjust = adjustMenu();
        adjust.findViewById(R.id.bottomAreaButton3).performClick();
        Menu_FC_Adjust_input input = AppStart.follow(adjust, Menu_FC_Adjust_input.class);
        EditText first = (EditText) input.findViewById(R.id.scrollAreaEditText1);
        EditText second = (EditText) input.findViewById(R.id.scrollAreaEditText2);
        // The first field starts with the current distance factor, which is 1000000 (1.0) at this
        // point.
        assertEquals("1000000", first.getText().toString());
        // Zero is refused, and the screen stays open so the entry can be corrected.
        second.setText("0");
        input.findViewById(R.id.bottomAreaButton1).performClick();
        assertEquals(input.getString(R.string.menu_fc_adjust_input_toast_err), AppStart.toast());
        assertFalse(input.isFinishing());
        first.setText("1050000");
        second.setText("980000");
        input.findViewById(R.id.bottomAreaButton1).performClick();
        assertEquals(input.getString(R.string.menu_fc_adjust_input_toast_ok), AppStart.toast());
        assertTrue(input.isFinishing());
        // Both factors are zeroed before the reload, so the values checked afterwards must have
        // been read back from storage.
        Service_Pack.distanceFactor = Service_Pack.fuelFactor = 0;
        AppStart.reload();
        assertEquals(1050000, Service_Pack.distanceFactor);
        assertEquals(980000, Service_Pack.fuelFactor);
    }
}
