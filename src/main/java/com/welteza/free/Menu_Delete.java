/*
 * Shows nine checkboxes, each naming a group of Service_Pack counters or settings, and on the
 * button press applies every checked action in a fixed order. Most actions zero statics in
 * Service_Pack, and checkbox 8 asks the session to back up its configuration. With checkbox 7
 * unchecked, the settings and trip totals are saved and the screen closes. With checkbox 7
 * checked, a confirmation dialog decides between clearing the preferences and stopping the
 * service, or just closing.
 */
package com.welteza.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Menu_Delete extends Activity implements View.OnClickListener {

	
	/**
	 * Holds only a label resource; the class argument is accepted but not stored.
	 */
	class MenuItem2 {
		int labelResId;
		
		MenuItem2(int id, Class<?> cls) {
			labelResId = id;
			
		}
	};
	
	
	/**
	 * The array order fixes the checkbox indexes that onClick tests, so reordering entries changes
	 * which data each box resets.
	 */
	private final MenuItem2[] menuItems = new MenuItem2[] {		// 9 items
			new MenuItem2(R.string.menu_delete_list_1, null),
			new MenuItem2(R.string.menu_delete_list_2, null),
			new MenuItem2(R.string.menu_delete_list_3, null),		// 2: temperature
			new MenuItem2(R.string.menu_delete_list_4, null),		// 3: distance
			new MenuItem2(R.string.menu_delete_list_14, null),	// 4: fuel efficiency
			new MenuItem2(R.string.menu_delete_list_9, null),		// 5: score
			new MenuItem2(R.string.menu_delete_list_10, null),	// 6: fuel constant
			new MenuItem2(R.string.menu_delete_list_11, null),
			new MenuItem2(R.string.menu_delete_list_13, null)		// 8: delete XML
	};
	
	
	private CheckBox[] checkBoxes;
	private Button button;
	
	
	private static void applyFullWidthLayout(View v) {
		v.setLayoutParams(
				new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onClick(View view) {
		if (view == button) {
			// 0
			if (checkBoxes[0].isChecked() == true) {
				// Checkbox 0 clears only the section fuel and distance pair.
				Service_Pack.sectionFuel = 0.0;
				Service_Pack.sectionDistance = 0.0;
			}

			// 2
			if (checkBoxes[2].isChecked() == true) {
				Service_Pack.tripFuel = 0.0;
				Service_Pack.tripDistance = 0.0;
			}

			// 3
			if (checkBoxes[3].isChecked() == true) {
				Service_Pack.totalFuel = 0.0;
				Service_Pack.totalDistance = 0.0;
			}

			// 4
			if (checkBoxes[4].isChecked() == true) {
				Service_Pack.bestDriveFuel = 0;
				Service_Pack.bestDriveDistance = 0;
				// A best-drive date of -1 is what this reset stores for "no best drive", alongside
				// zero fuel and distance.
				Service_Pack.bestDriveDate = -1;
			}
			
			// 5
			if (checkBoxes[5].isChecked() == true) {
				Service_Pack.goodDrivingSeconds = 0;
				Service_Pack.poorDrivingSeconds = 0;
				Service_Pack.scorePercent = 0;
			}
			
			// 6
			if (checkBoxes[6].isChecked() == true) {
				// Checkbox 6 resets both factors to 1000 * 1000 = 1,000,000 instead of zero.
				Service_Pack.fuelFactor = 1000 * 1000;
				Service_Pack.distanceFactor = 1000 * 1000;
			}
			
			// 8
			if (checkBoxes[8].isChecked() == true) {
				boolean okay;
				// The backup counts as done only when the workspace state is 2, a session exists
				// and backupConfig returns true; a toast reports success or failure either way.
				if (Service_Pack.workspaceState == 2 &&
						Service_Pack.session != null && Service_Pack.session.backupConfig() == true) {
					okay = true;
				} else {
					okay = false;
				}
				String message;
				if (okay) {
					message = getString(R.string.menu_delete_xml_success);
				} else {
					message = getString(R.string.menu_delete_xml_fail);
				}
				Service_Pack.showToast(message, Toast.LENGTH_SHORT);
			}

			// 1
			if (checkBoxes[1].isChecked() == true) {
				Service_Pack.driveFuel = 0.0;
				Service_Pack.driveDistance = 0.0;
				Service_Pack.sumTick = 0;
				Service_Pack.idleFuel = 0.0;
				Service_Pack.fuelCutDistance = 0.0;
				Service_Pack.idleStopCount = 0;
				// Each bin is cleared field by field, so the array keeps its length and its
				// elements.
				for (int i = 0; i < Service_Pack.bins.length; ++i) {
					Service_Pack.bins[i].distance = 0.0;
					Service_Pack.bins[i].fuel = 0.0;
					Service_Pack.bins[i].count = 0;
				}
			}
			
			// 7
			if (checkBoxes[7].isChecked() == true) {
				// confirm
				AlertDialog.Builder builder = new AlertDialog.Builder(Menu_Delete.this);
				builder.setTitle(R.string.menu_delete_dialog_title);
				builder.setMessage(R.string.menu_delete_dialog_text);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// preferences
						if (Service_Pack.session != null) {
							Service_Pack.session.clearPreferences();
						}
						// When the session is not genuine, AdInterstitial is opened before the
						// service is stopped.
						if (Service_Pack.session != null && Service_Pack.session.isGenuine == false) {
							startActivity(new Intent(getApplicationContext(), AdInterstitial.class));
						}
						stopService(new Intent(getApplicationContext(), Service_Pack.class));
						finish();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.create().show();
			}
			
			if (checkBoxes[7].isChecked() == false) {
				// save
				if (Service_Pack.session != null) {
					// Saves after all the resets above, so they persist.
					Service_Pack.session.saveSettings();
					Service_Pack.session.saveTripTotals();
				}
				finish();
			}
		}
	}

	/** Called when the activity is first created. */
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
		Service_Pack.currentScreenId = 10;

		if (Service_Pack.isRunning() == false) {
			startActivity(new Intent(getApplicationContext(), Screen_0.class));
			finish();
			return;
		}
		setContentView(R.layout.menu_delete);

		TextView textView;

		textView = (TextView) findViewById(R.id.topAreaText);
		textView.setText(R.string.menu_delete_title_1);
		textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

		LinearLayout scrollArea = (LinearLayout) findViewById(R.id.scrollArea);

		// The checkboxes are created again on each resume, so every box starts unchecked when the
		// screen comes back.
		checkBoxes = new CheckBox[menuItems.length];
		for (int i = 0; i < menuItems.length; ++i) {
			checkBoxes[i] = new CheckBox(this);
			checkBoxes[i].setText(menuItems[i].labelResId);
			checkBoxes[i].setTextColor(
					getResources().getColor(R.color.menu_item_text_color));
			checkBoxes[i].setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
			applyFullWidthLayout(checkBoxes[i]);
			scrollArea.addView(checkBoxes[i]);
		}

		button = (Button) findViewById(R.id.bottomAreaButton1);
		button.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		button.setOnClickListener(this);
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
