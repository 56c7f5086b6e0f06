/*
 * Draws one gauge's row on a GaugeCanvas: a legend of name, current value text and unit in three
 * columns, and a history chart. The chart's raw value range depends on the gauge id and, for some
 * gauges, on the unit the user selected. Gauge values, history ring buffers and settings are read
 * from the static GaugeTable.gauges array and from Service_Pack. drawChart picks the range and
 * hands it to drawSeries, which can autoscale the top from maxValue and dispatches on graphType to
 * a column, segment or line drawing. Gauge 23 instead rewrites its history with per-speed-bin
 * consumption, then draws a highlighted bin and speed labels.
 */
package com.welteza.free;

import android.content.res.Resources;
import android.graphics.Color;

class ChartPainter {
    private GaugeCanvas renderer;
    private Resources    resources;
    private int          labelX;
    private int          chartX;
    private int          unitX;
    private int          labelWidth;
    private int          chartWidth;
    private int          unitWidth;
    private int          height;

    /**
     * x1, x2 and x3 are the left edges of the label, chart and unit columns, w1, w2 and w3 are
     * their widths, and height is the row height shared by all three.
     */
    ChartPainter(GaugeCanvas renderer, Resources resources, int x1, int x2, int x3, int w1, int w2, int w3, int height) {
        this.renderer = renderer;
        this.resources = resources;
        labelX = x1;
        chartX = x2;
        unitX = x3;
        labelWidth = w1;
        chartWidth = w2;
        unitWidth = w3;
        this.height = height;
    }

    /**
     * min, max and zero are raw gauge values; zero is passed through to the renderer as the base
     * line.
     */
    void drawSeries(int gid, int y, int min, int max, int zero) {
        if (GaugeTable.gauges[gid].graphAutoScale && (GaugeTable.gauges[gid].graphType == 1 || GaugeTable.gauges[gid].graphType == 3)) {
            // Autoscale applies only to graph types 1 and 3. The top becomes the largest recent
            // value: with min 0 and a history max of 40, max is 40. If every value equals min, max
            // becomes min + 1 so the span is never zero. A base above the data widens the range to
            // include it.
            max = maxValue(gid);
            if (max - min < 1) {
                max = min + 1;
            }
            if (zero > max) {
                max = zero;
            }
        }
        // Graph types other than 1, 2 or 3 draw nothing here. Type 2 is passed the history without
        // a graphItems count.
        switch (GaugeTable.gauges[gid].graphType) {
            case 1:
                renderer.drawBitmapColumns(GaugeTable.gauges[gid].verticalBar, chartX, y, chartWidth, height, GaugeTable.gauges[gid].history, GaugeTable.gauges[gid].historyIndex, GaugeTable.gauges[gid].graphItems, min, max, zero);
                break;

            case 2:
                renderer.drawBitmapSegment(GaugeTable.gauges[gid].horizontalBar, chartX, y, chartWidth, height, GaugeTable.gauges[gid].history, GaugeTable.gauges[gid].historyIndex, min, max, zero);
                break;

            case 3:
                renderer.drawSeriesWithPoints(chartX, y, chartWidth, height, GaugeTable.gauges[gid].history, GaugeTable.gauges[gid].historyIndex, GaugeTable.gauges[gid].graphItems, min, max, zero, GaugeTable.gauges[gid].lineColor, GaugeTable.gauges[gid].lineWidth, GaugeTable.gauges[gid].dotColor, GaugeTable.gauges[gid].dotDiameter);
                break;
        }
    }

