/*
 * Saves and restores the app's settings in the private "nenpi" SharedPreferences by copying fields
 * of the shared static holders Service_Pack, GaugeTable and DialTheme. It also manages a workspace
 * folder on external storage that holds an XML config, CSV logs, drive records and error dumps,
 * and it runs a license check whose outcome is cached in that same preference file. findStorageDir
 * must set baseDir before any workspace, config or log method runs, because they build their paths
 * from it. validateConfig streams the XML config through applyConfigEntry, which relies on the
 * index left by earlier "screen", "info" or "meter" tags to know which entry later tags change. An
 * accelerometer listener copies readings into Service_Pack.
 */
package com.welteza.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.Xml;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

///////////////////////////////////////////////////////////////////////////////////////////////////
//      ファイル アクセス/設定保存/各種処理のクラス
///////////////////////////////////////////////////////////////////////////////////////////////////

class DeviceConnection
{
    //-----------------------------------------------------------------------------
    // コンストラクタ
    //-----------------------------------------------------------------------------
    DeviceConnection(Context cxt) {
        // The context is stored first because every resource lookup below needs it. The three
        // encodings read here are only defaults: applyConfigEntry replaces them when the config
        // file names another charset.
        context = cxt;

        // XML ファイルの文字列エンコード取得
        xmlEncoding = context.getString(R.string.xml_file_encoding);
        // ログファイルの文字列エンコード取得
        logEncoding = context.getString(R.string.log_file_encoding);
        // 走行記録ファイルの文字列エンコード取得
        driveRecordEncoding = context.getString(R.string.drive_record_file_encoding);

        // ライセンスチェック対象かどうかの判定
        isGenuine = !(context.getPackageName().contains(new String(ObdConfig.tagBytes)));

        // isGenuine is true only when the package name does not contain the text built from
        // ObdConfig.tagBytes. Only then is a checker built. Any failure while building it is
        // swallowed, which leaves licenseChecker null so that checkLicense and releaseLicense do
        // nothing.
        if (isGenuine) {
            try {
                // The device's ANDROID_ID, the package name and ObdConfig.digestBytes together key
                // the cipher that ServerManagedPolicy applies to the license data it stores, so
                // that stored data is bound to this device and package.
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // One callback instance is kept for the checker's lifetime and passed again on
                // every checkLicense call.
                licenseCallback = new LicenseCallback();
                // The string built from ObdConfig.encodedKeyA is handed to LicenseChecker as the
                // key it verifies server responses with.
                licenseChecker = new LicenseChecker(context, new ServerManagedPolicy(context,
                        new AESObfuscator(ObdConfig.digestBytes, context.getPackageName(), deviceId)),
                        new String(ObdConfig.encodedKeyA));
            } catch (Exception e) {
            }
        }
    }
    /**
     * Application or activity context; used for preferences, assets, files, resources and system
     * services throughout the class.
     */
    private Context context;
    /**
     * Root folder of the workspace. It stays null until findStorageDir succeeds, and
     * findStorageDir resets it to null when no candidate is writable. writeErrorLog is the only
     * method here that checks it for null before building paths.
     */
    String baseDir = null;

    // ログファイル
    private File logFile = null;

    // ファイル文字列エンコード
    private String xmlEncoding = "UTF-8";
    /**
     * Charset used by createLogFile and appendLogLine. It can be replaced by a "log_file_encoding"
     * entry in the config file.
     */
    private String logEncoding = "UTF-8";
    /**
     * Charset used when writing drive_record.csv. It can be replaced by a
     * "drive_record_file_encoding" config entry.
     */
    private String driveRecordEncoding = "UTF-8";

    // ライセンスコールバック
    private LicenseCheckerCallback licenseCallback = null;
    // ライセンスチェッカー
    private LicenseChecker licenseChecker = null;

    // ライセンスチェック対象の場合は true
    final boolean isGenuine;

    /**
     * Set by the "info" and "meter" tags to a value from 0 to 55; every per-gauge config tag after
     * that applies to this index. Its initial value of -1 makes those tags fail until an index tag
     * is seen, and validateConfig does not reset it between files.
     */
    int currentInfoIndex = -1;    // 設定中の情報グループインデックス
    /**
     * Set by the "screen" tag to a value from 0 to 6; the background, layout and design tags that
     * follow apply to this colour scheme. It stays -1, and those tags are rejected, until a
     * "screen" tag is seen.
     */
    int currentScreen = -1;       // 設定中の画面番号

    // 加速度センサー
    Sensor accelerometer = null;
    /**
     * Kept so stopAccelerometer can unregister the same listener later; both sensor fields are
     * cleared again on stop.
     */
    SensorManager sensorManager = null;


    //-----------------------------------------------------------------------------
    // ストア インストール判定
    //-----------------------------------------------------------------------------
    private boolean isInstalledFromStore() {
        // Used only by getLicenseState to allow the short grace state right after a store install.
        PackageManager packageManager = context.getPackageManager();
        // The installer name is null for an app that no package installer recorded, for example
        // one pushed directly onto the device.
        String installerPackageName = packageManager.getInstallerPackageName(context.getPackageName());
        // Only these two installer package names count as the store; any other installer, or none,
        // gives false.
        return installerPackageName != null
                && (installerPackageName.equals("com.android.vending") || installerPackageName.equals("com.google.android.feedback"));
    }


    //-----------------------------------------------------------------------------
    // 番号取得 jar のロード・呼び出し
    //-----------------------------------------------------------------------------
    private String loadBangouJar() {
        // Returns the string that the bundled jar's entry method produces, or null when any step
        // fails. getObdType is the only caller and treats null as "OBD2".
        String result = null;
        // The jar lives in the app's private files dir; DexClassLoader loads from there, and
        // deleteBangouJar removes the same path.
        File jarFile = new File(context.getFilesDir().getAbsolutePath() + "/obd_bangou_shutoku.jar");
        // The asset is copied only when the file is absent, so later calls reuse the copy already
        // on disk until deleteBangouJar removes it.
        if (!jarFile.exists()) {
            InputStream srcStream = null;
            OutputStream dstStream = null;
            try {
                // The jar ships as an app asset and is streamed into private storage because the
                // class loader below needs a real file path.
                srcStream = context.getAssets().open("obd_bangou_shutoku.jar");
                // Mode 0 is Context.MODE_PRIVATE, so only this app can read the copied file.
                dstStream = context.openFileOutput("obd_bangou_shutoku.jar", 0);
                int length;
                byte[] buffer = new byte[1024];
                // read() returns -1 at the end of the stream, which ends the loop; each chunk of
                // up to 1024 bytes is written as it arrives.
                while ((length = srcStream.read(buffer)) > -1) {
                    dstStream.write(buffer, 0, length);
                }
            } catch (Exception e) {
            } finally {
                // Both streams are closed separately so that a failure closing one still lets the
                // other close; errors here are ignored.
                try { if (srcStream != null) srcStream.close(); } catch (Exception e) {}
                try { if (dstStream != null) dstStream.close(); } catch (Exception e) {}
            }
        }

        // Any problem in this block, such as a missing class, a missing method or a result that is
        // not a String, is swallowed and leaves result null.
        try {
            // The files dir doubles as the folder for the loader's optimized output, and the
            // system class loader is the parent that resolves framework classes.
            Class<?> bangouShutokuClass = new DexClassLoader(
                    jarFile.getAbsolutePath(),
                    jarFile.getParentFile().getAbsolutePath(),
                    null,
                    ClassLoader.getSystemClassLoader()
            ).loadClass("jp.lorvinor.nenpi_bangou.OBD_Bangou_Shutoku");
            // The method is looked up by name with a single Context parameter, so its signature in
            // the jar must match exactly.
            Method method = bangouShutokuClass.getMethod("obdBangouShutoku", Context.class);
            // A fresh instance is made on each call, which needs a public no-argument constructor;
            // the return value is cast directly to String.
            result = (String) method.invoke(bangouShutokuClass.newInstance(), context);
        } catch (Exception e) {
        }

        // Null here means either that the copy or load failed or that the jar itself returned
        // null.
        return result;
    }


    //-----------------------------------------------------------------------------
    // 設定データ削除
    //-----------------------------------------------------------------------------
    void clearPreferences()
    {
        // Removing CHECK_STR makes the next loadSettings treat the app as freshly installed, which
        // writes the marker again, resets OBD2_ECU_VIN to -1 and drops the stored meter layouts.
        // Trip totals, units and the other saveSettings keys are not removed here.
        SharedPreferences preferences = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("CHECK_STR");
        editor.remove("LAST_SCREEN");
        editor.remove("APP_AUTO_START");
        editor.remove("APP_AUTO_STOP");
        editor.remove("APP_AUTO_CRANKING_SEC");
        editor.remove("BT_AUTO_ON");
        editor.remove("BT_AUTO_OFF");
        // The per-dial colour and filter keys are suffixed with an index from 0 to 55, the same
        // range that loadSettings reads and that applyConfigEntry accepts for "info" and "meter".
        for (int i = 0; i < 56; ++i) {
            editor.remove("DIAL_METER_HAND_COLOR_" + i);
            editor.remove("DIAL_METER_GRADUATION_COLOR_" + i);
            editor.remove("DIAL_METER_GRADUATION_VALUE_FONT_COLOR_" + i);
            editor.remove("DIAL_METER_INFO_FONT_COLOR_" + i);
            editor.remove("DIAL_METER_NUMBER_FONT_COLOR_" + i);
            editor.remove("DIAL_METER_UNIT_FONT_COLOR_" + i);
            editor.remove("DIAL_METER_BACK_COLOR1_" + i);
            editor.remove("DIAL_METER_BACK_COLOR2_" + i);
            editor.remove("DIAL_METER_ARC_COLOR_" + i);
            editor.remove("DIAL_METER_AXIS_COLOR_" + i);
            // Removing the brightness key matters most: loadSettings uses it as the presence
            // marker for the whole set, so without it the dial style is left as it is in memory.
            editor.remove("DIAL_METER_BRIGHTNESS_" + i);
            editor.remove("DIAL_METER_CONTRAST_" + i);
            editor.remove("DIAL_METER_SATURATION_" + i);
            editor.remove("DIAL_METER_HUE_" + i);
            editor.remove("DIAL_METER_RED_" + i);
            editor.remove("DIAL_METER_GREEN_" + i);
            editor.remove("DIAL_METER_BLUE_" + i);
            editor.remove("DIAL_METER_ALPHA_" + i);
        }
        // As with the dials, WINDOW_FRAME_BRIGHTNESS is the marker that loadSettings checks before
        // it restores the window-frame colour filter.
        editor.remove("WINDOW_FRAME_BRIGHTNESS");
        editor.remove("WINDOW_FRAME_CONTRAST");
        editor.remove("WINDOW_FRAME_SATURATION");
        editor.remove("WINDOW_FRAME_HUE");
        editor.remove("WINDOW_FRAME_RED");
        editor.remove("WINDOW_FRAME_GREEN");
        editor.remove("WINDOW_FRAME_BLUE");
        editor.remove("WINDOW_FRAME_ALPHA");
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a loadSettings call made right after already sees the removals.
        editor.apply();
    }


