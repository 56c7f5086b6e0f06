/*
 * Robolectric tests for work that starts outside the screens: power broadcasts, the
 * uncaught-exception handler, the Application's trackers and the licence state. They drive the app
 * through real broadcasts and activities, and wait in real time by idling the main looper between
 * short sleeps. Service_Pack's static running flag, session, UI handler and timer are shared by
 * all tests in the process, so setUp and tearDown reset them. tearDown also restores the default
 * uncaught-exception handler, which is a CrashHandler once Screen_0 has started.
 */
package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Jobs the system or the app runs in the background: power auto start/stop, crash log, analytics, licence. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Application app;
    /**
     * Saved before each test because starting Screen_0 leaves a CrashHandler as the process-wide
     * handler; without restoring it, later tests would run under it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Statics outlive a test in the same process; clearing them lets each test start the way a
        // new process would.
        Service_Pack.running = false;
        Service_Pack.session = null;
        Service_Pack.uiHandler = null;
        Service_Pack.timer = null;
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        // A stop still pending from the power-disconnect test is cancelled here so that it cannot
        // fire during a later test.
        if (Service_Pack.timer != null) {
            Service_Pack.timer.cancel();
            Service_Pack.timer = null;
        }
        Service_Pack.running = false;
        Service_Pack.session = null;
        Service_Pack.uiHandler = null;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
    }

    /**
     * Sleeps in real time between idles so that work running on other threads can finish; the last
     * idle then runs whatever that work posted.
     */
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Power connected starts Screen_0 in a new task, only with APP_AUTO_START and no session. */
    @Test
    public void powerConnectedStartsScreen0WhenAutoStartIsOn() {
        ShadowApplication shadowApp = shadowOf(app);
        // With APP_AUTO_START unset, this broadcast must start nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("auto start off", shadowApp.getNextStartedActivity());

        prefs().edit().putBoolean("APP_AUTO_START", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowApp.getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Screen_0.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // a session is running: nothing is started again
        Robolectric.buildActivity(Screen_0.class).setup();
        // Building Screen_0 starts a session; its own started intents are cleared so that the next
        // check sees only what the broadcast starts.
        shadowApp.clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedActivity());
    }

    /**
     * Power lost with APP_AUTO_STOP closes the screen in front, shows the exit ad (free
     * build) and stops the service after the cranking time; power back before that keeps it.
     */
    @Test
    public void powerDisconnectedStopsTheServiceAfterCrankingUnlessPowerReturns() throws Exception {
        // A cranking time of 0 gives the shortest delay before the stop, so the test needs only a
        // few seconds of real waiting.
        prefs().edit().putBoolean("APP_AUTO_STOP", true).putInt("APP_AUTO_CRANKING_SEC", 0).commit();
        ActivityController<Screen_0> controller = Robolectric.buildActivity(Screen_0.class).setup();
        Screen_0 screen = controller.get();
        ShadowApplication shadowApp = shadowOf(app);

        // power comes back within the 0.5 s: the stop is cancelled
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // A disconnect schedules the stop on Service_Pack.timer, and a reconnect clears that field
        // back to null.
        assertNotNull(Service_Pack.timer);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Service_Pack.timer);
        // Waiting past the delay shows that the cancelled stop never runs: the screen stays open
        // and no service stop is recorded.
        idleFor(900);
        assertFalse(screen.isFinishing());
        assertNull(shadowApp.getNextStoppedService());

        // power stays off: Screen_0 closes, the ad opens, the service stops
        shadowApp.clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // Polls for up to 3 s of real time, since the stop comes after a real-time delay rather
        // than from the looper queue.
        long end = System.currentTimeMillis() + 3000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            idleFor(50);
        }
        assertTrue(screen.isFinishing());
        // The first activity started after the clear must be the exit ad.
        Intent ad = shadowApp.getNextStartedActivity();
        assertNotNull(ad);
        assertEquals(AdInterstitial.class.getName(), ad.getComponent().getClassName());
        Intent stopped = shadowApp.getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(Service_Pack.class.getName(), stopped.getComponent().getClassName());
    }

    /** An uncaught exception writes logs/Error_*.txt with the trace, stops the service, closes the screen. */
    @Test
    public void uncaughtExceptionWritesTheErrorLogAndStopsTheService() throws Exception {
        Screen_0 screen = Robolectric.buildActivity(Screen_0.class).setup().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);

        // Called directly on the test thread, so the trace contains this test class, as checked
        // below.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("meter broke"));

        File logs = new File(new File(Service_Pack.session.baseDir, "obd_driver_workspace"), "logs");
        // Exactly one file matching Error_ followed by 14 digits is expected, since the handler
        // ran once.
        File[] errors = logs.listFiles((dir, name) -> name.matches("Error_\\d{14}\\.txt"));
        assertNotNull(errors);
        assertEquals(1, errors.length);
        String text = new String(Files.readAllBytes(errors[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("java.lang.IllegalStateException: meter broke"));
        assertTrue(text, text.contains("at com.welteza.free.BackgroundJobsTest"));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(Service_Pack.class.getName(), stopped.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** The Application hands out one tracker per type. */
    @Test
    public void analyticsAppHandsOutOneTrackerPerType() {
        assertTrue(app instanceof AnalyticsApp);
        AnalyticsApp analytics = (AnalyticsApp) app;
        // The same type twice gives the same instance, and different types give different
        // instances.
        assertSame(analytics.getTracker(TrackerType.APP_TRACKER), analytics.getTracker(TrackerType.APP_TRACKER));
        assertNotNull(analytics.getTracker(TrackerType.GLOBAL_TRACKER));
        assertNotSame(analytics.getTracker(TrackerType.APP_TRACKER), analytics.getTracker(TrackerType.GLOBAL_TRACKER));
        assertNotSame(analytics.getTracker(TrackerType.GLOBAL_TRACKER), analytics.getTracker(TrackerType.ECOMMERCE_TRACKER));
        assertSame(analytics.getTracker(TrackerType.ECOMMERCE_TRACKER), analytics.getTracker(TrackerType.ECOMMERCE_TRACKER));
    }

    /**
     * The free build needs no licence (state 4); a paid build has no result before the
     * check (3) and is refused by the licence server (1).
     */
    @Test
    public void licenceStateFreeBuildAndRefusedPaidBuild() {
        // The test application's own package counts as the free build here.
        assertEquals(4, new DeviceConnection(app).getLicenseState());

        // Only the reported package name differs, which is enough to send DeviceConnection down
        // the paid-build path.
        Context paid = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.welteza.meter";
            }
        };
        DeviceConnection session = new DeviceConnection(paid);
        assertTrue(session.isGenuine);
        assertEquals(3, session.getLicenseState());
        session.checkLicense();
        // The result is read only after the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal is also written to prefs under OBD2_ECU_VIN, where the test expects -2
        // rather than the -1 default.
        assertEquals(-2L, prefs().getLong("OBD2_ECU_VIN", -1L));
        assertEquals(1, session.getLicenseState());
    }
}
