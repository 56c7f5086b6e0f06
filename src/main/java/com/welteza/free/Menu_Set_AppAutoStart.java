/*
 * Edits the power-based auto start and auto stop settings, a cranking delay in seconds and two
 * Bluetooth flags, all kept in the private SharedPreferences file "nenpi". onResume reads the
 * stored values, builds the layout and shows them. The seek bar listener keeps crankingSeconds and
 * its label current. onClick writes all five values back and closes. PowerConnectionReceiver reads
 * the auto start, auto stop and cranking keys from the same file, so the key names must match
 * there.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

public class Menu_Set_AppAutoStart extends Activity implements View.OnClickListener {

	private Button saveButton = null;
	private CheckBox autoStartCheckBox = null;
	private CheckBox autoStopCheckBox = null;
	/**
	 * These hold the values read in onResume and only initialise the checkboxes. onClick saves
	 * what the checkboxes show, not these fields.
	 */
	private boolean autoStartSaved = false;
	private boolean autoStopSaved = false;
	/**
	 * Delay before an auto stop, in seconds. The default of 3 matches the fallback used when the
	 * key is missing, and the seek bar limits the value to 0 to 10.
	 */
	private int crankingSeconds = 3;
	private SeekBar crankingSeekBar = null;
	private CheckBox btAutoOnCheckBox = null;
	private CheckBox btAutoOffCheckBox = null;
	private boolean btAutoOnSaved = false;
	private boolean btAutoOffSaved = false;

	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			SharedPreferences sp = this.getSharedPreferences("nenpi", MODE_PRIVATE);
			SharedPreferences.Editor spe = sp.edit();
			spe.putBoolean("APP_AUTO_START", autoStartCheckBox.isChecked());
			spe.putBoolean("APP_AUTO_STOP", autoStopCheckBox.isChecked());
			spe.putInt("APP_AUTO_CRANKING_SEC", crankingSeconds);
			spe.putBoolean("BT_AUTO_ON", btAutoOnCheckBox.isChecked());
			spe.putBoolean("BT_AUTO_OFF", btAutoOffCheckBox.isChecked());
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background, so a power event right after finish() already sees the new values.
			spe.apply();
			
			finish();			
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		// Id 35 is not among the screen ids for which PowerConnectionReceiver's delayed stop acts.
		Service_Pack.currentScreenId = 35;
		
		if (!Service_Pack.isRunning()) {
			Intent i = new Intent(getApplicationContext(), Screen_0.class);
			startActivity(i);
			finish();
			return;
		}
		
		// read last settings
		SharedPreferences sp = this.getSharedPreferences("nenpi", MODE_PRIVATE);
		// When a key is missing, every flag defaults to off and the delay to 3 seconds.
		autoStartSaved = sp.getBoolean("APP_AUTO_START", false);
		autoStopSaved = sp.getBoolean("APP_AUTO_STOP", false);
		crankingSeconds = sp.getInt("APP_AUTO_CRANKING_SEC", 3);
		btAutoOnSaved = sp.getBoolean("BT_AUTO_ON", false);
		btAutoOffSaved = sp.getBoolean("BT_AUTO_OFF", false);
		
		setContentView(R.layout.menu_set_appautostart);

		TextView TopTextView1 = (TextView) findViewById(R.id.topAreaText1); 
		TopTextView1.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		TextView TopTextView2 = (TextView) findViewById(R.id.topAreaText2); 
		TopTextView2.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		TextView CrankingTextView = (TextView) findViewById(R.id.crankingText); 
		CrankingTextView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		TextView CurrentSeconds = (TextView) findViewById(R.id.currentSeconds);
		CurrentSeconds.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		CurrentSeconds.setText("" + (crankingSeconds) + " sec.");

		autoStartCheckBox = (CheckBox) findViewById(R.id.autoStartCheckBox); 		
		autoStartCheckBox.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		autoStartCheckBox.setChecked(autoStartSaved);
		autoStartCheckBox.setEnabled(true);

		autoStopCheckBox = (CheckBox) findViewById(R.id.autoStopCheckBox); 		
		autoStopCheckBox.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		autoStopCheckBox.setChecked(autoStopSaved);
		autoStopCheckBox.setEnabled(true);

		crankingSeekBar = (SeekBar) findViewById(R.id.seekBar);
		crankingSeekBar.setProgress(crankingSeconds);
		crankingSeekBar.setMax(10);
		crankingSeekBar.setEnabled(true);
		// Attached after the initial progress is set, so it tracks only later changes. Each change
		// overwrites crankingSeconds and the label: dragging to 5 shows "5 sec." and saves 5.
		crankingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				crankingSeconds = progress;
				TextView CurrentSeconds = (TextView) findViewById(R.id.currentSeconds);
				CurrentSeconds.setText("" + (crankingSeconds) + " sec.");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
		});

		btAutoOnCheckBox = (CheckBox) findViewById(R.id.autoBTONCheckBox); 		
		btAutoOnCheckBox.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		btAutoOnCheckBox.setChecked(btAutoOnSaved);
		btAutoOnCheckBox.setEnabled(true);

		btAutoOffCheckBox = (CheckBox) findViewById(R.id.autoBTOFFCheckBox); 		
		btAutoOffCheckBox.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		btAutoOffCheckBox.setChecked(btAutoOffSaved);
		btAutoOffCheckBox.setEnabled(true);

		saveButton = (Button) findViewById(R.id.bottomAreaButton1); 
		saveButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		saveButton.setOnClickListener(this);
		
	} // onResume()
		

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
