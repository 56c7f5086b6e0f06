/*
 * Checks the CSV data log and the drive record from start to finish under Robolectric, mostly
 * against an AcceptedSession whose simulator is pinned at 25 s so that the replies stay fixed. Log
 * files are found in the workspace's logs folder by a name pattern and read through lines, and
 * their headers are compared with text built from each gauge's name and unit strings. Logging is
 * started by setting Service_Pack's fields and calling startLogging; tearDown stops logging and
 * resets the format, the bound flag and the drive start before it ends the run. The checks poll
 * with waitFor and timeouts because the files fill in while the test waits.
 */
package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The CSV data log and the drive record written at the end of a drive. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Service_Pack.stopLogging();
        Service_Pack.boundEnabled = false;
        Service_Pack.logFormat = 0;
        Service_Pack.driveStartTime = "NO_DATA";
        AcceptedSession.endRun();
    }

    private static File logsDir() {
        return new File(new File(Service_Pack.session.baseDir, "obd_driver_workspace"), "logs");
    }

    /**
     * Gives an empty list unless exactly one file matches, so a missing folder (listFiles returns
     * null), a second match or a read error all read as "not yet" and a surrounding waitFor keeps
     * polling.
     */
    private static List<String> lines(File dir, String regex) {
        File[] files = dir.listFiles((d, name) -> name.matches(regex));
        if (files == null || files.length != 1) {
            return Collections.emptyList();
        }
        try {
            return Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Builds one header cell as id_Name(unit) followed by a comma; the header line is the cells
     * joined as they are, for example column(0) + column(1).
     */
    private String column(int gid) {
        return gid + "_" + app.getString(GaugeTable.gauges[gid].nameResId)
                + "(" + app.getString(GaugeTable.gauges[gid].unitResId) + "),";
    }

    /**
     * Logging started on an accepted session (custom format: speed and rpm every 200 ms): a new
     * logs/log_*.csv gets the header line, then one line of values per period until logging stops.
     */
    @Test
    public void logFileGetsItsHeaderThenALinePerPeriod() {
        try (AcceptedSession session = AcceptedSession.start()) {
            session.link.simulator.pinTime(25);
            File logs = logsDir();
            // as PollingController's auto start (LOG_AUTO_START) starts it
            Service_Pack.logFormat = 2;
            Service_Pack.customPidList = "0,1";
            // A 200 ms period writes enough lines well within the 5 s waits below.
            Service_Pack.customIntervalMs = 200;
            Service_Pack.loadPidPreset();
            Service_Pack.boundEnabled = true;
            Service_Pack.restartPolling();
            Service_Pack.startLogging();

            String csv = "log_\\d{14}\\.csv";
            assertTrue(AcceptedSession.waitFor(() -> {
                List<String> l = lines(logs, csv);
                // At least 3 lines means the header plus two data lines; the last one must hold
                // speed 60 and rpm 2069, with the same trailing comma that the header uses.
                return l.size() >= 3 && "60,2069,".equals(l.get(l.size() - 1));
            }, 5000));
            assertEquals(column(0) + column(1), lines(logs, csv).get(0));
            // an error log written meanwhile does not take the log's place
            assertTrue(Service_Pack.session.writeErrorLog(Thread.currentThread(), new IllegalStateException()));
            int written = lines(logs, csv).size();
            assertTrue(AcceptedSession.waitFor(() -> lines(logs, csv).size() > written, 5000));

            Service_Pack.stopLogging();
            Service_Pack.boundEnabled = false;
            int count = lines(logs, csv).size();
            // The condition is never true, so this just waits 600 ms, three log periods, before
            // the count is compared; any new line would mean logging had not stopped.
            AcceptedSession.waitFor(() -> false, 600);
            assertEquals(count, lines(logs, csv).size());
        }
    }

    /**
     * Logging that cannot write (no workspace folder; the logs folder gone) stops itself, turns
     * logging off and says so.
     */
    @Test
    public void logThatCannotBeWrittenStopsWithAToast() throws Exception {
        Service_Pack.running = false;
        Robolectric.buildActivity(Screen_0.class).setup();
        String error = app.getString(R.string.toast_log_error);

        // State 1 means there is no workspace folder, so the logging that starts next has nowhere
        // to write.
        Service_Pack.workspaceState = 1;
        Service_Pack.boundEnabled = true;
        Service_Pack.startLogging();
        assertTrue(AcceptedSession.waitFor(() -> !Service_Pack.boundEnabled, 3000));
        assertTrue(AcceptedSession.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 1000));

        // Clearing the toast makes sure the second check cannot pass on the toast from the first
        // case.
        ShadowToast.reset();
        Service_Pack.workspaceState = 2;
        File logs = logsDir();
        // File.delete only succeeds on an empty folder, so this also confirms that the logs folder
        // existed and was empty.
        assertTrue(logs.delete());
        Service_Pack.boundEnabled = true;
        Service_Pack.startLogging();
        assertTrue(AcceptedSession.waitFor(() -> !Service_Pack.boundEnabled, 3000));
        assertTrue(AcceptedSession.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 1000));
        // The failed start does not recreate the folder it found missing.
        assertFalse(logs.exists());
    }

    /**
     * End of a drive (the service stops): logs/drive_record.csv gets its header and the drive's line
     * (count, time, start, end, chosen items), the drive count and the last drive's figures are saved.
     */
    @Test
    public void driveRecordIsWrittenWhenTheDriveEnds() {
        // This is not try-with-resources, because the close below is itself the end of the drive,
        // and the files are checked after it.
        AcceptedSession session = AcceptedSession.start();
        session.link.simulator.pinTime(25);
        File logs = logsDir();
        // the drive start, as PollingController's validation stamps it
        Service_Pack.driveStartTime = Service_Pack.formatTimestamp();
        // Items 0 and 24 become the record's chosen columns, after the four fixed ones.
        Service_Pack.parseExtraPids("0,24");
        String start = Service_Pack.driveStartTime;
        final int ticks = Service_Pack.sumTick;
        // Two ticks of sumTick plus a speed of 60 show that the drive has figures to record before
        // it ends.
        boolean ok = AcceptedSession.waitFor(() -> Service_Pack.sumTick >= ticks + 2 && GaugeTable.gauges[0].rawValue == 60, 4000);
        assertTrue("ticks " + ticks + " -> " + Service_Pack.sumTick + ", speed " + GaugeTable.gauges[0].text
                + ", phase " + Service_Pack.connectPhase + ", en " + GaugeTable.gauges[0].enabled + ", reply " + new String(Service_Pack.commands[13].buffer).trim() + ", flags " + Integer.toHexString(Service_Pack.featureFlags) + ", mask " + Integer.toHexString(Service_Pack.activeMask) + ", t/o " + Service_Pack.timeoutNanos, ok);

        // Closing the session stops the service, which writes the drive record.
        session.close();

        List<String> record = lines(logs, "drive_record\\.csv");
        // A fresh record holds exactly the header and this drive's line.
        assertEquals(record.toString(), 2, record.size());
        assertEquals(app.getString(R.string.drive_record_title_count) + " , "
                + app.getString(R.string.drive_record_title_time) + " , "
                + app.getString(R.string.drive_record_title_start) + " , "
                + app.getString(R.string.drive_record_title_end) + " , "
                + app.getString(GaugeTable.gauges[0].nameResId) + "(" + app.getString(GaugeTable.gauges[0].unitResId) + ") , "
                + app.getString(GaugeTable.gauges[24].nameResId) + "(" + app.getString(GaugeTable.gauges[24].unitResId) + ")",
                record.get(0));
        // Six fields: count, time, start, end, item 0 and item 24, so field 4 is the speed of 60.
        String[] line = record.get(1).split(",");
        assertEquals(6, line.length);
        assertEquals("1", line[0]);
        assertEquals(start, line[2]);
        assertEquals("60", line[4]);
        // The drive count and the last drive's figures are stored in the "nenpi" preferences; the
        // -1 default shows that LAST_DATE was actually written.
        SharedPreferences prefs = app.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("DRIVE_COUNT", 0));
        assertTrue(prefs.getLong("LAST_DIST", 0) > 0);
        assertNotEquals(-1L, prefs.getLong("LAST_DATE", -1));
    }
}
