package com.welteza.free;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Turns the latest polled replies (Service_Pack.commands[bit].buffer, the raw ELM327 reply text
 * of each command) and the trip figures of Service_Pack into each gauge's current value (index),
 * its text (text, unitText) and, on the display cycle, its history.
 *
 * Raw units of index, as ChartPainter, PidRange and GaugeConfig read them: km/h (mph), rpm,
 * degrees C (F), kPa, MAF in 0.01 g/s, % (x100 for the rates), mV, battery 0.1 V, fuel in
 * 0.001 cc (mL for the amounts), economy in the unit table's raw scale, distances in m (1/1000
 * mile), cost in 1/100 of the currency, accelerations x1000, seconds for the times.
 */
class DialAnimator {

	private static final String NO_DATA = "---";

	private final NumberFormatter formatter = new NumberFormatter();

	DialAnimator() {
	}

	/**
	 * Display cycle (pid, the display cycle in ms): brings the gauge up to date and adds its value to the history.
	 */
	void tick(int gid) {
		update(gid);
		GaugeTable.Gauge g = GaugeTable.gauges[gid];
		// gauge 23's history is filled by ChartPainter from the speed bins on every draw
		if (gid == 23) {
			return;
		}
		int[] history = g.history;
		int value = g.rawValue;
		switch (gid) {
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				// no economy figure yet: kept at the chart's floor
				if (value < 0) {
					value = g.units[Service_Pack.unitFuelConsumption].rawMin;
				}
				break;
			default:
				break;
		}
		int hi = g.historyIndex;
		if (hi < 0 || hi >= history.length) {
			hi = 0;
		}
		history[hi] = value;
		hi++;
		if (hi >= history.length) {
			hi = 0;
		}
		g.historyIndex = hi;
	}

	/**
	 * Log cycle (pollIntervalMs): brings the gauge up to date and keeps its text for the log line
	 * DataLogTask writes.
	 */
	void tickSecondary(int gid) {
		update(gid);
	}

	/**
	 * Brings gauge gid's value and text up to date from the latest replies and trip figures, so
	 * the caller can read them straight after.
	 */
	void update(int gid) {
		GaugeTable.Gauge g = GaugeTable.gauges[gid];
		String text;
		if (!g.enabled) {
			text = NO_DATA;
		} else {
			text = compute(gid, g);
		}
		g.text = text;
		g.unitText = text;
	}

