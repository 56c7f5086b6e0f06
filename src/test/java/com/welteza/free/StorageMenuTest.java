/*
 * Robolectric tests that drive four screens through their views and check the results in toasts,
 * finishing state, shared preferences, files and started or stopped components: the storage-folder
 * menu, the config.xml editor, the data-reset menu and the licence page. Every test runs between
 * AppStart.standAlone() and AcceptedSession.endRun(). The tests set and read Service_Pack's static
 * fields directly. They locate files under Service_Pack.session.baseDir. Each click is handled
 * before the next assertion, so AppStart.toast() and AppStart.next() can be read straight after
 * performClick().
 */
package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowNetworkInfo;

/** Storage folder, config.xml editor, data reset and the licence page. */
@RunWith(RobolectricTestRunner.class)
public class StorageMenuTest {

    @Before
    public void start() {
        // Runs before every test, so each test starts from the state AppStart.standAlone() sets
        // up.
        AppStart.standAlone();
    }

    @After
    public void end() {
        // Runs after every test, including a failed one.
        AcceptedSession.endRun();
    }

    private static File settingsDir() {
        // Built from session.baseDir at each call, so after a folder change it points into the new
        // workspace: baseDir/obd_driver_workspace/settings.
        return new File(new File(Service_Pack.session.baseDir, "obd_driver_workspace"), "settings");
    }

    /** An unwritable folder is refused; a writable one gets the workspace and is used at the next start. */
    @Test
    public void storageFolderIsCheckedSetUpAndKept() {
        Menu_Change_Dir menu = AppStart.open(Menu_Change_Dir.class);
        // The menu shows the base folder in use, which the test compares as plain text.
        assertEquals(Service_Pack.session.baseDir, ((TextView) menu.findViewById(R.id.scrollAreaText2)).getText().toString());
        EditText path = (EditText) menu.findViewById(R.id.scrollAreaEditText);
        // A path under /proc cannot be set up as a workspace. The menu shows toast_1, stays open
        // and leaves userStorageDir null.
        path.setText("/proc/no/such/folder");
        menu.findViewById(R.id.bottomAreaButton1).performClick();
        assertEquals(menu.getString(R.string.menu_change_dir_toast_1), AppStart.toast());
        assertFalse(menu.isFinishing());
        assertNull(Service_Pack.userStorageDir);

        // mkdirs() returns true only if it creates the folder, so the assertion also proves the
        // folder was new.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card");
        assertTrue(folder.mkdirs());
        path.setText(folder.getPath());
        menu.findViewById(R.id.bottomAreaButton1).performClick();
        assertTrue(menu.isFinishing());
        // The toast is the file name with the success text appended.
        assertEquals("config.xml" + menu.getString(R.string.toast_xml_success), AppStart.toast());
        // The same value is expected after the automatic search below.
        assertEquals(2, Service_Pack.workspaceState);
        assertTrue(new File(folder, "obd_driver_workspace/settings/config.xml").isFile());
        assertTrue(new File(folder, "obd_driver_workspace/logs").isDirectory());
        // After a restart, baseDir must equal the chosen folder, which shows the choice was stored
        // and not only held in memory.
        AppStart.restart();
        assertEquals(folder.getPath(), Service_Pack.session.baseDir);
        menu = AppStart.open(Menu_Change_Dir.class);
        assertEquals(folder.getPath(), ((TextView) menu.findViewById(R.id.scrollAreaText2)).getText().toString());
        // an empty path goes back to the automatic search
        menu.findViewById(R.id.bottomAreaButton1).performClick();
        assertTrue(menu.isFinishing());
        assertNull(Service_Pack.userStorageDir);
        assertTrue(!folder.getPath().equals(Service_Pack.session.baseDir));
        assertEquals(2, Service_Pack.workspaceState);
    }

    /** config.xml is shown, saved with CRLF line ends, and an empty text is not written. */
    @Test
    public void configXmlIsEditedInTheApp() throws Exception {
        File config = new File(settingsDir(), "config.xml");
        // The editor saves with CRLF, so the expected file is the edited text with each platform
        // separator replaced by "\r\n". Where the separator is already CRLF, the replace changes
        // nothing.
        String nl = System.getProperty("line.separator");
        Menu_Edit_XML editor = AppStart.open(Menu_Edit_XML.class);
        EditText text = AppStart.find(editor, EditText.class);
        // Passing the text as the message shows the whole file if the check fails.
        assertTrue(text.getText().toString(), text.getText().toString().contains("<xml_file_encoding>UTF-8</xml_file_encoding>"));
        String edited = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + nl + "<welteza id=\"1\">" + nl + "</welteza>" + nl;
        text.setText(edited);
        AppStart.find(editor, Button.class).performClick();
        assertEquals("config.xml" + editor.getString(R.string.menu_edit_xml_save_success), AppStart.toast());
        assertTrue(editor.isFinishing());
        assertEquals(edited.replace(nl, "\r\n"), new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));

