/*
 * Runs the app's start screen: on a resume with the service not running it fills the shared state
 * in Service_Pack and starts that service, then leads through enabling Bluetooth, picking a
 * device, connecting to it and starting OBD2 polling before handing off to the main screen. Each
 * step is driven by messages: connect threads, PollingController and BluetoothEnabler post to the
 * handler, which is also published as Service_Pack.uiHandler, and its what/arg1/arg2 codes pick
 * the next step. The connection threads live in Service_Pack static fields, so this screen cancels
 * and replaces them rather than owning them. Meanwhile the layout shows best and last drive
 * mileage, and pause, stop and destroy tear down the dialogs and the polling controller.
 */
package com.welteza.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;

import java.util.Calendar;

/**
 * The activity is its own click listener for the two bottom buttons; which action the first button
 * takes depends on the label it currently shows.
 */
public class Screen_0 extends Activity implements View.OnClickListener {
    /**
     * Holds this activity; used as the owner of dialogs and to read the "nenpi" preferences.
     */
    private Context context = this;
    /**
     * The running polling controller, or null when none runs; startObdConnection replaces it and
     * stopObdConnection stops it and clears it.
     */
    private PollingController obdConnector = null;
    private ProgressDialog progressDialog = null;
    private BluetoothEnabler bluetoothDialog = null;
    /**
     * Cancelling the connecting progress dialog (back key or outside touch) stops only the
     * ConnectThread; no status message is posted, so the status text is left as it was.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            Screen_0.this.cancelBluetoothConnect();
        }
    };
    /**
     * Created on the UI thread while the activity is built, so every message runs there. Codes:
     * what 0 OBD2 result, 1 choice from the Bluetooth dialog, 2 Bluetooth state or status text, 3
     * license result, 6 progress. Branches that break fall through to finish() at the end;
     * branches that return keep this screen open.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // arg1 1 opens the main screen, arg1 2 opens the Class carried in obj, and arg1 0
                // finishes without opening anything; all three reach finish() except a failure
                // without a Class.
                case 0:
                    // OBD2 connection result
                    if (message.arg1 == 1) {
                        // The label comes from ObdConfig.protocolCommands indexed by
                        // Service_Pack.vehicleType, so vehicleType must be a valid index into that
                        // array.
                        Service_Pack.logEvent("Screen_0", "OBD2 Connected",
                                Screen_0.this.getString(ObdConfig.protocolCommands[Service_Pack.vehicleType].labelResId));
                        Screen_0.this.startActivity(
                                new Intent(Screen_0.this.getApplicationContext(), Service_Pack.getMainScreenClass()));
                    } else if (message.arg1 == 2) {
                        Service_Pack.logEvent("Screen_0", "OBD2 Failed",
                                Screen_0.this.getString(ObdConfig.protocolCommands[Service_Pack.vehicleType].labelResId));
                        // With no target screen the start screen stays open, so the user can retry
                        // or change the protocol.
                        if (message.obj == null) {
                            return;
                        }
                        Screen_0.this.startActivity(
                                new Intent(Screen_0.this.getApplicationContext(), (Class) message.obj));
                    } else if (message.arg1 != 0) {
                        return;
                    }
                    break;
                case 2:
                    // Bluetooth state and status text updates
                    if (message.arg1 == 1) {
                        // arg1 1 carries a ready-made status string in obj; arg1 0 carries a
                        // Bluetooth state code in arg2.
                        if (message.obj != null) {
                            Screen_0.this.setStatusText((String) message.obj);
                        }
                        return;
                    }
                    if (message.arg1 != 0) {
                        return;
                    }
                    // States 0 and 1 share one text. State 2 is posted by connectBluetooth itself,
                    // state 3 chains straight into OBD2 polling, and state 4 ends the attempt.
                    switch (message.arg2) {
                        case 0:
                        case 1:
                            Screen_0.this.setStatusText(R.string.screen_bt_stat_3);
                            return;
                        case 2:
                            Screen_0.this.setStatusText(R.string.screen_bt_stat_2);
                            Service_Pack.logEvent("Screen_0", "Bluetooth Connecting", null);
                            return;
                        case 3:
                            Screen_0.this.setStatusText(R.string.screen_bt_stat_1);
                            Screen_0.this.dismissProgressDialog();
                            Service_Pack.logEvent("Screen_0", "Bluetooth Connected", null);
                            Screen_0.this.startObdConnection();
                            return;
                        case 4:
                            Screen_0.this.setStatusText(R.string.screen_bt_stat_4);
                            Screen_0.this.dismissProgressDialog();
                            // Forgetting the device means the next onResume, with Bluetooth on,
                            // opens the device chooser instead of reconnecting.
                            Service_Pack.selectedDevice = null;
                            Service_Pack.logEvent("Screen_0", "Bluetooth Failed", null);
                            return;
                        default:
                            return;
                    }
                // arg1 is the current value and arg2 the maximum; setProgress posts the update
                // again through the handler.
                case 6:
                    Screen_0.this.setProgress(message.arg1, message.arg2);
                    return;
                // arg1 0 stops the service, opens Menu_License_NG and finishes this screen; arg1 1
                // opens Menu_License_Request but keeps this screen; other values do nothing.
                case 3:
                    // License check result
                    if (message.arg1 == 0) {
                        Screen_0.this.stopService(new Intent(Screen_0.this.getApplicationContext(), Service_Pack.class));
                        Screen_0.this.startActivity(
                                new Intent(Screen_0.this.getApplicationContext(), Menu_License_NG.class));
                        break;
                    }
                    if (message.arg1 == 1) {
                        Screen_0.this.startActivity(
                                new Intent(Screen_0.this.getApplicationContext(), Menu_License_Request.class));
                    }
                    return;
                case 1:
                    // arg1 3 means turn Bluetooth on and continue; arg1 4 means stand-alone mode
                    // without a vehicle. enable() is asynchronous, so connectBluetooth may run
                    // before the adapter is fully up; ConnectThread waits for it.
                    if (message.arg1 == 3) {
                        // The adapter is checked for null first, because enable() is called on the
                        // shared field.
                        BluetoothAdapter adapter = Service_Pack.bluetoothAdapter;
                        if (adapter != null && !adapter.isEnabled()) {
                            Service_Pack.bluetoothAdapter.enable();
                        }
                        // A remembered device is connected at once; otherwise the chooser opens
                        // with request code 2, whose result comes back in onActivityResult.
                        if (Service_Pack.selectedDevice != null) {
                            ((TextView) Screen_0.this.findViewById(R.id.statusText)).setText(R.string.screen_bt_str_4);
                            Screen_0.this.connectBluetooth();
                            return;
                        }
                        ((TextView) Screen_0.this.findViewById(R.id.statusText)).setText(R.string.screen_bt_str_6);
                        Screen_0.this.startActivityForResult(
                                new Intent(Screen_0.this.getApplicationContext(), Menu_Select_BT_Device.class), 2);
                        return;
                    }
                    // Any arg1 other than 3 or 4 is ignored.
                    if (message.arg1 != 4) {
                        return;
                    }
                    Service_Pack.enterStandaloneMode();
                    Service_Pack.logEvent("Screen_0", "Go to stand-alone Mode", null);
                    Screen_0.this.startActivity(
                            new Intent(Screen_0.this.getApplicationContext(), Service_Pack.getMainScreenClass()));
                    break;
                default:
                    return;
            }
            // Reached only from branches that break: OBD2 success or failure with a target screen,
            // OBD2 arg1 0, license rejected, and stand-alone mode.
            Screen_0.this.finish();
        }
    };

    /**
     * Creates the shared interstitial ad in Service_Pack.interstitialAd, sets it to full screen
     * with sound off, registers the listener and starts preloading; initializeApp calls it only
     * when the session is not genuine.
     */
    private void setupInterstitial() {
        (Service_Pack.interstitialAd = new ADGInterstitial(getApplicationContext())).setLocationId("YOUR_LOCATION_ID");
        Service_Pack.interstitialAd.setEnableSound(false);
        Service_Pack.interstitialAd.setCloseButtonType(2);
        Service_Pack.interstitialAd.setFullScreen(true);
        Service_Pack.interstitialAd.setAdListener(new ADGInterstitialListener() {
            @Override
            public void onClickAd() {
                // A click on the ad stores BUS_CLOSED as true in the "nenpi" preferences, applied
                // in the background.
                SharedPreferences.Editor editor = Screen_0.this.getApplicationContext().getSharedPreferences("nenpi", 0)
                        .edit();
                editor.putBoolean("BUS_CLOSED", true);
                editor.apply();
            }

            @Override
            public void onCloseInterstitial() {}

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
                // Retry loading after one minute while the service is running
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(60000L);
                            // Checked again after the sleep, since the service may have stopped or
                            // the ad been cleared meanwhile; preload() is then posted to the UI
                            // thread. An interrupted sleep ends the retry without a new attempt.
                            if (Service_Pack.running && Service_Pack.interstitialAd != null) {
                                Screen_0.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Service_Pack.interstitialAd.preload();
                                    }
                                });
                            }
                        } catch (Exception ignored) {}
                    }
                }).start();
            }

            @Override
            public void onReceiveAd() {
                // Set once a load succeeds; nothing in this class clears it.
                Service_Pack.interstitialLoaded = true;
            }
        });
        Service_Pack.interstitialAd.preload();
    }

    /**
     * Runs from onResume only while Service_Pack.running is false, and fills Service_Pack statics
     * before the service starts. The order matters: resources and context first, the session
     * before the storage checks that use it, and loadSettings after initSettings and initGauges,
     * so whatever it loads is applied last.
     */
    private void initializeApp() {
        Resources resources = getResources();
        Service_Pack.initResources(resources);
        Context applicationContext = getApplicationContext();
        Service_Pack.appContext = getApplicationContext();
        Service_Pack.firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext);
        // "window" is the window service name; getWidth and getHeight give the default display's
        // size in pixels.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        Service_Pack.displayWidth = defaultDisplay.getWidth();
        Service_Pack.displayHeight = defaultDisplay.getHeight();
        // The density is set to the fixed value 160 rather than read from the display.
        Service_Pack.displayDensity = 160;
        DialTheme.loadFrameBitmaps(resources);
        (Service_Pack.session = new DeviceConnection(applicationContext)).resetEcuVin();
        GaugeTable.reloadResources(applicationContext, resources);
        GaugeTable.releaseResources(applicationContext, resources);
        GaugeTable.loadResources(applicationContext, resources);
        // storageState becomes 2 when the storage directory exists and 1 when it is missing.
        // prepareWorkspace returns 0 on success and -2 on a write error; -3 shows no toast, and any
        // other value shows the XML error toast.
        // the folder chosen in Menu_Change_Dir, which loadSettings reads only later
        Service_Pack.userStorageDir = getSharedPreferences("nenpi", 0).getString("SD_CARD_DIR", null);
        if (Service_Pack.session.findStorageDir()) {
            Service_Pack.workspaceState = 2;
            int result = Service_Pack.session.prepareWorkspace();
            if (result == 0) {
                Service_Pack.showToast("config.xml" + getString(R.string.toast_xml_success), 0);
            } else if (result == -2) {
                Service_Pack.showToast(getString(R.string.toast_sd_card_write_error), 0);
            } else if (result != -3) {
                Service_Pack.showToast("config.xml" + getString(R.string.toast_xml_error), 0);
            }
        } else {
            Service_Pack.workspaceState = 1;
            Service_Pack.showToast(getString(R.string.toast_sd_card_dir_not_found), 0);
        }
        Service_Pack.initSettings();
        Service_Pack.initGauges();
        Service_Pack.session.loadSettings();
        GaugeTable.updateUnitStrings(); // the stored units' labels
        // The toast appears only when startLocationUpdates returns true.
        if (Service_Pack.startLocationUpdates()) {
            Service_Pack.showToast(getString(R.string.toast_location_yes), 0);
        }
        // Trip, fuel, counters, polling statistics and OBD state all start from zero for the new
        // service session; obdState 0 is the value onResume later tests before starting polling.
        Service_Pack.resetTrip();
        Service_Pack.resetFuel();
        Service_Pack.resetCounters();
        Service_Pack.setRecording(false);
        Service_Pack.pollCount = 0;
        Service_Pack.pollErrors = 0;
        Service_Pack.pollTimeouts = 0;
        Service_Pack.pollRetries = 0;
        Service_Pack.resetAverages();
        Service_Pack.obdState = 0;
        Service_Pack.obdStep = 0;
        Service_Pack.minResponseTime = 10000000000L;
        // A genuine session keeps interstitialAd null; otherwise an ad is created and preloaded.
        if (Service_Pack.session.isGenuine) {
            Service_Pack.interstitialAd = null;
        } else {
            setupInterstitial();
        }
    }

    /**
     * Fills the best and last drive panels from Service_Pack totals in the selected fuel economy
     * unit; it looks up views, so it must run after setContentView.
     */
    private void showMileage() {
        NumberFormatter formatter = new NumberFormatter();
        String bestMileage = formatter.formatMileage(
                Service_Pack.computeConsumption(Service_Pack.bestDriveFuel, Service_Pack.bestDriveDistance, 0),
                GaugeTable.fuelEconomyUnits[Service_Pack.unitFuelConsumption].digits,
                GaugeTable.fuelEconomyUnits[Service_Pack.unitFuelConsumption].decimals,
                GaugeTable.fuelEconomyUnits[Service_Pack.unitFuelConsumption].divisor, true);
        String bestDate = "--/--/--";
        // A negative timestamp means no drive was recorded, and the "--/--/--" placeholder stays.
        // Calendar.MONTH is zero-based, hence the +1; month 3 and day 5 come out as "03" and "05".
        if (Service_Pack.bestDriveDate >= 0L) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Service_Pack.bestDriveDate);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            bestDate = year + "/" + (month < 10 ? "0" : "") + month + "/" + (day < 10 ? "0" : "") + day;
        }
        // The product of raw distance and distanceFactor is divided by 1E14 in total and
        // truncated; a product of 2.5E15 gives 25. When unitDistance is 1 the value also goes
        // through convertDistance before formatting.
        int bestDistance = (int) (Service_Pack.bestDriveDistance * Service_Pack.distanceFactor / 1E06 / 1E08);
        String bestDistanceText = formatter.formatNumber(
                Service_Pack.unitDistance == 1 ? Service_Pack.convertDistance(bestDistance) : bestDistance, 4, 1, 10, true);
        String lastMileage = formatter.formatMileage(
                Service_Pack.computeConsumption(Service_Pack.lastDriveFuel, Service_Pack.lastDriveDistance, 0),
                GaugeTable.fuelEconomyUnits[Service_Pack.unitFuelConsumption].digits,
                GaugeTable.fuelEconomyUnits[Service_Pack.unitFuelConsumption].decimals,
                GaugeTable.fuelEconomyUnits[Service_Pack.unitFuelConsumption].divisor, true);
        String lastDate = "--/--/--";
        if (Service_Pack.lastDriveDate >= 0L) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Service_Pack.lastDriveDate);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            lastDate = year + "/" + (month < 10 ? "0" : "") + month + "/" + (day < 10 ? "0" : "") + day;
        }
        // Same scaling and truncation as the best drive distance above.
        int lastDistance = (int) (Service_Pack.lastDriveDistance * Service_Pack.distanceFactor / 1E06 / 1E08);
        String lastDistanceText = formatter.formatNumber(
                Service_Pack.unitDistance == 1 ? Service_Pack.convertDistance(lastDistance) : lastDistance, 4, 1, 10, true);
        ((FontFitTextView) findViewById(R.id.bestMileageText_2)).setText(bestMileage);
        ((FontFitTextView) findViewById(R.id.bestMileageText_3)).setText(GaugeTable.fuelEconomyUnits[Service_Pack.unitFuelConsumption].nameRes);
        ((FontFitTextView) findViewById(R.id.bestMileageDate_2)).setText(bestDate);
        ((FontFitTextView) findViewById(R.id.bestMileageDist_2)).setText(bestDistanceText);
        ((FontFitTextView) findViewById(R.id.bestMileageDist_3)).setText(GaugeTable.gauges[24].unitResId);
        ((FontFitTextView) findViewById(R.id.lastMileageText_2)).setText(lastMileage);
        ((FontFitTextView) findViewById(R.id.lastMileageText_3)).setText(GaugeTable.fuelEconomyUnits[Service_Pack.unitFuelConsumption].nameRes);
        ((FontFitTextView) findViewById(R.id.lastMileageDate_2)).setText(lastDate);
        ((FontFitTextView) findViewById(R.id.lastMileageDist_2)).setText(lastDistanceText);
        ((FontFitTextView) findViewById(R.id.lastMileageDist_3)).setText(GaugeTable.gauges[24].unitResId);
    }

    /**
     * Can be called from any thread: the view update is posted to the handler and so runs on the
     * UI thread.
     */
    private void setProgress(int progress, int max) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgressBar bar = (ProgressBar) Screen_0.this.findViewById(R.id.ProgressBar);
                bar.setMax(max);
                bar.setProgress(progress);
            }
        });
    }

    /**
     * Posted through the handler for the same reason as setProgress, so worker threads can change
     * the status line.
     */
    private void setStatusText(int resId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) Screen_0.this.findViewById(R.id.statusText)).setText(resId);
            }
        });
    }

    private void setStatusText(String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) Screen_0.this.findViewById(R.id.statusText)).setText(text);
            }
        });
    }

    /**
     * Dismisses the Bluetooth dialog if one was created; the field keeps its reference afterwards.
     */
    private void dismissBluetoothDialog() {
        BluetoothEnabler dialog = bluetoothDialog;
        if (dialog != null) {
            dialog.dismissDialog();
        }
    }

    /**
     * Needs Service_Pack.selectedDevice non-null and at least 17 characters long, and a non-null
     * bluetoothAdapter. It cancels any running connect and communication threads, starts a new
     * daemon ConnectThread, posts Bluetooth state 2 to itself and shows a cancellable dialog
     * naming the device.
     */
    void connectBluetooth() {
        cancelBluetoothConnect();
        // The stored device string ends with the 17-character MAC address
        String device = Service_Pack.selectedDevice;
        // For "Car OBD\n00:11:22:33:44:55" the address is "00:11:22:33:44:55"; the name shown in
        // the dialog is the rest, "Car OBD\n", with the newline turned into a space.
        String address = device.substring(device.length() - 17);
        BluetoothDevice remoteDevice = Service_Pack.bluetoothAdapter.getRemoteDevice(address);
        if (Service_Pack.connectThread != null && Service_Pack.connectThread.isAlive()) {
            Service_Pack.connectThread.cancel();
        }
        // The old communication thread is cancelled too, so a new link does not run beside a
        // previous one.
        if (Service_Pack.communicationThread != null && Service_Pack.communicationThread.isAlive()) {
            Service_Pack.communicationThread.cancel();
        }
        Service_Pack.connectThread = new Service_Pack.ConnectThread(remoteDevice);
        // As a daemon thread it does not keep the process alive on its own.
        Service_Pack.connectThread.setDaemon(true);
        Service_Pack.connectThread.start();
        // what 2, arg1 0, arg2 2 is the "connecting" state: it sets the status text and logs the
        // event.
        handler.obtainMessage(2, 0, 2).sendToTarget();
        String message = getString(R.string.screen_bt_str_1);
        String lineSeparator = System.getProperty("line.separator");
        String lineSeparator1 = System.getProperty("line.separator");
        String deviceName = Service_Pack.selectedDevice;
        // The two line separators leave a blank line between the message and the device name.
        showProgressDialog(message + lineSeparator + lineSeparator1
                + deviceName.substring(0, deviceName.length() - 17).replace(System.getProperty("line.separator"), " "));
    }

    /**
     * Called when Bluetooth state 3 arrives and from onResume when a link is already up with
     * obdState 0. Any previous controller is stopped first, so only one polls at a time, and the
     * new one reports back through the handler.
     */
    void startObdConnection() {
        stopObdConnection();
        (obdConnector = PollingController.obtain(getResources(), handler)).start();
        // Relabelling the first button switches onClick from device selection to the protocol
        // settings menu.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((Button) Screen_0.this.findViewById(R.id.bottomAreaButton1))
                        .setText(R.string.menu_popup_text_protocol_settings);
                ((TextView) Screen_0.this.findViewById(R.id.statusText)).setText(R.string.screen_0_text_1);
            }
        });
        Service_Pack.logEvent("Screen_0", "OBD2 Connecting", getString(ObdConfig.protocolCommands[Service_Pack.vehicleType].labelResId));
    }

    /**
     * Replaces any dialog already showing. Style 0 is the spinner style, and cancelling runs
     * cancelListener.
     */
    void showProgressDialog(String message) {
        dismissProgressDialog();
        (progressDialog = new ProgressDialog(context)).setProgressStyle(0);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
    }

    /**
     * Stops only a connect attempt that is still running; an established communication thread is
     * left alone.
     */
    void cancelBluetoothConnect() {
        if (Service_Pack.connectThread != null && Service_Pack.connectThread.isAlive()) {
            Service_Pack.connectThread.cancel();
        }
    }

    /**
     * Does nothing when no controller runs, so pause, stop and destroy can all call it.
     */
    void stopObdConnection() {
        PollingController connector = obdConnector;
        if (connector != null) {
            connector.stop();
            obdConnector = null;
        }
    }

    /**
     * Request 2 is the device chooser: if it ends without RESULT_OK (-1) and no device is
     * remembered, the Bluetooth error screen opens and this screen finishes; otherwise the
     * onResume that follows acts on the selection. For request 3, any result other than RESULT_OK
     * shows a toast and opens the same error screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent;
        if (requestCode != 2) {
            if (requestCode != 3 || resultCode == -1) {
                return;
            }
            Service_Pack.showToast(getString(R.string.screen_bt_str_5), 1);
            intent = new Intent(getApplicationContext(), Screen_ERR_BT.class);
        } else {
            if (resultCode == -1 || Service_Pack.selectedDevice != null) {
                return;
            }
            intent = new Intent(getApplicationContext(), Screen_ERR_BT.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * The first button's label, compared as text with the string resources, decides its action;
     * the second button always enters stand-alone mode and leaves.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bottomAreaButton1:
                {
                    Button button = (Button) view;
                    // With the device-selection label, everything in progress is torn down before
                    // the chooser opens, so the new choice starts from a clean state.
                    if (button.getText().equals(getString(R.string.screen_bt_str_3))) {
                        if (Service_Pack.communicationThread != null && Service_Pack.communicationThread.isAlive()) {
                            Service_Pack.communicationThread.cancel();
                        }
                        cancelBluetoothConnect();
                        stopObdConnection();
                        startActivityForResult(new Intent(getApplicationContext(), Menu_Select_BT_Device.class), 2);
                        break;
                    }
                    if (button.getText().equals(getString(R.string.menu_popup_text_protocol_settings))) {
                        startActivity(new Intent(getApplicationContext(), Menu_Select_Protocol.class));
                    }
                    break;
                }
            case R.id.bottomAreaButton2:
                Service_Pack.enterStandaloneMode();
                Service_Pack.logEvent("Screen_0", "Go to stand-alone Mode", null);
                startActivity(new Intent(getApplicationContext(), Service_Pack.getMainScreenClass()));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The crash handler is installed for every thread. -3 is PixelFormat.TRANSLUCENT, 128 is
     * FLAG_KEEP_SCREEN_ON and 1 is FEATURE_NO_TITLE, which must be requested before the
     * setContentView call in onResume.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), this));
        getWindow().setFormat(-3);
        getWindow().addFlags(128);
        requestWindowFeature(1);
    }

    /**
     * Unlike onPause and onStop, this also cancels a Bluetooth connect attempt still in progress.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelBluetoothConnect();
        dismissBluetoothDialog();
        dismissProgressDialog();
        stopObdConnection();
    }

    /**
     * Stopping the controller here means leaving the screen ends OBD2 negotiation; onResume starts
     * it again when it is needed.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissBluetoothDialog();
        dismissProgressDialog();
        stopObdConnection();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Walks the start-up steps each time the screen comes forward: skip to the main screen, or
     * check the adapter, Bluetooth on or off, the chosen device, the link, then the OBD state,
     * taking the first step that applies.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!Service_Pack.running) {
            initializeApp();
            Intent intent = new Intent(getApplicationContext(), Service_Pack.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        Service_Pack.currentScreenId = 0;
        // Publishing the handler lets service threads send their results to this screen.
        Service_Pack.uiHandler = handler;
        DeviceConnection config = Service_Pack.session;
        if (config != null) {
            // deleteBangouJar runs on every resume once a session exists.
            config.deleteBangouJar();
        }
        if (Service_Pack.skipStartScreen) {
            startActivity(new Intent(getApplicationContext(), Service_Pack.getMainScreenClass()));
        } else {
            setTheme(android.R.style.Theme_NoTitleBar);
            setContentView(R.layout.screen_0_new);
            showMileage();
            // A background is set only when the first color scheme has an image.
            if (GaugeTable.colorSchemes[0].backgroundImage != null) {
                ((RelativeLayout) findViewById(R.id.allArea))
                        .setBackgroundDrawable(new BitmapDrawable(getResources(), GaugeTable.colorSchemes[0].backgroundImage));
            }
            ((Button) findViewById(R.id.bottomAreaButton1)).setText(R.string.screen_bt_str_3);
            ((Button) findViewById(R.id.bottomAreaButton1)).setOnClickListener(this);
            ((Button) findViewById(R.id.bottomAreaButton2)).setOnClickListener(this);
            Service_Pack.logScreenView(Screen_0.this, "Screen_0");
            BluetoothAdapter adapter = Service_Pack.bluetoothAdapter;
            if (adapter == null) {
                // With no adapter the service is marked as not running and stopped, and the screen
                // finishes below, so the next launch runs initializeApp again.
                Service_Pack.showToast(Service_Pack.running ? "btAdapter is Null. and service_pack_running is TRUE."
                        : "btAdapter is Null. and service_pack_running is FALSE.", 1);
                Service_Pack.running = false;
                stopService(new Intent(getApplicationContext(), Service_Pack.class));
            } else {
                if (!adapter.isEnabled()) {
                    if (Service_Pack.communicationThread != null && Service_Pack.communicationThread.isAlive()) {
                        Service_Pack.communicationThread.cancel();
                    }
                    cancelBluetoothConnect();
                    stopObdConnection();
                    ((TextView) findViewById(R.id.statusText)).setText(R.string.screen_bt_str_5);
                    // With BT_AUTO_ON set, the handler gets the same what 1, arg1 3 message as
                    // when the user chooses to turn Bluetooth on; otherwise BluetoothEnabler asks
                    // the user.
                    if (context.getSharedPreferences("nenpi", 0).getBoolean("BT_AUTO_ON", false)) {
                        handler.obtainMessage(1, 3, -1).sendToTarget();
                        return;
                    }
                    (bluetoothDialog = new BluetoothEnabler(context, handler)).showBluetoothDialog();
                    return;
                }
                if (Service_Pack.selectedDevice == null) {
                    ((TextView) findViewById(R.id.statusText)).setText(R.string.screen_bt_str_6);
                    startActivityForResult(new Intent(getApplicationContext(), Menu_Select_BT_Device.class), 2);
                    return;
                }
                if (Service_Pack.communicationThread == null || !Service_Pack.communicationThread.isAlive()) {
                    // A connect attempt is already running; the screen stays open and its result
                    // arrives through the handler.
                    if (Service_Pack.connectThread != null && Service_Pack.connectThread.isAlive()) {
                        return;
                    }
                    stopObdConnection();
                    ((TextView) findViewById(R.id.statusText)).setText(R.string.screen_bt_str_4);
                    connectBluetooth();
                    return;
                }
                cancelBluetoothConnect();
                stopObdConnection();
                // obdState 0, the value initializeApp sets, means polling has to be started; any
                // other value goes on to the main screen.
                if (Service_Pack.obdState == 0) {
                    startObdConnection();
                    return;
                }
                startActivity(new Intent(getApplicationContext(), Service_Pack.getMainScreenClass()));
            }
        }
        // Reached by skipping the start screen, by a missing adapter, and by an established link
        // with a nonzero obdState.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Same teardown as onPause.
     */
    @Override
    public void onStop() {
        super.onStop();
        dismissBluetoothDialog();
        dismissProgressDialog();
        stopObdConnection();
    }

    /**
     * Dismisses only a dialog that is showing; the field is not cleared, so later calls check
     * isShowing again.
     */
    void dismissProgressDialog() {
        ProgressDialog dialog = progressDialog;
        if (dialog != null && dialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
