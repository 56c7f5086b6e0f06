/*
 * Maps a gauge number to an integer scale, offset and range plus three dial angles. Most cases
 * hardcode the values, often as a multiple of scale such as 1000 * 10. Gauges 2–3, 16–22 and 47–49
 * instead read divisor, rawMin and rawMax from GaugeTable for the unit currently chosen in
 * Service_Pack, so their result depends on that setting at construction time. An unknown number
 * sets valid to false and leaves every other field at its default.
 */
package com.welteza.free;

public class GaugeConfig {
	public boolean valid = true;
	public int scale = 1;
	public int offset = 0;
	public int range = 1;
	/**
	 * These angle defaults remain for unknown gauges and for fuel-consumption units other than
	 * 0–5.
	 */
	public float startAngle = 0f;
	public float endAngle = 180f;
	public float sweepAngle = 240f;
		
	public GaugeConfig (int gauge) {
		switch (gauge) {
			case 0:
			case 53:
				scale = 1;
				offset = 1 * 0;
				range = 1 * 260;
				startAngle = 120f;
				endAngle = 0f;
				sweepAngle = 240f;
				break;							
			case 4:
				scale = 1;
				offset = 1 * 0;
				range = 1 * 255;
				startAngle = 180f;
				endAngle = 0f;
				sweepAngle = 240f;
				break;
			case 6:
			case 9:
			case 10:
				scale = 1;
				offset = -100;
				range = 100;
				startAngle = 120f;
				endAngle = 0f;
				sweepAngle = 240f;
				break;
			case 7:
			case 8:
				scale = 1;
				offset = 1 * 0;
				range = 1 * 100;
				startAngle = 120f;
				endAngle = 0f;
				sweepAngle = 240f;
				break;
			case 36:
			case 38:
				scale = 100;
				offset = 100 * 0;
				range = 100 * 100;
				startAngle = 120f;
				endAngle = 0f;
				sweepAngle = 240f;
				break;
			case 2:
			case 3:
				// Indexes GaugeTable by gauge and by the temperature unit, so
				// Service_Pack.unitTemp must lie within that gauge's units array; range takes
				// rawMax itself, not rawMax minus rawMin.
				scale = GaugeTable.gauges[gauge].units[Service_Pack.unitTemp].divisor;
				offset = GaugeTable.gauges[gauge].units[Service_Pack.unitTemp].rawMin;
				range = GaugeTable.gauges[gauge].units[Service_Pack.unitTemp].rawMax;
				startAngle = 180f;
				endAngle = 0f;
				sweepAngle = 240f;
				break;
			case 11:
				scale = 1;
				offset = 1 * 0;
				range = 1 * 1275;
				startAngle = 120f;
				endAngle = 0f;
				sweepAngle = 240f;
				break;
			case 5:
				scale = 100;
				offset = 0;
				range = 65535;
				startAngle = 180f;
				endAngle = 0f;
				sweepAngle = 240f;
				break;
			case 41:
			case 44:
			case 46:
				scale = 100;
				offset = 100 * 0;
				range = 100 * 100;
				startAngle = 0f;
				endAngle = 120f;
				sweepAngle = 240f;
				break;
			case 40:
				scale = 1;
				offset = 1 * 0;
				range = 1 * 100;
				startAngle = 0f;
				endAngle = 120f;
				sweepAngle = 240f;
				break;
			case 39:
				scale = 1;
				offset = 1 * 0;
				range = 1 * 260;
				startAngle = 0f;
				endAngle = 120f;
				sweepAngle = 240f;
				break;
			case 12:
				scale = 100;
				offset = 100 * 0;
				range = 100 * 10;
				startAngle = 0f;
				endAngle = 180f;
				sweepAngle = 240f;
				break;
			case 14:
				scale = 1000;
				offset = 1000 * 0;
				range = 1000 * 10;
				startAngle = 120f;
				endAngle = 0f;
				sweepAngle = 240f;
				break;
			case 13:
				scale = 10;
				offset = 10 * 0;
				range = 10 * 30;
				startAngle = 0f;
				endAngle = 240f;
				sweepAngle = 240f;
				break;
			case 15:
				scale = 1000;
				offset = 1000 * 0;
				range = 1000 * 1000;
				startAngle = 120f;
				endAngle = 0f;
				sweepAngle = 240f;
				break;
			case 27:
				scale = 1000;
				offset = 1000 * 0;
				range = 1000 * 100;
				startAngle = 120f;
				endAngle = 0f;
				sweepAngle = 240f;
				break;
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				scale = GaugeTable.gauges[gauge].units[Service_Pack.unitFuelConsumption].divisor;
				offset = GaugeTable.gauges[gauge].units[Service_Pack.unitFuelConsumption].rawMin;
				range = GaugeTable.gauges[gauge].units[Service_Pack.unitFuelConsumption].rawMax;
				// Units 0–3 and 4–5 choose different angles, and 4–5 also widen the sweep to 300;
				// any other unit keeps the defaults 0, 180 and 240.
				switch (Service_Pack.unitFuelConsumption) {
					case 0:
					case 1:
					case 2:
					case 3:
						startAngle = 0f;
						endAngle = 180f;
						sweepAngle = 240f;
						break;
					case 4:
					case 5:
						startAngle = 180f;
						endAngle = 0f;
						sweepAngle = 300f;
						break;
				}
				break;
			case 1:
				scale = 1;
				offset = 1 * 0;
				range = 1 * 1000 * 10;
				startAngle = 120f;
				endAngle = 0f;
				sweepAngle = 240f;
				break;
			case 47:
			case 48:
			case 49:
				scale = GaugeTable.gauges[gauge].units[Service_Pack.unitGee].divisor;
				offset = GaugeTable.gauges[gauge].units[Service_Pack.unitGee].rawMin;
				range = GaugeTable.gauges[gauge].units[Service_Pack.unitGee].rawMax;
				startAngle = 120f;
				endAngle = 0f;
				sweepAngle = 240f;
				break;
			default:
				// Returns before scale, offset or range change, so they keep their defaults 1, 0
				// and 1.
				valid = false;
				return;	
		}
	}
}
