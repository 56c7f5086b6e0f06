/*
 * Holds one shared, static table of dashboard gauges. Each gauge carries its display settings,
 * value ranges and runtime state, and the file also holds the unit, colour-scheme and map-display
 * option tables the gauges use. setGaugeFlags switches each gauge on or off from a settings bit
 * mask, and updateUnitStrings picks each gauge's unit label from the unit selections held in
 * Service_Pack. loadResources calls updateUnitStrings, decodes the bar bitmaps, clears each
 * gauge's values and history, and attaches bars and alarm players to the gauges. serializeOption
 * and deserializeOption turn one displayOptions entry into a comma-separated string and back;
 * because everything is static, every caller reads and changes the same objects.
 */
package com.welteza.free;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;

class GaugeTable {

	/**
	 * Scale and axis parameters for one selectable unit. The constructor copies its eleven
	 * arguments into the fields in the same order, so each table row below reads left to right as
	 * digits, decimals, nameRes, rawMin, rawMax, divisor, zeroOffset, majorStep, minorStep,
	 * stepCount, precision.
	 */
	static class Unit {
		int digits;
		int decimals;
		int nameRes;
		int rawMin;
		int rawMax;
		int divisor;
		int zeroOffset;
		int majorStep;
		int minorStep;
		int stepCount;
		int precision;
		Unit(int p_digits, int p_decimals, int p_nameRes, int p_rawMin, int p_rawMax,
				int p_divisor, int p_zeroOffset, int p_majorStep, int p_minorStep,
				int p_stepCount, int p_precision) {
			digits = p_digits;
			decimals = p_decimals;
			nameRes = p_nameRes;
			rawMin = p_rawMin;
			rawMax = p_rawMax;
			divisor = p_divisor;
			zeroOffset = p_zeroOffset;
			majorStep = p_majorStep;
			minorStep = p_minorStep;
			stepCount = p_stepCount;
			precision = p_precision;
		}
	}

	/**
	 * Per-gauge record: the constructor arguments are configuration, and the fields with
	 * initialisers are state that loadResources and other code reset or update at run time. Every
	 * field is volatile, so a write from one thread is visible to a later read on another without
	 * locking.
	 */
	static class Gauge {
		volatile int dispCycleMs;
		/**
		 * Used by setGaugeFlags for gauges 0 to 10: such a gauge is enabled only when every bit of
		 * its mask is also set in the settings flags. Gauges with a mask of 0 get their enabled
		 * state from fixed rules in setGaugeFlags instead.
		 */
		volatile int flagMask;
		volatile int dispColor;
		volatile int nameResId;
		/**
		 * Holds references to the shared Unit objects of the static unit tables, not copies, so a
		 * change to a Unit through one gauge is seen by every gauge that uses the same table.
		 */
		volatile Unit[] units;
		volatile int graphType;
		volatile boolean graphAutoScale;
		volatile int graphItems;
		volatile int lineColor; // graph line colour
		volatile int lineWidth; // graph line thickness
		volatile int dotColor; // graph dot colour
		volatile int dotDiameter; // graph dot diameter
		volatile int peakValue = 0;
		volatile int lastValue = 0;
		volatile int sum = 0;
		volatile int count = 0;
		volatile int rawValue = 0;
		volatile String text = "";
		volatile String unitText = "";
		volatile int alarmValue; // alarm threshold
		volatile int alarmColor; // label colour while the alarm pulses
		volatile Bitmap verticalBar = null;
		volatile Bitmap horizontalBar = null;
		/**
		 * Chooses how updateUnitStrings sets unitResId: 1 distance, 2 fuel volume, 3 fuel economy,
		 * 4 temperature, 5 acceleration, 6 currency, 7 speed. Any other value keeps the label
		 * given to the constructor. loadResources also gives type 8 the magenta bar instead of the
		 * green ones.
		 */
		volatile int unitType;
		volatile int unitResId;
		/**
		 * When this is -1, loadResources creates no alarmPlayer for the gauge; any other value
		 * gets a MediaPlayer.
		 */
		volatile int alarmSound;
		volatile int alarmState = 0;
		volatile MediaPlayer alarmPlayer = null;
		volatile boolean enabled = false;
		volatile int[] history;
		volatile int historyIndex = 0;
		volatile int mode = 0;
		volatile int elapsedMs = 0;
		volatile int pollElapsedMs = 0;
		volatile int pollIntervalMs = 0;
		Gauge(int p_dispCycleMs, int p_flagMask, int p_dispColor, int p_nameResId, Unit[] p_units,
				int p_graphType, boolean p_graphAutoScale, int p_graphItems, int p_lineColor,
				int p_lineWidth, int p_dotColor, int p_dotDiameter, int p_alarmSound,
				int p_alarmValue, int p_alarmColor, int p_unitType, int p_unitResId) {
			dispCycleMs = p_dispCycleMs;
			flagMask = p_flagMask;
			dispColor = p_dispColor;
			nameResId = p_nameResId;
			// Always six slots, the size of the largest unit table (fuelEconomyUnits). A null
			// p_units leaves all six slots null, and a shorter table leaves the trailing slots
			// null. A table longer than six would throw ArrayIndexOutOfBoundsException in the copy
			// loop.
			units = new Unit[6];
			units[0] = null;
			units[1] = null;
			units[2] = null;
			units[3] = null;
			units[4] = null;
			units[5] = null;
			if (p_units != null) {
				for (int ui = 0; ui < p_units.length; ui++) {
					units[ui] = p_units[ui];
				}
			}
			graphType = p_graphType;
			graphAutoScale = p_graphAutoScale;
			graphItems = p_graphItems;
			lineColor = p_lineColor;
			lineWidth = p_lineWidth;
			dotColor = p_dotColor;
			dotDiameter = p_dotDiameter;
			alarmSound = p_alarmSound;
			alarmValue = p_alarmValue;
			alarmColor = p_alarmColor;
			unitType = p_unitType;
			unitResId = p_unitResId;
			// Sixty-one zeroed slots per gauge; loadResources zeroes them again on every call, but
			// does not reset historyIndex.
			history = new int[61];
			for (int k = 0; k < history.length; k++) {
				history[k] = 0;
			}
		}
	}

