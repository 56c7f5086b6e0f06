package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Meters added, replaced and deleted through Menu_Main2 and Menu_Meter0/1/2_Add. */
@RunWith(RobolectricTestRunner.class)
public class MeterMenuTest {

    @Before
    public void start() {
        AppStart.standAlone();
    }

    @After
    public void end() {
        AcceptedSession.endRun();
    }

    /** Menu_Main2 as a page opens it for a free slot (Screen_1's long press on an empty area). */
    private static Menu_Main2 pageMenu(int slot, String menuId) {
        return AppStart.open(Menu_Main2.class, "screen_num", 6, "meter_layout_num", 6, "meter_layout_inx", slot,
                "meter_x", 10, "meter_y", 20, "meter_w", 200, "meter_h", 240, "meter_mode", 0,
                "screen_width", 480, "menu_id", menuId);
    }

    private static void assertSlot(DialTheme.Slot slot, int kind, int item, int height) {
        assertEquals(kind, slot.kind);
        assertEquals(item, slot.infoNum);
        assertEquals(10, slot.left);
        assertEquals(20, slot.top);
        assertEquals(200, slot.width);
        assertEquals(height, slot.height);
        assertEquals(480, slot.screenWidth);
    }

    /** Add a screen meter showing info group 3 (items 15/18 -> Menu_Meter0_Add), whose items are polled. */
    @Test
    public void screenMeterIsAddedWithTheChosenGroup() {
        Service_Pack.parsePidGroup(3, "54,55"); // date, time
        Menu_Main2 menu = pageMenu(4, "15,16,17,22,24");
        AppStart.clickRow(menu, 0);
        Menu_Meter0_Add add = AppStart.follow(menu, Menu_Meter0_Add.class);
        AppStart.clickRow(add, 2); // "screen 3"
        assertSlot(DialTheme.slots[6][4], 0, 3, 240);
        assertTrue(add.isFinishing());
        assertTrue(GaugeTable.gauges[54].mode != 0 && GaugeTable.gauges[55].mode != 0);
    }

    /** Add a square meter (quarter height); an item the car does not supply is refused. */
    @Test
    public void squareMeterTakesOnlyAvailableItems() {
        Menu_Main2 menu = pageMenu(5, "15,16,17,22,24");
        AppStart.clickRow(menu, 1);
        Menu_Meter1_Add add = AppStart.follow(menu, Menu_Meter1_Add.class);
        RadioGroup items = AppStart.find(add, RadioGroup.class);
        assertTrue(!items.findViewById(0).isEnabled() && items.findViewById(54).isEnabled());
        items.check(0); // speed: no data in stand-alone mode
        assertNull(DialTheme.slots[6][5]);
        assertTrue(!add.isFinishing());
        items.check(54);
        assertSlot(DialTheme.slots[6][5], 1, 54, 60);
        assertTrue(add.isFinishing());
    }

    /** Replace a meter by a dial (item 20); the item must also have a dial design. */
    @Test
    public void dialMeterNeedsAnItemWithADialDesign() {
        Menu_Main2 menu = pageMenu(5, "20,19,12,28");
        AppStart.clickRow(menu, 0);
        Menu_Meter2_Add add = AppStart.follow(menu, Menu_Meter2_Add.class);
        RadioGroup items = AppStart.find(add, RadioGroup.class);
        items.check(54); // date: available, but no dial design
        assertNull(DialTheme.slots[6][5]);
        items.check(47);
        assertSlot(DialTheme.slots[6][5], 2, 47, 240);
        assertTrue(add.isFinishing());
    }

    /** The doctor is placed at the touched spot, a meter's menu deletes it; both outlast a restart. */
    @Test
    public void doctorIsAddedAndDeletedAndTheLayoutIsKept() {
        AppStart.clickRow(pageMenu(3, "15,16,17,22,24"), 3); // 22 add doctor
        assertSlot(DialTheme.slots[6][3], 3, 16, 240);
        DialTheme.Slot other = DialTheme.slots[1][0];
        assertTrue(other != null);
        AppStart.restart(); // the page's meters are stored in order: the doctor comes back first
        assertSlot(DialTheme.slots[6][0], 3, 16, 240);
        // the meter's own menu (Screen_1 sends its slot) deletes it; other slots stay
        Menu_Main2 meterMenu = AppStart.open(Menu_Main2.class, "screen_num", 16, "meter_layout_num", 6,
                "meter_layout_inx", 0, "menu_id", "12,25,27,28,30");
        AppStart.clickRow(meterMenu, 0);
        assertNull(DialTheme.slots[6][0]);
        assertTrue(meterMenu.isFinishing());
        AppStart.restart();
        assertNull(DialTheme.slots[6][0]);
        assertEquals(other.kind, DialTheme.slots[1][0].kind);
        assertEquals(other.infoNum, DialTheme.slots[1][0].infoNum);
    }
}
