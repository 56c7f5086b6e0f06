/*
 * Lets the user edit the map options of one screen slot, picked by the "screen_num" extra.
 * onResume inflates the layout, sizes every label from the shared font setting, and copies
 * enabled, traffic, tracking and map type out of GaugeTable.displayOptions into the widgets. It
 * then routes every click to onClick. onClick writes the changed option back into that same shared
 * entry and asks the running session, if one exists, to save the map state, so there is no
 * separate confirm step.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Settings screen for the map display of one screen slot; every change writes straight into
 * GaugeTable.displayOptions[screenNum].
 */
public class Menu_Map extends Activity implements View.OnClickListener {
	/**
	 * Index into GaugeTable.displayOptions; it stays 0 unless the launching intent carries
	 * "screen_num", which onResume reads.
	 */
	private int screenNum = 0;

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.map_enable:
			((LinearLayout)findViewById(R.id.scrollArea)).setVisibility(((CheckBox)v).isChecked() ? View.VISIBLE : View.GONE);
			GaugeTable.displayOptions[screenNum].enabled = ((CheckBox)v).isChecked();
			break;
		case R.id.map_select_normal:
			// Each radio button stores its own code, 1 to 4 in layout order, and onResume maps
			// these codes back to the checked button.
			GaugeTable.displayOptions[screenNum].mapType = 1;
			break;
		case R.id.map_select_satellite:
			GaugeTable.displayOptions[screenNum].mapType = 2;
			break;
		case R.id.map_select_terrain:
			GaugeTable.displayOptions[screenNum].mapType = 3;
			break;
		case R.id.map_select_hyblid:
			GaugeTable.displayOptions[screenNum].mapType = 4;
			break;
		case R.id.map_traffic_enable:
			GaugeTable.displayOptions[screenNum].trafficEnabled = ((CheckBox)v).isChecked();
			break;
		case R.id.map_tracking_enable:
			GaugeTable.displayOptions[screenNum].trackingEnabled = ((CheckBox)v).isChecked();
			// Only this option restarts polling; the other map options are just stored.
			Service_Pack.restartPolling();
			break;
		case R.id.map_change_info:
			{
				// The marker-info screen receives the same slot index so it edits this slot's
				// entry, and this screen finishes instead of staying underneath.
				Intent nextActivity = new Intent(getApplicationContext(), Menu_Select_Marker_Info.class);
				nextActivity.putExtra("screen_num", screenNum);
				startActivity(nextActivity);
			}
			finish();
			break;
		}
		// Runs after every click, the navigation button included. When no session exists it is
		// skipped, and the change stays only in displayOptions.
		if(Service_Pack.session != null) Service_Pack.session.saveMapState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window setup happens here; requestWindowFeature has to come before setContentView, which
		// this class only calls in onResume.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
		// Records this screen's id in the shared service state each time the screen comes to the
		// front.
		Service_Pack.currentScreenId = 31;
		if(!Service_Pack.isRunning()) {// if the service is not running, return to the first screen
			Intent nextActivity = new Intent(getApplicationContext(), Screen_0.class);
			startActivity(nextActivity);
			finish();
			return;
		}
		// Read on every resume, so a launch without extras keeps the previous slot or the default
		// 0.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			screenNum = extras.getInt("screen_num", 0);
		}
		// The layout is inflated again on each resume, so every widget starts from its XML state
		// and is refilled from displayOptions. This also keeps the gauge name appended to the
		// tracking label from piling up over repeated resumes.
		setContentView(R.layout.menu_map);

		((CheckBox)findViewById(R.id.map_enable)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		((RadioButton)findViewById(R.id.map_select_normal)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		((RadioButton)findViewById(R.id.map_select_satellite)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		((RadioButton)findViewById(R.id.map_select_terrain)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		((RadioButton)findViewById(R.id.map_select_hyblid)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		((CheckBox)findViewById(R.id.map_traffic_enable)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		((CheckBox)findViewById(R.id.map_tracking_enable)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		((Button)findViewById(R.id.map_change_info)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

		((CheckBox)findViewById(R.id.map_enable)).setOnClickListener(this);
		((RadioButton)findViewById(R.id.map_select_normal)).setOnClickListener(this);
		((RadioButton)findViewById(R.id.map_select_satellite)).setOnClickListener(this);
		((RadioButton)findViewById(R.id.map_select_terrain)).setOnClickListener(this);
		((RadioButton)findViewById(R.id.map_select_hyblid)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.map_traffic_enable)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.map_tracking_enable)).setOnClickListener(this);
		((Button)findViewById(R.id.map_change_info)).setOnClickListener(this);

		((CheckBox)findViewById(R.id.map_enable)).setChecked(GaugeTable.displayOptions[screenNum].enabled);
		((CheckBox)findViewById(R.id.map_traffic_enable)).setChecked(GaugeTable.displayOptions[screenNum].trafficEnabled);
		((CheckBox)findViewById(R.id.map_tracking_enable)).setChecked(GaugeTable.displayOptions[screenNum].trackingEnabled);
		((LinearLayout)findViewById(R.id.scrollArea)).setVisibility(GaugeTable.displayOptions[screenNum].enabled ? View.VISIBLE : View.GONE);

		// A stored code outside 1 to 4 leaves no map type checked.
		switch(GaugeTable.displayOptions[screenNum].mapType) {
		case 1:
			((RadioGroup)findViewById(R.id.map_radio_group)).check(R.id.map_select_normal);
			break;
		case 2:
			((RadioGroup)findViewById(R.id.map_radio_group)).check(R.id.map_select_satellite);
			break;
		case 3:
			((RadioGroup)findViewById(R.id.map_radio_group)).check(R.id.map_select_terrain);
			break;
		case 4:
			((RadioGroup)findViewById(R.id.map_radio_group)).check(R.id.map_select_hyblid);
			break;
		}

		((CheckBox)findViewById(R.id.map_tracking_enable)).setText(((CheckBox)findViewById(R.id.map_tracking_enable)).getText() + getString(GaugeTable.gauges[GaugeTable.displayOptions[screenNum].markerInfo].nameResId));
	}

	/**
	 * Like the other lifecycle overrides apart from onCreate and onResume, this only delegates to
	 * the superclass.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