	// =========================================================================
	// value and text of one gauge; sets g.rawValue and returns the text
	//
	private String compute(int gid, GaugeTable.Gauge g) {
		int v;
		switch (gid) {
			case 0:		// Speed, PID 0D: A km/h
				v = pidByte(g, 0);
				if (v < 0) return NO_DATA;
				v = speedInUnit(v);
				g.rawValue = v;
				return String.valueOf(v);

			case 1:		// Engine_RPM, PID 0C: (256A + B) / 4
				v = pidWord(g);
				if (v < 0) return NO_DATA;
				v = v / 4;
				g.rawValue = v;
				return String.valueOf(v);

			case 2:		// Water Temp, PID 05: A - 40 C
			case 3:		// In_Air_Temp, PID 0F: A - 40 C
				v = pidByte(g, 0);
				if (v < 0) return NO_DATA;
				v = v - 40;
				if (Service_Pack.unitTemp == 1) {
					v = (int) Math.round(v * 9.0 / 5.0 + 32.0);
				}
				g.rawValue = v;
				return String.valueOf(v);

			case 4:		// Intake_Pressure, PID 0B: A kPa
				v = pidByte(g, 0);
				if (v < 0) return NO_DATA;
				g.rawValue = v;
				return String.valueOf(v);

			case 5:		// Air_Flow, PID 10: (256A + B) / 100 g/s
				v = pidWord(g);
				if (v < 0) return NO_DATA;
				g.rawValue = v;
				return formatter.formatNumber(v, 3, 2, 100, true);

			case 6:		// Timing_Adv, PID 0E: A / 2 - 64 degrees
				v = pidByte(g, 0);
				if (v < 0) return NO_DATA;
				v = v / 2 - 64;
				g.rawValue = v;
				return String.valueOf(v);

			case 7:		// Engine_Load, PID 04: A * 100 / 255 %
			case 8:		// Throttle_Pos, PID 11: A * 100 / 255 %
				v = pidByte(g, 0);
				if (v < 0) return NO_DATA;
				v = (v * 100 + 127) / 255;
				g.rawValue = v;
				return String.valueOf(v);

			case 9:		// Short_Fuel_Trim, PID 06: (A - 128) * 100 / 128 %
			case 10:	// Long_Fuel_Trim, PID 07
				v = pidByte(g, 0);
				if (v < 0) return NO_DATA;
				v = (int) Math.round((v - 128) * 100.0 / 128.0);
				g.rawValue = v;
				return String.valueOf(v);

			case 11:	// O2_Sensor, PIDs 14..1B: A / 200 V, of the first sensor present
				v = o2Voltage();
				if (v < 0) return NO_DATA;
				g.rawValue = v;
				return String.valueOf(v);

			case 12:	// Gear_Ratio: km/h per 100 rpm, x100
			{
				int speed = pidByte(GaugeTable.gauges[0], 0);
				int rpm = pidWord(GaugeTable.gauges[1]);
				if (speed < 0 || rpm < 0) return NO_DATA;
				rpm = rpm / 4;
				v = (rpm > 0) ? (int) ((long) speed * 10000L / rpm) : 0;
				g.rawValue = v;
				return formatter.formatNumber(v, 2, 2, 100, true);
			}

			case 13:	// Battery_Volt, AT RV: "12.3V", x10
				v = batteryVoltage(g);
				if (v < 0) return NO_DATA;
				g.rawValue = v;
				return formatter.formatNumber(v, 2, 1, 10, true);

			case 14:	// Fuel_1_sec: fuel flow now, 0.001 cc
			{
				double rate = Service_Pack.scaleFuel(Service_Pack.computeFuelRate());
				v = (int) Math.round(rate);
				g.rawValue = v;
				return formatter.formatNumber(v, 2, 3, 1000, true);
			}

			case 15:	// Fuel_1_min: fuel of the last minute, 0.001 cc
				v = (int) Math.round(Service_Pack.minuteFuel * (double) Service_Pack.fuelFactor / 1E06);
				g.rawValue = v;
				return formatter.formatNumber(v, 4, 1, 1000, true);

			case 16:	// Moment: the live pair, as ChartPainter computes it
			{
				double fuelRate = Service_Pack.scaleFuel(Service_Pack.computeFuelRate());
				v = Service_Pack.computeConsumption(fuelRate, (double) Service_Pack.readSpeed() * 1E07 / 36.0, 1);
				return economy(g, v);
			}

			case 17:	// Minutely
				return economy(g, Service_Pack.computeConsumption(Service_Pack.minuteFuel, Service_Pack.minuteDistance, 0));

			case 18:	// Section
				return economy(g, Service_Pack.computeConsumption(Service_Pack.sectionFuel, Service_Pack.sectionDistance, 0));

			case 19:	// Drive
				return economy(g, Service_Pack.computeConsumption(Service_Pack.driveFuel, Service_Pack.driveDistance, 0));

			case 20:	// Trip
				return economy(g, Service_Pack.computeConsumption(Service_Pack.tripFuel, Service_Pack.tripDistance, 0));

			case 21:	// Total
				return economy(g, Service_Pack.computeConsumption(Service_Pack.totalFuel, Service_Pack.totalDistance, 0));

			case 22:	// FC_100m: the last 100 m driven
				return economy(g, Service_Pack.computeConsumption(Service_Pack.fuel100m, Service_Pack.distance100m, 0));

			case 23:	// FC_Speed_Area: economy of the current speed band
			{
				int spd = Service_Pack.readSpeed();
				int bin = Service_Pack.speedBand(spd);
				return economy(g, Service_Pack.computeConsumption(Service_Pack.bins[bin].fuel, Service_Pack.bins[bin].distance, 0));
			}

			case 24:	// Drive_Dist
				return distance(g, Service_Pack.driveDistance);

			case 25:	// Trip_Dist
				return distance(g, Service_Pack.tripDistance);

			case 26:	// Total_Dist
				return distance(g, Service_Pack.totalDistance);

			case 27:	// Drive_Fuel
				return fuel(g, Service_Pack.driveFuel);

			case 28:	// Drive_Fuel_Cost
				return cost(g, Service_Pack.driveFuel);

			case 29:	// Trip_Fuel
				return fuel(g, Service_Pack.tripFuel);

			case 30:	// Trip_Fuel_Cost
				return cost(g, Service_Pack.tripFuel);

			case 31:	// Total_Fuel
				return fuel(g, Service_Pack.totalFuel);

			case 32:	// Total_Fuel_Cost
				return cost(g, Service_Pack.totalFuel);

			case 33:	// Total_CO2, kg x10
			{
				double liters = (double) fuelMl(Service_Pack.totalFuel) / 1000.0;
				v = (int) Math.round(liters * Service_Pack.CO2_PER_LITRE / 100.0);
				g.rawValue = v;
				return formatter.formatNumber(v, 4, 1, 10, true);
			}

			case 34:	// Drive_Time, s
				v = Service_Pack.sumTick;
				g.rawValue = v;
				return formatTime(v);

			case 35:	// Stop_Time: seconds spent in the standing-still band
				v = Service_Pack.bins[0].count;
				g.rawValue = v;
				return formatTime(v);

			case 36:	// Stop_Time_Rate, % x100
				v = rate(Service_Pack.bins[0].count, Service_Pack.sumTick);
				g.rawValue = v;
				return formatter.formatNumber(v, 3, 1, 100, true);

			case 37:	// Stop_Fuel
				return fuel(g, Service_Pack.idleFuel);

			case 38:	// Stop_Fuel_Rate, % x100
				v = rate(Service_Pack.idleFuel, Service_Pack.driveFuel);
				g.rawValue = v;
				return formatter.formatNumber(v, 3, 1, 100, true);

			case 39:	// ave_Speed: drive distance over drive time
			{
				double km = Service_Pack.driveDistance * (double) Service_Pack.distanceFactor / 1E06 / 1E09;
				v = (Service_Pack.sumTick > 0) ? (int) Math.round(km * 3600.0 / Service_Pack.sumTick) : 0;
				v = speedInUnit(v);
				g.rawValue = v;
				return String.valueOf(v);
			}

			case 40:	// Drive_Score
				v = Service_Pack.scorePercent;
				g.rawValue = v;
				return String.valueOf(v);

			case 41:	// Fuel_Cut_Dist_Rate, % x100
				v = rate(Service_Pack.fuelCutDistance, Service_Pack.driveDistance);
				g.rawValue = v;
				return formatter.formatNumber(v, 3, 1, 100, true);

			case 42:	// Istop_Count
				v = Service_Pack.idleStopCount;
				g.rawValue = v;
				return String.valueOf(v);

			case 43:	// Istop_Time, s
				v = Service_Pack.idleStopTime;
				g.rawValue = v;
				return formatTime(v);

			case 44:	// Istop_Time_Rate, % x100
				v = rate(Service_Pack.idleStopTime, Service_Pack.sumTick);
				g.rawValue = v;
				return formatter.formatNumber(v, 3, 1, 100, true);

			case 45:	// Istop_Dist
				return distance(g, Service_Pack.idleStopDistance);

			case 46:	// Istop_Dist_Rate, % x100
				v = rate(Service_Pack.idleStopDistance, Service_Pack.driveDistance);
				g.rawValue = v;
				return formatter.formatNumber(v, 3, 1, 100, true);

			case 47:	// X_G_Sensor
				return acceleration(g, Service_Pack.accelX);

			case 48:	// Y_G_Sensor
				return acceleration(g, Service_Pack.accelY);

			case 49:	// Z_G_Sensor
				return acceleration(g, Service_Pack.accelZ);

			case 50:	// GPS_Latitude, degrees x1e6
			case 51:	// GPS_Longitude
			{
				double deg = (gid == 50) ? Service_Pack.latitude : Service_Pack.longitude;
				if (Service_Pack.latitude == 0.0 && Service_Pack.longitude == 0.0) return NO_DATA;
				v = (int) Math.round(deg * 1E06);
				g.rawValue = v;
				return formatter.formatNumber(v, 3, 6, 1000000, true);
			}

			case 52:	// GPS_Height, m
				if (Service_Pack.latitude == 0.0 && Service_Pack.longitude == 0.0) return NO_DATA;
				v = (int) Math.round(Service_Pack.altitude);
				g.rawValue = v;
				return String.valueOf(v);

			case 53:	// GPS_Speed: m/s from the fix, in km/h (mph)
				if (Service_Pack.latitude == 0.0 && Service_Pack.longitude == 0.0) return NO_DATA;
				v = speedInUnit((int) Math.round(Service_Pack.gpsSpeed * 3.6));
				g.rawValue = v;
				return String.valueOf(v);

			case 54:	// Current_Date, yyyyMMdd
			{
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				g.rawValue = year * 10000 + month * 100 + day;
				return year + "/" + (month < 10 ? "0" : "") + month + "/" + (day < 10 ? "0" : "") + day;
			}

			case 55:	// Current_Time, HHmmss
			{
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				int second = calendar.get(Calendar.SECOND);
				g.rawValue = hour * 10000 + minute * 100 + second;
				return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute + ":" + (second < 10 ? "0" : "") + second;
			}

			default:
				return NO_DATA;
		}
	}