	/**
	 * Six rows whose order is the index that updateUnitStrings takes from
	 * Service_Pack.unitFuelConsumption. The last row uses a divisor of 1000000 and a raw range to
	 * 20000000 where the others use 1000.
	 */
	static Unit fuelEconomyUnits[] = {
		new Unit(2, 2, R.string.unit_str_kmpl, 0, 40000, 1000, 0, 5000, 1000, 5000, 1000),
		new Unit(2, 2, R.string.unit_str_kmpg, 0, 200000, 1000, 0, 10000, 5000, 20000, 1000),
		new Unit(2, 2, R.string.unit_str_mpg, 0, 100000, 1000, 0, 5000, 2500, 10000, 1000),
		new Unit(2, 2, R.string.unit_str_mpl, 0, 20000, 1000, 0, 1000, 500, 2000, 1000),
		new Unit(4, 0, R.string.unit_str_gpkm, 0, 500000, 1000, 0, 50000, 10000, 100000, 1000),
		new Unit(2, 2, R.string.unit_str_lp100km, 0, 20000000, 1000000, 0, 1000000, 500000, 2000000, 1000000)
	};
	/**
	 * The two rows cover the same span: 0..120 in the first row and 32..248 with a zeroOffset of
	 * 32 in the second, since 120 °C is 248 °F. updateUnitStrings indexes this table by
	 * Service_Pack.unitTemp.
	 */
	static Unit temperatureUnits[] = {
		new Unit(3, 0, R.string.unit_str_C, 0, 120, 1, 0, 10, 5, 10, 1),
		new Unit(3, 0, R.string.unit_str_F, 32, 248, 1, 32, 10, 5, 20, 1)
	};
	/**
	 * The ranges ±19613 and ±2000 at a divisor of 1000 describe the same span, since 2 g is about
	 * 19.613 m/s². updateUnitStrings indexes this table by Service_Pack.unitGee.
	 */
	static Unit accelerationUnits[] = {
		new Unit(2, 2, R.string.unit_str_mps2, -19613, 19613, 1000, 0, 5000, 1000, 5000, 1000),
		new Unit(2, 2, R.string.unit_str_Gee, -2000, 2000, 1000, 0, 500, 100, 1000, 1000)
	};
	/**
	 * All six rows share the same range and steps and differ only in their label.
	 * updateUnitStrings indexes this table by Service_Pack.unitCost.
	 */
	static Unit currencyUnits[] = {
		new Unit(7, 2, R.string.unit_str_jpy, 0, 1000000000, 100, 0, 1000000, 100000, 1000000, 100),
		new Unit(7, 2, R.string.unit_str_usd, 0, 1000000000, 100, 0, 1000000, 100000, 1000000, 100),
		new Unit(7, 2, R.string.unit_str_eur, 0, 1000000000, 100, 0, 1000000, 100000, 1000000, 100),
		new Unit(7, 2, R.string.unit_str_gbp, 0, 1000000000, 100, 0, 1000000, 100000, 1000000, 100),
		new Unit(7, 2, R.string.unit_str_rub, 0, 1000000000, 100, 0, 1000000, 100000, 1000000, 100),
		new Unit(7, 2, R.string.unit_str_pln, 0, 1000000000, 100, 0, 1000000, 100000, 1000000, 100)
	};

