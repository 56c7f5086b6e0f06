/*
 * Holds the AR settings as serializable int codes and on/off flags, with the nested holder classes
 * naming the allowed codes; ArEndCard puts an instance into the intent that starts the AR
 * activity, using defaults when none was set.
 */
package jp.obnotia.vamp.ar;

import java.io.Serializable;

public final class ArConfig implements Serializable {
    private int displayMode;
    private int placementMode;
    private int trackingMode;
    private int lightMode;
    private int arOption;
    private int arPosition;
    private boolean shadowEnabled;
    private boolean occlusionEnabled;
    private boolean debugEnabled;

    /**
     * The defaults come out as displayMode 2, placementMode 1, trackingMode 2, lightMode 2,
     * arOption 2 and arPosition 1, with shadow, occlusion and debug all off; each number is taken
     * from the holder named on its own line.
     */
    public ArConfig() {
        displayMode = ArOption.DEFAULT;
        placementMode = DisplayMode.OVERLAY;
        trackingMode = TrackingMode.WORLD;
        lightMode = LightMode.ESTIMATED;
        arOption = PlacementMode.ANY;
        arPosition = ArPosition.BOTTOM;
        shadowEnabled = false;
        occlusionEnabled = false;
        debugEnabled = false;
    }

    /**
     * Each holder is a final class of int constants numbered from 1 with a protected constructor,
     * so it serves only as a namespace for codes.
     */
    public static final class ArPosition {
        public static final int BOTTOM = 1;
        public static final int TOP = 2;

        protected ArPosition() {
        }
    }

    public static final class PlacementMode {
        public static final int PLANE = 1;
        public static final int ANY = 2;

        protected PlacementMode() {
        }
    }

    public static final class LightMode {
        public static final int NONE = 1;
        public static final int ESTIMATED = 2;

        protected LightMode() {
        }
    }

    public static final class TrackingMode {
        public static final int IMAGE = 1;
        public static final int WORLD = 2;

        protected TrackingMode() {
        }
    }

    public static final class DisplayMode {
        public static final int OVERLAY = 1;
        public static final int FULLSCREEN = 2;

        protected DisplayMode() {
        }
    }

    /**
     * ArOption is the only holder with four codes; DEBUG and ALL go past the two-value range of
     * the others.
     */
    public static final class ArOption {
        public static final int NONE = 1;
        public static final int DEFAULT = 2;
        public static final int DEBUG = 3;
        public static final int ALL = 4;

        protected ArOption() {
        }
    }
}
