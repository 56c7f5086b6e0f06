/*
 * Holds shared drawing settings for gauges in static fields: two frame bitmaps decoded from
 * resources, seven rows of up to ten layout slots, and a fixed list of gauge style presets.
 * loadFrameBitmaps fills the two bitmaps and leaves both null if decoding throws. parseSlots turns
 * a comma-separated string into one row of Slot objects, eight integers per slot. compactSlots
 * then reorders that row so its filled slots sit at the front, led by the first slot of kind 3.
 * Both row methods are static synchronized, so they lock on DialTheme.class and one call on any
 * row finishes before another starts.
 */
package com.welteza.free;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;

/**
 * Every field and method of DialTheme itself is static, so the bitmaps, slot rows and presets
 * exist once per process; only the nested classes are ever instantiated.
 */
class DialTheme {

    // Frame bitmaps; left null when decoding fails
    static Bitmap dialBitmap;
    static Bitmap boxBitmap;

    /**
     * Decodes both frame drawables from the given Resources. dialBitmap and boxBitmap stay null
     * until this runs, and they are replaced on every call.
     */
    static void loadFrameBitmaps(Resources res) {
        try {
            // One Options object serves both decodes, so the two frames come out in the same pixel
            // format and at the same scale.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // ARGB_8888 keeps four bytes per pixel with a full alpha channel, so a 200 by 200
            // frame takes 200 * 200 * 4 = 160000 bytes.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // With inScaled false, BitmapFactory skips density scaling, so the bitmap keeps the
            // pixel size of the resource image whatever the screen density.
            opts.inScaled = false;
            // decodeResource returns null rather than throwing when the data cannot be decoded, so
            // a field can end up null even when neither catch runs.
            dialBitmap = BitmapFactory.decodeResource(res, R.drawable.frame_dial_1, opts);
            // The try covers both decodes. If this second one throws, the handlers below also drop
            // the first bitmap, so a thrown failure never leaves one frame loaded and the other
            // missing.
            boxBitmap = BitmapFactory.decodeResource(res, R.drawable.frame_box_1, opts);
        } catch (OutOfMemoryError oom) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. Clearing
            // both fields drops any bitmap decoded before the failure so it can be
            // garbage-collected.
            dialBitmap = null;
            boxBitmap = null;
        } catch (Exception e) {
            // Any other exception ends the same way as running out of memory: both frames null.
            dialBitmap = null;
            boxBitmap = null;
        }
    }

    /**
     * One parsed group of eight integers from parseSlots. The constructor takes the values in the
     * same order as the group in the csv string.
     */
    static class Slot {
        /**
         * compactSlots looks only at this field: the first slot in a row with kind 3 is moved to
         * the front of that row.
         */
        int kind;
        int infoNum, left;
        int top;
        int width;
        int height;
        int mode;
        int screenWidth;

        /**
         * Stores the values exactly as parsed, with no range check, so negative or zero sizes pass
         * through unchanged.
         */
        Slot(int kind, int infoNum, int left, int top, int width, int height, int mode,
                int screenWidth) {
            this.kind = kind;
            this.infoNum = infoNum;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.mode = mode;
            this.screenWidth = screenWidth;
        }
    }

    // Slot rows, each filled from comma-separated groups of eight integers:
    // kind,infoNum,left,top,width,height,mode,screenWidth
    static Slot[][] slots = new Slot[][] {
        { null, null, null, null, null, null, null, null, null, null },
        { null, null, null, null, null, null, null, null, null, null },
        { null, null, null, null, null, null, null, null, null, null },
        { null, null, null, null, null, null, null, null, null, null },
        { null, null, null, null, null, null, null, null, null, null },
        { null, null, null, null, null, null, null, null, null, null },
        { null, null, null, null, null, null, null, null, null, null },
    };

    /**
     * Rewrites row slotIndex of slots from csv. slotIndex must be 0 to 6 for the seven rows built
     * here, or the first array access throws ArrayIndexOutOfBoundsException. Every return leaves
     * the row fully rewritten: either all null on bad input, or the parsed slots first and nulls
     * after them.
     */
    static synchronized void parseSlots(int slotIndex, String csv) {
        // Null is tested first so that equals is never called on a null reference. Null and empty
        // input both clear the row.
        if (csv == null || csv.equals("") || csv.length() <= 0) {
            // The row is cleared element by element rather than replaced, so any holder of the row
            // array sees the change. The same holds for every other exit here and for
            // compactSlots.
            for (int i = 0; i < slots[slotIndex].length; i++) slots[slotIndex][i] = null;
            return;
        }
        // String.split drops trailing empty strings. So "1,2,3,4,5,6,7,8," still gives 8 parts and
        // parses, while a string of only commas gives 0 parts, passes the count test and leaves
        // the row all null.
        String[] parts = csv.split(",");
        // The value count must be a whole number of groups. 16 parts make two slots, but 12 parts
        // leave 4 over, and the whole row is cleared rather than keeping the first slot.
        if (parts.length % 8 != 0) {
            for (int i = 0; i < slots[slotIndex].length; i++) slots[slotIndex][i] = null;
            return;
        }
        // idx counts the slots written so far. i moves forward eight places inside each
        // constructor call, because each argument uses parts[i++] and Java evaluates arguments
        // left to right.
        int idx = 0;
        // The loop has no step of its own: i grows only through the eight increments in the
        // constructor call, so each pass consumes exactly one group.
        for (int i = 0; i < parts.length; ) {
            // Old slots are replaced one position at a time, so until the loop ends the row holds
            // new slots in front and old ones behind. The method's lock keeps other synchronized
            // callers from seeing that mix.
            slots[slotIndex][idx] = null;
            // Integer.valueOf throws NumberFormatException on a non-numeric or blank part, such as
            // one with spaces around it. The whole row is then cleared, as for a bad value count.
            try {
                // Example: the group "3,1,0,0,100,50,0,480" builds a Slot with kind 3, infoNum 1,
                // left 0, top 0, width 100, height 50, mode 0 and screenWidth 480.
                slots[slotIndex][idx] = new Slot(
                    Integer.valueOf(parts[i++]),
                    Integer.valueOf(parts[i++]),
                    Integer.valueOf(parts[i++]),
                    Integer.valueOf(parts[i++]),
                    Integer.valueOf(parts[i++]),
                    Integer.valueOf(parts[i++]),
                    Integer.valueOf(parts[i++]),
                    Integer.valueOf(parts[i++])
                );
            } catch (NumberFormatException e) {
                // Slots already parsed earlier in this call are discarded as well. One bad number
                // in the third group leaves the row empty, not holding the two good slots before
                // it.
                for (int j = 0; j < slots[slotIndex].length; j++) slots[slotIndex][j] = null;
                return;
            }
            idx++;
            // A row holds at most its length, ten for the rows built here. With 11 groups (88
            // parts), the first ten are kept and the eleventh is never parsed, so a bad number in
            // it goes unnoticed.
            if (idx >= slots[slotIndex].length) break;
        }
        // Clears the entries after the last parsed slot, which removes slots left over from a
        // longer earlier csv. For 2 groups, this nulls positions 2 to 9.
        for (int i = idx; i < slots[slotIndex].length; i++) slots[slotIndex][i] = null;
    }

    /**
     * Reorders row slotIndex in place: the first kind-3 slot goes to position 0, the other
     * non-null slots follow in their old order, and nulls fill the end. Example: [A kind 1, null,
     * B kind 3, C kind 3, null, ...] becomes [B, A, C, null, ...]. C stays after A because only
     * the first kind-3 slot moves ahead. A row with no kind-3 slot just has its gaps closed. The
     * same index bound as parseSlots applies.
     */
    static synchronized void compactSlots(int slotIndex) {
        // Keep all non-null slots, moving the first slot of kind 3 to the front
        Slot[] arr = new Slot[slots[slotIndex].length];
        // k is both the next free index in arr and the number of slots placed. It never passes the
        // row length, because each non-null slot is copied exactly once.
        int k = 0;
        for (int j = 0; j < slots[slotIndex].length; j++) {
            if (slots[slotIndex][j] != null && slots[slotIndex][j].kind == 3) {
                arr[k++] = slots[slotIndex][j];
                // Nulling the source entry keeps the second pass from copying this slot again.
                // Without it, in a full row of ten the slot would be copied twice, and the write
                // at index 10 would throw.
                slots[slotIndex][j] = null;
                // break stops at the first match, so any later kind-3 slots are handled by the
                // second pass in their original order.
                break;
            }
        }
        // Copy all non-null slots
        for (int j = 0; j < slots[slotIndex].length; j++) {
            // The kind-3 slot is already nulled, so this pass copies each remaining slot once and
            // keeps their relative order.
            if (slots[slotIndex][j] != null) {
                arr[k++] = slots[slotIndex][j];
            }
        }
        // Fill rest with null
        for (int j = k; j < arr.length; j++) arr[j] = null;
        // Copy back
        for (int j = 0; j < arr.length; j++) slots[slotIndex][j] = arr[j];
    }

    // Gauge style presets
    static volatile GaugeStyle[] styles = new GaugeStyle[] {
        new GaugeStyle(270, 180, true, true, 10, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.BLUE, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.RED, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.CYAN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.CYAN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 10, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.CYAN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 10, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.CYAN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(225, 135, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.rgb(255, 165, 0), Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(225, 135, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(225, 135, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.CYAN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(225, 135, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.CYAN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(225, 135, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.CYAN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.MAGENTA, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.RED, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 10, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.YELLOW, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.YELLOW, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.YELLOW, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(225, 135, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.MAGENTA, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(225, 135, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.MAGENTA, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 10, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(225, 135, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.MAGENTA, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(225, 135, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.MAGENTA, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.BLUE, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(225, 135, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.MAGENTA, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(225, 135, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.RED, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(225, 135, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(225, 135, true, true, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.BLUE, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.BLUE, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, true, 10, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.BLUE, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
        new GaugeStyle(270, 180, true, false, 15, 35, 60, 30, 10, 25, 20, 50, 20, 40, 70, 20, 5, Color.rgb(255, 64, 64), Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.rgb(0, 0, 48), Color.rgb(0, 0, 160), Color.GREEN, Color.LTGRAY, new ColorRange(0, 0, 0, 0, 0, 0, 0, 255), null),
    };

    /**
     * One gauge look: a pair of degree values, the smoothHand and dialAvailable flags, a label
     * size, the position and size of the value, info and unit boxes, ten colors and the frame
     * filter. The presets in styles share the same boxes, have smoothHand true, and use the same
     * colors apart from arcColor. They differ in the degree pair, dialAvailable, labelSize and
     * arcColor. styles is volatile, which makes a reassignment of the whole array visible to other
     * threads but not a change to one element or its fields.
     */
    static class GaugeStyle {
        /**
         * The presets pair minValueDeg 270 with maxValueDeg 180, or 225 with 135. The class itself
         * gives the numbers no meaning and does not check them.
         */
        int minValueDeg;
        int maxValueDeg;
        /**
         * True in every preset in styles.
         */
        boolean smoothHand;
        /**
         * The one flag the presets vary: true for some entries and false for others.
         */
        boolean dialAvailable;
        /**
         * Either 10 or 15 in the presets.
         */
        int labelSize;
        /**
         * The box fields are plain ints with no unit given here. Every preset uses 35, 60, 30, 10
         * for the value box, 25, 20, 50, 20 for the info box and 40, 70, 20, 5 for the unit box.
         */
        int valueX;
        int valueY;
        int valueWidth;
        int valueHeight;
        int infoX;
        int infoY;
        int infoWidth;
        int infoHeight;
        int unitX;
        int unitY;
        int unitWidth;
        int unitHeight;
        /**
         * Colors are packed ARGB ints from android.graphics.Color. Color.rgb sets alpha to 255, so
         * the presets' hand color rgb(255, 64, 64) is 0xFF FF 40 40.
         */
        int handColor;
        int graduationColor;
        int graduationValueColor;
        int infoColor;
        /**
         * The presets use Color.WHITE, 0xFFFFFFFF, here, and Color.LTGRAY, 0xFFCCCCCC, for the
         * graduation, graduation value, info, unit and axis colors.
         */
        int numberColor;
        int unitColor;
        /**
         * The presets use Color.rgb(0, 0, 48) here and Color.rgb(0, 0, 160) for backColor2, that
         * is 0xFF000030 and 0xFF0000A0.
         */
        int backColor1;
        int backColor2;
        /**
         * The one color the presets vary: blue, red, cyan, green, magenta, yellow, or orange given
         * as Color.rgb(255, 165, 0).
         */
        int arcColor;
        int axisColor;
        ColorRange filterSettings;
        /**
         * Null in every preset. When set on a Paint, a ColorMatrixColorFilter transforms each
         * drawn pixel's red, green, blue and alpha through a 4x5 matrix.
         */
        ColorMatrixColorFilter colorFilter;

        /**
         * Stores its 29 arguments in declaration order with no checks. Argument positions matter:
         * most are ints, so two swapped arguments still compile.
         */
        GaugeStyle(int minValueDeg, int maxValueDeg, boolean smoothHand, boolean dialAvailable,
                int labelSize, int valueX, int valueY, int valueWidth, int valueHeight, int infoX,
                int infoY, int infoWidth, int infoHeight, int unitX, int unitY, int unitWidth,
                int unitHeight, int handColor, int graduationColor, int graduationValueColor,
                int infoColor, int numberColor, int unitColor, int backColor1, int backColor2,
                int arcColor, int axisColor, ColorRange filterSettings,
                ColorMatrixColorFilter colorFilter) {
            this.minValueDeg = minValueDeg;
            this.maxValueDeg = maxValueDeg;
            this.smoothHand = smoothHand;
            this.dialAvailable = dialAvailable;
            this.labelSize = labelSize;
            this.valueX = valueX;
            this.valueY = valueY;
            this.valueWidth = valueWidth;
            this.valueHeight = valueHeight;
            this.infoX = infoX;
            this.infoY = infoY;
            this.infoWidth = infoWidth;
            this.infoHeight = infoHeight;
            this.unitX = unitX;
            this.unitY = unitY;
            this.unitWidth = unitWidth;
            this.unitHeight = unitHeight;
            this.handColor = handColor;
            this.graduationColor = graduationColor;
            this.graduationValueColor = graduationValueColor;
            this.infoColor = infoColor;
            this.numberColor = numberColor;
            this.unitColor = unitColor;
            this.backColor1 = backColor1;
            this.backColor2 = backColor2;
            this.arcColor = arcColor;
            this.axisColor = axisColor;
            this.filterSettings = filterSettings;
            this.colorFilter = colorFilter;
        }
    }

    /**
     * Frame filter settings: brightness, contrast, saturation and hue, then the red, green, blue
     * and alpha values. The presets use 0 for every value except alpha, which is 255.
     */
    static class ColorRange {
        int brightness;
        int contrast;
        int saturation;
        int hue;
        int red;
        int green;
        int blue;
        int alpha;

        /**
         * Stores the eight values in the order given by the class comment, with no range checks.
         */
        ColorRange(int brightness, int contrast, int saturation, int hue, int red, int green,
                int blue, int alpha) {
            this.brightness = brightness;
            this.contrast = contrast;
            this.saturation = saturation;
            this.hue = hue;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }
    }
}
