package com.welteza.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The workspace folder's config.xml and the stored settings. */
@RunWith(RobolectricTestRunner.class)
public class ConfigXmlTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Service_Pack.running = false;
        Service_Pack.session = null;
        Service_Pack.uiHandler = null;
    }

    @After
    public void tearDown() {
        Service_Pack.running = false;
        Service_Pack.session = null;
        Service_Pack.uiHandler = null;
    }

    /** Starts the app as the launcher does; Screen_0 builds the session and the workspace. */
    private void startApp() {
        Service_Pack.running = false;
        Robolectric.buildActivity(Screen_0.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File settingsDir() {
        return new File(new File(Service_Pack.session.baseDir, "obd_driver_workspace"), "settings");
    }

    private byte[] rawConfig() throws Exception {
        try (InputStream in = app.getResources().openRawResource(R.raw.config)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** First start: workspace with settings and logs folders, default config.xml copied and read (OK toast). */
    @Test
    public void firstStartCopiesTheDefaultConfigAndLoadsIt() throws Exception {
        startApp();
        assertEquals(2, Service_Pack.workspaceState);
        File config = new File(settingsDir(), "config.xml");
        assertTrue(config.isFile());
        assertArrayEquals(rawConfig(), Files.readAllBytes(config.toPath()));
        assertTrue(new File(settingsDir().getParentFile(), "logs").isDirectory());
        assertEquals("config.xml" + app.getString(R.string.toast_xml_success), ShadowToast.getTextOfLatestToast());

        // an existing (edited) file is kept at the next start
        Files.write(config.toPath(), "<welteza id=\"7\"></welteza>".getBytes(StandardCharsets.UTF_8));
        startApp();
        assertEquals("<welteza id=\"7\"></welteza>", new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The file as Menu_Edit_XML reads and saves it: edited entries are applied when the workspace is
     * read again; a bad entry is skipped and its line reported; Menu_Delete item 8 moves it to
     * config.bak, after which no file is read.
     */
    @Test
    public void editedConfigIsAppliedBadEntriesReportedAndBackupMovesItAside() throws Exception {
        startApp();
        DeviceConnection session = Service_Pack.session;
        String nl = System.getProperty("line.separator");
        String text = session.readConfigText();
        assertTrue(text, text.contains("<welteza id=\"1\">"));

        String edited = text.replace("</welteza>",
                "    <screen id=\"2\">" + nl
                + "        <line_space>12</line_space>" + nl
                + "        <back_color>#FF0000</back_color>" + nl
                + "    </screen>" + nl
                + "</welteza>");
        assertTrue(session.writeConfigText(edited));
        File config = new File(settingsDir(), "config.xml");
        String onDisk = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        assertTrue("saved with CRLF", onDisk.contains("</line_space>\r\n"));
        assertEquals(edited, session.readConfigText());
        assertEquals(0, session.prepareWorkspace());
        assertEquals(12, GaugeTable.colorSchemes[2].width);
        assertEquals(Color.RED, GaugeTable.colorSchemes[2].lightColor);

        // line 9: a value that is no number; the entries before it still count
        String bad = edited.replace("<back_color>#FF0000</back_color>",
                "<back_color>#00FF00</back_color>" + nl + "        <graph_height>tall</graph_height>");
        assertTrue(session.writeConfigText(bad));
        assertEquals(9, session.prepareWorkspace());
        assertEquals(Color.GREEN, GaugeTable.colorSchemes[2].lightColor);

        // reset (Menu_Delete item 8): config.xml becomes config.bak
        assertTrue(session.backupConfig());
        assertFalse(config.exists());
        File backup = new File(settingsDir(), "config.bak");
        assertEquals(bad, new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8).replace("\r\n", nl));
        assertEquals(-3, session.prepareWorkspace());
    }

    /** Settings saved by the session come back at the next start of the app. */
    @Test
    public void settingsSurviveARestart() {
        startApp();
        Service_Pack.unitDistance = 1;
        Service_Pack.unitFuelConsumption = 5;
        Service_Pack.fontSize = 6;
        Service_Pack.vehicleType = 7;
        Service_Pack.selectedDevice = "OBDII\n00:1D:A5:68:98:8B";
        Service_Pack.screenEnabled[4] = false;
        Service_Pack.parsePidGroup(3, "8,13");
        Service_Pack.parseSelectedPids("0,2");
        Service_Pack.logAutoStart = true;
        Service_Pack.session.saveSettings();

        startApp();
        assertEquals(1, Service_Pack.unitDistance);
        assertEquals(5, Service_Pack.unitFuelConsumption);
        assertEquals(6, Service_Pack.fontSize);
        assertEquals(7, Service_Pack.vehicleType);
        assertEquals("OBDII\n00:1D:A5:68:98:8B", Service_Pack.selectedDevice);
        assertFalse(Service_Pack.screenEnabled[4]);
        assertTrue(Service_Pack.screenEnabled[3]);
        assertEquals("8,13", Service_Pack.serializePidGroup(3));
        assertEquals("0,2", Service_Pack.serializeSelectedPids());
        assertTrue(Service_Pack.logAutoStart);
    }
}
