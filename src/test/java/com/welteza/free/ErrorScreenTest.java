package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The error screens Screen_ERR_BT/_COM/_PID/_AD and their ways on. */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {

    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] SCREENS = new Class[] {
        Screen_ERR_BT.class, Screen_ERR_COM.class, Screen_ERR_PID.class, Screen_ERR_AD.class
    };

    @After
    public void end() {
        Service_Pack.running = false;
    }

    /** The adapter picker closed without a device: Screen_0 shows Screen_ERR_BT; a tap on it retries. */
    @Test
    public void pickerClosedWithoutDeviceShowsBtErrorAndATapGoesBackToScreen0() {
        Elm327Link.pair();
        Service_Pack.running = false;
        Service_Pack.selectedDevice = null;
        Screen_0 screen0 = Robolectric.buildActivity(Screen_0.class).setup().get();
        IntentForResult picker = shadowOf(screen0).getNextStartedActivityForResult();
        assertEquals(Menu_Select_BT_Device.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(2, picker.requestCode);
        shadowOf(screen0).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        Screen_ERR_BT error = AppStart.follow(screen0, Screen_ERR_BT.class);
        assertTrue(screen0.isFinishing());
        assertEquals(3, Service_Pack.currentScreenId);
        assertEquals(error.getString(R.string.screen_err_bt_title),
                ((TextView) error.findViewById(R.id.topAreaText)).getText().toString());

        // a tap on the explanation, not on a button: back to Screen_0 to try again
        error.findViewById(R.id.scrollAreaText).performClick();
        assertTrue(error.isFinishing());
        assertEquals(Screen_0.class.getName(), AppStart.next(error).getComponent().getClassName());
    }

    /** On every error screen: stand-alone opens the first page, stop shows the ad screen and stops the service, a tap elsewhere retries. */
    @Test
    public void everyErrorScreenOffersStandAloneStopAndRetry() {
        AppStart.standAlone();
        System.arraycopy("41 00 BE 1F A8 13\0".getBytes(), 0, Service_Pack.commands[0].buffer, 0, 18);
        for (Class<? extends Activity> cls : SCREENS) {
            Service_Pack.standAlone = false;
            Activity error = open(cls);
            error.findViewById(R.id.bottomAreaButton1).performClick();
            assertTrue(cls.getSimpleName(), error.isFinishing());
            assertTrue(cls.getSimpleName(), Service_Pack.standAlone);
            assertEquals(cls.getSimpleName(), Screen_1.class.getName(), AppStart.next(error).getComponent().getClassName());

            error = open(cls);
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) { }
            error.findViewById(R.id.bottomAreaButton2).performClick();
            assertTrue(cls.getSimpleName(), error.isFinishing());
            // free build: the exit ad first (the interstitial never fills: it closes at once), then the service is stopped
            AdInterstitial ad = AppStart.follow(error, AdInterstitial.class);
            assertEquals(38, Service_Pack.currentScreenId);
            assertTrue(cls.getSimpleName(), ad.isFinishing());
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            assertNotNull(cls.getSimpleName(), stopped);
            assertEquals(Service_Pack.class.getName(), stopped.getComponent().getClassName());

            error = open(cls);
            error.findViewById(R.id.allArea).performClick();
            assertTrue(cls.getSimpleName(), error.isFinishing());
            assertEquals(cls.getSimpleName(), Screen_0.class.getName(), AppStart.next(error).getComponent().getClassName());
        }
    }

    /** Screen_ERR_PID ends its text with the first reply's bytes, as AA-BB-CC-DD-EE-FF. */
    @Test
    public void pidErrorShowsTheFirstReplyBytes() {
        AppStart.standAlone();
        System.arraycopy("41 00 BE 1F A8 13\0".getBytes(), 0, Service_Pack.commands[0].buffer, 0, 18);
        Activity error = open(Screen_ERR_PID.class);
        String text = ((TextView) error.findViewById(R.id.scrollAreaText)).getText().toString();
        assertTrue(text, text.endsWith(error.getString(R.string.screen_err_pid_str_4)
                + System.getProperty("line.separator") + "41-00-BE-1F-A8-13"));
        assertEquals(2, Service_Pack.currentScreenId);
    }

    /** The service moves on through the screen in front: what 0 arg1 2 opens the class in obj, arg1 1 Screen_0, arg1 0 closes. */
    @Test
    public void serviceMessagesMoveTheErrorScreenOn() {
        AppStart.standAlone();
        Activity error = open(Screen_ERR_COM.class);
        Service_Pack.uiHandler.obtainMessage(0, 2, -1, null).sendToTarget();
        AppStart.idle();
        assertFalse(error.isFinishing()); // no class: it stays
        Service_Pack.uiHandler.obtainMessage(0, 2, -1, Screen_2.class).sendToTarget();
        AppStart.idle();
        assertTrue(error.isFinishing());
        assertEquals(Screen_2.class.getName(), AppStart.next(error).getComponent().getClassName());

        error = open(Screen_ERR_AD.class);
        Service_Pack.uiHandler.obtainMessage(0, 1, -1).sendToTarget();
        AppStart.idle();
        assertTrue(error.isFinishing());
        assertEquals(Screen_0.class.getName(), AppStart.next(error).getComponent().getClassName());

        error = open(Screen_ERR_BT.class);
        Service_Pack.uiHandler.obtainMessage(0, 0, -1).sendToTarget();
        AppStart.idle();
        assertTrue(error.isFinishing());
        assertNull(AppStart.next(error));
    }

    /** Opens the screen as the app does (a plain intent), after clearing the record of earlier starts. */
    private static Activity open(Class<? extends Activity> cls) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        return AppStart.start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }
}
