package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test wiring for the menus: the app started as a user starts it (Screen_0, then its stand-alone
 * button), and each menu opened with the intent the app gives it.
 */
final class AppStart {

    private AppStart() {}

    /** A fresh start: Screen_0 builds the session and settings, then stand-alone mode is chosen. */
    static Screen_0 standAlone() {
        Service_Pack.running = false; // a new process: nothing is running yet
        Screen_0 screen = Robolectric.buildActivity(Screen_0.class).setup().get();
        screen.findViewById(R.id.bottomAreaButton2).performClick();
        idle();
        // the page opens last (a device picker may have opened before it)
        assertEquals(Service_Pack.getMainScreenClass().getName(), next(screen).getComponent().getClassName());
        while (next(screen) != null) {
            // older starts are not looked at
        }
        assertEquals(true, Service_Pack.isRunning());
        assertNotNull(Service_Pack.session);
        return screen;
    }

    /**
     * The service Screen_0 started is created and stopped (it saves the settings, as at the end of
     * a drive), then the app starts again and reads them.
     */
    static void restart() {
        AcceptedSession.startedService();
        AcceptedSession.endRun();
        // a new process holds none of the last one's settings
        Service_Pack.userStorageDir = null;
        Service_Pack.initSettings();
        standAlone();
    }

    /** Opens a screen with extras given as name, value pairs (Integer or String values). */
    static <T extends Activity> T open(Class<T> cls, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return start(cls, intent);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Follows the next intent the activity started, which must open cls. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("nenpi", 0);
    }

    /** Reads the stored settings back the way a start does (defaults, then loadSettings). */
    static void reload() {
        Service_Pack.initSettings();
        Service_Pack.session.loadSettings();
    }

    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> T find(Activity activity, Class<T> cls) {
        return find(activity.getWindow().getDecorView(), cls);
    }

    /** Taps row position of the first list on the screen. */
    static void clickRow(Activity activity, int position) {
        ListView list = find(activity, ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));
        idle();
    }

    /** In the open item picker (SelectInfoDialog), checks item (56 = none) and presses button. */
    static void pickItem(int item, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no item picker", dialog);
        find(dialog.getWindow().getDecorView(), RadioGroup.class).check(item);
        dialog.getButton(button).performClick();
        idle();
    }

    /** Presses a button of the latest dialog. */
    static void pressDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(button).performClick();
        idle();
    }
}