    //-----------------------------------------------------------------------------
    // 設定データ保存（旅程データ）
    //-----------------------------------------------------------------------------
    synchronized void saveTripTotals()
    {
        // Synchronized on this instance so that two threads saving totals at the same moment do
        // not interleave their editors. loadSettings reads these four keys back with getLong.
        SharedPreferences preferences = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The (long) casts store whole values only; if these fields hold fractions, 12.9 would be
        // saved as 12.
        editor.putLong("TRIP_FUEL", (long) Service_Pack.tripFuel);
        editor.putLong("TRIP_DIST", (long) Service_Pack.tripDistance);
        editor.putLong("TOTAL_FUEL", (long) Service_Pack.totalFuel);
        editor.putLong("TOTAL_DIST", (long) Service_Pack.totalDistance);
        editor.apply();
    }


    //-----------------------------------------------------------------------------
    // 設定データ保存（地図）
    //-----------------------------------------------------------------------------
    void saveMapState()
    {
        // Stores the last map camera and the map option of each screen; loadSettings rebuilds
        // Service_Pack.cameraPosition and the GaugeTable options from these keys.
        CameraPosition cameraPosition;

        SharedPreferences preferences = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        cameraPosition = Service_Pack.cameraPosition;
        // With no camera yet, the previous MAP_LAST_* keys, including the tracking mode, stay as
        // they were, while the per-screen map options below are still written.
        if (cameraPosition != null) {
            // Coordinates are narrowed from double to float, which keeps about seven significant
            // digits, enough for roughly metre-level position at typical latitudes.
            editor.putFloat("MAP_LAST_LATITUDE", (float)cameraPosition.target.latitude);
            editor.putFloat("MAP_LAST_LONGITUDE", (float)Service_Pack.cameraPosition.target.longitude);
            editor.putFloat("MAP_LAST_ZOOM", Service_Pack.cameraPosition.zoom);
            editor.putFloat("MAP_LAST_BEARING", Service_Pack.cameraPosition.bearing);
            editor.putFloat("MAP_LAST_TILT", Service_Pack.cameraPosition.tilt);
            editor.putInt("MAP_LAST_MODE", Service_Pack.mapTrackingMode);
        }
        // Screens are numbered 1 to 6 here and in loadSettings, which passes the same serialized
        // form back to GaugeTable.deserializeOption.
        editor.putString("SCREEN_1_MAP", GaugeTable.serializeOption(1));
        editor.putString("SCREEN_2_MAP", GaugeTable.serializeOption(2));
        editor.putString("SCREEN_3_MAP", GaugeTable.serializeOption(3));
        editor.putString("SCREEN_4_MAP", GaugeTable.serializeOption(4));
        editor.putString("SCREEN_5_MAP", GaugeTable.serializeOption(5));
        editor.putString("SCREEN_6_MAP", GaugeTable.serializeOption(6));
        editor.apply();
    }


    //-----------------------------------------------------------------------------
    // 設定データ保存（メーターグループ）
    //-----------------------------------------------------------------------------
    void saveScreenMeters()
    {
        // Stores each screen's meter layout as one flat comma-separated string that
        // DialTheme.parseSlots reads back in loadSettings.
        String str;
        // Entry 0 is unused because screens are numbered 1 to 6, which lets the screen number
        // index the array directly.
        String[] keys = new String[] {
            null,
            "SCREEN_1_METER",
            "SCREEN_2_METER",
            "SCREEN_3_METER",
            "SCREEN_4_METER",
            "SCREEN_5_METER",
            "SCREEN_6_METER"
        };

        SharedPreferences preferences = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The loop covers screens 1 to 6 only; DialTheme.slots is expected to have at least 7
        // rows.
        for (int screen = 1; screen < 7; ++screen) {
            str = "";
            // Null slots are skipped, so the stored list is packed and a slot's position in it can
            // differ from its array index.
            for (int i = 0; i < DialTheme.slots[screen].length; ++i) {
                if (DialTheme.slots[screen][i] != null) {
                    // Each meter contributes eight values, each followed by a comma, in the order
                    // that loadSettings' defaults also use. For example, kind 0 for info 2 at 0,0,
                    // sized 540 by 540, mode 0, screen width 1080 gives "0,2,0,0,540,540,0,1080,".
                    str += DialTheme.slots[screen][i].kind + ","
                        + DialTheme.slots[screen][i].infoNum + ","
                        + DialTheme.slots[screen][i].left + ","
                        + DialTheme.slots[screen][i].top + ","
                        + DialTheme.slots[screen][i].width + ","
                        + DialTheme.slots[screen][i].height + ","
                        + DialTheme.slots[screen][i].mode + ","
                        + DialTheme.slots[screen][i].screenWidth + ",";
                }
            }
            // The trailing comma is cut off. A screen with no meters keeps "", and that empty
            // string is saved, so loadSettings then gets "" instead of its built-in default
            // layout.
            if (str.length() >= 2) {
                str = str.substring(0, str.length() - 1);
            }
            editor.putString(keys[screen], str);
        }
        editor.apply();
    }


    //-----------------------------------------------------------------------------
    // 設定データ保存
    //-----------------------------------------------------------------------------
    void saveSettings()
    {
        // Every key written here is read back by loadSettings under the same name; a key added in
        // one place needs to be added in the other.
        SharedPreferences preferences = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("UNIT_DIST", Service_Pack.unitDistance);
        editor.putInt("UNIT_FUEL", Service_Pack.unitFuel);
        editor.putInt("UNIT_FC_CAL", Service_Pack.unitFuelConsumption);
        editor.putInt("UNIT_TEMP", Service_Pack.unitTemp);
        editor.putInt("UNIT_GEE", Service_Pack.unitGee);
        editor.putInt("UNIT_COST", Service_Pack.unitCost);
        editor.putInt("FONT_SIZE", Service_Pack.fontSize);
        editor.putInt("FUEL_COST", Service_Pack.fuelPriceCents);
        editor.putInt("AT_INIT_MODE", Service_Pack.vehicleType);
        editor.putInt("DRIVE_COUNT", Service_Pack.driveCount);
        editor.putInt("FC_ADJ_DIST", Service_Pack.distanceFactor);
        editor.putInt("FC_ADJ_FUEL", Service_Pack.fuelFactor);
        // Each screen's info group is serialized by Service_Pack and parsed back in loadSettings
        // with parsePidGroup for the same screen number.
        editor.putString("SCREEN_1_INFO", Service_Pack.serializePidGroup(1));
        editor.putString("SCREEN_2_INFO", Service_Pack.serializePidGroup(2));
        editor.putString("SCREEN_3_INFO", Service_Pack.serializePidGroup(3));
        editor.putString("SCREEN_4_INFO", Service_Pack.serializePidGroup(4));
        editor.putString("SCREEN_5_INFO", Service_Pack.serializePidGroup(5));
        editor.putString("SCREEN_6_INFO", Service_Pack.serializePidGroup(6));
        editor.putString("INFO_GRAPH", Service_Pack.serializeChannelMaps());
        editor.putString("ALARM_INFO", Service_Pack.serializeSelectedPids());
        editor.putInt("LOG_FORMAT", Service_Pack.logFormat);
        editor.putInt("LOG_CUS_CYCLE", Service_Pack.customIntervalMs);
        editor.putString("LOG_CUS_INFO", Service_Pack.customPidList);
        editor.putBoolean("LOG_AUTO_START", Service_Pack.logAutoStart);
        editor.putString("DRIVE_RECORD_INFO", Service_Pack.serializeExtraPids());
        // Seven design values, for colour schemes 0 to 6, joined by commas; loadSettings accepts
        // only 0 to 3 for each and ignores the rest.
        editor.putString("SCREEN_DESIGN",
                GaugeTable.colorSchemes[0].design + "," +
                        GaugeTable.colorSchemes[1].design + "," +
                        GaugeTable.colorSchemes[2].design + "," +
                        GaugeTable.colorSchemes[3].design + "," +
                        GaugeTable.colorSchemes[4].design + "," +
                        GaugeTable.colorSchemes[5].design + "," +
                        GaugeTable.colorSchemes[6].design
        );
        // A null userStorageDir is stored as a missing string, so loadSettings' null default
        // brings it back as null and findStorageDir falls back to automatic search.
        editor.putString("SD_CARD_DIR", Service_Pack.userStorageDir);
        editor.putString("BT_DEVICE", Service_Pack.selectedDevice);

        // Best and last drive values are cast to long like the trip totals, while the dates are
        // stored unchanged.
        editor.putLong("BEST_FUEL", (long) Service_Pack.bestDriveFuel);
        editor.putLong("BEST_DIST", (long) Service_Pack.bestDriveDistance);
        editor.putLong("BEST_DATE", Service_Pack.bestDriveDate);
        editor.putLong("LAST_FUEL", (long) Service_Pack.lastDriveFuel);
        editor.putLong("LAST_DIST", (long) Service_Pack.lastDriveDistance);
        editor.putLong("LAST_DATE", Service_Pack.lastDriveDate);
        editor.putBoolean("HUD_MODE", Service_Pack.hudMode);
        editor.putBoolean("PAGE_LOCK", Service_Pack.pageLock);
        editor.putBoolean("LAYOUT_LOCK", Service_Pack.layoutLock);
        // Index 0 is not saved; the page flags run from 1 to 6 like the screen numbers elsewhere.
        editor.putBoolean("USE_PAGE_1", Service_Pack.screenEnabled[1]);
        editor.putBoolean("USE_PAGE_2", Service_Pack.screenEnabled[2]);
        editor.putBoolean("USE_PAGE_3", Service_Pack.screenEnabled[3]);
        editor.putBoolean("USE_PAGE_4", Service_Pack.screenEnabled[4]);
        editor.putBoolean("USE_PAGE_5", Service_Pack.screenEnabled[5]);
        editor.putBoolean("USE_PAGE_6", Service_Pack.screenEnabled[6]);
        editor.apply();
    }


