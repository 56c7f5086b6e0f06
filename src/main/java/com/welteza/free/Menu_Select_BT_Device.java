/*
 * Runs a Bluetooth device picker whose whole setup happens in onResume. onResume rebuilds the
 * layout and the list adapter, registers discoveryReceiver and starts a DiscoveryThread. That
 * thread waits off the main thread for the adapter to turn on, then posts a task through handler
 * that lists bonded devices and starts discovery. From then on the receiver adds unbonded devices
 * that are found and switches the status area as discovery starts and finishes. onPause
 * unregisters the receiver and cancels the thread, and onStop and onDestroy also cancel it, so a
 * posted task that runs after leaving changes nothing.
 */
package com.welteza.free;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists paired Bluetooth devices plus any found by discovery; tapping a row stores that row's text
 * in Service_Pack.selectedDevice and closes the screen.
 */
public class Menu_Select_BT_Device extends Activity
    implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Recreated on each onResume; rows are added only on the main thread, by the posted task and
     * the receiver, each as name, line separator, address.
     */
    private ArrayAdapter<String> deviceAdapter;

    /**
     * The most recent worker; the old one is always cancelled before this is replaced in onResume
     * or by the rediscover button.
     */
    private DiscoveryThread scanThread = null;

    private Button rediscoverButton;

    private Button settingsButton;

	/**
	 * Bound to the looper of the thread that constructs the activity, the main thread, so tasks
	 * posted from DiscoveryThread may touch the adapter and views.
	 */
	private Handler handler = new Handler();

    private class DiscoveryThread extends Thread {

        /**
         * The only stop signal; cancel() clears it, and both the wait loop and the posted task
         * check it.
         */
        private boolean running = true;

        public DiscoveryThread() {
            running = true;
        }

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            // Counts 100 ms sleeps; at 100 the loop ends after about 10 seconds even if the
            // adapter is still off, and the task is posted anyway.
            int cn = 0;

            // Wait up to about 10 seconds for the adapter to turn on
            while (running &&
              Service_Pack.bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                if (cn >= 100)
               	    break;
                try {
                	// An interrupt is swallowed and counted like a normal sleep.
                	Thread.sleep(100);
                } catch (Exception e) {
                }
                cn++;
            }

            // Checked after the wait and again when the posted task runs, so a cancel after this
            // point still keeps the task from changing the list.
            if (!running)
                return;

            Runnable dummyRunnable = new Runnable() {
    			public void run() {
                    if (!running)
                        return;
                    try {
                        Set<BluetoothDevice> pairedDevices = Service_Pack.bluetoothAdapter.getBondedDevices();
                        // Bonded devices are added before discovery starts, so they head the list;
                        // the receiver skips bonded devices so a paired device found again gets no
                        // second row.
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice device: pairedDevices) {
                                deviceAdapter.add(device.getName()+ System.getProperty("line.separator")
                                        + device.getAddress());
                            }
                        }
                        // Starting is skipped while a discovery runs, since that one already
                        // delivers ACTION_FOUND to the receiver; any adapter exception is
                        // swallowed and the list stays as it is.
                        if (!Service_Pack.bluetoothAdapter.isDiscovering()) {
                            Service_Pack.bluetoothAdapter.startDiscovery();
                        }
                    } catch (Exception e) {
                    }
    			}
    		};
            // Posted rather than run here because the ArrayAdapter and its ListView must be
            // changed on the main thread.
            handler.post(dummyRunnable);
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so it gets broadcasts only while the
     * screen is in front.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                        deviceAdapter.add(device.getName() + System.getProperty("line.separator")
                            + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                BluetoothAdapter ba = Service_Pack.bluetoothAdapter;
                // If the adapter is gone or turned off when discovery ends, the screen closes.
                if (ba == null || !ba.isEnabled()) {
                    finish();
                    return;
                }
                // Enabled on finish and disabled on start, so a rescan cannot be requested
                // mid-discovery.
                rediscoverButton.setEnabled(true);
                // With no rows the status area stays, showing the second text without the spinner;
                // with rows the whole status area is hidden.
                if (deviceAdapter == null ||
                  (deviceAdapter != null && deviceAdapter.isEmpty())) {
                    ((TextView)findViewById(R.id.statusAreaText)).setText(R.string.menu_select_BT_device_text_2);
                    ((ProgressBar)findViewById(R.id.progressbar)).setVisibility(View.GONE);

                } else {
                    ((LinearLayout)findViewById(R.id.statusArea)).setVisibility(View.GONE);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                rediscoverButton.setEnabled(false);
                ((TextView)findViewById(R.id.statusAreaText)).setText(R.string.menu_select_BT_device_text_1);
                ((TextView)findViewById(R.id.statusAreaText)).setVisibility(View.VISIBLE);
                ((ProgressBar)findViewById(R.id.progressbar)).setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(R.id.statusArea)).setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Opens the system Bluetooth settings, sets RESULT_OK, and then falls through to finish()
        // below.
        if (view == settingsButton) {
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            setResult(Activity.RESULT_OK);
        } else if (view == rediscoverButton) {
            // Clears the rows and cancels the old worker, so its pending task adds nothing; a new
            // scan returns without closing, while a missing or disabled adapter falls through to
            // finish().
            deviceAdapter.clear();
            if (scanThread != null && scanThread.isAlive()) {
                scanThread.cancel();
            }
            if (Service_Pack.bluetoothAdapter != null && Service_Pack.bluetoothAdapter.isEnabled()) {
                scanThread = new DiscoveryThread();
                scanThread.setDaemon(true);
                scanThread.start();
                return;
            }
        } else {
            // Any other view is ignored and the screen stays open.
            return;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is not set here; onResume sets it on every resume.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (scanThread != null && scanThread.isAlive()) {
            scanThread.cancel();
        }
    }

    public void onItemClick(AdapterView<?> av, View view, int position, long rowid) {
        // Discovery is stopped before the screen closes.
        Service_Pack.bluetoothAdapter.cancelDiscovery();
        // The row text is stored whole, for example a name, a line separator and an address,
        // exactly as the list built it.
        String deviceData = ((TextView)view).getText().toString();
        setResult(Activity.RESULT_OK);
        Service_Pack.selectedDevice = deviceData;
        // Persisted only when a session exists.
        if (Service_Pack.session != null)
            Service_Pack.session.saveSettings();
        Menu_Select_BT_Device.this.finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registerReceiver call that each onResume makes.
        this.unregisterReceiver(discoveryReceiver);
        if (scanThread != null && scanThread.isAlive())
            scanThread.cancel();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stays RESULT_CANCELED unless a row tap or the settings button sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        Service_Pack.currentScreenId = 13;

        if (! Service_Pack.running)
            finish();

        // A fresh layout on each resume, so every view reference below is fetched again.
        setContentView(R.layout.menu_select_bt_device);

        settingsButton = (Button)this.findViewById(R.id.showSettingsButton);
        settingsButton.setOnClickListener(this);

        ((TextView)this.findViewById(R.id.statusAreaText)).setText(R.string.menu_select_BT_device_text_1);
        // Shows the status area only if discovery is already running, for example when the screen
        // comes back mid-scan.
        if (Service_Pack.bluetoothAdapter != null && Service_Pack.bluetoothAdapter.isDiscovering()) {
            ((TextView)this.findViewById(R.id.statusAreaText)).setVisibility(View.VISIBLE);
            ((ProgressBar)this.findViewById(R.id.progressbar)).setVisibility(View.VISIBLE);
            ((LinearLayout)this.findViewById(R.id.statusArea)).setVisibility(View.VISIBLE);
        } else {
            ((TextView)this.findViewById(R.id.statusAreaText)).setVisibility(View.GONE);
            ((ProgressBar)this.findViewById(R.id.progressbar)).setVisibility(View.GONE);
            ((LinearLayout)this.findViewById(R.id.statusArea)).setVisibility(View.GONE);
        }

        rediscoverButton = (Button)this.findViewById(R.id.rediscoverButton);
        // Disabled with no adapter or while a discovery runs.
        rediscoverButton.setEnabled(Service_Pack.bluetoothAdapter != null && !Service_Pack.bluetoothAdapter.isDiscovering());
        rediscoverButton.setOnClickListener(this);

        // Starts empty on each resume; the new worker and the receiver fill it.
        deviceAdapter = new ArrayAdapter<String>(this, R.layout.menu_select_bt_device_rowdata);
        ListView listView = (ListView)this.findViewById(R.id.ListViewArea);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(this);
        listView.setScrollingCacheEnabled(false);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(discoveryReceiver, intentFilter);

        // With no adapter no worker starts and the list stays empty.
        if (Service_Pack.bluetoothAdapter != null) {
            if (scanThread != null && scanThread.isAlive())
                scanThread.cancel();
            scanThread = new DiscoveryThread();
            scanThread.setDaemon(true);
            scanThread.start();
        }
		Service_Pack.logScreenView(Menu_Select_BT_Device.this, "Menu_Select_BT_Device");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (scanThread != null && scanThread.isAlive()) {
            scanThread.cancel();
        }
    }
}