        editor = AppStart.open(Menu_Edit_XML.class);
        text = AppStart.find(editor, EditText.class);
        // On reopening, the text matches the edited text again, so loading turns the CRLF on disk
        // back into the platform separator.
        assertEquals(edited, text.getText().toString());
        text.setText("");
        AppStart.find(editor, Button.class).performClick();
        assertEquals("config.xml" + editor.getString(R.string.menu_edit_xml_save_fail), AppStart.toast());
        // A refused empty save leaves the earlier CRLF content byte for byte.
        assertEquals(edited.replace(nl, "\r\n"), new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Opens the reset menu, expects exactly nine check boxes, ticks the given child indices and
     * presses the button. The menu is returned so the caller can check finishing or answer a
     * dialog.
     */
    private static Menu_Delete deleteWith(int... boxes) {
        Menu_Delete menu = AppStart.open(Menu_Delete.class);
        LinearLayout list = (LinearLayout) menu.findViewById(R.id.scrollArea);
        assertEquals(9, list.getChildCount());
        for (int box : boxes) {
            ((CheckBox) list.getChildAt(box)).setChecked(true);
        }
        menu.findViewById(R.id.bottomAreaButton1).performClick();
        return menu;
    }

    /** The ticked data are reset and saved; config.xml is moved aside; "all settings" asks first. */
    @Test
    public void dataAreResetAsTicked() {
        // what a drive and an adjustment left
        Service_Pack.tripFuel = 5e6;
        Service_Pack.tripDistance = 7e10;
        Service_Pack.totalFuel = 9e6;
        Service_Pack.distanceFactor = 1100000;
        Service_Pack.session.saveTripTotals();
        Menu_Delete menu = deleteWith(2, 6, 8);
        assertTrue(menu.isFinishing());
        assertEquals(menu.getString(R.string.menu_delete_xml_success), AppStart.toast());
        // The -1 default makes a missing key fail instead of passing as 0.
        assertEquals(0L, AppStart.prefs().getLong("TRIP_FUEL", -1));
        assertEquals(0L, AppStart.prefs().getLong("TRIP_DIST", -1));
        // Total fuel was not ticked, so the saved 9e6 reads back as 9000000.
        assertEquals(9000000L, AppStart.prefs().getLong("TOTAL_FUEL", -1));
        // The adjustment goes from 1100000 back to 1000000.
        assertEquals(1000000, AppStart.prefs().getInt("FC_ADJ_DIST", -1));
        assertFalse(new File(settingsDir(), "config.xml").exists());
        assertTrue(new File(settingsDir(), "config.bak").isFile());
        // nothing left to move aside
        deleteWith(8);
        assertEquals(menu.getString(R.string.menu_delete_xml_fail), AppStart.toast());
        // all settings: cancel keeps them, OK clears them and stops the app
        AppStart.prefs().edit().putBoolean("APP_AUTO_START", true).apply();
        menu = deleteWith(7);
        assertFalse(menu.isFinishing());
        // Cancel closes the menu, but the preference survives.
        AppStart.pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(menu.isFinishing());
        assertTrue(AppStart.prefs().getBoolean("APP_AUTO_START", false));
        menu = deleteWith(7);
        AppStart.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppStart.prefs().contains("APP_AUTO_START"));
        // The positive answer removes more than the key set here; CHECK_STR goes too.
        assertFalse(AppStart.prefs().contains("CHECK_STR"));
        // After clearing, the menu starts AdInterstitial and stops Service_Pack.
        assertEquals(AdInterstitial.class.getName(), AppStart.next(menu).getComponent().getClassName());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(Service_Pack.class.getName(), stopped.getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    /** The licence page checks again online, offers the network settings offline, and "close" stops the app. */
    @Test
    public void licencePageOffersCheckOrNetworkAndCloses() {
        // setup() runs create, start and resume. With Robolectric's default connectivity the page
        // takes its online path, with a check button and a visible progress bar.
        ActivityController<Menu_License_Request> online = Robolectric.buildActivity(Menu_License_Request.class).setup();
        Menu_License_Request page = online.get();
        Button action = (Button) page.findViewById(R.id.bottomAreaButton1);
        assertEquals(page.getString(R.string.dialog_license_request_button_check), action.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.progressbar).getVisibility());
        action.performClick();
        assertNull(AppStart.next(page)); // the check runs in place; the free build never becomes valid
        assertFalse(page.isFinishing());
        // The first page is taken through destroy before the offline page is built.
        online.pause().stop().destroy();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected, so the next page sees no network.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        ActivityController<Menu_License_Request> offline = Robolectric.buildActivity(Menu_License_Request.class).setup();
        page = offline.get();
        action = (Button) page.findViewById(R.id.bottomAreaButton1);
        assertEquals(page.getString(R.string.dialog_license_request_text_1),
                ((TextView) page.findViewById(R.id.scrollAreaText1)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.progressbar).getVisibility());
        action.performClick();
        // Offline, the same button opens the system wireless settings.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, AppStart.next(page).getAction());
        // The second button closes the app: it stops Service_Pack and finishes the page.
        page.findViewById(R.id.bottomAreaButton2).performClick();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(Service_Pack.class.getName(), stopped.getComponent().getClassName());
        assertTrue(page.isFinishing());
        offline.pause().stop().destroy();
    }
}
