/*
 * Builds the scale, limits and tick steps for one id. The constructor matches the id against fixed
 * groups. Most groups hard-code their values. Ids 0x10–0x16, 0x02–0x03 and 0x2F–0x31 copy their
 * values from GaugeTable instead, using the unit index currently selected in Service_Pack. An id
 * that matches no branch keeps the field defaults, a range of 0..1 at unit 1.
 */
package com.welteza.free;

class PidRange {
	
	//==================
	// Attributes
	//==================
	
	private int unit = 1;               // scale factor
	/**
	 * Limits and steps are stored already multiplied by unit, so a value of 100 at unit
	 * 1000 is held as 100000.
	 */
	int minValue = 0;                   // minimum value (scale start)
	int maxValue = 1;                   // maximum value
	int originValue = 0;                // origin value (the arc is drawn from here)
	int majorStep = 10;                 // major step (gauge)
	int minorStep = 1;                  // minor step (gauge)
	int stepCount = 10;                 // number of steps (gauge)
	int precision = 1;                  // the display resolution

	//==================
	// Constructor
	//==================
	PidRange(int id) {
		// Each branch assigns unit before the limits because they multiply by it. The chained
		// assignment gives precision the same value. For 0x1B, unit and precision are both 1000,
		// so maxValue is 100*1000 = 100000 and majorStep is 5000.
		if (id == 0x1B) {
			precision = unit = 1000;
			minValue = 0 * unit;
			maxValue = 100 * unit;
			originValue = 0 * unit;
			majorStep = 5 * unit;
			minorStep = 1 * unit;
			stepCount = 10 * unit;
		} else if (id == 0x2C || id == 0x24 || id == 0x26 || id == 0x29 || id == 0x2E) {
			// This has the same 0..100 layout as 0x1B but at unit 100, so maxValue is 10000 and
			// majorStep is 500.
			precision = unit = 100;
			minValue = 0 * unit;
			maxValue = 100 * unit;
			originValue = 0 * unit;
			majorStep = 5 * unit;
			minorStep = 1 * unit;
			stepCount = 10 * unit;
		} else if (id == 0x35 || id == 0x00 || id == 0x27) {
			precision = unit = 1;
			minValue = 0 * unit;
			maxValue = 260 * unit;
			originValue = 0 * unit;
			majorStep = 10 * unit;
			minorStep = 5 * unit;
			stepCount = 20 * unit;
		} else if (id == 0x08 || id == 0x07 || id == 0x28) {
			precision = unit = 1;
			minValue = 0 * unit;
			maxValue = 100 * unit;
			originValue = 0 * unit;
			majorStep = 5 * unit;
			minorStep = 1 * unit;
			stepCount = 10 * unit;
		} else if (id == 0x04) {
			precision = unit = 1;
			minValue = 0 * unit;
			maxValue = 255 * unit;
			// The origin sits inside the range at 100 rather than at minValue, so the span 0..255
			// is split around it.
			originValue = 100 * unit;
			majorStep = 10 * unit;
			minorStep = 5 * unit;
			stepCount = 20 * unit;
		} else if (id == 0x05) {
			precision = unit = 100;
			// These limits are written as raw numbers rather than multiples of unit. At unit 100,
			// maxValue 65535 corresponds to 655.35 in scaled terms, and majorStep 5000 to 50.
			minValue = 0;
			maxValue = 65535;
			originValue = 0;
			majorStep = 5000;
			minorStep = 1000;
			stepCount = 10000;
		} else if (id == 0x01) {
			// This is the one fixed branch where precision differs from unit: unit stays 1 while
			// precision is set to 1000 at the end.
			unit = 1;
			minValue = 0 * unit;
			maxValue = 10000 * unit;
			originValue = 0 * unit;
			majorStep = 500 * unit;
			minorStep = 100 * unit;
			stepCount = 1000 * unit;
			precision = 1000;
		} else if (id == 0x06 || id == 0x09 || id == 0x0A) {
			precision = unit = 1;
			// The minimum of -100 shifts the 0..100 range.
			minValue = -100 * unit;
			// With min -100 and origin 0, the origin is the midpoint of a symmetric 200-wide span.
			maxValue = 100 * unit;
			originValue = 0 * unit;
			majorStep = 10 * unit;
			minorStep = 5 * unit;
			stepCount = 20 * unit;
		} else if (id == 0x0B) {
			precision = unit = 1;
			minValue = 0 * unit;
			maxValue = 1275 * unit;
			originValue = 0 * unit;
			majorStep = 100 * unit;
			minorStep = 50 * unit;
			stepCount = 200 * unit;
		} else if (id == 0x0C) {
			precision = unit = 100;
			minValue = 0 * unit;
			maxValue = 10 * unit;
			originValue = 0 * unit;
			// The steps here are raw rather than multiplied by unit. At unit 100, majorStep 50
			// equals 0.5 on a 0..10 scale, since maxValue is 10*100 = 1000.
			majorStep = 50;
			minorStep = 10;
			stepCount = 100;
		} else if (id == 0x0D) {
			precision = unit = 10;
			minValue = 0 * unit;
			maxValue = 30 * unit;
			originValue = 0 * unit;
			// At unit 10, majorStep 10 is one whole step and minorStep 5 is half a step, across a
			// maxValue of 300.
			majorStep = 10;
			minorStep = 5;
			stepCount = 50;
		} else if (id == 0x0E) {
			precision = unit = 1000;
			minValue = 0 * unit;
			maxValue = 10 * unit;
			originValue = 0 * unit;
			// At unit 1000, majorStep 500 is 0.5 and minorStep 100 is 0.1 of the 0..10 scale.
			majorStep = 500;
			minorStep = 100;
			stepCount = 1000;
		} else if (id == 0x0F) {
			precision = unit = 1000;
			minValue = 0 * unit;
			maxValue = 1000 * unit;
			originValue = 0 * unit;
			// These raw steps equal the multiplied form, since 50000 = 50*1000.
			majorStep = 50000;
			minorStep = 10000;
			stepCount = 100000;
		} else if (id >= 0x10 && id <= 0x16) {
			// ranges depend on the selected unit
			unit = GaugeTable.gauges[id].units[Service_Pack.unitFuelConsumption].divisor;
			// The values are read once, when the object is built, from the GaugeTable entry for
			// this id at the index Service_Pack.unitFuelConsumption. A later unit change only
			// affects PidRange objects built after it. Both indexes must exist in GaugeTable or
			// Java throws ArrayIndexOutOfBoundsException.
			minValue = GaugeTable.gauges[id].units[Service_Pack.unitFuelConsumption].rawMin;
			maxValue = GaugeTable.gauges[id].units[Service_Pack.unitFuelConsumption].rawMax;
			originValue = GaugeTable.gauges[id].units[Service_Pack.unitFuelConsumption].zeroOffset;
			majorStep = GaugeTable.gauges[id].units[Service_Pack.unitFuelConsumption].majorStep;
			minorStep = GaugeTable.gauges[id].units[Service_Pack.unitFuelConsumption].minorStep;
			stepCount = GaugeTable.gauges[id].units[Service_Pack.unitFuelConsumption].stepCount;
			precision = GaugeTable.gauges[id].units[Service_Pack.unitFuelConsumption].precision;
		} else if (id == 0x02 || id == 0x03) {
			// ranges depend on the selected unit
			unit = GaugeTable.gauges[id].units[Service_Pack.unitTemp].divisor;
			// As with fuel consumption, these are copied once using the unitTemp index current at
			// construction time.
			minValue = GaugeTable.gauges[id].units[Service_Pack.unitTemp].rawMin;
			maxValue = GaugeTable.gauges[id].units[Service_Pack.unitTemp].rawMax;
			originValue = GaugeTable.gauges[id].units[Service_Pack.unitTemp].zeroOffset;
			majorStep = GaugeTable.gauges[id].units[Service_Pack.unitTemp].majorStep;
			minorStep = GaugeTable.gauges[id].units[Service_Pack.unitTemp].minorStep;
			stepCount = GaugeTable.gauges[id].units[Service_Pack.unitTemp].stepCount;
			precision = GaugeTable.gauges[id].units[Service_Pack.unitTemp].precision;
		} else if (id >= 0x2F && id <= 0x31) {
			// ranges depend on the selected unit
			unit = GaugeTable.gauges[id].units[Service_Pack.unitGee].divisor;
			// Copied once using the unitGee index current at construction time.
			minValue = GaugeTable.gauges[id].units[Service_Pack.unitGee].rawMin;
			maxValue = GaugeTable.gauges[id].units[Service_Pack.unitGee].rawMax;
			originValue = GaugeTable.gauges[id].units[Service_Pack.unitGee].zeroOffset;
			majorStep = GaugeTable.gauges[id].units[Service_Pack.unitGee].majorStep;
			minorStep = GaugeTable.gauges[id].units[Service_Pack.unitGee].minorStep;
			stepCount = GaugeTable.gauges[id].units[Service_Pack.unitGee].stepCount;
			precision = GaugeTable.gauges[id].units[Service_Pack.unitGee].precision;
		}
	}
	
}

/*end of file*/
