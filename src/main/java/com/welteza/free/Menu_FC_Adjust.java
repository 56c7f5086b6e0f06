/*
 * Acts as a hub screen for fuel-consumption adjustment, with three buttons bound in onResume. The
 * first asks for confirmation before resetting the trip fuel and distance. The second and third
 * open the stop and input screens and close this one, so going back does not return here.
 */
package com.welteza.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class Menu_FC_Adjust extends Activity
	implements View.OnClickListener {

	private Button adjustButton = null;
	private Button stopButton = null;
	private Button inputButton = null;

	@Override
	public void onClick(View view) {
		if (view == adjustButton) {
			// update
			AlertDialog.Builder builder = new AlertDialog.Builder(Menu_FC_Adjust.this);
			// The dialog is the only guard before the reset; nothing is changed until OK is
			// pressed.
			builder.setTitle(R.string.menu_fc_adjust_dialog_title);
			builder.setMessage(R.string.menu_fc_adjust_dialog_str);
			// OK clears tripFuel and tripDistance, saves the trip totals when a session exists,
			// then closes.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Service_Pack.tripFuel = 0.0;
					Service_Pack.tripDistance = 0.0;
					if (Service_Pack.session != null) {
						Service_Pack.session.saveTripTotals();
					}
					Service_Pack.showToast(
							getApplicationContext().
									getString(R.string.menu_fc_adjust_toast_ok),
							Toast.LENGTH_LONG);
					finish();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				// Cancel only closes the dialog and leaves this screen open.
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		} else if (view == stopButton) {
			Intent intent
				= new Intent(getApplicationContext(), Menu_FC_Adjust_stop.class);
			startActivity(intent);
			// Closing here means the next screen replaces this one instead of stacking on it.
			finish();
		} else if (view == inputButton) {
			Intent intent
				= new Intent(getApplicationContext(), Menu_FC_Adjust_input.class);
			startActivity(intent);
			finish();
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
		// Screen id 21 is stored in Service_Pack while this screen is in front.
		Service_Pack.currentScreenId = 21;

		if (Service_Pack.isRunning() == false) {
			startActivity(new Intent(getApplicationContext(), Screen_0.class));
			finish();
			return;
		}
		setContentView(R.layout.menu_fc_adjust);

		TextView textView;
		textView = (TextView) findViewById(R.id.topAreaText);
		// The title is drawn 1.4 times the chosen font size.
		textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 1.4f);

		textView = (TextView) findViewById(R.id.scrollAreaText0);
		textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

		adjustButton = (Button) findViewById(R.id.bottomAreaButton1);
		adjustButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		adjustButton.setOnClickListener(this);

		stopButton = (Button) findViewById(R.id.bottomAreaButton2);
		stopButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		stopButton.setOnClickListener(this);

		inputButton = (Button) findViewById(R.id.bottomAreaButton3);
		inputButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		inputButton.setOnClickListener(this);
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
