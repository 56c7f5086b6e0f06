/*
 * Exercises the item-list editors reached from Menu_Main2 under Robolectric: a page's graph types,
 * a screen meter's display items, the drive-record columns, the custom log settings and the log
 * format choice. Each test opens a menu through the "screen_num" and "menu_id" extras, taps list
 * rows and picker buttons through AppStart, follows the started intent to the next activity, and
 * checks Service_Pack's static state and the saved preferences. Persistence is checked by clearing
 * the in-memory value and then calling AppStart.reload or AppStart.restart, so a passing value
 * must have come from storage. Each test runs between AppStart.standAlone and
 * AcceptedSession.endRun.
 */
package com.welteza.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Item lists edited through the item picker, graphs and the log settings. */
@RunWith(RobolectricTestRunner.class)
public class ItemMenuTest {

    @Before
    public void start() {
        AppStart.standAlone();
    }

    @After
    public void end() {
        AcceptedSession.endRun();
    }

    /**
     * Reads the adapter item at a position as text; because it uses String.valueOf, a null item
     * gives "null" instead of throwing.
     */
    private static String row(android.app.Activity menu, int position) {
        ListView list = AppStart.find(menu, ListView.class);
        return String.valueOf(list.getAdapter().getItem(position));
    }

    /**
     * The count includes the trailing "insert" row that the editors add, which is why a five-item
     * group shows 6 rows.
     */
    private static int rows(android.app.Activity menu) {
        return AppStart.find(menu, ListView.class).getCount();
    }

    /** A screen meter's item and a square meter's item get their graph types, saved and read back. */
    @Test
    public void graphTypesAreChosenForGroupItemsAndSquareMeters() {
        Menu_Main2 menu = AppStart.open(Menu_Main2.class, "screen_num", 2, "menu_id", "0,1,13,12");
        AppStart.clickRow(menu, 1); // graph
        Menu_Change_Graph items = AppStart.follow(menu, Menu_Change_Graph.class);
        assertEquals(5, rows(items)); // group 2 is 0,1,3,4,5
        // Row 2 of group 2's list 0,1,3,4,5 is item 3, which is why gauges[3].graphType is checked
        // at the end.
        AppStart.clickRow(items, 2);
        Menu_Select_Graph graph = AppStart.follow(items, Menu_Select_Graph.class);
        // The radio id checked here is the graph type that is read back later: 3 for item 3 and 2
        // for item 13.
        AppStart.find(graph, RadioGroup.class).check(3);
        graph.findViewById(R.id.bottomAreaButton1).performClick();
        assertTrue(graph.isFinishing());
        // a square meter's menu goes straight to the graph types of its item
        menu = AppStart.open(Menu_Main2.class, "screen_num", 13, "menu_id", "21,19,12");
        AppStart.clickRow(menu, 0);
        graph = AppStart.follow(menu, Menu_Select_Graph.class);
        AppStart.find(graph, RadioGroup.class).check(2);
        graph.findViewById(R.id.bottomAreaButton1).performClick();
        // Both graph types are reset before the reload, so the asserted 3 and 2 can only come from
        // what the two screens saved.
        GaugeTable.gauges[3].graphType = GaugeTable.gauges[13].graphType = 0;
        AppStart.reload();
        assertEquals(3, GaugeTable.gauges[3].graphType);
        assertEquals(2, GaugeTable.gauges[13].graphType);
    }

