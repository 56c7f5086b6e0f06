/*
 * Lets the user set a polling interval in milliseconds and choose which gauge fills each slot of
 * Service_Pack.defaultActivePids, then restarts polling, either alone or with logging started too.
 * The screen has no state of its own beyond the clicked row: onResume rebuilds every view from
 * Service_Pack's static fields each time it runs. A list row click opens SelectInfoDialog with
 * messageHandler, and the handler writes the chosen gauge back into the shared array and calls
 * onResume again so the list shows the change.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Menu_Change_Log extends Activity
	implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Position of the list row last clicked, used directly as the index into defaultActivePids
	 * when the dialog's result arrives.
	 */
	private int selectedIndex = 0;

	/**
	 * Receives SelectInfoDialog's result: what 1 with arg1 0 is taken as a confirmed choice, and
	 * arg2 carries the chosen gauge index; any other message is ignored.
	 */
	private final Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				int ret = msg.arg1;
				if (ret == 0) {
					int idx = msg.arg2;
					Service_Pack.defaultActivePids[selectedIndex] = idx;
					// Reloads and then re-serializes into customPidList, because onResume rebuilds
					// defaultActivePids by parsing customPidList, and the new choice would be lost
					// without it.
					Service_Pack.loadDefaultActivePids();
					Service_Pack.customPidList = Service_Pack.serializeActivePids();
					// Calling onResume directly rebuilds the layout and list so the new label
					// appears without leaving the screen.
					Menu_Change_Log.this.onResume();
				}
			}
		}
	};
	
	
	private Button button1 = null;
	private Button button2 = null;
	private EditText editView = null;
	private CheckBox checkBox = null;

	@Override
	public void onClick(View view) {
		try {
			if (view == button1) {
				// real-time
				int v;
				// Any parse failure or value outside 100 to 60000 becomes the -1 sentinel, so "50"
				// and "abc" are rejected while "1000" passes through as 1000.
				try {
					String str = editView.getText().toString();
					v = Integer.valueOf(str);
					if (v < 100 || v > 60000) {
						v = -1;
					}
				} catch (Exception e) {
					v = -1;
				}
				if (v != -1) {
					Service_Pack.logAutoStart = checkBox.isChecked();
					Service_Pack.customIntervalMs = v;
					Service_Pack.logFormat = 2;
					Service_Pack.loadPidPreset();
					// The first button restarts polling with boundEnabled false and starts no
					// logging; the second button differs only in setting it true and calling
					// startLogging.
					Service_Pack.boundEnabled = false;
					Service_Pack.restartPolling();
					finish();
				} else {
					Service_Pack.showToast(
							getString(R.string.menu_change_log_toast_cycle_error),
							Toast.LENGTH_SHORT);
				}
			} else if (view == button2) {
				// write log
				int v;
				try {
					String str = editView.getText().toString();
					v = Integer.valueOf(str);
					if (v < 100 || v > 60000) {
						v = -1;
					}
				} catch (Exception e) {
					v = -1;
				}
				if (v != -1) {
					// Writing a log is allowed only in workspace state 2; in any other state
					// nothing is changed and the SD error toast is shown.
					if (Service_Pack.workspaceState == 2) {
						Service_Pack.logAutoStart = checkBox.isChecked();
						Service_Pack.customIntervalMs = v;
						Service_Pack.logFormat = 2;
						Service_Pack.loadPidPreset();
						Service_Pack.boundEnabled = true;
						Service_Pack.restartPolling();
						Service_Pack.startLogging();
						finish();
					} else {
						Service_Pack.showToast(
								getString(R.string.menu_change_log_toast_sd_error),
								Toast.LENGTH_SHORT);
					}
				} else {
					Service_Pack.showToast(
							getString(R.string.menu_change_log_toast_cycle_error),
							Toast.LENGTH_SHORT);
				}
			}
		} catch (Exception e) {
			Service_Pack.showToast(
					getString(R.string.menu_change_log_toast_cycle_error),
					Toast.LENGTH_SHORT);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// The title feature must be requested before content is set, which happens later in
		// onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(
			AdapterView<?> parent, View view, int position, long id) {
		selectedIndex = position;
		new SelectInfoDialog(Menu_Change_Log.this,
				Service_Pack.defaultActivePids[position],
				messageHandler).showSelectInfoDialog();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		Service_Pack.currentScreenId = 20;

		// If the service is not running, the user is sent back to Screen_0 and this screen closes
		// before any view is built.
		if (Service_Pack.isRunning() == false) {
			startActivity(new Intent(getApplicationContext(), Screen_0.class));
			finish();
			return;
		}

		Service_Pack.parseDefaultActive(Service_Pack.customPidList);
		// The layout is set on every resume, so all view fields are looked up again and rebound
		// each time.
		setContentView(R.layout.menu_change_log);
		
		TextView textView;

		textView = (TextView) findViewById(R.id.topAreaText);
		textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

		textView = (TextView) findViewById(R.id.leftAreaText1);
		textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

		editView = (EditText) findViewById(R.id.leftAreaEditText);
		// The interval box starts out holding the current customIntervalMs.
		editView.setText("" + Service_Pack.customIntervalMs);
		editView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

		textView = (TextView) findViewById(R.id.rightAreaText1);
		textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

		checkBox = (CheckBox) findViewById(R.id.leftAreaCheckBox);
		checkBox.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		checkBox.setChecked(Service_Pack.logAutoStart);

		button1 = (Button) findViewById(R.id.bottomAreaButton1);
		button1.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		button1.setOnClickListener(this);

		button2 = (Button) findViewById(R.id.bottomAreaButton2);
		button2.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		button2.setOnClickListener(this);

		// build list
		List<String> labels = new ArrayList<String>();
		// Each index from 0 to 55 adds that gauge's name, and each run of out-of-range entries
		// adds one "insert" row. For example, [3, -1, -1, 7, -1] gives the rows gauge 3, insert,
		// gauge 7, insert.
		boolean hasRef = true;
		for (int i = 0; i < Service_Pack.defaultActivePids.length; ++i) {
			int idx = Service_Pack.defaultActivePids[i];
			if (idx >= 0 && idx < 56) {
				labels.add(getString(GaugeTable.gauges[idx].nameResId));
				hasRef = true;
			} else {
				if (hasRef == true) {
					labels.add(getString(R.string.menu_change_info_insert));
					hasRef = false;
				}
			}
		}

		// adapter
		StringListAdapter adapter = new StringListAdapter(this, R.layout.hoge_row, labels);

		// listview
		ListView listView = (ListView) findViewById(R.id.rightListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Rows are tied to defaultActivePids by position, since onItemClick passes the row
		// position straight in as the array index.
		listView.setScrollingCacheEnabled(false);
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
