package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Trip, fuel and distance figures the service's one-second tick (ServiceTickTask) adds up. */
@RunWith(RobolectricTestRunner.class)
public class TripFiguresTest {

    /** µm covered in one second at 60 km/h. */
    private static final double UM_PER_SECOND_AT_60 = 60 * 1E07 / 36.0;

    @After
    public void tearDown() {
        AcceptedSession.endRun();
    }

    /** Waits for the next tick and lets it finish; returns the drive time then. */
    private static int nextTick() {
        final int before = Service_Pack.sumTick;
        assertTrue("tick", AcceptedSession.waitFor(() -> Service_Pack.sumTick != before, 2500));
        AcceptedSession.waitFor(() -> false, 200);
        return Service_Pack.sumTick;
    }

    /**
     * Steady 60 km/h (25 s into the drive cycle): every second adds 16.67 m and the second's fuel to
     * the section, drive, trip and total sums and to the 60-64 km/h band; the trip totals are saved.
     */
    @Test
    public void tripAndFuelFiguresAddUpOverTicks() {
        try (AcceptedSession session = AcceptedSession.start()) {
            session.link.simulator.pinTime(25);
            final int cycles = Service_Pack.pollCycles;
            assertTrue(AcceptedSession.waitFor(() -> Service_Pack.pollCycles > cycles + 1, 2000));
            nextTick();
            int t0 = Service_Pack.sumTick;
            double[] d0 = {Service_Pack.sectionDistance, Service_Pack.driveDistance,
                Service_Pack.tripDistance, Service_Pack.totalDistance};
            double[] f0 = {Service_Pack.sectionFuel, Service_Pack.driveFuel, Service_Pack.tripFuel, Service_Pack.totalFuel};
            int band0 = Service_Pack.bins[13].count;
            nextTick();
            int t1 = nextTick();
            double[] d1 = {Service_Pack.sectionDistance, Service_Pack.driveDistance,
                Service_Pack.tripDistance, Service_Pack.totalDistance};
            double[] f1 = {Service_Pack.sectionFuel, Service_Pack.driveFuel, Service_Pack.tripFuel, Service_Pack.totalFuel};

            int seconds = t1 - t0;
            assertEquals(2, seconds);
            double fuelPerSecond = Service_Pack.computeFuelRate();
            assertTrue(fuelPerSecond > 0);
            for (int i = 0; i < 4; i++) {
                assertEquals(seconds * UM_PER_SECOND_AT_60, d1[i] - d0[i], 1);
                assertEquals(seconds * fuelPerSecond, f1[i] - f0[i], 1e-6 * fuelPerSecond);
            }
            assertEquals(band0 + seconds, Service_Pack.bins[13].count);
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("nenpi", Context.MODE_PRIVATE);
            assertEquals((long) Service_Pack.tripDistance, prefs.getLong("TRIP_DIST", -1));
            assertEquals((long) Service_Pack.totalFuel, prefs.getLong("TOTAL_FUEL", -1));
        }
    }

    /**
     * A link whose polling stalls (the adapter stops answering) is noticed after 5 s without a poll
     * pass; the figures then stop adding up.
     */
    @Test
    public void stalledLinkStopsTheFigures() {
        try (AcceptedSession session = AcceptedSession.start()) {
            session.link.simulator.pinTime(25);
            nextTick();
            session.link.simulator.setAnswering(false);
            assertTrue(AcceptedSession.waitFor(() -> Service_Pack.connectPhase == 1, 8000));
            AcceptedSession.waitFor(() -> false, 200);
            int ticks = Service_Pack.sumTick;
            double distance = Service_Pack.driveDistance;
            AcceptedSession.waitFor(() -> false, 1300);
            assertEquals(ticks, Service_Pack.sumTick);
            assertEquals(distance, Service_Pack.driveDistance, 0);
        }
    }
}
