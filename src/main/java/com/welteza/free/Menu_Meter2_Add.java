/*
 * Picks a gauge to draw as a dial in one meter slot. onResume lists gauge indices 0 to 55 as radio
 * buttons and enables only those that are both enabled in GaugeTable and marked dialAvailable in
 * DialTheme.styles. It pre-checks the slot's current infoNum before attaching the listener. A
 * valid choice stores a DialTheme.Slot with first argument 2 and that index, restarts polling and
 * finishes.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

public class Menu_Meter2_Add extends Activity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Slot address and geometry copied from the intent extras, falling back to these initial
	 * values for any extra not supplied.
	 */
	private int layoutNum = 0;
	private int layoutIndex = 0;
	private int posX = 0;
	private int posY = 0;
	private int itemWidth = 160;
	private int itemHeight = 160;
	private int mode = 0;
	private int screenWidth = 0;
	/**
	 * Stored so the listener can compare the group it is called for and read the checked id.
	 */
	private RadioGroup radioGroup;

	//Static
	private static void matchParentWidth(View view) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
	}
	//public
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(group == radioGroup) {
			// The checked id is the gauge index because each button's id was set to it; -1 for no
			// selection fails the range check.
			int pid = radioGroup.getCheckedRadioButtonId();
			if(pid >= 0 && pid < 56) {
				// Both conditions must hold, matching the ones used to enable the buttons, so a
				// gauge without a dial style is never stored even if it is enabled.
				if(GaugeTable.gauges[pid].enabled && DialTheme.styles[pid].dialAvailable) {
					DialTheme.slots[layoutNum][layoutIndex] = null;
					DialTheme.slots[layoutNum][layoutIndex] = new DialTheme.Slot(2, pid, posX, posY, itemWidth, itemHeight, mode, screenWidth);
					Service_Pack.restartPolling();
					finish();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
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
		Service_Pack.currentScreenId = 30;
		if(!Service_Pack.isRunning()) {// if the service is not running, return to the first screen
			Intent nextActivity = new Intent(getApplicationContext(), Screen_0.class);
			startActivity(nextActivity);
			finish();
			return;
		}

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Used only if the intent lacks "screen_width".
		screenWidth = wm.getDefaultDisplay().getWidth();
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			layoutNum = extras.getInt("meter_layout_num", 0);
			layoutIndex = extras.getInt("meter_layout_inx", 0);
			posX = extras.getInt("x", 0);
			posY = extras.getInt("y", 0);
			itemWidth = extras.getInt("w", 160);
			itemHeight = extras.getInt("h", 160);
			mode = extras.getInt("mode", 0);
			screenWidth = extras.getInt("screen_width", screenWidth);
		}

		ScrollView sv = new ScrollView(this);
		LinearLayout linear = new LinearLayout(this);
		linear.setBackgroundColor(getResources().getColor(R.color.menu_item_back_color));
		linear.setOrientation(LinearLayout.VERTICAL);
		matchParentWidth(linear);

		radioGroup = new RadioGroup(this);
		for(int i = 0; i < 56; i++) {
			RadioButton radio = new RadioButton(this);
			// Ids 0 to 55 double as gauge indices for the listener and the pre-check.
			radio.setId(i);
			radio.setText(GaugeTable.gauges[i].nameResId);
			radio.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
			if(GaugeTable.gauges[i].enabled && DialTheme.styles[i].dialAvailable) {
				radio.setTextColor(getResources().getColor(R.color.menu_item_text_color));
				radio.setEnabled(true);
			} else {
				radio.setTextColor(getResources().getColor(R.color.menu_invalid_text_color));
				radio.setEnabled(false);
			}
			radioGroup.addView(radio);
		}
		// Checked before setOnCheckedChangeListener, so showing the existing choice does not
		// trigger a save and finish; without a slot the group starts empty.
		if(DialTheme.slots[layoutNum][layoutIndex] != null) {
			radioGroup.check(DialTheme.slots[layoutNum][layoutIndex].infoNum);
		}
		radioGroup.setOnCheckedChangeListener(this);
		matchParentWidth(radioGroup);
		linear.addView(radioGroup);

		sv.addView(linear);
		setContentView(sv);

	}

	/**
	 * Only delegates to the superclass; all per-visit setup lives in onResume.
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