	// =========================================================================
	// reply decoding
	//

	/**
	 * The command bit of a gauge is the lowest set bit of its flagMask, as PannableSurfaceView's
	 * sync thread picks it; -1 when the gauge has none.
	 */
	private static int commandBit(GaugeTable.Gauge g) {
		int flags = g.flagMask;
		for (int i = 0; i < 32; i++) {
			if ((flags & 1) != 0) return i;
			flags >>>= 1;
		}
		return -1;
	}

	/**
	 * The data bytes after "41 PP" (mode 01 reply to PID PP = bit) in the reply of command 'bit',
	 * as Service_Pack.readData decodes them, or null when the reply holds none (NO DATA, ?, empty).
	 */
	private static int[] replyData(int bit) {
		int[] data = new int[8];
		int n = (bit >= 0 && bit < Service_Pack.commands.length) ? Service_Pack.readData(bit, data) : 0;
		return (n > 0) ? Arrays.copyOf(data, n) : null;
	}

	/** Data byte 'n' of the gauge's reply, or -1. */
	private int pidByte(GaugeTable.Gauge g, int n) {
		int[] data = replyData(commandBit(g));
		if (data == null || data.length <= n) return -1;
		return data[n];
	}

	/** 256A + B of the gauge's reply, or -1. */
	private int pidWord(GaugeTable.Gauge g) {
		int[] data = replyData(commandBit(g));
		if (data == null || data.length < 2) return -1;
		return data[0] * 256 + data[1];
	}