    /** A screen meter's items are inserted and removed with the picker; its last item stays. */
    @Test
    public void displayItemsAreEditedButTheLastOneStays() {
        Menu_Main2 menu = AppStart.open(Menu_Main2.class, "screen_num", 3, "menu_id", "0,1,13,12");
        AppStart.clickRow(menu, 2);
        Menu_Change_Info info = AppStart.follow(menu, Menu_Change_Info.class);
        assertEquals(6, rows(info)); // 0,1,3,4,5 and "insert"
        assertEquals(info.getString(R.string.menu_change_info_insert), row(info, 5));
        // Row 5 is the insert row, so picking 54 with the positive button appends it to give
        // "0,1,3,4,5,54".
        AppStart.clickRow(info, 5);
        AppStart.pickItem(54, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0,1,3,4,5,54", Service_Pack.serializePidGroup(3));
        // Each delete removes row 0 and the next item moves up, so five deletes remove 0,1,3,4,5
        // and leave only 54.
        for (int i = 0; i < 5; i++) {
            AppStart.clickRow(info, 0);
            AppStart.pickItem(0, DialogInterface.BUTTON_NEUTRAL); // delete
        }
        assertEquals("54", Service_Pack.serializePidGroup(3));
        // Deleting the only remaining item is ignored: the group stays "54", and the list keeps
        // that item plus the insert row.
        AppStart.clickRow(info, 0);
        AppStart.pickItem(0, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("54", Service_Pack.serializePidGroup(3));
        assertEquals(2, rows(info));
        AppStart.restart();
        assertEquals("54", Service_Pack.serializePidGroup(3));
    }

    /** A drive-record column is added, saved, and the old drive_record.csv is archived. */
    @Test
    public void driveRecordColumnsAreSavedAndTheOldRecordArchived() throws Exception {
        File logs = new File(new File(Service_Pack.session.baseDir, "obd_driver_workspace"), "logs");
        File record = new File(logs, "drive_record.csv");
        // A successful create shows that no record existed beforehand, so exactly one archived
        // copy can be expected below.
        assertTrue(record.createNewFile());
        Menu_Main2 menu = AppStart.open(Menu_Main2.class, "screen_num", 1, "menu_id", "9");
        AppStart.clickRow(menu, 0);
        Menu_Change_DR_Info columns = AppStart.follow(menu, Menu_Change_DR_Info.class);
        int before = rows(columns);
        // The last row is the insert row, so item 47 is added as a new last column.
        AppStart.clickRow(columns, before - 1);
        AppStart.pickItem(47, DialogInterface.BUTTON_POSITIVE);
        assertEquals(before + 1, rows(columns));
        assertTrue(AppStart.prefs().getString("DRIVE_RECORD_INFO", "").endsWith("47"));
        // Saving the column change moves the existing record aside as drive_record_ plus a
        // 14-digit stamp, and exactly one such file must exist.
        assertFalse(record.exists());
        String[] archived = logs.list((dir, name) -> name.matches("drive_record_\\d{14}\\.csv"));
        assertEquals(1, archived.length);
        // cancel leaves the columns as they are
        AppStart.clickRow(columns, 0);
        // Cancelling the picker on a real row neither replaces nor adds a column.
        AppStart.pickItem(48, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before + 1, rows(columns));
        // The in-memory list is cleared first, so after the reload the trailing 47 must have come
        // from the saved DRIVE_RECORD_INFO.
        Service_Pack.parseExtraPids("");
        AppStart.reload();
        assertTrue(Service_Pack.serializeExtraPids().endsWith("47"));
    }

    /** Custom log interval and items; an interval out of 100..60000 is refused. */
    @Test
    public void customLogTakesIntervalAndItems() {
        Menu_Main2 menu = AppStart.open(Menu_Main2.class, "screen_num", 1, "menu_id", "3");
        AppStart.clickRow(menu, 0);
        Menu_Select_Log_Format format = AppStart.follow(menu, Menu_Select_Log_Format.class);
        format.findViewById(R.id.bottomAreaButton3).performClick(); // custom
        Menu_Change_Log log = AppStart.follow(format, Menu_Change_Log.class);
        assertEquals(5, rows(log)); // 16,0,1,8 and "insert"
        // Tapping an item row, rather than the insert row, replaces that item: 16 becomes 54 and
        // the order stays, giving "54,0,1,8".
        AppStart.clickRow(log, 0);
        AppStart.pickItem(54, DialogInterface.BUTTON_POSITIVE);
        assertEquals("54,0,1,8", Service_Pack.customPidList);
        EditText interval = (EditText) log.findViewById(R.id.leftAreaEditText);
        assertEquals("1000", interval.getText().toString());
        // 99 is one below the lower bound of 100, so saving is refused with a toast and the screen
        // stays open.
        interval.setText("99");
        log.findViewById(R.id.bottomAreaButton1).performClick();
        assertEquals(log.getString(R.string.menu_change_log_toast_cycle_error), AppStart.toast());
        assertFalse(log.isFinishing());
        interval.setText("2500");
        ((CheckBox) log.findViewById(R.id.leftAreaCheckBox)).setChecked(true);
        log.findViewById(R.id.bottomAreaButton1).performClick(); // real-time, no logging
        assertTrue(log.isFinishing());
        // Saving the custom screen selects log format 2, and with the box ticked it leaves
        // boundEnabled off, so no logging starts.
        assertEquals(2, Service_Pack.logFormat);
        assertFalse(Service_Pack.boundEnabled);
        AppStart.restart();
        assertEquals(2, Service_Pack.logFormat);
        assertEquals(2500, Service_Pack.customIntervalMs);
        assertEquals("54,0,1,8", Service_Pack.customPidList);
        assertTrue(Service_Pack.logAutoStart);
    }

    /** Log format chosen, logging refused without storage, started with it and stopped again. */
    @Test
    public void logFormatStartsAndStopsLogging() {
        Menu_Select_Log_Format format = AppStart.open(Menu_Select_Log_Format.class);
        RadioGroup formats = (RadioGroup) format.findViewById(R.id.scrollAreaRadioGroup1);
        // Format 0 is preselected when the screen first opens.
        assertEquals(0, formats.getCheckedRadioButtonId());
        formats.check(1);
        Service_Pack.workspaceState = 1; // no workspace folder
        // Starting logging while the workspace is missing shows the storage error and changes
        // nothing.
        format.findViewById(R.id.bottomAreaButton2).performClick();
        assertEquals(format.getString(R.string.menu_select_log_format_toast_sd_error), AppStart.toast());
        assertFalse(format.isFinishing() || Service_Pack.boundEnabled);
        Service_Pack.workspaceState = 2;
        ((CheckBox) format.findViewById(R.id.scrollAreaCheckBox)).setChecked(true);
        format.findViewById(R.id.bottomAreaButton2).performClick();
        assertTrue(format.isFinishing());
        assertTrue(Service_Pack.boundEnabled && Service_Pack.logAutoStart);
        assertEquals(1, Service_Pack.logFormat);
        // while logging only "stop" is offered
        format = AppStart.open(Menu_Select_Log_Format.class);
        assertEquals(null, format.findViewById(R.id.scrollAreaRadioGroup1));
        format.findViewById(R.id.topAreaButton1).performClick();
        assertFalse(Service_Pack.boundEnabled);
        assertTrue(format.isFinishing());
        AppStart.restart();
        // Stopping logging keeps the chosen format and the auto-start flag across a restart.
        assertEquals(1, Service_Pack.logFormat);
        assertTrue(Service_Pack.logAutoStart);
    }
}