    void drawChart(int gid, int y) {
        int lowerLimit, upperLimit, base;
        // Disabled gauges draw no chart, and gauge ids not listed below draw nothing either.
        if (!GaugeTable.gauges[gid].enabled) {
            return;
        }
        switch (gid) {
            case 0:
            case 39:
            case 53:
                lowerLimit = 0;
                upperLimit = 125;
                base = 0;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 1:
            case 33:
            case 36:
            case 38:
            case 41:
            case 42:
            case 44:
            case 46:
            case 52:
                lowerLimit = 0;
                upperLimit = 10000;
                base = 0;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 2:
            case 3:
                // Temperature ranges come from the gauge's unit table row for the selected
                // temperature unit, so they change with that setting.
                lowerLimit = GaugeTable.gauges[gid].units[Service_Pack.unitTemp].rawMin;
                upperLimit = GaugeTable.gauges[gid].units[Service_Pack.unitTemp].rawMax;
                base = GaugeTable.gauges[gid].units[Service_Pack.unitTemp].zeroOffset;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 4:
                lowerLimit = 0;
                upperLimit = 255;
                base = 101;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 5:
                lowerLimit = 0;
                upperLimit = 65535;
                base = 0;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 6:
                lowerLimit = -64;
                upperLimit = 63;
                base = 0;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 7:
            case 8:
            case 40:
                lowerLimit = 0;
                upperLimit = 100;
                base = 0;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 9:
            case 10:
                lowerLimit = -100;
                upperLimit = 100;
                base = 0;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 11:
                lowerLimit = 0;
                upperLimit = 1275;
                base = 0;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 12:
            case 24:
            case 25:
            case 45:
                lowerLimit = 0;
                upperLimit = 100000;
                base = 0;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 13:
                lowerLimit = 0;
                upperLimit = 300;
                base = 0;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 14:
            case 15:
            case 26:
            case 27:
            case 29:
            case 37:
                lowerLimit = 0;
                upperLimit = 1000000;
                base = 0;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                lowerLimit = GaugeTable.gauges[gid].units[Service_Pack.unitFuelConsumption].rawMin;
                upperLimit = GaugeTable.gauges[gid].units[Service_Pack.unitFuelConsumption].rawMax;
                base = GaugeTable.gauges[gid].units[Service_Pack.unitFuelConsumption].zeroOffset;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 23:
                // Gauge 23 does not chart its recorded history; it reuses the history ring as one
                // slot per speed bin.
                int spd = Service_Pack.readSpeed();
                int minConsNmh = GaugeTable.gauges[gid].units[Service_Pack.unitFuelConsumption].rawMin;
                int currConsNmh = GaugeTable.gauges[gid].units[Service_Pack.unitFuelConsumption].rawMax;
                base = GaugeTable.gauges[gid].units[Service_Pack.unitFuelConsumption].zeroOffset;
                int mode = GaugeTable.gauges[gid].historyIndex;
                int binNmh;
                // fill the history with the consumption of every speed bin
                for (int i = Service_Pack.bins.length - 1; i >= 1; i--) {
                    mode--;
                    if (mode < 0) {
                        mode = GaugeTable.gauges[gid].history.length - 1;
                    }
                    binNmh = Service_Pack.computeConsumption(Service_Pack.bins[i].fuel, Service_Pack.bins[i].distance, 0);
                    // A negative bin consumption is clamped to the chart minimum.
                    if (binNmh < 0) {
                        binNmh = minConsNmh;
                    }
                    GaugeTable.gauges[gid].history[mode] = binNmh;
                }
                double fuelRateCmh = Service_Pack.scaleFuel(Service_Pack.computeFuelRate());
                // The consumption at the current speed and fuel rate is computed into upperLimit
                // first. The branches below fall back to the other bound when it is negative.
                upperLimit = Service_Pack.computeConsumption(fuelRateCmh, (double) spd * 1E07 / 36.0, 1);
                // afterwards upperLimit holds the chart's upper bound and currConsNmh the value of the current speed bin
                if (GaugeTable.gauges[gid].graphAutoScale) {
                    currConsNmh = maxValue(gid);
                    if (upperLimit < 0) {
                        upperLimit = currConsNmh;
                    } else if (currConsNmh < upperLimit) {
                        currConsNmh = upperLimit;
                    } else {
                        int swap = upperLimit;
                        upperLimit = currConsNmh;
                        currConsNmh = swap;
                    }
                    if (upperLimit - minConsNmh < 1) {
                        upperLimit = minConsNmh + 1;
                    }
                    if (base > upperLimit) {
                        upperLimit = base;
                    }
                } else if (upperLimit < 0) {
                    upperLimit = currConsNmh;
                } else {
                    int swap = upperLimit;
                    upperLimit = currConsNmh;
                    currConsNmh = swap;
                }

                // Types 1 and 2 both draw columns here, so gauge 23 never uses the segment
                // drawing.
                switch (GaugeTable.gauges[gid].graphType) {
                    case 1:
                    case 2:
                        renderer.drawBitmapColumns(GaugeTable.gauges[gid].verticalBar, chartX, y, chartWidth, height, GaugeTable.gauges[gid].history, GaugeTable.gauges[gid].historyIndex, GaugeTable.gauges[gid].graphItems, minConsNmh, upperLimit, base);
                        break;

                    case 3:
                        renderer.drawSeriesWithPoints(chartX, y, chartWidth, height, GaugeTable.gauges[gid].history, GaugeTable.gauges[gid].historyIndex, GaugeTable.gauges[gid].graphItems, minConsNmh, upperLimit, base, GaugeTable.gauges[gid].lineColor, GaugeTable.gauges[gid].lineWidth, GaugeTable.gauges[gid].dotColor, GaugeTable.gauges[gid].dotDiameter);
                        break;
                }
                // The speed is converted when the distance unit setting is 1, before the bin is
                // chosen.
                if (Service_Pack.unitDistance == 1) {
                    spd = Service_Pack.convertDistance(spd);
                }
                // highlight only the bin of the current speed
                int index = spd;
                // Bins are 5 wide starting at bin 1: speed 47 gives 47 / 5 + 1 = 10, and 120 or
                // more goes to the last bin. Speed 0 gives bin 0, which the loop below never
                // reaches, so nothing is highlighted.
                index = (index == 0) ? 0 : (index < 120) ? (index / 5 + 1) : (Service_Pack.bins.length - 1);
                mode = GaugeTable.gauges[gid].historyIndex;
                for (int i = Service_Pack.bins.length - 1; i >= 1; i--) {
                    mode--;
                    if (mode < 0) {
                        mode = GaugeTable.gauges[gid].history.length - 1;
                    }
                    // Overwrites the same slots as the first pass, so after drawing, the gauge's
                    // history holds only this highlight pattern.
                    GaugeTable.gauges[gid].history[mode] = (i == index) ? currConsNmh : minConsNmh;
                }
                // The highlight is drawn over the chart just drawn, using the horizontal bar
                // bitmap.
                if (GaugeTable.gauges[gid].graphType != 0) {
                    renderer.drawBitmapColumns(GaugeTable.gauges[gid].horizontalBar, chartX, y, chartWidth, height, GaugeTable.gauges[gid].history, GaugeTable.gauges[gid].historyIndex, GaugeTable.gauges[gid].graphItems, minConsNmh, upperLimit, base);
                }

                renderer.setPaintColor(Color.LTGRAY);
                // Labels 10 to 120 sit at i/125 of the chart width, starting at 80% of the row
                // height and one fifth of it tall. With chartWidth 250, label 10 is at chartX + 20
                // and each label box is 20 wide.
                int labelY = y + 8 * height / 10;
                int stepX = 10 * chartWidth / 125;
                int characterHeight = 1 * height / 5;
                for (int i = 10; i < 125; i += 10) {
                    int labelX = chartX + i * chartWidth / 125;
                    renderer.drawShadowText(String.valueOf(i), labelX, labelY, stepX, characterHeight);
                }
                break;

            case 28:
            case 30:
            case 32:
                // Cost gauges take their range from the currency unit table for the selected cost
                // unit rather than from the gauge's own units.
                lowerLimit = GaugeTable.currencyUnits[Service_Pack.unitCost].rawMin;
                upperLimit = GaugeTable.currencyUnits[Service_Pack.unitCost].rawMax;
                base = GaugeTable.currencyUnits[Service_Pack.unitCost].zeroOffset;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 31:
                lowerLimit = 0;
                upperLimit = 10000000;
                base = 0;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;

            case 47:
            case 48:
            case 49:
                // Acceleration gauges take their range from the row for the selected gee unit.
                lowerLimit = GaugeTable.gauges[gid].units[Service_Pack.unitGee].rawMin;
                upperLimit = GaugeTable.gauges[gid].units[Service_Pack.unitGee].rawMax;
                base = GaugeTable.gauges[gid].units[Service_Pack.unitGee].zeroOffset;
                drawSeries(gid, y, lowerLimit, upperLimit, base);
                break;
        }
    }

