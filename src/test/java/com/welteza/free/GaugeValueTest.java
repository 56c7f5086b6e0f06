package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Polled replies turned into gauge values and text (PidPollTask and DialAnimator), and the alarm
 * sounds that follow the values (SoundPlayerTask).
 */
@RunWith(RobolectricTestRunner.class)
public class GaugeValueTest {

    private final int[] alarmSound = new int[2];
    private final int[] alarmValue = new int[2];

    @After
    public void tearDown() {
        AcceptedSession.endRun();
        // the reply timeout PollingController.obtain sets
        Service_Pack.timeoutNanos = 10_000_000_000L;
        Service_Pack.unitDistance = 0;
        Service_Pack.unitTemp = 0;
    }

    /**
     * 25 s into the drive cycle: 60 km/h, 2069 rpm, intake air 24 °C. Shown in mph and °F; the
     * display cycle adds the value to the gauge's history.
     */
    @Test
    public void polledRepliesBecomeGaugeValuesAndTextInTheChosenUnits() {
        try (AcceptedSession session = AcceptedSession.start()) {
            session.link.simulator.pinTime(25);
            Service_Pack.unitDistance = 1;
            Service_Pack.unitTemp = 1;
            assertTrue(AcceptedSession.waitFor(() -> "37".equals(GaugeTable.gauges[0].text)
                    && "2069".equals(GaugeTable.gauges[1].text) && "75".equals(GaugeTable.gauges[3].text), 5000));
            assertEquals(37, GaugeTable.gauges[0].rawValue);
            assertEquals(2069, GaugeTable.gauges[1].rawValue);
            assertEquals(75, GaugeTable.gauges[3].rawValue);
            assertTrue(AcceptedSession.waitFor(() -> Arrays.stream(GaugeTable.gauges[0].history).anyMatch(v -> v == 37), 3000));
        }
    }

    /** An adapter that stops answering: each poll times out, its reply is emptied and the gauges show "---". */
    @Test
    public void repliesThatTimeOutShowNoData() {
        try (AcceptedSession session = AcceptedSession.start()) {
            session.link.simulator.pinTime(25);
            boolean ok = AcceptedSession.waitFor(() -> "60".equals(GaugeTable.gauges[0].text), 5000);
            assertTrue("speed " + GaugeTable.gauges[0].text + ", reply " + new String(Service_Pack.commands[13].buffer).trim(), ok);
            Service_Pack.timeoutNanos = 100_000_000L;
            // the poll in flight keeps the timeout it started with: the adapter goes silent after it
            int polls = Service_Pack.pollCount;
            assertTrue(AcceptedSession.waitFor(() -> Service_Pack.pollCount > polls + 1, 3000));
            session.link.simulator.setAnswering(false);
            assertTrue(AcceptedSession.waitFor(() -> "---".equals(GaugeTable.gauges[0].text)
                    && "---".equals(GaugeTable.gauges[1].text), 8000));
            assertTrue(Service_Pack.pollTimeouts > 0);
        }
    }

    /**
     * Alarm modes set in config.xml (alarm_enable, alarm_value): rpm 2069 with "1" (once at or above 2000) plays
     * its sound; speed 60 with "2" (once at or below 50) stays silent.
     */
    @Test
    public void alarmSoundsByItsModeRule() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        for (int g = 0; g < 2; g++) {
            alarmSound[g] = GaugeTable.gauges[g].alarmSound;
            alarmValue[g] = GaugeTable.gauges[g].alarmValue;
        }
        try (AcceptedSession session = AcceptedSession.start()) {
            session.link.simulator.pinTime(25);
            GaugeTable.Gauge speed = GaugeTable.gauges[0];
            GaugeTable.Gauge rpm = GaugeTable.gauges[1];
            assertNotNull(speed.alarmPlayer);
            assertNotNull(rpm.alarmPlayer);
            assertTrue(AcceptedSession.waitFor(() -> speed.rawValue == 60 && rpm.rawValue == 2069, 5000));
            // the alarms as the user writes them in config.xml, read again as at the next start
            DeviceConnection files = Service_Pack.session;
            assertTrue(files.writeConfigText(files.readConfigText().replace("</welteza>",
                    "<info id=\"0\"><alarm_enable>2</alarm_enable><alarm_value>50</alarm_value></info>\n"
                    + "<info id=\"1\"><alarm_enable>1</alarm_enable><alarm_value>2000</alarm_value></info>\n"
                    + "</welteza>")));
            assertEquals(0, files.prepareWorkspace());
            assertEquals(2, speed.alarmSound);
            assertEquals(2000, rpm.alarmValue);
            // the alarm list, as Menu_Alarm sets it
            Service_Pack.parseSelectedPids("0,1");
            Service_Pack.restartPolling();

            assertTrue(AcceptedSession.waitFor(() -> rpm.alarmState == 1 && rpm.alarmPlayer.isPlaying(), 3000));
            assertEquals(0, speed.alarmState);
            assertFalse(speed.alarmPlayer.isPlaying());
        } finally {
            for (int g = 0; g < 2; g++) {
                GaugeTable.gauges[g].alarmSound = alarmSound[g];
                GaugeTable.gauges[g].alarmValue = alarmValue[g];
                GaugeTable.gauges[g].alarmState = 0;
            }
            Service_Pack.parseSelectedPids("");
        }
    }
}