    //-----------------------------------------------------------------------------
    // 設定データ読み込み
    //-----------------------------------------------------------------------------
    void loadSettings()
    {
        // Fills Service_Pack, GaugeTable and DialTheme from the preferences, using built-in
        // defaults for every missing key. Service_Pack.displayWidth and displayHeight must be set
        // beforehand, because the default meter layouts are computed from them.
        String str;
        int meterSize;

        SharedPreferences preferences = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // 初回起動時の処理
        if (preferences.getString("CHECK_STR", "NO_DATA").equals("NO_DATA")) {
            // A missing CHECK_STR, with "NO_DATA" as the fallback, marks the first run. The marker
            // string is written, OBD2_ECU_VIN is set to -1, which getLicenseState reads as "not
            // checked yet", and the stored layouts are dropped so the defaults below apply.
            editor.putString("CHECK_STR", "YAMADA");
            editor.putLong("OBD2_ECU_VIN", -1L);
            editor.remove("SCREEN_1_METER");
            editor.remove("SCREEN_2_METER");
            editor.remove("SCREEN_3_METER");
            editor.remove("SCREEN_4_METER");
            editor.remove("SCREEN_5_METER");
            editor.remove("SCREEN_6_METER");
            editor.apply();

            // These run before the loads below, so they write whatever Service_Pack holds at this
            // moment as the first stored settings and totals.
            saveSettings();
            saveTripTotals();
        }

        // BUS_CLOSED フラグの取得と削除
        Service_Pack.ended = preferences.getBoolean("BUS_CLOSED", false);
        // The flag is removed right after it is read, so it is seen by one load only.
        editor.remove("BUS_CLOSED");
        editor.apply();

        // Each getInt or getLong supplies the default used when the key is absent; those defaults
        // are the values a fresh install starts from.
        Service_Pack.unitDistance = preferences.getInt("UNIT_DIST", 0);
        Service_Pack.unitFuel = preferences.getInt("UNIT_FUEL", 0);
        Service_Pack.unitFuelConsumption = preferences.getInt("UNIT_FC_CAL", 0);
        Service_Pack.unitTemp = preferences.getInt("UNIT_TEMP", 0);
        Service_Pack.unitGee = preferences.getInt("UNIT_GEE", 1);
        Service_Pack.unitCost = preferences.getInt("UNIT_COST", 0);
        Service_Pack.fontSize = preferences.getInt("FONT_SIZE", 3);
        Service_Pack.fuelPriceCents = preferences.getInt("FUEL_COST", 14500);
        Service_Pack.vehicleType = preferences.getInt("AT_INIT_MODE", 0);
        Service_Pack.driveCount = preferences.getInt("DRIVE_COUNT", 0);
        Service_Pack.distanceFactor = preferences.getInt("FC_ADJ_DIST", 1000000);
        Service_Pack.fuelFactor = preferences.getInt("FC_ADJ_FUEL", 1000000);


        Service_Pack.tripFuel = preferences.getLong("TRIP_FUEL", 0);
        Service_Pack.tripDistance = preferences.getLong("TRIP_DIST", 0);
        Service_Pack.totalFuel = preferences.getLong("TOTAL_FUEL", 0);
        Service_Pack.totalDistance = preferences.getLong("TOTAL_DIST", 0);
        Service_Pack.bestDriveFuel = preferences.getLong("BEST_FUEL", 0);
        Service_Pack.bestDriveDistance = preferences.getLong("BEST_DIST", 0);
        Service_Pack.bestDriveDate = preferences.getLong("BEST_DATE", -1);
        Service_Pack.lastDriveFuel = preferences.getLong("LAST_FUEL", 0);
        Service_Pack.lastDriveDistance = preferences.getLong("LAST_DIST", 0);
        Service_Pack.lastDriveDate = preferences.getLong("LAST_DATE", -1);
        // Null for both when never saved; findStorageDir and the device selection then use their
        // own fallbacks.
        Service_Pack.userStorageDir = preferences.getString("SD_CARD_DIR", null);
        Service_Pack.selectedDevice = preferences.getString("BT_DEVICE", null);


        // Every screen's info group falls back to the same default list "0,1,3,4,5".
        Service_Pack.parsePidGroup(1, preferences.getString("SCREEN_1_INFO", "0,1,3,4,5"));
        Service_Pack.parsePidGroup(2, preferences.getString("SCREEN_2_INFO", "0,1,3,4,5"));
        Service_Pack.parsePidGroup(3, preferences.getString("SCREEN_3_INFO", "0,1,3,4,5"));
        Service_Pack.parsePidGroup(4, preferences.getString("SCREEN_4_INFO", "0,1,3,4,5"));
        Service_Pack.parsePidGroup(5, preferences.getString("SCREEN_5_INFO", "0,1,3,4,5"));
        Service_Pack.parsePidGroup(6, preferences.getString("SCREEN_6_INFO", "0,1,3,4,5"));
        // The default for these keys is the current in-memory state serialized on the spot, so a
        // missing key parses back to what is already there and leaves it unchanged.
        Service_Pack.parseChannelMaps(preferences.getString("INFO_GRAPH", Service_Pack.serializeChannelMaps()));
        Service_Pack.parseSelectedPids(preferences.getString("ALARM_INFO", Service_Pack.serializeSelectedPids()));
        Service_Pack.logFormat = preferences.getInt("LOG_FORMAT", 0);
        Service_Pack.customIntervalMs = preferences.getInt("LOG_CUS_CYCLE", 1000);
        Service_Pack.customPidList = preferences.getString("LOG_CUS_INFO", "16,0,1,8");
        Service_Pack.logAutoStart = preferences.getBoolean("LOG_AUTO_START", false);
        Service_Pack.parseExtraPids(preferences.getString("DRIVE_RECORD_INFO", Service_Pack.serializeExtraPids()));

        // The default of seven 1s gives every colour scheme design 1.
        str = preferences.getString("SCREEN_DESIGN", "1,1,1,1,1,1,1");
        // Parsing is skipped for an empty stored string, leaving the designs as they are.
        if (str != null && !str.equals("") && str.length() > 0) {
            String[] strs = str.split(",");
            // Entries beyond the number of colour schemes are ignored, as are values outside 0 to
            // 3. For example, "1,2,9" sets schemes 0 and 1 to 1 and 2 and leaves scheme 2 as it
            // was.
            for (int i = 0; i < strs.length && i < GaugeTable.colorSchemes.length; ++i) {
                // A non-numeric entry makes Integer.valueOf throw NumberFormatException, which
                // nothing in this method catches.
                int val = Integer.valueOf(strs[i]);
                if (val >= 0 && val <= 3) {
                    GaugeTable.colorSchemes[i].design = val;
                }
            }
        }


        // The default meter size is half of the smaller of displayWidth and displayHeight, with a
        // floor of 160. For example 1080 and 1920 give 540, while 200 and 300 give 100, which is
        // raised to 160.
        if (Service_Pack.displayWidth > Service_Pack.displayHeight) meterSize = Service_Pack.displayHeight / 2;
        else meterSize = Service_Pack.displayWidth / 2;
        if (meterSize < 160) meterSize = 160;
        // Each meter is eight comma-separated fields, the same order saveScreenMeters writes:
        // kind, infoNum, left, top, width, height, mode, screenWidth. This default is four meters.
        str = preferences.getString("SCREEN_1_METER",
            "0,2,0,0," + meterSize + "," + meterSize + ",0," + Service_Pack.displayWidth + "," +
            "2,13," + meterSize + ",0," + meterSize + "," + meterSize + ",0," + Service_Pack.displayWidth + "," +
            "2,0,0," + meterSize + "," + meterSize + "," + meterSize + ",0," + Service_Pack.displayWidth + "," +
            "2,1," + meterSize + "," + meterSize + "," + meterSize + "," + meterSize + ",0," + Service_Pack.displayWidth
        );
        // With meterSize 540 and displayWidth 1080, the default puts four meters in a 2 by 2 grid
        // at (0,0), (540,0), (0,540) and (540,540), each 540 by 540.
        DialTheme.parseSlots(1, str);

        str = preferences.getString("SCREEN_2_METER",
                "0,6,0,0," + meterSize + "," + meterSize + ",0," + Service_Pack.displayWidth + "," +
                        "0,3,0," + meterSize + "," + meterSize + "," + meterSize + ",0," + Service_Pack.displayWidth + "," +
                        "2,6," +  meterSize / 2 + "," +  meterSize / 2 + "," + meterSize + "," + meterSize + ",0," + Service_Pack.displayWidth + "," +
                        "2,7," + meterSize + "," + meterSize + "," + meterSize + "," + meterSize + ",0," + Service_Pack.displayWidth + "," +
                        "1,13," + meterSize + ",0," + meterSize + "," + meterSize / 4 + ",0," + Service_Pack.displayWidth
        );
        // Five default meters; with meterSize 540 the third sits at (270,270), overlapping the
        // first two, and the fifth is a kind 1 strip at (540,0) that is 540 wide and 135 tall.
        DialTheme.parseSlots(2, str);

        str = preferences.getString("SCREEN_3_METER",
                "2,47,0,0," + meterSize + "," + meterSize + ",0," + Service_Pack.displayWidth + "," +
                        "2,48," + meterSize / 2 + "," + meterSize / 4 + "," + meterSize + "," + meterSize + ",0," + Service_Pack.displayWidth + "," +
                        "2,49," + meterSize + "," + meterSize / 2 + "," + meterSize + "," + meterSize + ",0," + Service_Pack.displayWidth + "," +
                        "1,47,0," + meterSize + "," + meterSize + "," + meterSize / 4 + ",0," + Service_Pack.displayWidth + "," +
                        "1,48," + meterSize / 2 + "," + (meterSize + meterSize / 4) + "," + meterSize + "," + meterSize / 4 + ",0," + Service_Pack.displayWidth + "," +
                        "1,49," + meterSize + "," + (meterSize + meterSize / 2) + "," + meterSize + "," + meterSize / 4 + ",0," + Service_Pack.displayWidth
        );
        // Six defaults for infos 47, 48 and 49: three kind 2 meters stepped across the screen and
        // three kind 1 strips below them. With meterSize 540 the strips start at tops 540, 675 and
        // 810.
        DialTheme.parseSlots(3, str);


        str = preferences.getString("SCREEN_4_METER",
                "0,1,0,0," + meterSize + "," + meterSize + ",0," + Service_Pack.displayWidth + "," +
                        "2,22," + (meterSize / 4 * 1) + "," + (meterSize / 4 * 1) + "," + (int)((float)meterSize * 1.5f) + "," + (int)((float)meterSize * 1.5f) + ",0," + Service_Pack.displayWidth + "," +
                        "2,19," + (meterSize / 4 * 2) + "," + (meterSize / 4 * 2) + "," + (int)((float)meterSize * 1.3f) + "," + (int)((float)meterSize * 1.3f) + ",0," + Service_Pack.displayWidth + "," +
                        "2,16," + (meterSize / 4 * 3) + "," + (meterSize / 4 * 3) + "," + (int)((float)meterSize * 1.2f) + "," + (int)((float)meterSize * 1.2f) + ",0," + Service_Pack.displayWidth + "," +
                        "3,19," + meterSize + ",0," + meterSize + "," + meterSize + ",0," + Service_Pack.displayWidth
        );
        // Sizes are scaled in float and truncated: with meterSize 540, 1.5 gives 810, 1.3 gives
        // 702 and 1.2 gives 648. The offsets divide first, so meterSize 161 gives 40, 80 and 120.
        DialTheme.parseSlots(4, str);



        str = preferences.getString("SCREEN_5_METER",
                "2,8,0,0," + meterSize + "," + meterSize + ",1," + Service_Pack.displayWidth
        );
        // One default meter for screen 5, the only default that uses mode 1.
        DialTheme.parseSlots(5, str);

        str = preferences.getString("SCREEN_6_METER", null);
        // Screen 6 has no default layout, so parseSlots receives null until a layout for it has
        // been saved.
        DialTheme.parseSlots(6, str);


        // Stored as floats by saveMapState and widened back to double here.
        double latitude = preferences.getFloat("MAP_LAST_LATITUDE", 0.0f);
        double longitude = preferences.getFloat("MAP_LAST_LONGITUDE", 0.0f);
        float zoom = preferences.getFloat("MAP_LAST_ZOOM", 18.0f);
        float bearing = preferences.getFloat("MAP_LAST_BEARING", 0.0f);
        float tilt = preferences.getFloat("MAP_LAST_TILT", 45.0f);
        Service_Pack.mapTrackingMode = preferences.getInt("MAP_LAST_MODE", 2);

        LatLng latLng;
        // Exact 0,0 is treated as "never saved" and replaced by fixed fallback coordinates; a
        // camera really saved at 0,0 is also replaced.
        if (latitude == 0.0f && longitude == 0.0f) {
            latLng = new LatLng(40.7790121, -73.9622603);
        } else {
            latLng = new LatLng(latitude, longitude);
        }
        // Defaults when nothing was saved are zoom 18, bearing 0 and tilt 45, with tracking mode 2
        // set above.
        Service_Pack.cameraPosition = CameraPosition.builder().target(latLng).zoom(zoom).bearing(bearing).tilt(tilt).build();

        // The same round-trip default as above: a missing key parses back the option's current
        // serialized form and leaves it unchanged.
        GaugeTable.deserializeOption(1, preferences.getString("SCREEN_1_MAP", GaugeTable.serializeOption(1)));
        GaugeTable.deserializeOption(2, preferences.getString("SCREEN_2_MAP", GaugeTable.serializeOption(2)));
        GaugeTable.deserializeOption(3, preferences.getString("SCREEN_3_MAP", GaugeTable.serializeOption(3)));
        GaugeTable.deserializeOption(4, preferences.getString("SCREEN_4_MAP", GaugeTable.serializeOption(4)));
        GaugeTable.deserializeOption(5, preferences.getString("SCREEN_5_MAP", GaugeTable.serializeOption(5)));
        GaugeTable.deserializeOption(6, preferences.getString("SCREEN_6_MAP", GaugeTable.serializeOption(6)));


        Service_Pack.hudMode = preferences.getBoolean("HUD_MODE", false);
        Service_Pack.pageLock = preferences.getBoolean("PAGE_LOCK", false);
        Service_Pack.layoutLock = preferences.getBoolean("LAYOUT_LOCK", false);
        // All six pages are enabled unless a saved flag turns one off; index 0 is not used.
        Service_Pack.screenEnabled[1] = preferences.getBoolean("USE_PAGE_1", true);
        Service_Pack.screenEnabled[2] = preferences.getBoolean("USE_PAGE_2", true);
        Service_Pack.screenEnabled[3] = preferences.getBoolean("USE_PAGE_3", true);
        Service_Pack.screenEnabled[4] = preferences.getBoolean("USE_PAGE_4", true);
        Service_Pack.screenEnabled[5] = preferences.getBoolean("USE_PAGE_5", true);
        Service_Pack.screenEnabled[6] = preferences.getBoolean("USE_PAGE_6", true);


        // Within this class these per-dial keys are only read here and removed by
        // clearPreferences. Integer.MAX_VALUE marks a missing brightness key, so a dial is
        // restored only when that key exists, and any stored brightness value, including 0, counts
        // as present.
        for (int i = 0; i < 56; ++i) {
            if (preferences.getInt("DIAL_METER_BRIGHTNESS_" + i, Integer.MAX_VALUE) != Integer.MAX_VALUE) {
                // Colours fall back to 0 and alpha to 255 when only part of the set was stored.
                DialTheme.styles[i].handColor = preferences.getInt("DIAL_METER_HAND_COLOR_" + i, 0);
                DialTheme.styles[i].graduationColor = preferences.getInt("DIAL_METER_GRADUATION_COLOR_" + i, 0);
                DialTheme.styles[i].graduationValueColor = preferences.getInt("DIAL_METER_GRADUATION_VALUE_FONT_COLOR_" + i, 0);
                DialTheme.styles[i].infoColor = preferences.getInt("DIAL_METER_INFO_FONT_COLOR_" + i, 0);
                DialTheme.styles[i].numberColor = preferences.getInt("DIAL_METER_NUMBER_FONT_COLOR_" + i, 0);
                DialTheme.styles[i].unitColor = preferences.getInt("DIAL_METER_UNIT_FONT_COLOR_" + i, 0);
                DialTheme.styles[i].backColor1 = preferences.getInt("DIAL_METER_BACK_COLOR1_" + i, 0);
                DialTheme.styles[i].backColor2 = preferences.getInt("DIAL_METER_BACK_COLOR2_" + i, 0);
                DialTheme.styles[i].arcColor = preferences.getInt("DIAL_METER_ARC_COLOR_" + i, 0);
                DialTheme.styles[i].axisColor = preferences.getInt("DIAL_METER_AXIS_COLOR_" + i, 0);
                DialTheme.styles[i].filterSettings.brightness = preferences.getInt("DIAL_METER_BRIGHTNESS_" + i, 0);
                DialTheme.styles[i].filterSettings.contrast = preferences.getInt("DIAL_METER_CONTRAST_" + i, 0);
                DialTheme.styles[i].filterSettings.saturation = preferences.getInt("DIAL_METER_SATURATION_" + i, 0);
                DialTheme.styles[i].filterSettings.hue = preferences.getInt("DIAL_METER_HUE_" + i, 0);
                DialTheme.styles[i].filterSettings.red = preferences.getInt("DIAL_METER_RED_" + i, 0);
                DialTheme.styles[i].filterSettings.green = preferences.getInt("DIAL_METER_GREEN_" + i, 0);
                DialTheme.styles[i].filterSettings.blue = preferences.getInt("DIAL_METER_BLUE_" + i, 0);
                DialTheme.styles[i].filterSettings.alpha = preferences.getInt("DIAL_METER_ALPHA_" + i, 255);
                // The dial's colour filter is rebuilt from the eight values just loaded, so the
                // stored adjustments take effect without a separate step.
                DialTheme.styles[i].colorFilter = ColorMatrixFactory.createColorFilter(
                    DialTheme.styles[i].filterSettings.brightness, DialTheme.styles[i].filterSettings.contrast, DialTheme.styles[i].filterSettings.saturation, DialTheme.styles[i].filterSettings.hue,
                    DialTheme.styles[i].filterSettings.red, DialTheme.styles[i].filterSettings.green, DialTheme.styles[i].filterSettings.blue, DialTheme.styles[i].filterSettings.alpha
                );
            }
        }

        // The same presence test as the dials: without a stored WINDOW_FRAME_BRIGHTNESS,
        // displayConfig and the frame colour filter are left as they are.
        if (preferences.getInt("WINDOW_FRAME_BRIGHTNESS", Integer.MAX_VALUE) != Integer.MAX_VALUE) {
            Service_Pack.displayConfig.brightness = preferences.getInt("WINDOW_FRAME_BRIGHTNESS", 0);
            Service_Pack.displayConfig.contrast = preferences.getInt("WINDOW_FRAME_CONTRAST", 0);
            Service_Pack.displayConfig.saturation = preferences.getInt("WINDOW_FRAME_SATURATION", 0);
            Service_Pack.displayConfig.hue = preferences.getInt("WINDOW_FRAME_HUE", 0);
            Service_Pack.displayConfig.red = preferences.getInt("WINDOW_FRAME_RED", 0);
            Service_Pack.displayConfig.green = preferences.getInt("WINDOW_FRAME_GREEN", 0);
            Service_Pack.displayConfig.blue = preferences.getInt("WINDOW_FRAME_BLUE", 0);
            Service_Pack.displayConfig.alpha = preferences.getInt("WINDOW_FRAME_ALPHA", 255);
            Service_Pack.colorFilter = ColorMatrixFactory.createColorFilter(
                    Service_Pack.displayConfig.brightness, Service_Pack.displayConfig.contrast, Service_Pack.displayConfig.saturation, Service_Pack.displayConfig.hue,
                    Service_Pack.displayConfig.red, Service_Pack.displayConfig.green, Service_Pack.displayConfig.blue, Service_Pack.displayConfig.alpha
            );
        }
    }