	/**
	 * There are 56 entries, and their positions are fixed: setGaugeFlags and loadResources address
	 * gauges by literal index, so inserting or reordering rows means updating those indexes too.
	 * Only gauges 0, 1, 2 and 8 have an alarmSound other than -1. The FC_Speed_Area row reads
	 * Service_Pack.bins.length once, when this class is initialised.
	 */
	static volatile Gauge[] gauges = {
		new Gauge(500, 0x00002000, -1, R.string.info_str_Speed, null, 3, true, 60, Color.BLUE, 2, Color.BLUE, 4, 3, 100, Color.RED, 7, R.string.unit_str_kmph), // Speed
		new Gauge(500, 0x00001000, -1, R.string.info_str_Engine_RPM, null, 3, true, 60, Color.RED, 2, Color.RED, 4, 1, 6000, Color.RED, 0, R.string.unit_str_rpm), // Engine_RPM
		new Gauge(1000, 0x00000020, -1, R.string.info_str_Water_Temp, temperatureUnits, 2, false, 60, Color.CYAN, 2, Color.CYAN, 4, 1, 100, Color.RED, 4, R.string.unit_str_C), // Water Temp
		new Gauge(1000, 0x00008000, -1, R.string.info_str_In_Air_Temp, temperatureUnits, 3, false, 60, Color.CYAN, 2, Color.CYAN, 4, -1, 0, Color.RED, 4, R.string.unit_str_C), // In_Air_Temp
		new Gauge(1000, 0x00000800, -1, R.string.info_str_Intake_Pressure, null, 2, false, 60, Color.CYAN, 2, Color.CYAN, 4, -1, 0, Color.RED, 0, R.string.unit_str_kpa), // Intake_Pressure
		new Gauge(1000, 0x00010000, -1, R.string.info_str_Air_Flow, null, 1, true, 60, Color.CYAN, 2, Color.CYAN, 4, -1, 0, Color.RED, 0, R.string.unit_str_gps), // Air_Flow
		new Gauge(1000, 0x00004000, -1, R.string.info_str_Timing_Adv, null, 3, true, 60, Color.rgb(255,165,0), 2, Color.rgb(255,165,0), 4, -1, 0, Color.RED, 0, R.string.unit_str_deg), // Timing_Adv
		new Gauge(1000, 0x00000010, -1, R.string.info_str_Engine_Load, null, 3, true, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 8, R.string.unit_str_percent), // Engine_Load
		new Gauge(500, 0x00020000, -1, R.string.info_str_Throttle_Pos, null, 3, true, 60, Color.CYAN, 2, Color.CYAN, 4, 3, 50, Color.RED, 8, R.string.unit_str_percent), // Throttle_Pos
		new Gauge(1000, 0x00000040, -1, R.string.info_str_Short_Fuel_Trim, null, 3, true, 60, Color.CYAN, 2, Color.CYAN, 4, -1, 0, Color.RED, 8, R.string.unit_str_percent), // Short_Fuel_Trim
		new Gauge(1000, 0x00000080, -1, R.string.info_str_Long_Fuel_Trim, null, 3, true, 60, Color.CYAN, 2, Color.BLUE, 4, -1, 0, Color.RED, 8, R.string.unit_str_percent), // Long_Fuel_Trim
		new Gauge(500, 0, -1, R.string.info_str_O2_Sensor, null, 1, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 0, R.string.unit_str_mV), // O2_Sensor
		new Gauge(500, 0, -1, R.string.info_str_Gear_Ratio, null, 3, true, 60, Color.MAGENTA, 2, Color.MAGENTA, 4, -1, 0, Color.RED, 0, R.string.unit_str_gear_ratio), // Gear_Ratio
		new Gauge(100, 0x40000000, -1, R.string.info_str_Battery_Volt, null, 3, true, 60, Color.RED, 2, Color.RED, 4, -1, 0, Color.RED, 0, R.string.unit_str_V), // Battery_Volt

		new Gauge(1000, 0, -1, R.string.info_str_Fuel_1_sec, null, 1, true, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 0, R.string.unit_str_cc), // Fuel_1_sec
		new Gauge(1000, 0, -1, R.string.info_str_Fuel_1_min, null, 1, true, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 0, R.string.unit_str_cc), // Fuel_1_min
		new Gauge(500, 0, -1, R.string.info_str_Moment, fuelEconomyUnits, 1, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 3, R.string.unit_str_kmpl), // Moment
		new Gauge(1000, 0, -1, R.string.info_str_Minutely, fuelEconomyUnits, 1, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 3, R.string.unit_str_kmpl), // Minutely
		new Gauge(60000, 0, -1, R.string.info_str_Section, fuelEconomyUnits, 1, true, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 3, R.string.unit_str_kmpl), // Section
		new Gauge(60000, 0, -1, R.string.info_str_Drive, fuelEconomyUnits, 1, true, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 3, R.string.unit_str_kmpl), // Drive
		new Gauge(60000, 0, -1, R.string.info_str_Trip, fuelEconomyUnits, 1, true, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 3, R.string.unit_str_kmpl), // Trip
		new Gauge(60000, 0, -1, R.string.info_str_Total, fuelEconomyUnits, 1, true, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 3, R.string.unit_str_kmpl), // Total

		new Gauge(500, 0, -1, R.string.info_str_FC_100m, fuelEconomyUnits, 1, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 3, R.string.unit_str_kmpl), // FC_100m
		new Gauge(1000, 0, -1, R.string.info_str_FC_Speed_Area, fuelEconomyUnits, 1, true, Service_Pack.bins.length-1, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 3, R.string.unit_str_kmpl), // FC_Speed_Area
		new Gauge(1000, 0, -1, R.string.info_str_Drive_Dist, null, 1, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 1, R.string.unit_str_km), // Drive_Dist
		new Gauge(1000, 0, -1, R.string.info_str_Trip_Dist, null, 1, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 1, R.string.unit_str_km), // Trip_Dist
		new Gauge(1000, 0, -1, R.string.info_str_Total_Dist, null, 1, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 1, R.string.unit_str_km), // Total_Dist
		new Gauge(1000, 0, -1, R.string.info_str_Drive_Fuel, null, 1, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 2, R.string.unit_str_liter), // Drive_Fuel
		new Gauge(1000, 0, -1, R.string.info_str_Drive_Fuel_Cost, null, 3, true, 60, Color.YELLOW, 2, Color.YELLOW, 4, -1, 0, Color.RED, 6, R.string.unit_str_jpy), // Drive_Fuel_Cost
		new Gauge(1000, 0, -1, R.string.info_str_Trip_Fuel, null, 1, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 2, R.string.unit_str_liter), // Trip_Fuel
		new Gauge(1000, 0, -1, R.string.info_str_Trip_Fuel_Cost, null, 3, true, 60, Color.YELLOW, 2, Color.YELLOW, 4, -1, 0, Color.RED, 6, R.string.unit_str_jpy), // Trip_Fuel_Cost
		new Gauge(1000, 0, -1, R.string.info_str_Total_Fuel, null, 1, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 2, R.string.unit_str_liter), // Total_Fuel
		new Gauge(1000, 0, -1, R.string.info_str_Total_Fuel_Cost, null, 3, true, 60, Color.YELLOW, 2, Color.YELLOW, 4, -1, 0, Color.RED, 6, R.string.unit_str_jpy), // Total_Fuel_Cost
		new Gauge(1000, 0, -1, R.string.info_str_Total_CO2, null, 1, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 0, R.string.unit_str_kg), // Total_CO2
		new Gauge(1000, 0, -1, R.string.info_str_Drive_Time, null, 0, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 0, R.string.unit_str_none), // Drive_Time

		new Gauge(1000, 0, -1, R.string.info_str_Stop_Time, null, 0, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 0, R.string.unit_str_none), // Stop_Time
		new Gauge(1000, 0, -1, R.string.info_str_Stop_Time_Rate, null, 2, false, 60, Color.MAGENTA, 2, Color.MAGENTA, 4, -1, 0, Color.RED, 8, R.string.unit_str_percent), // Stop_Time_Rate
		new Gauge(1000, 0, -1, R.string.info_str_Stop_Fuel, null, 1, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 2, R.string.unit_str_liter), // Stop_Fuel
		new Gauge(1000, 0, -1, R.string.info_str_Stop_Fuel_Rate, null, 2, false, 60, Color.MAGENTA, 2, Color.MAGENTA, 4, -1, 0, Color.RED, 8, R.string.unit_str_percent), // Stop_Fuel_Rate
		new Gauge(60000, 0, -1, R.string.info_str_ave_Speed, null, 1, true, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 7, R.string.unit_str_kmph), // ave_Speed
		new Gauge(1000, 0, -1, R.string.info_str_Drive_Score, null, 1, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 0, R.string.unit_str_score), // Drive_Score

		new Gauge(1000, 0, -1, R.string.info_str_Fuel_Cut_Dist_Rate, null, 2, false, 60, Color.MAGENTA, 2, Color.MAGENTA, 4, -1, 0, Color.RED, 8, R.string.unit_str_percent), // Fuel_Cut_Dist_Rate
		new Gauge(1000, 0, -1, R.string.info_str_Istop_Count, null, 0, true, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 0, R.string.unit_str_times), // Istop_Count
		new Gauge(1000, 0, -1, R.string.info_str_Istop_Time, null, 0, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 0, R.string.unit_str_none), // Istop_Time
		new Gauge(1000, 0, -1, R.string.info_str_Istop_Time_Rate, null, 2, false, 60, Color.MAGENTA, 2, Color.MAGENTA, 4, -1, 0, Color.RED, 8, R.string.unit_str_percent), // Istop_Time_Rate
		new Gauge(1000, 0, -1, R.string.info_str_Istop_Dist, null, 1, true, 60, Color.BLUE, 2, Color.BLUE, 4, -1, 0, Color.RED, 1, R.string.unit_str_km), // Istop_Dist
		new Gauge(1000, 0, -1, R.string.info_str_Istop_Dist_Rate, null, 2, false, 60, Color.MAGENTA, 2, Color.MAGENTA, 4, -1, 0, Color.RED, 8, R.string.unit_str_percent), // Istop_Dist_Rate
		new Gauge(100, 0, -1, R.string.info_str_X_G_Sensor, accelerationUnits, 3, false, 60, Color.RED, 2, Color.RED, 4, -1, 0, Color.RED, 5, R.string.unit_str_Gee), // X_G_Sensor

		new Gauge(100, 0, -1, R.string.info_str_Y_G_Sensor, accelerationUnits, 3, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 5, R.string.unit_str_Gee), // Y_G_Sensor
		new Gauge(100, 0, -1, R.string.info_str_Z_G_Sensor, accelerationUnits, 3, false, 60, Color.BLUE, 2, Color.BLUE, 4, -1, 0, Color.RED, 5, R.string.unit_str_Gee), // Z_G_Sensor
		new Gauge(1000, 0, -1, R.string.info_str_GPS_Latitude, null, 0, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 0, R.string.unit_str_deg), // GPS_Latitude
		new Gauge(1000, 0, -1, R.string.info_str_GPS_Longitude, null, 0, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 0, R.string.unit_str_deg), // GPS_Longitude
		new Gauge(1000, 0, -1, R.string.info_str_GPS_Height, null, 3, true, 60, Color.BLUE, 2, Color.CYAN, 4, -1, 0, Color.RED, 0, R.string.unit_str_meter), // GPS_Height
		new Gauge(1000, 0, -1, R.string.info_str_GPS_Speed, null, 0, false, 60, Color.BLUE, 2, Color.BLUE, 4, -1, 0, Color.RED, 7, R.string.unit_str_kmph), // GPS_Speed
		new Gauge(1000, 0, -1, R.string.info_str_Current_Date, null, 0, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 0, R.string.unit_str_none), // Current_Date
		new Gauge(1000, 0, -1, R.string.info_str_Current_Time, null, 0, false, 60, Color.GREEN, 2, Color.GREEN, 4, -1, 0, Color.RED, 0, R.string.unit_str_none) // Current_Time
	};