    void drawLegend(int gid, int y) {
        // An enabled gauge uses dispColor while alarmState is 0 and alarmColor otherwise. A disabled
        // gauge is always drawn gray.
        int textColor = GaugeTable.gauges[gid].enabled ? ((GaugeTable.gauges[gid].alarmState == 0) ? GaugeTable.gauges[gid].dispColor : GaugeTable.gauges[gid].alarmColor) : Color.GRAY;
        renderer.setPaintColor(textColor);
        // The name and unit label are string resources, while the chart column shows the gauge's
        // current unitText as given.
        renderer.drawShadowText(resources.getString(GaugeTable.gauges[gid].nameResId), labelX, y, labelWidth, height);
        renderer.drawShadowText(GaugeTable.gauges[gid].unitText, chartX, y, chartWidth, height);
        // The unit text is 3/4 of the row height and shifted down to share the row's bottom edge:
        // with height 40 it is 30 tall and starts at y + 10.
        int unitTextHeight = 3 * height / 4;
        renderer.drawShadowText(resources.getString(GaugeTable.gauges[gid].unitResId), unitX, y + (height - unitTextHeight), unitWidth, unitTextHeight);
    }

    /**
     * Returns the largest of the last graphItems history entries before historyIndex, wrapping at
     * the start of the array. With graphItems 0 it returns Integer.MIN_VALUE.
     */
    int maxValue(int gid) {
        int max = Integer.MIN_VALUE;
        int index = GaugeTable.gauges[gid].historyIndex;
        int scale = GaugeTable.gauges[gid].graphItems;
        for (int i = 0; i < scale; i++) {
            index--;
            if (index < 0) {
                index = GaugeTable.gauges[gid].history.length - 1;
            }
            if (GaugeTable.gauges[gid].history[index] > max) {
                max = GaugeTable.gauges[gid].history[index];
            }
        }
        return max;
    }
}
