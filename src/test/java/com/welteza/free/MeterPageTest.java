package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * A page of meters (Screen_1 stands for the six near-identical pages; each page's
 * own slot-kind mapping is checked on all six), switching pages, the page and meter menus, moving,
 * resizing and zooming meters, live values and graphs, the doctor meter, the map and the licence check on resume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeterSurface.class)
public class MeterPageTest {

    /** Robolectric's display: 320 x 470 px; a new meter's side is half the width, 160. */
    private static final int W = 320;

    /** The pages a test opened; closed after it, so their meters' threads end with them. */
    private static final java.util.List<ActivityController<?>> OPENED = new java.util.ArrayList<>();

    static void closeAll() {
        for (ActivityController<?> controller : OPENED) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already closed by the test
            }
        }
        OPENED.clear();
    }

    @After
    public void end() {
        closeAll();
        Service_Pack.running = false;
        Service_Pack.pageLock = false;
        Service_Pack.layoutLock = false;
        for (int p = 1; p <= 6; p++) {
            GaugeTable.displayOptions[p].enabled = false;
        }
    }

    /** Stores the layouts of pages 1..6 (null = the default) and starts the app in stand-alone mode. */
    static void startWith(String... meters) {
        android.content.SharedPreferences.Editor edit = AppStart.prefs().edit().putString("CHECK_STR", "YAMADA");
        for (int p = 1; p <= 6; p++) {
            edit.putString("SCREEN_" + p + "_MAP", "0,1,0,1,0");
            if (p <= meters.length && meters[p - 1] != null) {
                edit.putString("SCREEN_" + p + "_METER", meters[p - 1]);
            }
        }
        edit.commit();
        AppStart.standAlone();
    }

    static String slot(int kind, int item, int left, int top, int w, int h) {
        return kind + "," + item + "," + left + "," + top + "," + w + "," + h + ",0," + W + ",";
    }

    static <T extends Activity> ActivityController<T> open(Class<T> page) {
        ActivityController<T> controller = Robolectric.buildActivity(page,
                new Intent(RuntimeEnvironment.getApplication(), page)).setup();
        OPENED.add(controller);
        AppStart.idle();
        drainStarts();
        return controller;
    }

    static void drainStarts() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
    }

    static Intent nextStart() {
        AppStart.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String started() {
        Intent next = nextStart();
        return next == null ? null : next.getComponent().getShortClassName().substring(1);
    }

    // ---------------------------------------------------------------------------------- gestures

    private static long clock() {
        return SystemClock.uptimeMillis();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void send(Object target, long down, int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(down, clock(), action, x, y, 0);
        if (target instanceof Activity) {
            ((Activity) target).dispatchTouchEvent(ev);
        } else {
            ((View) target).dispatchTouchEvent(ev);
        }
        ev.recycle();
    }

    static void tap(Object target, float x, float y) {
        long down = clock();
        send(target, down, MotionEvent.ACTION_DOWN, x, y);
        idle(50);
        send(target, down, MotionEvent.ACTION_UP, x, y);
        idle(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    static void longPress(Object target, float x, float y) {
        long down = clock();
        send(target, down, MotionEvent.ACTION_DOWN, x, y);
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        send(target, down, MotionEvent.ACTION_UP, x, y);
        idle(50);
    }

    static void doubleTap(View target, float x, float y) {
        long down = clock();
        send(target, down, MotionEvent.ACTION_DOWN, x, y);
        idle(40);
        send(target, down, MotionEvent.ACTION_UP, x, y);
        idle(60);
        down = clock();
        send(target, down, MotionEvent.ACTION_DOWN, x, y);
        idle(40);
        send(target, down, MotionEvent.ACTION_UP, x, y);
        idle(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    static void drag(View target, float x, float y, float dx, float dy) {
        long down = clock();
        send(target, down, MotionEvent.ACTION_DOWN, x, y);
        idle(30);
        send(target, down, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        idle(30);
        send(target, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    /** Two fingers on a horizontal line around (cx, cy), moving from span0 to span1 apart. */
    static void pinch(View target, float cx, float cy, float span0, float span1) {
        long down = clock();
        target.dispatchTouchEvent(two(down, MotionEvent.ACTION_DOWN, 1, cx - span0 / 2, cx + span0 / 2, cy));
        idle(20);
        target.dispatchTouchEvent(two(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, cx - span0 / 2, cx + span0 / 2, cy));
        for (int step = 1; step <= 10; step++) {
            idle(20);
            float span = span0 + (span1 - span0) * step / 10;
            target.dispatchTouchEvent(two(down, MotionEvent.ACTION_MOVE, 2, cx - span / 2, cx + span / 2, cy));
        }
        idle(20);
        target.dispatchTouchEvent(two(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, cx - span1 / 2, cx + span1 / 2, cy));
        target.dispatchTouchEvent(two(down, MotionEvent.ACTION_UP, 1, cx - span1 / 2, cx + span1 / 2, cy));
        idle(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    private static MotionEvent two(long down, int action, int count, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        float[] xs = {x0, x1};
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, clock(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // ------------------------------------------------------------------------------------ tests

    /** Every page builds one view per stored slot, by kind, the doctor moved first; no meter and no map: the hint. */
    @Test
    public void everyPageBuildsItsSlotsAsMeterViewsByKind() {
        String four = slot(0, 2, 0, 0, 160, 160) + slot(1, 13, 0, 160, 160, 40) + slot(2, 0, 160, 0, 160, 160)
                + slot(3, 16, 0, 0, 160, 160);
        startWith(four, four, four, four, four, four);
        ShadowLog.reset();
        @SuppressWarnings("unchecked")
        Class<? extends Activity>[] pages = new Class[] {
            Screen_1.class, Screen_2.class, Screen_3.class, Screen_4.class, Screen_5.class, Screen_6.class
        };
        for (int p = 1; p <= 6; p++) {
            Activity page = open(pages[p - 1]).get();
            String name = pages[p - 1].getSimpleName();
            assertTrue(name, page.findViewById(R.id.meter_id_0) instanceof DoctorZoomView);
            assertTrue(name, page.findViewById(R.id.meter_id_1) instanceof ZoomableSurfaceView);
            assertTrue(name, page.findViewById(R.id.meter_id_2) instanceof PannableSurfaceView);
            assertTrue(name, page.findViewById(R.id.meter_id_3) instanceof GaugeView);
            assertNull(name, page.findViewById(R.id.meter_id_4));
            assertEquals(name, 99 + p, AppStart.prefs().getInt("LAST_SCREEN", 0));
            assertTrue(name, (page.getWindow().getAttributes().flags
                    & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        }
        // Firebase takes each page's screen view (it refuses a screen_view event)
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            assertFalse(item.msg, item.msg.contains("screen_view"));
        }

        // a page with no meter and no map shows the hint with its number
        DialTheme.parseSlots(6, null);
        Activity empty = open(Screen_6.class).get();
        assertEquals(empty.getString(R.string.no_info_row_1) + " 6",
                ((TextView) empty.findViewById(R.id.textRow1)).getText().toString());
    }

    /** A meter stored at another display width (the other orientation) is turned to this one. */
    @Test
    public void aMeterStoredAtAnotherWidthIsPlacedForThisOne() {
        // stored in landscape (470 wide): left 10, top 20, 100 x 100
        startWith("2,0,10,20,100,100,0,470");
        Screen_1 page = open(Screen_1.class).get();
        View dial = page.findViewById(R.id.meter_id_0);
        assertEquals(W - (20 + 100), dial.getLeft()); // the old top, counted from the right edge
        assertEquals(10, dial.getTop()); // the old left
        assertEquals(W, DialTheme.slots[1][0].screenWidth); // now stored for this width
    }

    /** A tap on the page or on a meter opens the next enabled page; not with page lock or a single page. */
    @Test
    public void aTapOpensTheNextEnabledPageUnlessLockedOrAlone() {
        startWith(slot(1, 13, 0, 0, 160, 40));
        Screen_1 page = open(Screen_1.class).get();
        tap(page, 200, 300);
        assertEquals("Screen_2", started());
        tap(page.findViewById(R.id.meter_id_0), 80, 20);
        assertEquals("Screen_2", started());

        Service_Pack.pageLock = true; // page lock
        tap(page, 200, 300);
        tap(page.findViewById(R.id.meter_id_0), 80, 20);
        assertNull(started());

        Service_Pack.pageLock = false;
        for (int p = 2; p <= 6; p++) {
            Service_Pack.screenEnabled[p] = false; // only page 1 in use
        }
        tap(page, 200, 300);
        tap(page.findViewById(R.id.meter_id_0), 80, 20);
        assertNull(started());

        Service_Pack.screenEnabled[2] = true;
        Service_Pack.screenEnabled[4] = true;
        Service_Pack.currentScreenId = 102; // from page 2 the next page in use is 4
        assertEquals(Screen_4.class, Service_Pack.selectScreenClass());
    }

    /** A long press on free page area opens Menu_Main2 to place a new meter there, with the list the page builds. */
    @Test
    public void aLongPressOnFreeAreaOpensThePageMenu() {
        startWith(slot(1, 13, 0, 0, 160, 40), slot(3, 16, 0, 0, 160, 160));
        Screen_1 page = open(Screen_1.class).get();
        longPress(page, 200, 300);
        Intent menu = nextStart();
        assertEquals(Menu_Main2.class.getName(), menu.getComponent().getClassName());
        assertEquals(1, menu.getIntExtra("meter_layout_num", -1));
        assertEquals(1, menu.getIntExtra("meter_layout_inx", -1)); // the first free slot
        assertEquals(200 - 80, menu.getIntExtra("meter_x", -1)); // centred on the touch, side 160
        assertEquals(300 - 80, menu.getIntExtra("meter_y", -1));
        assertEquals(160, menu.getIntExtra("meter_w", -1));
        assertEquals(160, menu.getIntExtra("meter_h", -1));
        assertEquals("23,25,27,28,30,15,16,17,22,24", menu.getStringExtra("menu_id"));
        Menu_Main2 shown = AppStart.start(Menu_Main2.class, menu);
        assertEquals(11, AppStart.find(shown, ListView.class).getAdapter().getCount()); // and Back

        // near the top-left corner the new meter is kept on the page
        longPress(page, 30, 40);
        menu = nextStart();
        assertEquals(0, menu.getIntExtra("meter_x", -1));
        assertEquals(0, menu.getIntExtra("meter_y", -1));

        // a page with a doctor: no "add doctor"
        Screen_2 page2 = open(Screen_2.class).get();
        longPress(page2, 200, 300);
        assertEquals("23,25,27,28,30,15,16,17,24", nextStart().getStringExtra("menu_id"));

        // a full page: the main list, nothing to place
        StringBuilder full = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            full.append(slot(1, i, 0, 0, 160, 40));
        }
        DialTheme.parseSlots(1, full.toString());
        page = open(Screen_1.class).get();
        longPress(page, 200, 300);
        menu = nextStart();
        assertEquals("23,25,27,28,30,2,3,4,5,6,7,8,9,10,26,11", menu.getStringExtra("menu_id"));
        assertFalse(menu.hasExtra("meter_layout_inx"));
    }

    /** Drag moves and pinch resizes a meter (written to its slot on pause); layout lock blocks both. */
    @Test
    public void dragAndPinchWriteTheSlotGeometryUnlessTheLayoutIsLocked() {
        startWith(slot(1, 13, 0, 0, 160, 40));
        ActivityController<Screen_1> controller = open(Screen_1.class);
        View square = controller.get().findViewById(R.id.meter_id_0);
        drag(square, 80, 20, 50, 100);
        pinch(square, 80, 20, 200, 300);
        controller.pause();
        DialTheme.Slot slot = DialTheme.slots[1][0];
        int w = slot.width;
        int h = slot.height;
        int left = slot.left;
        int top = slot.top;
        assertEquals(0, slot.mode);
        assertTrue("grown to " + w, w > 180);
        assertEquals(w / 4.0, h, 1.0); // 160 x 40: the aspect is kept
        assertEquals(50 - (w - 160) / 2.0, left, 2.0); // moved by the drag, then grown about its centre
        assertEquals(100 - (h - 40) / 2.0, top, 2.0);

        // layout lock: neither moves nor resizes
        controller.resume();
        AppStart.idle();
        square = controller.get().findViewById(R.id.meter_id_0);
        Service_Pack.layoutLock = true;
        drag(square, 80, 20, 50, 100);
        pinch(square, 80, 20, 200, 300);
        controller.pause();
        slot = DialTheme.slots[1][0];
        assertEquals(w, slot.width);
        assertEquals(h, slot.height);
        assertEquals(left, slot.left);
        assertEquals(top, slot.top);
    }

    /** A double tap makes a meter fill the page and collapses the others; a second one brings all back. */
    @Test
    public void aDoubleTapFillsThePageWithOneMeterAndBack() {
        startWith(slot(1, 13, 0, 0, 160, 40) + slot(2, 0, 160, 0, 160, 160));
        ActivityController<Screen_1> controller = open(Screen_1.class);
        View square = controller.get().findViewById(R.id.meter_id_0);
        View dial = controller.get().findViewById(R.id.meter_id_1);
        View parent = (View) square.getParent();
        doubleTap(square, 80, 20);
        assertEquals(parent.getWidth(), square.getWidth());
        assertEquals(parent.getHeight(), square.getHeight());
        assertEquals(1, dial.getWidth()); // the other meter steps aside
        controller.pause();
        assertEquals(1, DialTheme.slots[1][0].mode); // full-page mode, its own size kept
        assertEquals(160, DialTheme.slots[1][0].width);
        controller.resume();
        AppStart.idle();

        square = controller.get().findViewById(R.id.meter_id_0);
        dial = controller.get().findViewById(R.id.meter_id_1);
        doubleTap(square, 80, 20);
        assertEquals(160, square.getWidth());
        assertEquals(40, square.getHeight());
        assertEquals(160, dial.getWidth());
        controller.pause();
        assertEquals(0, DialTheme.slots[1][0].mode);
        assertEquals(0, DialTheme.slots[1][1].mode);
    }

    /** A long press on a meter opens Menu_Main2 with that slot's data and the meter kind's list. */
    @Test
    public void aLongPressOnAMeterOpensItsOwnMenu() {
        startWith(slot(0, 2, 0, 0, 160, 160) + slot(1, 13, 0, 200, 160, 40) + slot(2, 0, 160, 0, 150, 150)
                + slot(3, 16, 0, 0, 160, 160));
        Screen_1 page = open(Screen_1.class).get();
        // slots after the doctor moved first: 0 doctor, 1 screen meter, 2 square, 3 dial
        String[] lists = {"12", "12,13,18,0,1,25,27,28,30", "12,19,21,25,27,28,30", "12,20,29,25,27,28,30"};
        int[] items = {16, 2, 13, 0};
        View[] meters = {
            page.findViewById(R.id.meter_id_0), page.findViewById(R.id.meter_id_1),
            page.findViewById(R.id.meter_id_2), page.findViewById(R.id.meter_id_3)
        };
        for (int i = 0; i < 4; i++) {
            longPress(meters[i], 20, 20);
            Intent menu = nextStart();
            assertNotNull("slot " + i, menu);
            assertEquals(Menu_Main2.class.getName(), menu.getComponent().getClassName());
            assertEquals(lists[i], menu.getStringExtra("menu_id"));
            assertEquals(i, menu.getIntExtra("meter_layout_inx", -1));
            assertEquals(items[i], menu.getIntExtra("screen_num", -1));
            assertEquals(W, menu.getIntExtra("screen_width", -1));
        }
        Intent dialMenu = new Intent(RuntimeEnvironment.getApplication(), Menu_Main2.class)
                .putExtra("screen_num", 0).putExtra("meter_layout_num", 1).putExtra("meter_layout_inx", 3)
                .putExtra("meter_w", 150).putExtra("menu_id", lists[3]);
        Menu_Main2 menu = AppStart.start(Menu_Main2.class, dialMenu);
        assertEquals(8, AppStart.find(menu, ListView.class).getAdapter().getCount());
        AppStart.clickRow(menu, 1); // change dial
        Intent change = nextStart();
        assertEquals(Menu_Meter2_Add.class.getName(), change.getComponent().getClassName());
        assertEquals(3, change.getIntExtra("meter_layout_inx", -1));
    }

    /** With an accepted session each meter kind shows its item's live value; a kind-2 slot is a GaugeView. */
    @Test
    public void metersShowLiveValuesOfTheirItems() {
        AppStart.prefs().edit().putString("CHECK_STR", "YAMADA").putString("SCREEN_1_MAP", "0,1,0,1,0")
                .putString("SCREEN_1_INFO", "0,1")
                .putString("SCREEN_1_METER", slot(0, 1, 0, 0, 320, 160) + slot(1, 1, 0, 170, 160, 40)
                        + slot(2, 0, 160, 170, 160, 160)).commit();
        Service_Pack.running = false;
        try (AcceptedSession session = AcceptedSession.start()) {
            session.link.simulator.pinTime(30); // cruising at 59 km/h, 2040 rpm
            Screen_1 page = open(Screen_1.class).get();
            SurfaceView screen = (SurfaceView) page.findViewById(R.id.meter_id_0); // info group 1: speed, rpm
            SurfaceView square = (SurfaceView) page.findViewById(R.id.meter_id_1);
            View dial = page.findViewById(R.id.meter_id_2);
            assertTrue(dial instanceof GaugeView);
            assertTrue(AcceptedSession.waitFor(() -> MeterSurface.lastFrame((SurfaceView) dial).contains("59"), 5000));
            assertTrue(MeterSurface.lastFrame((SurfaceView) dial).contains(page.getString(GaugeTable.gauges[0].unitResId)));
            assertTrue(AcceptedSession.waitFor(() -> MeterSurface.lastFrame(square).contains("2040"), 5000));
            assertTrue(AcceptedSession.waitFor(() -> MeterSurface.lastFrame(screen).contains("59")
                    && MeterSurface.lastFrame(screen).contains("2040"), 5000));
        }
    }

    /** A square meter draws its item's history as the item's graph type (none, columns, bar, line). */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aSquareMeterDrawsItsItemsHistoryAsItsGraphType() {
        AppStart.prefs().edit().putString("CHECK_STR", "YAMADA").putString("SCREEN_1_MAP", "0,1,0,1,0")
                .putString("SCREEN_1_METER", slot(1, 1, 0, 0, 320, 80)).commit();
        Service_Pack.running = false;
        try (AcceptedSession session = AcceptedSession.start()) {
            session.link.simulator.pinTime(30); // 2040 rpm
            GaugeTable.gauges[1].graphType = 0;
            SurfaceView square = (SurfaceView) open(Screen_1.class).get().findViewById(R.id.meter_id_0);
            assertTrue(AcceptedSession.waitFor(() -> MeterSurface.lastFrame(square).contains("2040")
                    && java.util.Arrays.stream(GaugeTable.gauges[1].history).filter(v -> v == 2040).count() > 3, 8000));
            android.graphics.Bitmap none = MeterSurface.lastPicture(square);
            android.graphics.Bitmap last = none;
            for (int type = 1; type <= 3; type++) {
                GaugeTable.gauges[1].graphType = type;
                final android.graphics.Bitmap previous = last;
                assertTrue("graph type " + type, AcceptedSession.waitFor(() -> differ(MeterSurface.lastPicture(square), none) > 500
                        && differ(MeterSurface.lastPicture(square), previous) > 500, 3000));
                last = MeterSurface.lastPicture(square);
            }
        }
    }

    /** The number of pixels in which two pictures differ. */
    private static int differ(android.graphics.Bitmap a, android.graphics.Bitmap b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                n += a.getPixel(x, y) != b.getPixel(x, y) ? 1 : 0;
            }
        }
        return n;
    }

    /** The doctor meter shows the service's advice with the score, and its face follows it. */
    @Test
    public void theDoctorMeterShowsTheAdviceWithTheScore() {
        startWith(null, null, null, slot(3, 16, 0, 0, 160, 160));
        Screen_4 page = open(Screen_4.class).get();
        DoctorZoomView doctor = (DoctorZoomView) page.findViewById(R.id.meter_id_0);
        int bad = page.getResources().getInteger(R.integer.doctor_level_2);
        Service_Pack.scorePercent = 72;
        // the service's advice: hard braking (set again until seen: the doctor's thread clears old advice as it starts)
        assertTrue(AcceptedSession.waitFor(() -> {
            Service_Pack.reasonCode = 3;
            return doctor.getDrawable().getLevel() == bad; // the bad face
        }, 3000));
        View shown = ShadowToast.getLatestToast().getView();
        assertEquals("72", ((TextView) shown.findViewById(R.id.score_text)).getText().toString());
        assertEquals(page.getString(R.string.doctor_message_3),
                ((TextView) shown.findViewById(R.id.doctor_message_text)).getText().toString());
        int first = ShadowToast.shownToastCount();
        idle(3100); // the same advice again, 3 s later
        assertTrue(ShadowToast.shownToastCount() > first);
        shown = ShadowToast.getLatestToast().getView();
        assertEquals(page.getString(R.string.doctor_message_3),
                ((TextView) shown.findViewById(R.id.doctor_message_text)).getText().toString());
    }

    /** A page whose map option is on puts its retained map fragment under the meters; off again, it goes. */
    @Test
    public void aPageWithItsMapOnHoldsTheMapFragmentUnderTheMeters() {
        startWith();
        GaugeTable.displayOptions[1].enabled = true;
        ActivityController<Screen_1> controller = open(Screen_1.class);
        androidx.fragment.app.Fragment map = controller.get().getSupportFragmentManager().findFragmentByTag("mapFragment_1");
        assertTrue(map instanceof MapFragment);
        assertTrue(map.getRetainInstance());
        android.view.ViewGroup under = controller.get().findViewById(R.id.meter_id_map);
        assertEquals(map.getView(), under.getChildAt(0));
        for (int dial : new int[] {R.id.meter_id_1, R.id.meter_id_2, R.id.meter_id_3}) {
            assertTrue(controller.get().findViewById(dial) instanceof GaugeView); // the default battery, speed and rpm dials
        }

        GaugeTable.displayOptions[1].enabled = false;
        controller.pause().resume();
        AppStart.idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("mapFragment_1"));
        assertEquals(0, under.getChildCount());
    }

    /** On resume the licence check runs; the free build's state 4 would pass, but without the OBD-type jar the page stops the service and opens Menu_License_NG. */
    @Test
    public void theLicenceCheckOnResumeSendsAnUnconfirmedCopyToMenuLicenseNg() {
        startWith();
        assertEquals(4, Service_Pack.session.getLicenseState());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) { }
        ActivityController<Screen_1> controller = Robolectric.buildActivity(Screen_1.class,
                new Intent(RuntimeEnvironment.getApplication(), Screen_1.class)).setup();
        OPENED.add(controller);
        AppStart.idle();
        assertEquals("Menu_License_NG", started());
        assertEquals(Service_Pack.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