	/**
	 * Colours and size for one drawing style. backgroundImage is null in every entry of
	 * colorSchemes.
	 */
	static class ColorScheme {
		int design;
		Bitmap backgroundImage;
		int lightColor;
		int darkColor;
		int width;
		int height;
		ColorScheme(int p_design, Bitmap p_backgroundImage, int p_lightColor, int p_darkColor,
				int p_width, int p_height) {
			design = p_design;
			backgroundImage = p_backgroundImage;
			lightColor = p_lightColor;
			darkColor = p_darkColor;
			width = p_width;
			height = p_height;
		}
	}
//	drawing style
	static final int COLOR_NONE = 0;
	/**
	 * The design codes stored in ColorScheme.design; COLOR_NONE and these three are the only
	 * values colorSchemes uses.
	 */
	static final int COLOR_LOOK_BLUE_1 = 1;
	static final int COLOR_LOOK_GREEN_1 = 2;
	static final int COLOR_LOOK_WHITE_1 = 3;

	/**
	 * Entries are selected by position, not by design, and several positions share the same design
	 * and colours.
	 */
	static ColorScheme[] colorSchemes = {
			new ColorScheme(COLOR_NONE, null, Color.rgb(0, 0, 0), Color.rgb(0, 0, 0), 10, 50),
			new ColorScheme(COLOR_LOOK_BLUE_1, null, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), 10, 50),
			new ColorScheme(COLOR_LOOK_BLUE_1, null, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), 10, 50),
			new ColorScheme(COLOR_LOOK_BLUE_1, null, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), 10, 50),
			new ColorScheme(COLOR_LOOK_GREEN_1, null, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), 10, 50),
			new ColorScheme(COLOR_LOOK_WHITE_1, null, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), 10, 50),
			new ColorScheme(COLOR_LOOK_WHITE_1, null, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), 10, 50)
	};

	/**
	 * One map display setting. serializeOption and deserializeOption write and read its five
	 * fields in declaration order.
	 */
	static class DisplayOption {
		boolean enabled;
		int mapType;
		boolean trafficEnabled;
		boolean trackingEnabled;
		int markerInfo;
		DisplayOption(boolean p_enabled, int p_mapType, boolean p_trafficEnabled,
				boolean p_trackingEnabled, int p_markerInfo) {
			enabled = p_enabled;
			mapType = p_mapType;
			trafficEnabled = p_trafficEnabled;
			trackingEnabled = p_trackingEnabled;
			markerInfo = p_markerInfo;
		}
	}
	/**
	 * Seven entries, which matches the 0..6 index bound that deserializeOption checks.
	 */
	static DisplayOption[] displayOptions = {
			new DisplayOption(false, 1, true, true, 16),
			new DisplayOption(false, 1, true, true, 16),
			new DisplayOption(false, 4, true, true, 16),
			new DisplayOption(false, 2, true, true, 0),
			new DisplayOption(false, 3, true, true, 1),
			new DisplayOption(false, 1, true, true, 8),
			new DisplayOption(false, 1, true, true, 14)
	};

	/**
	 * Produces "enabled,mapType,trafficEnabled,trackingEnabled,markerInfo", with booleans written
	 * as 1 or 0; for example, the first default entry gives "0,1,1,1,16". deserializeOption reads
	 * exactly this layout, so both must change together. The index is not range checked here.
	 */
	static String serializeOption(int i) {
		String restr = "";
		if (displayOptions[i].enabled) {
			restr = "1,";
		} else {
			restr = "0,";
		}
		restr += displayOptions[i].mapType;
		restr += ",";
		if (displayOptions[i].trafficEnabled) {
			restr += "1,";
		} else {
			restr += "0,";
		}
		if (displayOptions[i].trackingEnabled) {
			restr += "1,";
		} else {
			restr += "0,";
		}
		restr += displayOptions[i].markerInfo;
		return restr;
	}

	/**
	 * The enabled argument switches the fuel, fuel-economy, cost, stop and score gauges. Bit
	 * 0x2000 turns on the distance and average-speed gauges, bit 0x1000 the idle-stop gauges, and
	 * both bits together the idle-stop distance and gear-ratio gauges. Gauges 0 to 10 follow their
	 * own flagMask, and drive time, the G sensors, GPS, date and time are always on. Example:
	 * enabled false with flags 0x3000 turns on Speed (mask 0x2000), RPM (mask 0x1000), gear ratio
	 * and the distance and idle-stop gauges, and turns off the fuel group.
	 */
	static void setGaugeFlags(boolean enabled, int settingFlags) {
		gauges[16].enabled = enabled; // Moment .. Total fuel economy
		gauges[17].enabled = enabled;
		gauges[18].enabled = enabled;
		gauges[19].enabled = enabled;
		gauges[20].enabled = enabled;
		gauges[21].enabled = enabled;
		gauges[14].enabled = enabled; // Fuel 1 sec, 1 min
		gauges[15].enabled = enabled;
		gauges[27].enabled = enabled; // Fuel amounts and costs
		gauges[28].enabled = enabled;
		gauges[29].enabled = enabled;
		gauges[30].enabled = enabled;
		gauges[31].enabled = enabled;
		gauges[32].enabled = enabled;
		gauges[33].enabled = enabled;
		gauges[24].enabled = (settingFlags & 0x2000) == 0x2000; // Drive, Trip, Total Dist
		gauges[25].enabled = (settingFlags & 0x2000) == 0x2000;
		gauges[26].enabled = (settingFlags & 0x2000) == 0x2000;
		gauges[34].enabled = true; // Drive Time
		gauges[39].enabled = (settingFlags & 0x2000) == 0x2000; // Average speed
		gauges[40].enabled = enabled;
		gauges[22].enabled = enabled; // FC 100m, FC speed area
		gauges[23].enabled = enabled;
		gauges[41].enabled = enabled; // Fuel cut distance rate
		gauges[35].enabled = enabled; // Stop
		gauges[36].enabled = enabled;
		gauges[37].enabled = enabled;
		gauges[38].enabled = enabled;
		gauges[42].enabled = (settingFlags & 0x1000) == 0x1000; // Idle stop count, time, rate
		gauges[43].enabled = (settingFlags & 0x1000) == 0x1000;
		gauges[44].enabled = (settingFlags & 0x1000) == 0x1000;
		gauges[45].enabled = (settingFlags & 0x3000) == 0x3000; // Idle stop distance
		gauges[46].enabled = (settingFlags & 0x3000) == 0x3000; // Idle stop distance rate
		// For a mask of 0x2000 and flags of 0x3000, 0x2000 & 0x3000 is 0x2000, which equals the
		// mask, so Speed is enabled. If the flags lacked bit 0x2000, the AND would give 0 and
		// Speed would be disabled.
		gauges[0].enabled = (gauges[0].flagMask & settingFlags) == gauges[0].flagMask;   // Speed
		gauges[1].enabled = (gauges[1].flagMask & settingFlags) == gauges[1].flagMask; // Engine_RPM
		gauges[2].enabled = (gauges[2].flagMask & settingFlags) == gauges[2].flagMask;
		gauges[3].enabled = (gauges[3].flagMask & settingFlags) == gauges[3].flagMask;
		gauges[4].enabled = (gauges[4].flagMask & settingFlags) == gauges[4].flagMask;
		gauges[5].enabled = (gauges[5].flagMask & settingFlags) == gauges[5].flagMask;
		gauges[6].enabled = (gauges[6].flagMask & settingFlags) == gauges[6].flagMask;
		gauges[7].enabled = (gauges[7].flagMask & settingFlags) == gauges[7].flagMask;
		gauges[8].enabled = (gauges[8].flagMask & settingFlags) == gauges[8].flagMask;
		gauges[9].enabled = (gauges[9].flagMask & settingFlags) == gauges[9].flagMask;
		gauges[10].enabled = (gauges[10].flagMask & settingFlags) == gauges[10].flagMask;
		// Shift binds tighter than AND, so this is (0xFF << 20) & settingFlags, which tests bits
		// 20 to 27 (0x0FF00000). Any single one of those bits enables the gauge.
		gauges[11].enabled = (0xFF << 20 & settingFlags) != 0; // O2_Sensor
		gauges[12].enabled = (settingFlags & 0x3000) == 0x3000; // Gear_Ratio
		gauges[47].enabled = true; // Acceleration sensor x, y, z
		gauges[48].enabled = true;
		gauges[49].enabled = true;
		gauges[50].enabled = true; // GPS
		gauges[51].enabled = true;
		gauges[52].enabled = true;
		gauges[53].enabled = true;
		gauges[54].enabled = true; // Current date, time
		gauges[55].enabled = true;
		// Bit 0x40000000 is the same bit as this gauge's flagMask, so the result matches the mask
		// test used for gauges 0 to 10.
		gauges[13].enabled = (settingFlags & 0x40000000) == 0x40000000; // Battery Volt
	}

	/**
	 * Returns without change for a null or empty string or an index outside 0..6. Fields are
	 * assigned in order, so a non-numeric mapType or markerInfo makes Integer.valueOf throw
	 * NumberFormatException after the earlier fields are already written, and the exception
	 * reaches the caller.
	 */
	static void deserializeOption(int optionIndex, String txt) {
		if (txt == null) {
			return;
		}
		if (txt.equals("")) {
			return;
		}
		if (txt.length() <= 0) {
			return;
		}
		if (optionIndex < 0 || optionIndex > 6) {
			return;
		}
		// A limit of 5 keeps any further commas inside the last field. Input with fewer than five
		// fields fails the length check and changes nothing.
		String[] tarr = txt.split(",", 5);
		if (tarr.length == 5) {
			// Only the exact text "1" gives true; "0", "true" or anything else gives false.
			displayOptions[optionIndex].enabled = tarr[0].equals("1") ? true : false;
			displayOptions[optionIndex].mapType =  Integer.valueOf(tarr[1]);
			displayOptions[optionIndex].trafficEnabled = tarr[2].equals("1") ? true : false;
			displayOptions[optionIndex].trackingEnabled = tarr[3].equals("1") ? true : false;
			displayOptions[optionIndex].markerInfo = Integer.valueOf(tarr[4]);
		}
	}

	/**
	 * Rewrites unitResId for unitType 1 to 7 and leaves other gauges alone. For types 1, 2 and 7,
	 * a selection value other than 0 or 1 keeps the current label. Types 3 to 6 index a unit table
	 * directly, so a selection outside that table's size throws ArrayIndexOutOfBoundsException.
	 * Example: unitTemp 1 gives temperatureUnits[1].nameRes, the Fahrenheit label, to gauges 2 and
	 * 3.
	 */
	static void updateUnitStrings() {
		for (int gi = 0; gi < GaugeTable.gauges.length; gi++) {
			switch (GaugeTable.gauges[gi].unitType) {
				case 1:
					switch (Service_Pack.unitDistance) {
						case 0:
							GaugeTable.gauges[gi].unitResId = R.string.unit_str_km;
							break;
						case 1:
							GaugeTable.gauges[gi].unitResId = R.string.unit_str_miles;
							break;
						default:
							break;
					}
					break;
				case 2:
					switch (Service_Pack.unitFuel) {
						case 0:
							GaugeTable.gauges[gi].unitResId = R.string.unit_str_liter;
							break;
						case 1:
							GaugeTable.gauges[gi].unitResId = R.string.unit_str_gal;
							break;
						default:
							break;
					}
					break;
				case 3:
					GaugeTable.gauges[gi].unitResId = GaugeTable.fuelEconomyUnits[Service_Pack.unitFuelConsumption].nameRes;
					break;
				case 4:
					GaugeTable.gauges[gi].unitResId = GaugeTable.temperatureUnits[Service_Pack.unitTemp].nameRes;
					break;
				case 5:
					GaugeTable.gauges[gi].unitResId = GaugeTable.accelerationUnits[Service_Pack.unitGee].nameRes;
					break;
				case 6:
					GaugeTable.gauges[gi].unitResId = GaugeTable.currencyUnits[Service_Pack.unitCost].nameRes;
					break;
				case 7:
					switch (Service_Pack.unitDistance) {
						case 0:
							GaugeTable.gauges[gi].unitResId = R.string.unit_str_kmph;
							break;
						case 1:
							GaugeTable.gauges[gi].unitResId = R.string.unit_str_mph;
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Decodes the shared bars first, then resets every gauge, then applies the per-index bar
	 * overrides. The overrides must come after the loop, or the loop's green or magenta defaults
	 * would replace them. Each decode failure, including OutOfMemoryError, leaves that bitmap null
	 * and lets loading go on.
	 */
	static void loadResources(Context context, Resources resources) {
		updateUnitStrings();

    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// With density scaling off, each decoded bitmap keeps the pixel size of the image
    	// resource.
    	options.inScaled = false; // prevent density scaling

    	try {
        	magentaHBar = BitmapFactory.decodeResource(resources, R.drawable.magenta_h_bar, options);
    	} catch (OutOfMemoryError ex) {
    		magentaHBar = null;
    	} catch (Exception ex) {
    		magentaHBar = null;
    	}

    	try {
    		greenVBar = BitmapFactory.decodeResource(resources, R.drawable.green_v_bar, options);
    	} catch (OutOfMemoryError ex) {
    		greenVBar = null;
    	} catch (Exception ex) {
    		greenVBar = null;
    	}

    	try {
    		greenHBar = BitmapFactory.decodeResource(resources, R.drawable.green_h_bar, options);
    	} catch (OutOfMemoryError ex) {
    		greenHBar = null;
    	} catch (Exception ex) {
    		greenHBar = null;
    	}

    	try {
        	fuelHBar = BitmapFactory.decodeResource(resources, R.drawable.fuel_h_bar, options);
    	} catch (OutOfMemoryError ex) {
    		fuelHBar = null;
    	} catch (Exception ex) {
    		fuelHBar = null;
    	}

    	try {
        	waterTempBar = BitmapFactory.decodeResource(resources, R.drawable.water_temp, options);
        } catch (OutOfMemoryError ex) {
        	waterTempBar = null;
    	} catch (Exception ex) {
    		waterTempBar = null;
    	}

		for (int gi = 0; gi < gauges.length; gi++) {
			gauges[gi].rawValue = 0;
			gauges[gi].text = "";
			gauges[gi].unitText = "";
			for (int hi = 0; hi < gauges[gi].history.length; hi++) {
				gauges[gi].history[hi] = 0;
			}
			// Type 8 gauges use the magenta bar for both orientations; every other gauge gets the
			// green pair.
			if (GaugeTable.gauges[gi].unitType == 8) {
				gauges[gi].verticalBar = magentaHBar;
				gauges[gi].horizontalBar = magentaHBar;
			} else {
				gauges[gi].verticalBar = greenVBar;
				gauges[gi].horizontalBar = greenHBar;
			}
			// The new player is stored before the old one is released, so the field never refers
			// to a released player. Gauge 0 gets ring1 and the other alarm gauges get beep1.
			// MediaPlayer.create returns null if it fails, which leaves alarmPlayer null.
			if (gauges[gi].alarmSound != -1) {
				MediaPlayer oldPlayer = gauges[gi].alarmPlayer;
				gauges[gi].alarmPlayer = MediaPlayer.create(context, gi == 0 ? R.raw.ring1 : R.raw.beep1);
				if (oldPlayer != null) {
					oldPlayer.release();
				}
			}
		}

		// special case
		try {
			// These three bars are decoded on every call and belong to a single gauge each, unlike
			// the shared static bars.
			gauges[4].horizontalBar = BitmapFactory.decodeResource(resources, R.drawable.intake_pressure_h_bar, options);
		} catch (OutOfMemoryError ex) {
			gauges[4].horizontalBar = null;
		} catch (Exception ex) {
			gauges[4].horizontalBar = null;
		}
		try {
			gauges[23].verticalBar = BitmapFactory.decodeResource(resources, R.drawable.speed_area_v_bar, options);
		} catch (OutOfMemoryError ex) {
			gauges[23].verticalBar = null;
		} catch (Exception ex) {
			gauges[23].verticalBar = null;
		}
		try {
			gauges[23].horizontalBar = BitmapFactory.decodeResource(resources, R.drawable.speed_area_h_bar, options);
		} catch (OutOfMemoryError ex) {
			gauges[23].horizontalBar = null;
		} catch (Exception ex) {
			gauges[23].horizontalBar = null;
		}
		// Only the horizontal bar changes for the two temperature gauges; their vertical bar stays
		// the green one set in the loop.
		gauges[2].horizontalBar = waterTempBar;
		gauges[3].horizontalBar = waterTempBar;
		gauges[14].verticalBar = fuelHBar;
		gauges[14].horizontalBar = fuelHBar;
		gauges[15].verticalBar = fuelHBar;
		gauges[15].horizontalBar = fuelHBar;
		gauges[27].verticalBar = fuelHBar;
		gauges[27].horizontalBar = fuelHBar;
		gauges[29].verticalBar = fuelHBar;
		gauges[29].horizontalBar = fuelHBar;
		gauges[31].verticalBar = fuelHBar;
		gauges[31].horizontalBar = fuelHBar;
		gauges[33].verticalBar = fuelHBar;
		gauges[33].horizontalBar = fuelHBar;
		gauges[37].verticalBar = fuelHBar;
		gauges[37].horizontalBar = fuelHBar;
		// Gauge 12 has unitType 0, so the loop gave it green bars; this switches it to magenta.
		gauges[12].verticalBar = magentaHBar;
		gauges[12].horizontalBar = magentaHBar;
	}

	static void reloadResources(Context context, Resources resources) {
	}

	static void releaseResources(Context context, Resources resources) {
	}

	/**
	 * The same Bitmap objects are referenced by many gauges at once. Each is null until
	 * loadResources runs, and stays null after a failed decode.
	 */
	static Bitmap magentaHBar;
	static Bitmap greenVBar;
	static Bitmap greenHBar;
	static Bitmap fuelHBar;
	static Bitmap waterTempBar;

}
