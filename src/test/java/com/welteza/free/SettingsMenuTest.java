/*
 * Robolectric tests that open a settings screen, change its controls, press its save button (or
 * tap a choice) and check that the choice reaches prefs and the matching Service_Pack or
 * GaugeTable fields. AppStart.restart or reload then shows it is read back, and some tests reopen
 * the screen to see it show the saved values. Each test starts from AppStart.standAlone or an
 * AcceptedSession, and end() runs AcceptedSession.endRun after every test.
 */
package com.welteza.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings screens whose choice is stored in prefs and read back at the next start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    @After
    public void end() {
        AcceptedSession.endRun();
    }

    /**
     * Casts the view with that id to RadioGroup; if no view has the id this returns null and the
     * caller's check call throws NullPointerException.
     */
    private static RadioGroup group(Menu_Select_Unit menu, int id) {
        return (RadioGroup) menu.findViewById(id);
    }

    /** Units and fuel price are stored (price in subunits, '*' as decimal point); a bad price is refused. */
    @Test
    public void unitsAndFuelPriceAreSavedAndReadBack() {
        AppStart.standAlone();
        Menu_Select_Unit menu = AppStart.open(Menu_Select_Unit.class, "screen_num", 1);
        assertEquals("145.00", ((EditText) menu.findViewById(R.id.scrollAreaEditText)).getText().toString());
        EditText price = (EditText) menu.findViewById(R.id.scrollAreaEditText);
        // An empty price is invalid, so the save below must be refused even though a distance unit
        // was picked first.
        price.setText("");
        group(menu, R.id.scrollAreaRadioGroup1).check(1);
        menu.findViewById(R.id.bottomAreaButton1).performClick();
        assertEquals(menu.getString(R.string.menu_select_unit_toast_cost_error), AppStart.toast());
        assertFalse(menu.isFinishing());
        // The screen stays open and unitDistance keeps its old 0, so a refused save stores none of
        // the choices, not even the units picked before it.
        assertEquals(0, Service_Pack.unitDistance);

        group(menu, R.id.scrollAreaRadioGroup2).check(1); // gal
        group(menu, R.id.scrollAreaRadioGroup3).check(5); // L/100km
        group(menu, R.id.scrollAreaRadioGroup4).check(1); // F
        group(menu, R.id.scrollAreaRadioGroup5).check(0); // m/s2
        group(menu, R.id.scrollAreaRadioGroup6).check(1); // USD
        String label = ((android.widget.TextView) menu.findViewById(R.id.scrollAreaText7)).getText().toString();
        // The cost label follows the currency and fuel volume picked, so it must already end in
        // USD / gal before anything is saved.
        assertTrue(label, label.endsWith(menu.getString(R.string.unit_str_usd) + " / " + menu.getString(R.string.unit_str_gal)));
        // Expecting 115 rather than 114 shows the price is rounded to subunits, not truncated.
        price.setText("1*15"); // 1.15 x 100 is 114.99999999999999 as a double
        menu.findViewById(R.id.bottomAreaButton1).performClick();
        assertTrue(menu.isFinishing());
        // Distance unit 1 (miles) is applied to gauge 24's unit at once, and the check after
        // restart shows it is rebuilt from prefs.
        assertEquals(R.string.unit_str_miles, GaugeTable.gauges[24].unitResId);
        assertEquals(115, AppStart.prefs().getInt("FUEL_COST", 0));
        AppStart.restart();
        assertEquals(R.string.unit_str_miles, GaugeTable.gauges[24].unitResId);
        // Order: distance, fuel, consumption, temperature, G, cost, price, matching the six groups
        // checked above and the stored 115.
        assertArrayEquals(new int[] {1, 1, 5, 1, 0, 1, 115}, new int[] {Service_Pack.unitDistance, Service_Pack.unitFuel,
                Service_Pack.unitFuelConsumption, Service_Pack.unitTemp, Service_Pack.unitGee, Service_Pack.unitCost,
                Service_Pack.fuelPriceCents});
    }

    /** The tapped font size and a page's screen design are saved and read back. */
    @Test
    public void fontSizeAndScreenDesignAreSavedAndReadBack() {
        AppStart.standAlone();
        Menu_Select_Font_Size font = AppStart.open(Menu_Select_Font_Size.class, "screen_num", 1);
        RadioGroup sizes = AppStart.find(font, RadioGroup.class);
        // The default size is id 3; tapping id 7 saves and closes at once, with no save button.
        assertEquals(3, sizes.getCheckedRadioButtonId());
        sizes.findViewById(7).performClick();
        assertTrue(font.isFinishing());
        assertEquals(7, AppStart.prefs().getInt("FONT_SIZE", 0));

        Menu_Select_Design design = AppStart.open(Menu_Select_Design.class, "screen_num", 4);
        RadioGroup designs = AppStart.find(design, RadioGroup.class);
        // Design choices are drawn at the saved font size: the pixel text size divided by
        // scaledDensity gives it back in sp, within 0.01.
        assertEquals(ObdConfig.textSizes[7], ((RadioButton) designs.getChildAt(0)).getTextSize()
                / design.getResources().getDisplayMetrics().scaledDensity, 0.01);
        designs.check(3);
        design.findViewById(R.id.bottomAreaButton1).performClick();
        assertTrue(design.isFinishing());
        // Clearing the in-memory design first means the 3 seen after reload can only come from
        // prefs; scheme 3 still at 1 shows only page 4 changed.
        GaugeTable.colorSchemes[4].design = 0;
        AppStart.reload();
        assertEquals(7, Service_Pack.fontSize);
        assertEquals(3, GaugeTable.colorSchemes[4].design);
        assertEquals(1, GaugeTable.colorSchemes[3].design);
    }

    /** Pages in use are saved; the page last in front stays on and cannot be unticked. */
    @Test
    public void pagesInUseKeepThePageInFront() {
        AppStart.standAlone();
        Service_Pack.currentScreenId = 102; // Screen_3 was in front (its onResume saves this)
        // Page 3 is stored as the last screen, then marked unused, to show the menu still forces
        // it on.
        Service_Pack.session.saveLastScreen();
        Service_Pack.screenEnabled[3] = false;
        Menu_Set_UsePage menu = AppStart.open(Menu_Set_UsePage.class);
        CheckBox page3 = (CheckBox) menu.findViewById(R.id.usePageCheckBox3);
        assertTrue(page3.isChecked());
        // Ticked but disabled, so the user cannot switch off the page last in front.
        assertFalse(page3.isEnabled());
        ((CheckBox) menu.findViewById(R.id.usePageCheckBox2)).setChecked(false);
        ((CheckBox) menu.findViewById(R.id.usePageCheckBox6)).setChecked(false);
        menu.findViewById(R.id.bottomAreaButton).performClick();
        assertTrue(menu.isFinishing());
        AppStart.reload();
        boolean[] used = new boolean[6];
        for (int i = 0; i < 6; i++) {
            // screenEnabled is indexed by page number 1 to 6, so slot i + 1 is page i + 1; pages 2
            // and 6 were unticked.
            used[i] = Service_Pack.screenEnabled[i + 1];
        }
        assertTrue(java.util.Arrays.equals(new boolean[] {true, false, true, true, true, false}, used));
        // The main screen comes from the saved last page, here Screen_3.
        assertEquals(Screen_3.class, Service_Pack.getMainScreenClass());
    }

    /** Auto start/stop, cranking delay and Bluetooth automation are saved where the receiver reads them. */
    @Test
    public void autoStartSettingsAreSaved() {
        AppStart.standAlone();
        Menu_Set_AppAutoStart menu = AppStart.open(Menu_Set_AppAutoStart.class);
        SeekBar cranking = (SeekBar) menu.findViewById(R.id.seekBar);
        // A cranking delay of 3 seconds is the default before anything is saved.
        assertEquals(3, cranking.getProgress());
        ((CheckBox) menu.findViewById(R.id.autoStartCheckBox)).setChecked(true);
        ((CheckBox) menu.findViewById(R.id.autoBTONCheckBox)).setChecked(true);
        cranking.setProgress(8);
        assertEquals("8 sec.", ((android.widget.TextView) menu.findViewById(R.id.currentSeconds)).getText().toString());
        menu.findViewById(R.id.bottomAreaButton1).performClick();
        assertTrue(menu.isFinishing());
        assertTrue(AppStart.prefs().getBoolean("APP_AUTO_START", false));
        // Reading with the opposite default makes these asserts fail if the key was never written.
        assertFalse(AppStart.prefs().getBoolean("APP_AUTO_STOP", true));
        assertEquals(8, AppStart.prefs().getInt("APP_AUTO_CRANKING_SEC", 0));
        assertTrue(AppStart.prefs().getBoolean("BT_AUTO_ON", false));
        assertFalse(AppStart.prefs().getBoolean("BT_AUTO_OFF", true));
        // Reopening the menu checks it loads the saved delay and ticks back.
        menu = AppStart.open(Menu_Set_AppAutoStart.class);
        assertEquals(8, ((SeekBar) menu.findViewById(R.id.seekBar)).getProgress());
        assertTrue(((CheckBox) menu.findViewById(R.id.autoStartCheckBox)).isChecked());
    }

    /** Alarms can be set only on supported items with an alarm; the choice is kept for the next start. */
    @Test
    public void alarmsAreSetOnSupportedItemsUpToFourAndKept() {
        // Closing the session stops the service, which saves selectedPids for the standAlone start
        // below.
        try (AcceptedSession session = AcceptedSession.start()) {
            for (int i = 1; i <= 4; i++) {
                GaugeTable.gauges[i].alarmSound = 1; // an alarm mode, as config.xml's alarm_enable gives
            }
            Menu_Alarm menu = AppStart.open(Menu_Alarm.class);
            LinearLayout boxes = (LinearLayout) menu.findViewById(R.id.scrollArea);
            // One box per item; box 47 (G sensor) has no alarm and is disabled.
            assertEquals(56, boxes.getChildCount());
            assertTrue(boxes.getChildAt(0).isEnabled());
            assertFalse(boxes.getChildAt(47).isEnabled()); // no alarm on the G sensor
            java.util.List<CheckBox> open = new java.util.ArrayList<>();
            // Only enabled boxes can take an alarm; they are collected in screen order.
            for (int i = 0; i < 56; i++) {
                if (boxes.getChildAt(i).isEnabled()) {
                    open.add((CheckBox) boxes.getChildAt(i));
                }
            }
            for (int k = 0; k < 4; k++) {
                open.get(k).setChecked(true);
            }
            // A fifth tick is undone and a toast shown, since there are four alarm slots.
            open.get(4).setChecked(true); // one more than the four alarm slots: refused
            assertFalse(open.get(4).isChecked());
            assertEquals(menu.getString(R.string.menu_alarm_toast), AppStart.toast());
            // Freeing a slot lets the fifth box be ticked.
            open.get(1).setChecked(false);
            open.get(4).setChecked(true);
            menu.findViewById(R.id.bottomAreaButton1).performClick();
            assertTrue(menu.isFinishing());
            // selectedPids holds the child indexes of the ticked boxes, in screen order.
            int[] chosen = {boxes.indexOfChild(open.get(0)), boxes.indexOfChild(open.get(2)),
                    boxes.indexOfChild(open.get(3)), boxes.indexOfChild(open.get(4))};
            assertArrayEquals(chosen, Service_Pack.selectedPids);
        }
        // the service saves the settings when it stops; the next start reads them
        int[] chosen = Service_Pack.selectedPids.clone();
        AppStart.standAlone();
        // A fresh start reads the same four items back from prefs.
        assertArrayEquals(chosen, Service_Pack.selectedPids);
        Menu_Alarm menu = AppStart.open(Menu_Alarm.class);
        // The reopened menu ticks the box of the last chosen item.
        assertTrue(((CheckBox) ((LinearLayout) menu.findViewById(R.id.scrollArea)).getChildAt(chosen[3])).isChecked());
    }
}