    //-----------------------------------------------------------------------------
    // ライセンスチェック
    //-----------------------------------------------------------------------------
    void checkLicense() {
        // Starts an asynchronous check whose outcome later reaches LicenseCallback, which writes
        // OBD2_ECU_VIN. It does nothing when no checker was built, and any exception is ignored.
        try {
            if (licenseChecker != null) {
                licenseChecker.checkAccess(licenseCallback);
            }
        } catch (Exception e) {
        }
    }


    //-----------------------------------------------------------------------------
    // ネットワーク接続確認
    //-----------------------------------------------------------------------------
    boolean isNetworkConnected()
    {
        // True when at least one Wi-Fi or mobile network is connected or connecting; other network
        // types, such as Ethernet, are not counted.
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] summaryInfo = connectivityManager.getAllNetworkInfo();
            if ((summaryInfo != null) && (summaryInfo.length > 0)) {
                for (NetworkInfo info : summaryInfo) {
                    // Every entry is checked, and the result stays true once any matching network
                    // has been found.
                    if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        if (info.isConnectedOrConnecting()) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }


    //-----------------------------------------------------------------------------
    // フォルダに書き込み可能かどうかの判定
    //-----------------------------------------------------------------------------
    boolean isDirWritable(String target)
    {
        // Checks a folder by creating, writing and deleting a probe file named after the package,
        // for example "a.b.txt" for package "a.b". The result is true only when every step
        // succeeds; a missing folder makes the FileOutputStream throw and gives false.
        boolean result = false;
        String testFileName = context.getPackageName() + ".txt";
        OutputStream stream = null;

        try {
            File testFile = new File(target, testFileName);
            // A leftover probe file is deleted first; if that deletion fails, the folder counts as
            // not writable.
            if (!testFile.exists() || testFile.delete()) {
                stream = new FileOutputStream(testFile);
                stream.write(testFileName.getBytes());
                stream.flush();
                stream.close();
                stream = null;
                // The result is the outcome of the final delete, so a folder that allows creating
                // files but not removing them gives false.
                if (testFile.exists()) {
                    result = testFile.delete();
                }
            }
        } catch (Exception e) {
        } finally {
            // This close only runs when an exception hit between opening and the normal close,
            // which set stream to null.
            try { if (stream != null) stream.close(); } catch (Exception e) {}
        }
        return result;
    }


    //-----------------------------------------------------------------------------
    // 加速度センサ開始
    //-----------------------------------------------------------------------------
    boolean startAccelerometer()
    {
        // Uses the first accelerometer the sensor manager lists. The result is false when the
        // device has none or registration fails.
        boolean result = false;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensorList.size() > 0) {
            accelerometer = sensorList.get(0);
            if (accelerometer != null) {
                // Readings arrive at the normal sensor rate on sensorListener, which copies them
                // into Service_Pack.
                result = sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        return result;
    }


    //-----------------------------------------------------------------------------
    // 加速度センサ終了
    //-----------------------------------------------------------------------------
    void stopAccelerometer()
    {
        // Calling this again, or before startAccelerometer, only clears the two fields.
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        // Clearing accelerometer also makes the listener ignore any late event, since its sensor
        // check then never matches.
        accelerometer = null;
        sensorManager = null;
    }
    /**
     * Events are accepted only from the sensor chosen in startAccelerometer. values[0] to
     * values[2] are the acceleration along the device's x, y and z axes.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor == accelerometer) {
                Service_Pack.accelX = sensorEvent.values[0];
                Service_Pack.accelY = sensorEvent.values[1];
                Service_Pack.accelZ = sensorEvent.values[2];
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };


    //-----------------------------------------------------------------------------
    // 設定ファイル読み込み・検証
    //-----------------------------------------------------------------------------
    int validateConfig(File target)
    {
        // Returns -1 when the file cannot be opened or the parser cannot be set up, 0 when every
        // entry was accepted, or otherwise a line number: that of the last rejected entry, since
        // later failures overwrite earlier ones, or the line where parsing threw.
        int errLineNo = -1;
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(target);
            XmlPullParser parser = Xml.newPullParser();
            // A null input encoding lets the parser detect it from the XML declaration;
            // xmlEncoding is not used while parsing.
            parser.setInput(stream, null);

            // Reaching this point means the file opened, so 0 now means "no errors yet".
            errLineNo = 0;
            try {
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String key = parser.getName();
                        // Index tags such as "screen", "info" and "meter" carry their number in
                        // the "id" attribute; the other tags use the element text.
                        String stringIndex = parser.getAttributeValue(null, "id");
                        String value = null;
                        try {
                            // For a tag that contains child elements, nextText throws and value
                            // stays null, while the parser is left on the child's start tag.
                            value = parser.nextText();
                        } catch (Exception e) {
                        }

                        // Each rejected entry records its own line, so only the last failing line
                        // survives in errLineNo.
                        if (!applyConfigEntry(key, stringIndex, value)) {
                            errLineNo = parser.getLineNumber();
                        }
                    }

                    // After a successful nextText the parser sits on the end tag and next() moves
                    // on. After a failed one it is already on a child's start tag, so next() is
                    // skipped; without this check, a child directly inside "screen" or "info"
                    // would be skipped.
                    eventType = parser.getEventType();
                    if (eventType != XmlPullParser.START_TAG) {
                        eventType = parser.next();
                    }
                }
            } catch (Exception e) {
                // A parse error stops reading; the line reached so far becomes the result, and
                // entries already applied stay applied.
                errLineNo = parser.getLineNumber();
            }

            // The stream is set to null after a normal close so the finally block does not close
            // it twice.
            stream.close();
            stream = null;
        } catch (Exception e) {
            // Any failure to open the file or set up the parser gives -1, which is distinct from 0
            // and from any line number.
            errLineNo = -1;
        } finally {
            try { if (stream != null) stream.close(); } catch (Exception e) {}
        }
        return errLineNo;
    }


    //-----------------------------------------------------------------------------
    // jar ファイル削除
    //-----------------------------------------------------------------------------
    void deleteBangouJar()
    {
        // Deleting the jar makes the next loadBangouJar copy a fresh one from the assets.
        File jarFile = new File(context.getFilesDir().getAbsolutePath() + "/obd_bangou_shutoku.jar");
        if (jarFile.exists()) {
            jarFile.delete();
        }
    }


    //-----------------------------------------------------------------------------
    // ライセンス
    //-----------------------------------------------------------------------------
    void releaseLicense() {
        // Lets the license checker release its resources; it does nothing when no checker was
        // built.
        try {
            if (licenseChecker != null) {
                licenseChecker.onDestroy();
            }
        } catch (Exception e) {
        }
    }


    //-----------------------------------------------------------------------------
    // OBD2_ECU_VIN 初期化
    //-----------------------------------------------------------------------------
    void resetEcuVin() {
        // This runs the bundled jar through getObdType, copying it first if it is absent. For any
        // type other than "OBD1", the stored license result is reset to -1, which getLicenseState
        // reads as "not checked yet".
        if (!getObdType().equals("OBD1")) {
            SharedPreferences preferences = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("OBD2_ECU_VIN", -1L);
            editor.apply();
        }
    }


    //-----------------------------------------------------------------------------
    // ライセンス認証 コールバッククラス定義
    //-----------------------------------------------------------------------------
    private class LicenseCallback implements LicenseCheckerCallback {
        /**
         * A licensed result stores the app's first-install time, or -3 when it cannot be read.
         * getLicenseState later compares the stored value against the current install time, so a
         * value recorded for another install time no longer matches and reads as state 1.
         */
        @Override
        public void allow(int reason) {
            long eid = -3L;
            try {
                eid = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).firstInstallTime;
            } catch (Exception e) {
            }

            SharedPreferences preferences = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("OBD2_ECU_VIN", eid);
            editor.apply();
        }

        /**
         * Reasons not in this list leave the stored license value unchanged.
         */
        @Override
        public void applicationError(int reason) {
            // Only these reason codes lead to a denial; 0x231 is passed on because it is not the
            // 0x123 value that dontAllow() ignores.
            if (reason == 1 || reason == 2 || reason == 3 || reason == 5 || reason == 6) {
                dontAllow(0x231);
            }
        }

        @Override
        public void dontAllow(int errorCode) {
            // Any code other than 0x123 writes -2, which getLicenseState maps to state 1; 0x123
            // leaves the stored value unchanged.
            if (errorCode != 0x123) {
                SharedPreferences preferences = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("OBD2_ECU_VIN", -2L);
                editor.apply();
            }
        }
    }


