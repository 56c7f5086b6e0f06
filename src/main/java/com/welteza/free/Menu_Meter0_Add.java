/*
 * Picks which of six polled-PID groups fills one meter slot. onResume reads the slot's position,
 * size, mode and screen width from the intent. It then lists groups 1 to 6, each with the gauge
 * names it holds. Tapping a row stores a new DialTheme.Slot with first argument 0 at
 * DialTheme.slots[layoutNum][layoutIndex], restarts polling and closes the screen.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class Menu_Meter0_Add extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * These fields hold the target slot's coordinates and geometry as received from the intent;
	 * each keeps its initializer when the matching extra is absent.
	 */
	private int layoutNum = 0;
	private int layoutIndex = 0;
	private int posX = 0;
	private int posY = 0;
	private int itemWidth = 160;
	private int itemHeight = 160;
	private int mode = 0;
	private int screenWidth = 0;

	//Static
	private static void matchParentWidth(View view) {
		// Fills the parent's width and wraps the content's height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
	}
	//public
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
	public void onItemClick(AdapterView<?> arg0, View view, int id, long position) {
		// The third parameter, named id here, is the clicked row's position, so adding 1 maps row
		// 0 to group 1, matching the titles built in onResume. Whatever slot sat at this index is
		// simply replaced.
		DialTheme.slots[layoutNum][layoutIndex] = null;
		DialTheme.slots[layoutNum][layoutIndex] = new DialTheme.Slot(0, id + 1, posX, posY, itemWidth, itemHeight, mode, screenWidth);
		Service_Pack.restartPolling();
		finish();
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
		Service_Pack.currentScreenId = 28;
		if(!Service_Pack.isRunning()) {// if the service is not running, return to the first screen
			Intent nextActivity = new Intent(getApplicationContext(), Screen_0.class);
			startActivity(nextActivity);
			finish();
			return;
		}

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Measured before the extras are read, so a "screen_width" extra overrides it and the
		// display width serves only as the fallback.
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

		LinearLayout linear = new LinearLayout(this);
		linear.setBackgroundColor(getResources().getColor(R.color.menu_item_back_color));
		linear.setOrientation(LinearLayout.VERTICAL);

		List<MenuItem> items = new ArrayList<MenuItem>();
		// Groups start at index 1, so pidGroups[0] is never offered here.
		for(int i = 1; i <= 6; i++) {
			MenuItem item = new MenuItem();
			item.setTitle(getString(R.string.menu_meter_add_screen) + " " + i);
			String text = "";
			for(int j = 0; j < Service_Pack.pidGroups[i].length; j++) {
				// Only entries from 0 to 55 get a name, the same index range the gauge pickers
				// build. For example, a group {3, -1, 70} shows only gauge 3's name, prefixed by
				// three spaces. An empty group gives an empty summary.
				if(Service_Pack.pidGroups[i][j] >= 0 && Service_Pack.pidGroups[i][j] < 56) {
					text = text + "   " + getString(GaugeTable.gauges[Service_Pack.pidGroups[i][j]].nameResId);
				}
			}
			item.setSummary(text);
			items.add(item);
		}
		MenuAdapter List_Adapter = new MenuAdapter(this, R.layout.hoge_row2, items);
		ListView mList = new ListView(this);
		mList.setAdapter(List_Adapter);
		mList.setOnItemClickListener(this);
		mList.setScrollingCacheEnabled(false);
		linear.addView(mList);
		matchParentWidth(linear);
		// The whole view tree is rebuilt on every resume, so the summaries follow the current
		// group contents.
		setContentView(linear);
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