	/** mV of the first O2 sensor present (bits 20..27 = PIDs 14..1B), or -1. */
	private int o2Voltage() {
		for (int bit = 20; bit <= 27; bit++) {
			if ((Service_Pack.featureFlags & (1 << bit)) != 0) {
				int[] data = replyData(bit);
				if (data == null || data.length < 1) return -1;
				return data[0] * 5;
			}
		}
		return -1;
	}

	/** The AT RV reply ("12.3V") in 0.1 V, or -1. */
	private static int batteryVoltage(GaugeTable.Gauge g) {
		int bit = commandBit(g);
		if (bit < 0 || bit >= Service_Pack.commands.length) return -1;
		byte[] buffer = Service_Pack.commands[bit].buffer;
		String text;
		synchronized (buffer) {
			text = new String(buffer, 0, Service_Pack.findTerminator(buffer));
		}
		float volts = Service_Pack.parseVolts(text);
		return (volts < 0f) ? -1 : Math.round(volts * 10f);
	}

	// =========================================================================
	// trip figures
	//

	/** km/h in the chosen distance unit. */
	private static int speedInUnit(int kmh) {
		return (Service_Pack.unitDistance == 1) ? Service_Pack.convertDistance(kmh) : kmh;
	}

	/** Economy in the raw scale of the chosen unit; a negative figure means no data. */
	private String economy(GaugeTable.Gauge g, int value) {
		g.rawValue = value;
		GaugeTable.Unit unit = GaugeTable.fuelEconomyUnits[Service_Pack.unitFuelConsumption];
		return formatter.formatMileage(value, unit.digits, unit.decimals, unit.divisor, true);
	}