    //-----------------------------------------------------------------------------
    // ライセンス状態取得
    //-----------------------------------------------------------------------------
    int getLicenseState()
    {
        // Maps the stored OBD2_ECU_VIN to a state: 4 when no license check applies, 2 inside the
        // install grace window, 3 when no check result has been stored, 1 when a check denied the
        // license or the stored value is from another install time, and 0 otherwise.
        int result = 0;
        // Builds whose package name contains the tag text never reach the preferences and always
        // give 4.
        if (!isGenuine) {
            result = 4;
        } else {
            // -3 doubles as the marker for "install time unknown", matching what allow() writes
            // when its own lookup fails.
            long correctEid = -3L;
            try {
                correctEid = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).firstInstallTime;
            } catch (Exception e) {
            }

            // -1 is also the default when the key has never been written.
            long storedEid = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE).getLong("OBD2_ECU_VIN", -1L);
            // -1 means no callback has stored a result since the first run or the last reset.
            if (storedEid == -1L) {
                if (correctEid != -3L) {
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    // The window is 2 * 60 * 60 * 1000 = 7,200,000 ms after the first install. For
                    // example, 5,400,000 ms after install gives 2 for a store install, while
                    // 10,800,000 ms gives 3.
                    if (currentTime > correctEid && currentTime - correctEid < (2 * 60 * 60 * 1000)) {
                        if (isInstalledFromStore()) {
                            result = 2;
                        }
                    }
                }
                // Outside the window, for a non-store install, or with an unknown install time, an
                // unchecked state reads as 3.
                if (result == 0) {
                    result = 3;
                }
            } else if (storedEid == -2L) {
                // -2 is what dontAllow writes.
                result = 1;
            } else if (storedEid != -3L && storedEid != correctEid) {
                // A stored -3 from allow() still counts as licensed; any other value must equal
                // the current first-install time to give 0.
                result = 1;
            }
        }
        return result;
    }


    //-----------------------------------------------------------------------------
    // 最終表示画面取得
    //-----------------------------------------------------------------------------
    int getLastScreen()
    {
        // 100 is returned when no screen has been saved yet; callers must handle that default.
        SharedPreferences preferences = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
        return preferences.getInt("LAST_SCREEN", 100);
    }


    //-----------------------------------------------------------------------------
    // OBD 種別取得
    //-----------------------------------------------------------------------------
    String getObdType() {
        // Runs the bundled jar on every call, which is costly. A null result or any text other
        // than the one built from ObdConfig.encodedKeyB gives "OBD2".
        String bangou = loadBangouJar();
        return (bangou != null && bangou.equals(new String(ObdConfig.encodedKeyB))) ? "OBD1" : "OBD2";
    }


    //-----------------------------------------------------------------------------
    // 最終表示画面保存
    //-----------------------------------------------------------------------------
    void saveLastScreen() {
        // Pairs with getLastScreen; it is stored with apply(), so the write to disk happens in the
        // background.
        SharedPreferences preferences = context.getSharedPreferences("nenpi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LAST_SCREEN", Service_Pack.currentScreenId);
        editor.apply();
    }


    //-----------------------------------------------------------------------------
    // 保存先フォルダ検索
    //-----------------------------------------------------------------------------
    boolean findStorageDir()
    {
        // Picks a writable workspace root and stores it in baseDir. The candidates are tried in a
        // fixed order: the user's folder, then the app's external files dir, then several storage
        // roots, each with the app's data path appended. The result is true only when one of them
        // passes isDirWritable.
        boolean result = false;
        String path = null;
        // Appended to each storage root below to form the app's own folder under that root, for
        // example root + "/Android/data/<package>/files".
        String secondaryPath = "/Android/data/" + context.getPackageName() + "/files";
        // A folder the user picked (kept in userStorageDir and saved as SD_CARD_DIR) takes
        // priority, and there is no fallback if it is not writable.
        if (Service_Pack.userStorageDir != null && Service_Pack.userStorageDir.length() > 0) {
            if (isDirWritable(Service_Pack.userStorageDir)) {
                baseDir = Service_Pack.userStorageDir;
                result = true;
            } else {
                baseDir = null;
            }
        } else {
            // The app-specific external folder is tried first; it can be null when no external
            // storage is available.
            File fileDir = context.getExternalFilesDir(null);
            if (fileDir != null && isDirWritable(fileDir.getPath())) {
                path = fileDir.getPath();
                result = true;
            } else {
                File dir = Environment.getExternalStorageDirectory();
                if (dir != null && isDirWritable(dir.getPath() + secondaryPath)) {
                    path = dir.getPath() + secondaryPath;
                    result = true;
                } else {
                    // The environment variables are tried in this order; a variable that is not
                    // set is skipped.
                    String env2 = System.getenv("EXTERNAL_STORAGE2");
                    if (env2 != null && isDirWritable(env2 + secondaryPath)) {
                        path = env2 + secondaryPath;
                        result = true;
                    } else {
                        String envAlt = System.getenv("EXTERNAL_ALT_STORAGE");
                        if (envAlt != null && isDirWritable(envAlt + secondaryPath)) {
                            path = envAlt + secondaryPath;
                            result = true;
                        } else {
                            String envDoCoMo = System.getenv("EXTERNAL_STORAGE_DOCOMO");
                            if (envDoCoMo != null && isDirWritable(envDoCoMo + secondaryPath)) {
                                path = envDoCoMo + secondaryPath;
                                result = true;
                            } else {
                                String envStorage = System.getenv("EXTERNAL_STORAGE");
                                if (envStorage != null && isDirWritable(envStorage + secondaryPath)) {
                                    path = envStorage + secondaryPath;
                                    result = true;
                                } else {
                                    boolean storageFound = false;
                                    // The last fallback walks ObdConfig.sdCardPaths in order and
                                    // stops at the first writable one.
                                    if (ObdConfig.sdCardPaths.length > 0) {
                                        for (int i = 0; i < ObdConfig.sdCardPaths.length; ++i) {
                                            path = ObdConfig.sdCardPaths[i] + secondaryPath;
                                            if (isDirWritable(path)) {
                                                storageFound = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Here baseDir is set directly; path may still hold the last
                                    // candidate tried, which is why baseDir is only set from it
                                    // when storageFound is true.
                                    baseDir = null;
                                    if (storageFound) {
                                        baseDir = path;
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // In the automatic branch path is only set on success, so baseDir takes the found
            // folder, while a failure leaves baseDir as set above, null when the list search also
            // fails.
            if (result) baseDir = path;
        }
        return result;
    }


    //-----------------------------------------------------------------------------
    // ワークスペース設定ファイルバックアップ
    //-----------------------------------------------------------------------------
    boolean backupConfig()
    {
        // Renames config.xml to config.bak, deleting an older backup first; the result is false
        // when there is no config or the rename fails. After a successful call, config.xml is
        // gone, so ensureConfigFile would recreate it from the bundled default.
        boolean result = false;
        try {
            File settingsDir = new File(
                new File(baseDir, "obd_driver_workspace"), "settings"
            );
            File settingsFile = new File(settingsDir, "config.xml");
            File backupFile = new File(settingsDir, "config.bak");

            if (settingsFile.exists() && settingsFile.isFile()) {
                if (backupFile.exists() && backupFile.isFile()) {
                    backupFile.delete();
                }
                result = settingsFile.renameTo(backupFile);
            }
        } catch (Exception e) {
        }
        return result;
    }


    //-----------------------------------------------------------------------------
    // ワークスペース設定ファイルパス取得
    //-----------------------------------------------------------------------------
    String getSettingsFilePath(String target)
    {
        // Resolves a name from the config file, such as an image or sound, inside the workspace
        // settings folder. The result is non-null only when that name exists there as a regular
        // file.
        String result = null;
        try {
            File settingsDir = new File(
                new File(baseDir, "obd_driver_workspace"), "settings"
            );
            File settingsFile = new File(settingsDir, target);

            if (settingsFile.exists() && settingsFile.isFile()) {
                result = settingsFile.getPath();
            }
        } catch (Exception e) {
        }
        return result;
    }


    //-----------------------------------------------------------------------------
    // ワークスペースフォルダ検証
    //-----------------------------------------------------------------------------
    int prepareWorkspace()
    {
        // Makes sure the workspace, settings and logs folders exist and validates config.xml. It
        // returns the validateConfig result (0, a line number or -1), -2 when a folder or the
        // default config cannot be created, or -3 when the settings folder exists without a
        // config.xml.
        int result = -2;

        try {
            File workSpace = new File(baseDir, "obd_driver_workspace");
            File settingsDir = new File(workSpace, "settings");
            File logDir = new File(workSpace, "logs");
            File settingsFile = new File(settingsDir, "config.xml");

            // Fresh workspace: everything is created, the default config is copied and then
            // parsed, and the method returns early.
            if (!workSpace.exists() || !workSpace.isDirectory()) {
                workSpace.mkdirs();
                // mkdirs() returns false when the folder already exists, so this branch depends on
                // the settings folder being new.
                if (settingsDir.mkdirs() && ensureConfigFile()) {
                    result = validateConfig(settingsFile);
                } else {
                    result = -2;
                }
                // A failure to create the logs folder overrides even a good parse result.
                if (!logDir.mkdirs()) {
                    result = -2;
                }
                return result;
            }

            // An existing settings folder without config.xml gives -3 instead of silently
            // restoring the default.
            if (settingsDir.exists() && settingsDir.isDirectory()) {
                if (settingsFile.exists() && settingsFile.isFile()) {
                    result = validateConfig(settingsFile);
                } else {
                    result = -3;
                }
            } else {
                // A missing settings folder in an existing workspace is recreated with the default
                // config, just as in a fresh workspace.
                if (settingsDir.mkdirs() && ensureConfigFile()) {
                    result = validateConfig(settingsFile);
                } else {
                    result = -2;
                }
            }

            // The logs folder is created when missing; failure gives -2 whatever the config result
            // was.
            if (!logDir.exists() || !logDir.isDirectory()) {
                if (!logDir.mkdirs()) {
                    result = -2;
                }
            }
        } catch (Exception e) {
        }
        // An exception leaves the last assigned result, initially -2.
        return result;
    }


    //-----------------------------------------------------------------------------
    // 設定ファイル読み込み（テキスト）
    //-----------------------------------------------------------------------------
    String readConfigText()
    {
        // Returns the whole config.xml as text for editing, or null when it is missing, empty or
        // unreadable. CRLF line ends become the platform separator, and writeConfigText converts
        // them back.
        String readBuffer = null;
        try {
            File settingsDir = new File(
                new File(baseDir, "obd_driver_workspace"), "settings"
            );
            File settingsFile = new File(settingsDir, "config.xml");

            if (settingsFile.exists() && settingsFile.isFile()) {
                int fileLength = (int)settingsFile.length();
                if (fileLength > 0) {
                    // The buffer is twice the file length, and a single read fills it; for
                    // example, a 1,000-byte file gets a 2,000-byte buffer.
                    byte[] bytes = new byte[fileLength * 2];
                    FileInputStream stream = new FileInputStream(settingsFile);
                    int count = stream.read(bytes);
                    stream.close();
                    if (count > 0) {
                        // Only the bytes actually read are decoded, using xmlEncoding, which an
                        // earlier config parse may have changed.
                        readBuffer = new String(bytes, 0, count, xmlEncoding);
                        readBuffer = readBuffer.replace("\r\n", System.getProperty("line.separator"));
                    }
                }
            }
        } catch (Exception e) {
        }

        return readBuffer;
    }


    //-----------------------------------------------------------------------------
    // ワークスペース設定ファイル確保
    //-----------------------------------------------------------------------------
    boolean ensureConfigFile()
    {
        // Copies the bundled default config (R.raw.config) into the settings folder when
        // config.xml is absent. The result is true when the file already existed or the copy
        // completed; the settings folder itself must already exist.
        boolean result = false;
        InputStream stream;
        FileOutputStream writer;

        try {
            File settingsDir = new File(
                new File(baseDir, "obd_driver_workspace"), "settings"
            );
            File settingsFile = new File(settingsDir, "config.xml");

            if (!settingsFile.exists() || !settingsFile.isFile()) {
                stream = context.getResources().openRawResource(R.raw.config);
                writer = new FileOutputStream(settingsFile);
                int length;
                byte[] buffer = new byte[256];
                // Copies in 256-byte chunks until read reports no more data.
                while ((length = stream.read(buffer)) > 0) {
                    writer.write(buffer, 0, length);
                }
                writer.flush();
                writer.close();
                stream.close();
            }

            result = true;
        } catch (Exception e) {
        }

        return result;
    }


    //-----------------------------------------------------------------------------
    // 設定ファイル書き込み（テキスト）
    //-----------------------------------------------------------------------------
    boolean writeConfigText(String text)
    {
        // Replaces config.xml entirely with the given text, encoded with xmlEncoding. Platform
        // line separators become CRLF, reversing readConfigText. A null text throws inside the try
        // and gives false.
        boolean result = false;
        try {
            File settingsDir = new File(
                    new File(baseDir, "obd_driver_workspace"), "settings"
            );
            File settingsFile = new File(settingsDir, "config.xml");

            text = text.replace(System.getProperty("line.separator"), "\r\n");
            FileOutputStream writer = new FileOutputStream(settingsFile);
            writer.write(text.getBytes(xmlEncoding));
            writer.flush();
            writer.close();
            result = true;
        } catch (Exception e) {
        }

        return result;
    }


    //-----------------------------------------------------------------------------
    // エラーログ書き込み
    //-----------------------------------------------------------------------------
    boolean writeErrorLog(Thread t, Throwable e)
    {
        // Writes a stack trace into the workspace logs folder as Error_ followed by a timestamp
        // and ".txt". Nothing is written when baseDir is null, and the logs folder must already
        // exist.
        String timeStamp;

        boolean result = false;
        if (baseDir != null) {
            try {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int mon = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);
                int sec = cal.get(Calendar.SECOND);

                // Each field below 10 gets a leading zero. For example, mon=3, day=7, hour=9,
                // min=5, sec=2 give the digits 03, 07, 09, 05 and 02 after the year. Two errors in
                // the same second write to the same file name, so the later one replaces the
                // earlier.
                timeStamp = "Error_" + year;
                timeStamp = (mon < 10) ? timeStamp + "0" : timeStamp;
                timeStamp += mon;
                timeStamp = (day < 10) ? timeStamp + "0" : timeStamp;
                timeStamp += day;
                timeStamp = (hour < 10) ? timeStamp + "0" : timeStamp;
                timeStamp += hour;
                timeStamp = (min < 10) ? timeStamp + "0" : timeStamp;
                timeStamp += min;
                timeStamp = (sec < 10) ? timeStamp + "0" : timeStamp;
                timeStamp += sec;
                timeStamp += ".txt";

                File dir = new File(
                    new File(baseDir, "obd_driver_workspace"), "logs"
                );
                File errorFile = new File(dir, timeStamp);

                StringWriter stackTrace = new StringWriter();
                // The trace includes the throwable's causes; the bytes use the platform default
                // charset, not logEncoding.
                e.printStackTrace(new PrintWriter(stackTrace));
                FileOutputStream writer = new FileOutputStream(errorFile);
                writer.write(stackTrace.toString().getBytes());
                writer.flush();
                writer.close();

                result = true;
            } catch (Exception ex) {
            }
        }

        return result;
    }


    //-----------------------------------------------------------------------------
    // ログファイル新規作成
    //-----------------------------------------------------------------------------
    boolean createLogFile()
    {
        // Starts a new CSV log named log_ plus a timestamp in the same zero-padded form as the
        // error log, and writes it empty. appendLogLine then adds lines to this file until the
        // next call.
        String timeStamp;
        boolean result = false;
        try {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int mon = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            int sec = cal.get(Calendar.SECOND);

            timeStamp = "log_" + year;
            timeStamp = (mon < 10) ? timeStamp + "0" : timeStamp;
            timeStamp += mon;
            timeStamp = (day < 10) ? timeStamp + "0" : timeStamp;
            timeStamp += day;
            timeStamp = (hour < 10) ? timeStamp + "0" : timeStamp;
            timeStamp += hour;
            timeStamp = (min < 10) ? timeStamp + "0" : timeStamp;
            timeStamp += min;
            timeStamp = (sec < 10) ? timeStamp + "0" : timeStamp;
            timeStamp += sec;
            timeStamp += ".csv";

            File dir = new File(
                new File(baseDir, "obd_driver_workspace"), "logs"
            );
            // logFile is assigned before the file is written, so even when creation fails it
            // already points at the new name for appendLogLine.
            logFile = new File(dir, timeStamp);

            FileOutputStream writer = new FileOutputStream(logFile);
            // Writing an empty string creates the file or truncates an existing one of the same
            // name.
            writer.write("".getBytes(logEncoding));
            writer.flush();
            writer.close();

            result = true;
        } catch (Exception ex) {
        }

        return result;
    }


    //-----------------------------------------------------------------------------
    // 走行記録ファイルバックアップ
    //-----------------------------------------------------------------------------
    boolean archiveDriveRecord()
    {
        // Moves drive_record.csv aside under a timestamped name so that the next appendDriveRecord
        // starts a fresh file with a header. When there is nothing to move, the result is true.
        String timeStamp;
        boolean result = false;
        try {
            File dir = new File(
                new File(baseDir, "obd_driver_workspace"), "logs"
            );
            File driveRecordFile = new File(dir, "drive_record.csv");

            if (!driveRecordFile.exists() || !driveRecordFile.isFile()) {
                result = true;
            } else {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int mon = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);
                int sec = cal.get(Calendar.SECOND);

                timeStamp = "drive_record_" + year;
                timeStamp = (mon < 10) ? timeStamp + "0" : timeStamp;
                timeStamp += mon;
                timeStamp = (day < 10) ? timeStamp + "0" : timeStamp;
                timeStamp += day;
                timeStamp = (hour < 10) ? timeStamp + "0" : timeStamp;
                timeStamp += hour;
                timeStamp = (min < 10) ? timeStamp + "0" : timeStamp;
                timeStamp += min;
                timeStamp = (sec < 10) ? timeStamp + "0" : timeStamp;
                timeStamp += sec;
                timeStamp += ".csv";

                // Renaming keeps the file's contents; the result is false when the rename fails,
                // for example when the target name already exists.
                result = driveRecordFile.renameTo(new File(dir, timeStamp));
            }
        } catch (Exception ex) {
        }

        return result;
    }


    //-----------------------------------------------------------------------------
    // 走行記録ファイル新規作成・記録
    //-----------------------------------------------------------------------------
    boolean appendDriveRecord()
    {
        // Appends one row per finished drive to drive_record.csv, first writing a header when the
        // file does not exist. On success the incremented drive count is saved through
        // saveSettings.
        boolean result = false;
        OutputStream outputStream = null;

        try {
            File dir = new File(
                    new File(baseDir, "obd_driver_workspace"), "logs"
            );
            File driveRecordFile = new File(dir, "drive_record.csv");

            // Header columns: count, time, start and end, then "name(unit)" for each extraPids
            // entry from 0 to 55, all separated by " , ".
            if (!driveRecordFile.exists() || !driveRecordFile.isFile()) {
                String line = "";
                line += context.getString(R.string.drive_record_title_count);
                line += " , ";
                line += context.getString(R.string.drive_record_title_time);
                line += " , ";
                line += context.getString(R.string.drive_record_title_start);
                line += " , ";
                line += context.getString(R.string.drive_record_title_end);
                for (int i = 0; i < Service_Pack.extraPids.length; ++i) {
                    // Entries outside 0 to 55 are skipped here and again in the row loop below, so
                    // the header and the data columns stay aligned. For example, extraPids {3, -1,
                    // 60, 7} gives columns for 3 and 7 only.
                    if (Service_Pack.extraPids[i] >= 0 && Service_Pack.extraPids[i] < 56) {
                        line += " , ";
                        line += context.getString(GaugeTable.gauges[Service_Pack.extraPids[i]].nameResId);
                        line += "(";
                        line += context.getString(GaugeTable.gauges[Service_Pack.extraPids[i]].unitResId);
                        line += ")";
                    }
                }
                outputStream = new FileOutputStream(driveRecordFile);
                outputStream.write(line.getBytes(driveRecordEncoding));
                outputStream.write("\r\n".getBytes(driveRecordEncoding));
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }

            // 書き込み内容を準備
            DialAnimator dialProp = new DialAnimator();
            // update is called for each gauge index right before that gauge's text is read, here
            // for index 34, the second column.
            dialProp.update(34);
            // The drive count is incremented before it is written, so the first row gets 1 when
            // the stored count was 0.
            String line = ++Service_Pack.driveCount + ","
                + GaugeTable.gauges[34].text + ","
                + Service_Pack.driveStartTime + ","
                + Service_Pack.formatTimestamp();

            for (int i = 0; i < Service_Pack.extraPids.length; ++i) {
                if (Service_Pack.extraPids[i] >= 0 && Service_Pack.extraPids[i] < 56) {
                    line += ",";
                    dialProp.update(Service_Pack.extraPids[i]);
                    line += GaugeTable.gauges[Service_Pack.extraPids[i]].text;
                }
            }

            // Opened in append mode, so earlier rows stay; each row ends with CRLF in
            // driveRecordEncoding.
            outputStream = new FileOutputStream(driveRecordFile, true);
            outputStream.write(line.getBytes(driveRecordEncoding));
            outputStream.write("\r\n".getBytes(driveRecordEncoding));
            outputStream.flush();
            outputStream.close();
            outputStream = null;

            // Saving here persists the new driveCount together with all other settings.
            this.saveSettings();
            result = true;
        } catch (Exception e) {
        }

        return result;
    }


    //-----------------------------------------------------------------------------
    // ログファイルに追記
    //-----------------------------------------------------------------------------
    boolean appendLogLine(String target)
    {
        // Appends one line plus CRLF to the file chosen by createLogFile. The result is false when
        // no log file has been set up yet or the write fails.
        boolean result = false;
        OutputStream stream = null;
        try {
            if (logFile != null) {
                stream = new FileOutputStream(logFile, true);
                stream.write(target.getBytes(logEncoding));
                stream.write("\r\n".getBytes(logEncoding));
                stream.flush();
                stream.close();
                stream = null;
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }


    //-----------------------------------------------------------------------------
    // 設定ファイル内容解析
    //-----------------------------------------------------------------------------
    boolean applyConfigEntry(String key, String stringIndex, String value)
    {
        // Applies one config tag and returns false when the tag is unknown, lacks its id or value,
        // is out of range or fails to parse. A tag that fails partway may already have changed
        // state, for example an image field left null. Per-screen tags need an earlier "screen"
        // tag, and per-gauge tags need an earlier "info" or "meter" tag.
        boolean result = true;
        try {
            // The "welteza" tag only has to carry a non-empty id attribute; nothing is stored from
            // it.
            if (key.equalsIgnoreCase("welteza")) {
                if (stringIndex == null || stringIndex.equals("")) {
                    result = false;
                }
            } else if (key.equalsIgnoreCase("xml_file_encoding")) {
                if (value == null || value.equals("")) {
                    result = false;
                }
                else {
                    String testStr = "yamada";
                    // Encoding a marker string with the named charset throws for an unknown
                    // charset, which the outer catch turns into false, so xmlEncoding changes only
                    // for a usable name. The new value affects later config reads and writes, not
                    // the parse in progress.
                    testStr = new String(testStr.getBytes(value), value);
                    xmlEncoding = value;
                }
            } else if (key.equalsIgnoreCase("log_file_encoding")) {
                if (value == null || value.equals("")) {
                    result = false;
                }
                else {
                    String testStr = "yamada";
                    // The same charset test as above, applied to the log encoding.
                    testStr = new String(testStr.getBytes(value), value);
                    logEncoding = value;
                }
            } else if (key.equalsIgnoreCase("drive_record_file_encoding")) {
                if (value == null || value.equals("")) {
                    result = false;
                }
                else {
                    String testStr = "yamada";
                    // The same charset test, applied to the drive record encoding.
                    testStr = new String(testStr.getBytes(value), value);
                    driveRecordEncoding = value;
                }
            } else if (key.equalsIgnoreCase("screen")) {
                if (stringIndex == null || stringIndex.equals("")) {
                    result = false;
                } else {
                    // A non-numeric id makes parseInt throw, which gives false; only 0 to 6 select
                    // a colour scheme.
                    int index = Integer.parseInt(stringIndex);
                    if (index >= 0 && index <= 6) {
                        currentScreen = index;
                    } else {
                        result = false;
                    }
                }
            } else if (key.equalsIgnoreCase("back_image")) {
                if (value == null || value.equals("") ||
                        currentScreen < 0 || currentScreen > 6) {
                    result = false;
                }
                else {
                    String path = getSettingsFilePath(value);
                    if (path == null) {
                        result = false;
                    } else {
                        // The image field is assigned before it is checked, so a failed load
                        // leaves it null for this screen.
                        GaugeTable.colorSchemes[currentScreen].backgroundImage = ScaledBitmapFactory.loadScaled(path);
                        if (GaugeTable.colorSchemes[currentScreen].backgroundImage == null) {
                            result = false;
                        }
                    }
                }
            } else if (key.equalsIgnoreCase("back_color")) {
                if (value == null || value.equals("") ||
                        currentScreen < 0 || currentScreen > 6) {
                    result = false;
                }
                else {
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                    // for anything else, which gives false. Both colours are set, so a
                    // "back_color2" that comes earlier is overwritten.
                    int color = Color.parseColor(value);
                    GaugeTable.colorSchemes[currentScreen].lightColor = color;
                    GaugeTable.colorSchemes[currentScreen].darkColor = color;
                }
            } else if (key.equalsIgnoreCase("back_color1")) {
                if (value == null || value.equals("") ||
                        currentScreen < 0 || currentScreen > 6) {
                    result = false;
                }
                else {
                    // Identical to "back_color": both colours are set, so "back_color2" must
                    // follow it to give a second colour.
                    int color = Color.parseColor(value);
                    GaugeTable.colorSchemes[currentScreen].lightColor = color;
                    GaugeTable.colorSchemes[currentScreen].darkColor = color;
                }
            } else if (key.equalsIgnoreCase("back_color2")) {
                if (value == null || value.equals("") ||
                        currentScreen < 0 || currentScreen > 6) {
                    result = false;
                }
                else {
                    int color = Color.parseColor(value);
                    // Only the dark colour changes; it must come after "back_color" or
                    // "back_color1", which overwrite it.
                    GaugeTable.colorSchemes[currentScreen].darkColor = color;
                }
            } else if (key.equalsIgnoreCase("line_space")) {
                if (value == null || value.equals("") ||
                        currentScreen < 0 || currentScreen > 6) {
                    result = false;
                }
                else {
                    int num = Integer.parseInt(value);
                    // Clamped to 0 through 99 rather than rejected; for example, 150 is stored as
                    // 99.
                    if (num < 0) num = 0;
                    if (num > 99) num = 99;
                    GaugeTable.colorSchemes[currentScreen].width = num;
                }
            } else if (key.equalsIgnoreCase("graph_height")) {
                if (value == null || value.equals("") ||
                        currentScreen < 0 || currentScreen > 6) {
                    result = false;
                }
                else {
                    int num = Integer.parseInt(value);
                    // Clamped to 0 through 100.
                    if (num < 0) num = 0;
                    if (num > 100) num = 100;
                    GaugeTable.colorSchemes[currentScreen].height = num;
                }
            } else if (key.equalsIgnoreCase("design")) {
                if (value == null || value.equals("") ||
                        currentScreen < 0 || currentScreen > 6) {
                    result = false;
                }
                else {
                    int num = Integer.parseInt(value);
                    // Unlike the clamped values, a design outside 0 to 3 is rejected, and the
                    // scheme's design stays as it was.
                    if (num < 0 || num > 3) {
                        result = false;
                    }
                    else {
                        GaugeTable.colorSchemes[currentScreen].design = num;
                    }
                }

            } else if (key.equalsIgnoreCase("info")) {
                if (stringIndex == null || stringIndex.equals("")) {
                    result = false;
                } else {
                    // "info" and "meter" share currentInfoIndex, so the gauge tags and dial tags
                    // that follow apply to whichever of them came last.
                    int num = Integer.parseInt(stringIndex);
                    if (num < 0 || num >= 56) {
                        result = false;
                    } else {
                        currentInfoIndex = num;
                    }
                }
            } else if (key.equalsIgnoreCase("disp_cycle_ms")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int num = Integer.parseInt(value);
                    // Clamped to 100 through 60,000 ms; for example, 50 becomes 100 and 90,000
                    // becomes 60,000.
                    if (num < 100) num = 100;
                    if (num > 60000) num = 60000;
                    GaugeTable.gauges[currentInfoIndex].dispCycleMs = num;
                }
            } else if (key.equalsIgnoreCase("disp_color")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int color = Color.parseColor(value);
                    GaugeTable.gauges[currentInfoIndex].dispColor = color;
                }

            } else if (key.equalsIgnoreCase("graph")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int num = Integer.parseInt(value);
                    if (num < 0) num = 0;
                    // Values above 3 fall back to 0 rather than to 3; for example, 5 gives graph
                    // type 0.
                    if (num > 3) num = 0;
                    GaugeTable.gauges[currentInfoIndex].graphType = num;
                }
            } else if (key.equalsIgnoreCase("graph_auto_scale")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int num = Integer.parseInt(value);
                    // Only 0 and 1 are accepted; any other number is rejected.
                    if (num == 0) {
                        GaugeTable.gauges[currentInfoIndex].graphAutoScale = false;
                    } else if (num == 1) {
                        GaugeTable.gauges[currentInfoIndex].graphAutoScale = true;
                    } else {
                        result = false;
                    }
                }
            } else if (key.equalsIgnoreCase("graph_items")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int num = Integer.parseInt(value);
                    // The upper limit is one less than the gauge's history length; for example, a
                    // history of 101 entries caps graph_items at 100, and 0 is raised to 1.
                    int max = GaugeTable.gauges[currentInfoIndex].history.length - 1;
                    if (num < 1) num = 1;
                    if (num > max) num = max;
                    GaugeTable.gauges[currentInfoIndex].graphItems = num;
                }
            } else if (key.equalsIgnoreCase("graph_bmp_v")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    String path = getSettingsFilePath(value);
                    if (path == null) {
                        result = false;
                    }
                    else {
                        // As with the background image, the bar image is assigned before it is
                        // checked, so a failed load leaves it null.
                        GaugeTable.gauges[currentInfoIndex].verticalBar = ScaledBitmapFactory.loadScaled(path);
                        if (GaugeTable.gauges[currentInfoIndex].verticalBar == null) {
                            result = false;
                        }
                    }
                }
            } else if (key.equalsIgnoreCase("graph_bmp_h")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    String path = getSettingsFilePath(value);
                    if (path == null) {
                        result = false;
                    }
                    else {
                        // The horizontal bar follows the same rule as the vertical one.
                        GaugeTable.gauges[currentInfoIndex].horizontalBar = ScaledBitmapFactory.loadScaled(path);
                        if (GaugeTable.gauges[currentInfoIndex].horizontalBar == null) {
                            result = false;
                        }
                    }
                }
            } else if (key.equalsIgnoreCase("line_color")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int color = Color.parseColor(value);
                    GaugeTable.gauges[currentInfoIndex].lineColor = color;
                }
            } else if (key.equalsIgnoreCase("line_thick")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int num = Integer.parseInt(value);
                    // Clamped to 0 through 100.
                    if (num < 0) num = 0;
                    if (num > 100) num = 100;
                    GaugeTable.gauges[currentInfoIndex].lineWidth = num;
                }
            } else if (key.equalsIgnoreCase("dot_color")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int color = Color.parseColor(value);
                    GaugeTable.gauges[currentInfoIndex].dotColor = color;
                }
            } else if (key.equalsIgnoreCase("dot_diameter")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int num = Integer.parseInt(value);
                    // Clamped to 0 through 100.
                    if (num < 0) num = 0;
                    if (num > 100) num = 100;
                    GaugeTable.gauges[currentInfoIndex].dotDiameter = num;
                }
            } else if (key.equalsIgnoreCase("alarm_enable")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else if (GaugeTable.gauges[currentInfoIndex].alarmSound == -1) {
                    result = false;
                }
                else {
                    // Only 0 to 4 are accepted and stored as given; any other number is rejected.
                    int num = Integer.parseInt(value);
                    if (num == 0) {
                        GaugeTable.gauges[currentInfoIndex].alarmSound = 0;
                    } else if (num == 1) {
                        GaugeTable.gauges[currentInfoIndex].alarmSound = 1;
                    } else if (num == 2) {
                        GaugeTable.gauges[currentInfoIndex].alarmSound = 2;
                    } else if (num == 3) {
                        GaugeTable.gauges[currentInfoIndex].alarmSound = 3;
                    } else if (num == 4) {
                        GaugeTable.gauges[currentInfoIndex].alarmSound = 4;
                    } else {
                        result = false;
                    }
                }
            } else if (key.equalsIgnoreCase("alarm_value")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    // Any integer is accepted without a range check.
                    int num = Integer.parseInt(value);
                    GaugeTable.gauges[currentInfoIndex].alarmValue = num;
                }
            } else if (key.equalsIgnoreCase("alarm_sound")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    String path = getSettingsFilePath(value);
                    if (path == null) {
                        result = false;
                    }
                    else {
                        // The player is prepared synchronously here so that a file that cannot
                        // play is found while the config loads.
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        try {
                            mediaPlayer.setDataSource(path);
                            mediaPlayer.prepare();
                        } catch (Exception e) {
                            // On a failed prepare the new player is released and the exception
                            // rethrown, which the outer catch turns into false.
                            mediaPlayer.release();
                            throw e;
                        }
                        // A duration of zero or less is rejected and the player released, keeping
                        // the gauge's previous player.
                        if (mediaPlayer.getDuration() <= 0) {
                            mediaPlayer.release();
                            result = false;
                        } else {
                            // The old player is released before it is replaced, so each gauge
                            // holds at most one prepared player.
                            if (GaugeTable.gauges[currentInfoIndex].alarmPlayer != null) {
                                GaugeTable.gauges[currentInfoIndex].alarmPlayer.release();
                            }
                            GaugeTable.gauges[currentInfoIndex].alarmPlayer = mediaPlayer;
                        }
                    }
                }
            } else if (key.equalsIgnoreCase("alarm_color")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int color = Color.parseColor(value);
                    GaugeTable.gauges[currentInfoIndex].alarmColor = color;
                }

            } else if (key.equalsIgnoreCase("meter")) {
                if (stringIndex == null || stringIndex.equals("")) {
                    result = false;
                } else {
                    // Same range as "info"; this only selects the dial whose style the following
                    // tags change.
                    int num = Integer.parseInt(stringIndex);
                    if (num < 0 || num >= 56) {
                        result = false;
                    } else {
                        currentInfoIndex = num;
                    }
                }
            } else if (key.equalsIgnoreCase("min_value_deg")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int num = Integer.parseInt(value);
                    // Clamped to 0 through 360 degrees.
                    if (num < 0) num = 0;
                    if (num > 360) num = 360;
                    DialTheme.styles[currentInfoIndex].minValueDeg = num;
                }
            } else if (key.equalsIgnoreCase("max_value_deg")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    // Clamped to 0 through 360 degrees.
                    int num = Integer.parseInt(value);
                    if (num < 0) num = 0;
                    if (num > 360) num = 360;
                    DialTheme.styles[currentInfoIndex].maxValueDeg = num;
                }
            } else if (key.equalsIgnoreCase("smooth_hand")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int num = Integer.parseInt(value);
                    // Only 1 turns smoothing on; any other integer turns it off and is still
                    // accepted.
                    DialTheme.styles[currentInfoIndex].smoothHand = (num == 1);
                }
            } else if (key.equalsIgnoreCase("hand_color")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int color = Color.parseColor(value);
                    DialTheme.styles[currentInfoIndex].handColor = color;
                }
            } else if (key.equalsIgnoreCase("graduation_color")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int color = Color.parseColor(value);
                    DialTheme.styles[currentInfoIndex].graduationColor = color;
                }
            } else if (key.equalsIgnoreCase("graduation_value_font_color")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int color = Color.parseColor(value);
                    DialTheme.styles[currentInfoIndex].graduationValueColor = color;
                }
            } else if (key.equalsIgnoreCase("info_font_color")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int color = Color.parseColor(value);
                    DialTheme.styles[currentInfoIndex].infoColor = color;
                }
            } else if (key.equalsIgnoreCase("number_font_color")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int color = Color.parseColor(value);
                    DialTheme.styles[currentInfoIndex].numberColor = color;
                }
            } else if (key.equalsIgnoreCase("unit_font_color")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int color = Color.parseColor(value);
                    DialTheme.styles[currentInfoIndex].unitColor = color;
                }
            } else if (key.equalsIgnoreCase("rear_color1")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    // Both dial back colours are set, so "rear_color2" must come after this tag.
                    int color = Color.parseColor(value);
                    DialTheme.styles[currentInfoIndex].backColor1 = color;
                    DialTheme.styles[currentInfoIndex].backColor2 = color;
                }
            } else if (key.equalsIgnoreCase("rear_color2")) {
                if (value == null || value.equals("") ||
                        currentInfoIndex < 0 || currentInfoIndex >= 56) {
                    result = false;
                }
                else {
                    int color = Color.parseColor(value);
                    // Only the second back colour changes; a later "rear_color1" would overwrite
                    // it.
                    DialTheme.styles[currentInfoIndex].backColor2 = color;
                }
            } else {
                // Any tag name not listed above is reported as an error.
                result = false;
            }
        } catch (Exception e) {
            // This covers NumberFormatException from parseInt, IllegalArgumentException from
            // parseColor, charset errors and media errors.
            result = false;
        }

        return result;
    }
}
