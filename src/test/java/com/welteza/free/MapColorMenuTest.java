/*
 * Drives the map settings screen and the dial colour editor as Robolectric activities, checking
 * what each writes to SharedPreferences and to the static tables in GaugeTable, DialTheme and
 * Service_Pack. Each flow starts at Menu_Main2, clicks a row and follows the activity that click
 * starts. The checks are made in prefs first. The static copy is then overwritten and
 * AppStart.reload is called, so the values that come back can only have been read from storage.
 * Every test starts the app stand-alone and ends the run afterwards, so no state carries over to
 * the next test.
 */
package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A page's map settings with its marker item, and the dial colour editor. */
@RunWith(RobolectricTestRunner.class)
public class MapColorMenuTest {

    @Before
    public void start() {
        AppStart.standAlone();
    }

    @After
    public void end() {
        AcceptedSession.endRun();
    }

    /** Map on, satellite, traffic, tracking and the marker item are saved at once and read back. */
    @Test
    public void mapSettingsAndMarkerItemAreSaved() {
        Menu_Main2 menu = AppStart.open(Menu_Main2.class, "screen_num", 2, "menu_id", "23,25,27,28,30");
        AppStart.clickRow(menu, 0);
        Menu_Map map = AppStart.follow(menu, Menu_Map.class);
        assertEquals(View.GONE, map.findViewById(R.id.scrollArea).getVisibility());
        map.findViewById(R.id.map_enable).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.scrollArea).getVisibility());
        map.findViewById(R.id.map_select_satellite).performClick();
        assertTrue(((CheckBox) map.findViewById(R.id.map_traffic_enable)).isChecked());
        map.findViewById(R.id.map_traffic_enable).performClick(); // off
        map.findViewById(R.id.map_tracking_enable).performClick(); // off
        // Each click writes page 2's option at once, before the screen is left, so the serialized
        // in-memory option already matches the stored string.
        assertEquals(GaugeTable.serializeOption(2), AppStart.prefs().getString("SCREEN_2_MAP", ""));
        map.findViewById(R.id.map_change_info).performClick();
        assertTrue(map.isFinishing());
        Menu_Select_Marker_Info marker = AppStart.follow(map, Menu_Select_Marker_Info.class);
        RadioGroup items = AppStart.find(marker, RadioGroup.class);
        assertFalse(items.findViewById(54).isEnabled()); // the date has no colour scale
        assertTrue(items.findViewById(53).isEnabled());
        items.check(53);
        assertTrue(marker.isFinishing());
        // Overwrites page 2's in-memory option with other values, so the asserts after the reload
        // prove the settings were read back from prefs.
        GaugeTable.deserializeOption(2, "0,1,1,1,0");
        AppStart.reload();
        GaugeTable.DisplayOption option = GaugeTable.displayOptions[2];
        assertTrue(option.enabled && !option.trafficEnabled && !option.trackingEnabled);
        assertEquals(2, option.mapType);
        assertEquals(53, option.markerInfo);
        // Only the page given as screen_num is changed; page 1's map stays off.
        assertFalse(GaugeTable.displayOptions[1].enabled);
        // the page's settings show again as stored
        map = AppStart.open(Menu_Map.class, "screen_num", 2);
        assertEquals(R.id.map_select_satellite, ((RadioGroup) map.findViewById(R.id.map_radio_group)).getCheckedRadioButtonId());
        assertFalse(((CheckBox) map.findViewById(R.id.map_tracking_enable)).isChecked());
        // The tracking box's label ends with the name of the chosen marker item, 53.
        assertTrue(((CheckBox) map.findViewById(R.id.map_tracking_enable)).getText().toString()
                .endsWith(map.getString(GaugeTable.gauges[53].nameResId)));
    }

    /** Dials chosen with the touched one fixed; the colours are saved for each and read back. */
    @Test
    public void dialColoursAreSavedForTheChosenDials() {
        // Opened with no extras, so no dial is touched; pressing OK shows a toast and the screen
        // stays open.
        Menu_Select_Meter none = AppStart.open(Menu_Select_Meter.class);
        none.findViewById(R.id.bottomAreaButton1).performClick();
        assertEquals(none.getString(R.string.menu_select_meter_toast), AppStart.toast());
        assertFalse(none.isFinishing());

        // the dial in slot 0 of page 3 shows item 47
        Menu_Main2 menu = AppStart.open(Menu_Main2.class, "screen_num", 47, "meter_layout_num", 3,
                "meter_layout_inx", 0, "menu_id", "29,20,12");
        AppStart.clickRow(menu, 0);
        Menu_Select_Meter select = AppStart.follow(menu, Menu_Select_Meter.class);
        LinearLayout boxes = (LinearLayout) select.findViewById(R.id.scrollArea);
        CheckBox touched = (CheckBox) boxes.getChildAt(47);
        // The touched dial, 47, is checked and not clickable, so it cannot be unchecked.
        assertTrue(touched.isChecked() && !touched.isClickable());
        assertFalse(boxes.getChildAt(54).isEnabled());
        // "All" checks every enabled box; item 54 stays unchecked because its box is disabled.
        select.findViewById(R.id.topAreaButton1).performClick(); // all
        assertTrue(((CheckBox) boxes.getChildAt(53)).isChecked());
        assertFalse(((CheckBox) boxes.getChildAt(54)).isChecked());
        select.findViewById(R.id.topAreaButton2).performClick(); // default: the touched one only
        assertFalse(((CheckBox) boxes.getChildAt(53)).isChecked());
        ((CheckBox) boxes.getChildAt(48)).setChecked(true);
        select.findViewById(R.id.bottomAreaButton1).performClick();
        Menu_Change_Color editor = AppStart.follow(select, Menu_Change_Color.class);
        // The editor receives the touched dial 47 and the added dial 48.
        assertEquals("47,48", editor.getIntent().getStringExtra("info_nums"));

        SeekBar brightness = (SeekBar) editor.findViewById(R.id.seekBarBrightness);
        // The bar is offset by 255, so progress 295 is stored as brightness 40 (checked below).
        brightness.setProgress(255 + 40);
        // setProgress from code is not a user change, so the drag is stood in for by calling the
        // listener with fromUser true.
        editor.onProgressChanged(brightness, 255 + 40, true); // the user's drag
        // A pause and resume before saving must keep the unsaved progress of 295.
        editor.onPause(); // the screen goes off and on before save: the edit stays
        editor.onResume();
        assertEquals(255 + 40, ((SeekBar) editor.findViewById(R.id.seekBarBrightness)).getProgress());
        // Eight Next clicks step the part being edited forward to the hand.
        for (int i = 0; i < 8; i++) {
            editor.findViewById(R.id.nextButton).performClick();
        }
        assertEquals(editor.getString(R.string.menu_change_color_hand),
                ((TextView) editor.findViewById(R.id.partsName)).getText().toString());
        SeekBar red = (SeekBar) editor.findViewById(R.id.seekBarRed);
        red.setProgress(200);
        editor.onProgressChanged(red, 200, true);
        ((CheckBox) editor.findViewById(R.id.withWindowFrame)).setChecked(true);
        editor.findViewById(R.id.bottomAreaButton1).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(40, AppStart.prefs().getInt("DIAL_METER_BRIGHTNESS_48", 0));
        // The window frame box was checked, so the same brightness, 40, is also stored for the
        // window frame.
        assertEquals(40, AppStart.prefs().getInt("WINDOW_FRAME_BRIGHTNESS", 0));
        // Clears dial 48's in-memory style so only the reload can bring back 40 and red 200.
        DialTheme.styles[48].filterSettings.brightness = 0;
        DialTheme.styles[48].handColor = 0;
        AppStart.reload();
        assertEquals(40, DialTheme.styles[48].filterSettings.brightness);
        assertEquals(200, Color.red(DialTheme.styles[48].handColor));
        // The hand colour is saved for every chosen dial, so dial 47 gets red 200 as well.
        assertEquals(200, Color.red(DialTheme.styles[47].handColor));
        assertEquals(40, Service_Pack.displayConfig.brightness);
    }
}