	/** Raw distance (1e-9 km) with the distance factor, in m or 1/1000 mile. */
	private String distance(GaugeTable.Gauge g, double raw) {
		int meters = (int) Math.round(raw * (double) Service_Pack.distanceFactor / 1E06 / 1E06);
		int v = (Service_Pack.unitDistance == 1) ? Service_Pack.convertDistance(meters) : meters;
		g.rawValue = v;
		return formatter.formatNumber(v, 4, 1, 1000, true);
	}

	/** Raw fuel (uL) with the fuel factor, in mL. */
	private static int fuelMl(double raw) {
		return (int) Math.round(raw * (double) Service_Pack.fuelFactor / 1E06 / 1E03);
	}

	/** Raw fuel in L or gallons, x1000. */
	private String fuel(GaugeTable.Gauge g, double raw) {
		int ml = fuelMl(raw);
		int v = (Service_Pack.unitFuel == 1) ? (int) Math.round(ml / Service_Pack.LITRES_PER_GALLON) : ml;
		g.rawValue = v;
		return formatter.formatNumber(v, 3, 2, 1000, true);
	}

	/** Cost of raw fuel at fuelPriceCents per litre, in 1/100 of the currency. */
	private String cost(GaugeTable.Gauge g, double raw) {
		int v = (int) Math.round((double) fuelMl(raw) * (double) Service_Pack.fuelPriceCents / 1000.0);
		g.rawValue = v;
		GaugeTable.Unit unit = GaugeTable.currencyUnits[Service_Pack.unitCost];
		return formatter.formatNumber(v, unit.digits, unit.decimals, unit.divisor, true);
	}

	/** part / whole in % x100; 0 when whole is 0. */
	private static int rate(double part, double whole) {
		if (whole <= 0.0) return 0;
		return (int) Math.round(part * 10000.0 / whole);
	}

	/** m/s2 as m/s2 x1000 or G x1000, per the chosen unit. */
	private String acceleration(GaugeTable.Gauge g, float mps2) {
		int v = (Service_Pack.unitGee == 1)
				? (int) Math.round(mps2 / 9.80665 * 1000.0)
				: (int) Math.round(mps2 * 1000.0);
		g.rawValue = v;
		GaugeTable.Unit unit = GaugeTable.accelerationUnits[Service_Pack.unitGee];
		return formatter.formatNumber(v, unit.digits, unit.decimals, unit.divisor, true);
	}

	/** Seconds as h:mm:ss. */
	private static String formatTime(int seconds) {
		if (seconds < 0) seconds = 0;
		int h = seconds / 3600;
		int m = (seconds / 60) % 60;
		int s = seconds % 60;
		return h + ":" + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
	}
}
