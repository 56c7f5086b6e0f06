/*
 * Shows a Google map for one dashboard screen and moves the camera to follow the current position
 * according to a tracking mode. The mode is kept in trackingMode and copied to
 * Service_Pack.mapTrackingMode, and the last camera position is kept in
 * Service_Pack.cameraPosition, so a new instance opens where the last one stopped. onMapReady
 * attaches the listeners: location updates call moveCameraTo and can add a coloured marker, the
 * my-location button moves through the modes, and a pan beyond a small tolerance drops tracking to
 * mode 1. onResume loads the marker colour scale for the chosen gauge, and taps open the next
 * screen or a menu.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback {
    /**
     * Compass heading adjusted for screen rotation; used as the camera bearing in mode 3.
     */
    private float heading = 0f;
    /**
     * -1 means no tilt is saved; it holds the tilt from the moment mode 3 changed to mode 4, so
     * that going back to mode 3 can bring it back.
     */
    private float savedTilt = -1f;
    private Display display = null;
    /**
     * Indexes modeLabels: 0 not yet set, 1 no tracking, 2 and 4 north up, 3 heading up.
     */
    private int trackingMode = 0;
    private View mapView = null;
    private GoogleMap map = null;
    /**
     * Gauge value range from GaugeConfig; rangeSpan is always the absolute difference between the
     * two, set in onResume.
     */
    private int rangeLow, rangeHigh, rangeSpan;
    private float hueRange;

    /**
     * These defaults are replaced by the values loaded in onResume.
     */
    public MapFragment() {
        trackingMode = 0;
        mapView = null;
        map = null;
        screenNum = 0;
        rangeLow = 0;
        rangeHigh = 0;
        rangeSpan = 0;
        hueStart = 0f;     //RED
        hueEnd = 180;      //AQUA
        defaultHue = 240f; //BLUE
        hueRange = 0f;
    }

    private int screenNum = 0;
    private final int[] modeLabels = new int[]{
            R.string.map_no_gps_location,
            R.string.map_no_tracking,
            R.string.map_tracking_north_1,
            R.string.map_tracking_heading_up,
            R.string.map_tracking_north_2
    };
    /**
     * A tap moves to the next screen only when paging is not locked and there is more than one
     * screen; the current activity is then finished so that it is replaced.
     */
    private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        public void onMapClick(LatLng position) {
            if (!Service_Pack.pageLock) {
                if (Service_Pack.getScreenCount() > 1) {
                    Intent screen_intent = new Intent(getActivity().getApplicationContext(), Service_Pack.selectScreenClass());
                    startActivity(screen_intent);
                    getActivity().finish();
                }
            }
        }
    };

    private GoogleMap.OnMapLongClickListener mapLongClickListener = new GoogleMap.OnMapLongClickListener() {
        public void onMapLongClick(LatLng position) {
            boolean menuShown = false;

            // Index of the first empty meter slot on this screen, or -1 when every slot is filled.
            int meterInx = -1;
            for (int i = 0; i < DialTheme.slots[screenNum].length; i++) {
                if (DialTheme.slots[screenNum][i] == null) {
                    meterInx = i;
                    break;
                }
            }

            if (meterInx >= 0) {
                WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                int screenWidth, screenHeight;
                //noinspection deprecation
                screenWidth = display.getWidth();
                //noinspection deprecation
                screenHeight = display.getHeight();

                Intent menu_intent = null;
                // The new meter is a square half the shorter side long, at least 160 pixels,
                // centred on the screen; for 1080 by 1920 this gives w 540, x 270 and y 690.
                int w = ((screenWidth > screenHeight) ? (screenHeight / 2) : (screenWidth / 2));
                if (w < 160) w = 160;

                int x = screenWidth / 2 - w / 2;
                int y = screenHeight / 2 - w / 2;

                // Only a square larger than the screen, as in the 160 minimum on a very small
                // display, gives a negative origin, which is then clamped to 0.
                if (x < 0) x = 0;
                if (y < 0) y = 0;

                menu_intent = new Intent(getActivity().getApplicationContext(), Menu_Main2.class);
                menu_intent.putExtra("screen_num", screenNum);
                menu_intent.putExtra("meter_layout_num", screenNum);
                menu_intent.putExtra("meter_layout_inx", meterInx);
                menu_intent.putExtra("meter_x", x);
                menu_intent.putExtra("meter_y", y);
                menu_intent.putExtra("meter_w", w);
                menu_intent.putExtra("meter_h", w);
                menu_intent.putExtra("meter_mode", 0);
                menu_intent.putExtra("screen_width", screenWidth);

                // Despite its name, the flag is true when any filled slot has kind 3; item 22 is
                // added to the menu only when none does.
                boolean emptySlotExists = false;
                for (int i = 0; i < DialTheme.slots[screenNum].length; i++) {
                    if (DialTheme.slots[screenNum][i] != null && DialTheme.slots[screenNum][i].kind == 3) {
                        emptySlotExists = true;
                        break;
                    }
                }

                String menu_id = "23,25,27,28,30,15,16,17";

                if (!emptySlotExists) {
                    menu_id += "," + 22;
                }

                menu_id += ",24";

                menu_intent.putExtra("menu_id", menu_id);
                startActivity(menu_intent);
                menuShown = true;
            }

            // When no slot is free, a different item list is shown without any meter position
            // extras.
            if (!menuShown) {
                Intent menu_intent = new Intent(getActivity().getApplicationContext(), Menu_Main2.class);
                menu_intent.putExtra("screen_num", screenNum);

                String menu_id = "23,25,27,28,30,2,3,4,5,6,7,8,9,10,26,11";

                menu_intent.putExtra("menu_id", menu_id);
                startActivity(menu_intent);
            }
        }
    };
    /**
     * Gauge index whose value colours the markers; -1 turns markers off in addPositionMarker.
     */
    private int menuIndex = -1;
    private float hueStart, hueEnd, defaultHue;
    private GoogleMap.OnMyLocationButtonClickListener myLocationButtonListener = new GoogleMap.OnMyLocationButtonClickListener() {

        @Override
        public boolean onMyLocationButtonClick() {
            // Without a location the button only shows a toast and leaves the mode unchanged.
            if (currentLocation() == null) {
                try {
                    Service_Pack.showToast(getString(R.string.map_no_gps_location), Toast.LENGTH_SHORT);
                } catch (Exception ignored) {
                }
            } else {
                // Cycles 1 to 2, 2 or 4 to 3, and 3 to 4; mode 0 is left as it is. Leaving mode 3
                // saves the tilt, because mode 4 sets the tilt to zero.
                switch (trackingMode) {
                    case 1:
                        trackingMode = 2;
                        Service_Pack.mapTrackingMode = 2;
                        break;

                    case 2:
                    case 4:
                        trackingMode = 3;
                        Service_Pack.mapTrackingMode = 3;
                        break;

                    case 3:
                        trackingMode = 4;
                        Service_Pack.mapTrackingMode = 4;
                        savedTilt = map.getCameraPosition().tilt;
                        break;
                }
                try {
                    Service_Pack.showToast(getString(modeLabels[trackingMode]), Toast.LENGTH_SHORT);
                } catch (Exception ignored) {
                }

                // Passing null makes moveCameraTo look up the current location itself.
                moveCameraTo(null);
            }
            // Returning true replaces the map's own my-location button behaviour with this
            // handler.
            return true;
        }
    };

    private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {
            // moveCameraTo writes Service_Pack.cameraPosition before it moves the camera, so moves
            // made by tracking show nearly no change here, and only a pan by the user goes beyond
            // the tolerance.
            if (map != null && Service_Pack.cameraPosition != null) {
                double changeLatitude = Math.abs(Service_Pack.cameraPosition.target.latitude - position.target.latitude);
                double changeLongitude = Math.abs(Service_Pack.cameraPosition.target.longitude - position.target.longitude);

                try {
                    // The longitude tolerance widens toward the poles
                    if (changeLatitude > 9e-05 || changeLongitude > 90.0 / (90.0 - Math.abs(Service_Pack.cameraPosition.target.latitude)) * 9e-05) {
                        if (trackingMode != 0 && trackingMode != 1) {
                            trackingMode = 1;
                            Service_Pack.mapTrackingMode = 1;
                            Service_Pack.showToast(getString(modeLabels[trackingMode]), Toast.LENGTH_SHORT);

                        }
                    }
                } catch (Exception ignore) {
                }

                // Each camera change is stored, so the next check compares against the latest
                // position and a new instance starts from it.
                Service_Pack.cameraPosition = position;
            }
        }
    };

    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {

        @Override
        public void onMyLocationChange(Location location) {
            if (location != null) {
                LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                moveCameraTo(position);

                // Markers are left only when tracking is turned on for this screen, which makes a
                // trail of coloured points.
                if (GaugeTable.displayOptions[screenNum].trackingEnabled) {
                    addPositionMarker(position);
                }
            }
        }
    };

    /**
     * Uses the map's own location first, then the shared coordinates; a shared position is used
     * only when both latitude and longitude are non-zero, and otherwise null is returned.
     */
    private LatLng currentLocation() {
        LatLng position = null;
        if (map != null) {
            Location location = map.getMyLocation();
            if (location != null) {
                position = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }

        if (position == null && Service_Pack.latitude != 0d && Service_Pack.longitude != 0d) {
            position = new LatLng(Service_Pack.latitude, Service_Pack.longitude);
        }

        return position;
    }

    /**
     * The screen number goes into the fragment arguments, so onCreate can read it back again when
     * the fragment is recreated.
     */
    static final MapFragment newInstance(int screenNum) {
        MapFragment f = new MapFragment();

        Bundle args = new Bundle(1);
        args.putInt("screen_num", screenNum);
        f.setArguments(args);

        return f;
    }

    /**
     * Does nothing until onResume has set a gauge index and the map exists.
     */
    private void addPositionMarker(LatLng position) {
        if (map != null && position != null && menuIndex != -1) {
            float infoHue = -1f;
            int value = GaugeTable.gauges[menuIndex].rawValue;

            // For these gauge indexes a negative reading gets defaultHue and not a hue from the
            // scale.
            switch (menuIndex) {
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                    if (value < 0) {
                        value = rangeHigh;
                        infoHue = defaultHue;
                    }
                    break;
            }

            if (value > rangeHigh) {
                value = rangeHigh;
            }

            if (infoHue < 0f) {
                if (value < rangeLow) {
                    value = rangeLow;
                }
                // Maps the value linearly onto the hue range; with range 0 to 100 and hues 0 to
                // 180, a value of 50 gives hue 90.
                infoHue = (float) (value - rangeLow) / (float) rangeSpan * hueRange + hueStart;
            }

            String snippet = getString(GaugeTable.gauges[menuIndex].nameResId) + " (" + getString(GaugeTable.gauges[menuIndex].unitResId) + ")";
            String title = GaugeTable.gauges[menuIndex].text;

            // A missing or empty gauge text is shown as four dashes, so that the marker title is
            // never blank.
            if (title == null || title.equals("") || title.length() < 1) {
                title = "----";
            }

            map.addMarker(new MarkerOptions().position(position).title(title).snippet(snippet).icon(BitmapDescriptorFactory.defaultMarker(infoHue)).draggable(false));
        }
    }

    private void moveCameraTo(LatLng position) {
        if (map != null) {
            if (position == null) {
                position = currentLocation();
            }
            if (position != null) {
                // Turns the compass heading into a screen-relative bearing; for example a heading
                // of 300 with ROTATION_90 becomes 390 % 360, which is 30.
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        heading = Service_Pack.heading;
                        break;
                    case Surface.ROTATION_90:
                        heading = (Service_Pack.heading + 90f) % 360f;
                        break;
                    case Surface.ROTATION_180:
                        heading = (Service_Pack.heading + 180f) % 360f;
                        break;
                    case Surface.ROTATION_270:
                        heading = (Service_Pack.heading + 270f) % 360f;
                        break;
                }

                // Mode 0 only takes the saved mode and shows its label, mode 1 leaves the camera
                // alone, and the other modes centre the camera while keeping the current zoom.
                switch (trackingMode) {
                    case 0:
                        trackingMode = Service_Pack.mapTrackingMode;
                        try {
                            Service_Pack.showToast(getString(modeLabels[trackingMode]), Toast.LENGTH_SHORT);
                        } catch (Exception ignored) {
                        }
                        break;
                    case 1:
                        break;
                    case 3:
                        // Mode 3 keeps using the saved tilt until the camera reports that tilt,
                        // after which the saved value is cleared and the live tilt is used.
                        if (savedTilt != -1f) {
                            if (savedTilt != map.getCameraPosition().tilt) {
                                Service_Pack.cameraPosition = CameraPosition.builder().target(position).zoom(map.getCameraPosition().zoom).bearing(heading).tilt(savedTilt).build();
                            } else {
                                savedTilt = -1f;
                            }
                        }
                        if (savedTilt == -1f) {
                            Service_Pack.cameraPosition = CameraPosition.builder().target(position).zoom(map.getCameraPosition().zoom).bearing(heading).tilt(map.getCameraPosition().tilt).build();
                        }
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(Service_Pack.cameraPosition));
                        break;
                    case 2:
                    case 4:
                        // North-up modes set the bearing to 0; mode 4 also flattens the tilt to 0.
                        Service_Pack.cameraPosition = CameraPosition.builder().target(position).zoom(map.getCameraPosition().zoom).bearing(0f).tilt(trackingMode == 4 ? 0f : map.getCameraPosition().tilt).build();
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(Service_Pack.cameraPosition));
                        break;
                }
            }
        }
    }

    /**
     * Applies changed display options to a live map; turning tracking off clears the marker trail.
     */
    void applyMapSettings() {
        if (map != null) {
            map.setMapType(GaugeTable.displayOptions[screenNum].mapType);
            map.setTrafficEnabled(GaugeTable.displayOptions[screenNum].trafficEnabled);

            if (!GaugeTable.displayOptions[screenNum].trackingEnabled) {
                map.clear();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // The display is read here because moveCameraTo needs its rotation, and onAttach runs
        // before the map can report a location.
        display = windowManager.getDefaultDisplay();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenNum = getArguments().getInt("screen_num", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing map view that still has a parent is detached and reused, so the map and its
        // state survive a new view pass.
        if (mapView != null) {
            ViewGroup parent = (ViewGroup) mapView.getParent();
            if (parent != null) {
                parent.removeView(mapView);
                return mapView;
            }
        }
        container.removeAllViewsInLayout();

        mapView = super.onCreateView(inflater, container, savedInstanceState);
        // If getMapAsync throws, a fallback no_map layout is shown and map stays null, so every
        // method that needs the map skips its work.
        try {
            getMapAsync(this); // sets map
        } catch (Exception e) {
            map = null;
            mapView = (View) inflater.inflate(R.layout.no_map, container, false);
        }

        return mapView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            ((ViewGroup) mapView).removeAllViewsInLayout();
            ((ViewGroup) mapView).removeAllViews();
        }
        // Clearing and nulling both fields makes a later onCreateView build a new map view and not
        // reuse this one.
        if (map != null) {
            map.clear();
            map = null;
        }
        if (mapView != null) {
            ViewGroup parent = (ViewGroup) mapView.getParent();
            if (parent != null) {
                parent.removeView(mapView);
            }
            mapView = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        if (map != null) {
            MapsInitializer.initialize(getActivity().getApplicationContext());
            map.setMapType(GaugeTable.displayOptions[screenNum].mapType);
            map.setTrafficEnabled(GaugeTable.displayOptions[screenNum].trafficEnabled);
            try {
                // Enabling the location layer can throw when the location permission is missing; a
                // toast is shown then and the rest of the setup still runs.
                map.setMyLocationEnabled(true);
            } catch (Exception e) {
                Service_Pack.showToast(getString(R.string.map_permission_toast), Toast.LENGTH_LONG);
            }
            map.setOnMapClickListener(mapClickListener);
            map.setOnMapLongClickListener(mapLongClickListener);
            map.setOnMyLocationButtonClickListener(myLocationButtonListener);
            map.setOnCameraChangeListener(cameraChangeListener);
            map.setOnMyLocationChangeListener(myLocationChangeListener);

            UiSettings settings = map.getUiSettings();
            settings.setZoomControlsEnabled(true);
            settings.setCompassEnabled(true);
            settings.setMyLocationButtonEnabled(true);
            settings.setScrollGesturesEnabled(true);
            settings.setZoomGesturesEnabled(true);
            settings.setTiltGesturesEnabled(true);
            settings.setRotateGesturesEnabled(true);
            settings.setAllGesturesEnabled(true);

            // A fixed starting position, at zoom 18 and tilt 45, is used only the first time;
            // later instances restore the shared last position.
            if (Service_Pack.cameraPosition == null) {
                Service_Pack.cameraPosition = CameraPosition.builder().target(new LatLng(40.7790121, -73.9622603)).zoom(18.0f).bearing(0.0f).tilt(45.0f).build();
            }
            map.moveCamera(CameraUpdateFactory.newCameraPosition(Service_Pack.cameraPosition));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Markers coloured for another gauge are removed when the gauge choice has changed.
        if (map != null && GaugeTable.displayOptions[screenNum].markerInfo != menuIndex) {
            map.clear(); // Remove polylines, markers, and other objects
        }
        menuIndex = GaugeTable.displayOptions[screenNum].markerInfo;
        GaugeConfig gc = new GaugeConfig(menuIndex);
        rangeLow = gc.offset;
        rangeHigh = gc.range;
        // The span is kept positive whichever bound is larger, for use as the divisor in the hue
        // formula.
        if (rangeLow < rangeHigh) {
            rangeSpan = rangeHigh - rangeLow;
        } else {
            rangeSpan = rangeLow - rangeHigh;
        }
        hueStart = gc.startAngle;
        hueEnd = gc.endAngle;
        // The sweep angle field is used as the hue for readings that have no value on the scale.
        defaultHue = gc.sweepAngle;
        hueRange = hueEnd - hueStart;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
