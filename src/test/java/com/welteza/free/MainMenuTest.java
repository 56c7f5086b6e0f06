package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Menu_Main2: the flags it toggles, exit, and moving through its lists. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** The list a page's long press opens (Screen_1). */
    private static final String PAGE_MENU = "23,25,27,28,30,2,3,4,5,6,7,8,9,10,26,11";

    @Before
    public void start() {
        AppStart.standAlone();
    }

    @After
    public void end() {
        AcceptedSession.endRun();
    }

    private static Menu_Main2 menu(String menuId) {
        return AppStart.open(Menu_Main2.class, "screen_num", 1, "menu_id", menuId);
    }

    private static int iconOfRow(Menu_Main2 menu, int row) {
        ListView list = AppStart.find(menu, ListView.class);
        return ((IconTextItem) list.getAdapter().getItem(row)).getIconRes();
    }

    /** HUD mode, page lock and layout lock flip, are saved and come back at the next start. */
    @Test
    public void hudPageLockAndLayoutLockAreToggledSavedAndReadBack() {
        assertTrue(!Service_Pack.hudMode && !Service_Pack.pageLock && !Service_Pack.layoutLock);
        Menu_Main2 menu = menu(PAGE_MENU);
        assertEquals(android.R.drawable.checkbox_off_background, iconOfRow(menu, 2));
        AppStart.clickRow(menu, 1); // 25 HUD mode
        assertTrue(menu.isFinishing());
        AppStart.clickRow(menu(PAGE_MENU), 2); // 27 page lock
        AppStart.clickRow(menu(PAGE_MENU), 3); // 28 layout lock
        assertTrue(AppStart.prefs().getBoolean("HUD_MODE", false));
        assertTrue(AppStart.prefs().getBoolean("PAGE_LOCK", false));
        assertTrue(AppStart.prefs().getBoolean("LAYOUT_LOCK", false));
        Service_Pack.hudMode = Service_Pack.pageLock = Service_Pack.layoutLock = false;
        AppStart.reload();
        assertTrue(Service_Pack.hudMode && Service_Pack.pageLock && Service_Pack.layoutLock);
        // the lock items now show a ticked box; a second tap unlocks again
        menu = menu(PAGE_MENU);
        assertEquals(android.R.drawable.checkbox_on_background, iconOfRow(menu, 2));
        assertEquals(android.R.drawable.checkbox_on_background, iconOfRow(menu, 3));
        AppStart.clickRow(menu, 2);
        assertTrue(!Service_Pack.pageLock && !AppStart.prefs().getBoolean("PAGE_LOCK", true));
        // a menu opened without extras shows back alone, also when it resumes again
        Menu_Main2 back = AppStart.open(Menu_Main2.class);
        back.onPause();
        back.onResume();
        assertEquals(1, AppStart.find(back, ListView.class).getCount());
    }

    /** Exit tells the page to close, shows the interstitial (free build) and stops the service. */
    @Test
    public void exitClosesThePageShowsTheAdAndStopsTheService() {
        final List<Message> toPage = new ArrayList<>();
        Service_Pack.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                toPage.add(Message.obtain(msg));
            }
        };
        Menu_Main2 menu = menu(PAGE_MENU);
        AppStart.clickRow(menu, 15); // 11 exit
        assertEquals(1, toPage.size());
        assertEquals(0, toPage.get(0).what);
        assertEquals(0, toPage.get(0).arg1);
        assertEquals(AdInterstitial.class.getName(), AppStart.next(menu).getComponent().getClassName());
        Intent stopped = shadowOf(menu.getApplication()).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(Service_Pack.class.getName(), stopped.getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    /** Main expands to the full list, Back closes, items open their screens, no service -> Screen_0. */
    @Test
    public void mainExpandsBackClosesItemsOpenTheirScreens() {
        Menu_Main2 menu = AppStart.open(Menu_Main2.class, "screen_num", 2, "menu_id", "24,22");
        ListView list = AppStart.find(menu, ListView.class);
        assertEquals(3, list.getCount()); // 24, 22, back
        AppStart.clickRow(menu, 0);
        list = AppStart.find(menu, ListView.class);
        assertEquals(17, list.getCount());
        assertEquals(R.string.menu_main_revert, ((IconTextItem) list.getAdapter().getItem(16)).getTextRes());
        // the expanded list answers by its own rows: row 5 is 2 font size, with the page number
        AppStart.clickRow(menu, 5);
        Intent font = AppStart.next(menu);
        assertEquals(Menu_Select_Font_Size.class.getName(), font.getComponent().getClassName());
        assertEquals(2, font.getIntExtra("screen_num", -1));
        Menu_Main2 back = menu("24,22");
        AppStart.clickRow(back, 2);
        assertTrue(back.isFinishing());
        assertEquals(null, AppStart.next(back));
        // config.xml editor opens only when the workspace holds config.xml
        Menu_Main2 edit = menu("10");
        AppStart.clickRow(edit, 0);
        assertEquals(Menu_Edit_XML.class.getName(), AppStart.next(edit).getComponent().getClassName());
        Service_Pack.workspaceState = 1;
        edit = menu("10");
        AppStart.clickRow(edit, 0);
        assertEquals(null, AppStart.next(edit));
        assertEquals("config.xml" + edit.getString(R.string.menu_main_toast_1), AppStart.toast());
        // without the service every menu goes back to Screen_0
        Service_Pack.running = false;
        Menu_Main2 orphan = menu(PAGE_MENU);
        assertEquals(Screen_0.class.getName(), AppStart.next(orphan).getComponent().getClassName());
        assertTrue(orphan.isFinishing());
    }
}
