/*
 * Shows the current distance and fuel factors in two edit boxes and, on apply, replaces both with
 * the entered values. Both values must parse as integers greater than zero; otherwise an error
 * toast appears and the screen stays open. Accepted values are saved through the session when one
 * exists, and the screen closes.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Menu_FC_Adjust_input extends Activity
	implements View.OnClickListener {

	private EditText firstEditText;
	private EditText secondEditText;
	private Button applyButton = null;
	
	@Override
	public void onClick(View view) {
		if (view == applyButton) {
			String str1
				= firstEditText.getText().toString();
			String str2
				= secondEditText.getText().toString();
			try {
				// Both values are parsed before anything is assigned, so a bad second value leaves
				// both factors unchanged. For example, "0" is rejected by the check below, while
				// "abc" throws and is caught.
				int v1 = Integer.valueOf(str1);
				int v2 = Integer.valueOf(str2);
				if (v1 > 0 && v2 > 0) {
					// The first box maps to distanceFactor and the second to fuelFactor, matching
					// how onResume fills them.
					Service_Pack.distanceFactor = v1;
					Service_Pack.fuelFactor = v2;
					if (Service_Pack.session != null) {
						Service_Pack.session.saveSettings();
					}
					Service_Pack.showToast(
							getString(R.string.menu_fc_adjust_input_toast_ok),
							Toast.LENGTH_SHORT);
					finish();
				} else {
					Service_Pack.showToast(
							getString(R.string.menu_fc_adjust_input_toast_err),
							Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				Service_Pack.showToast(
						getString(R.string.menu_fc_adjust_input_toast_err),
						Toast.LENGTH_SHORT);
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
		// Screen id 23 is stored in Service_Pack while this screen is in front.
		Service_Pack.currentScreenId = 23;

		if (Service_Pack.isRunning() == false) {
			startActivity(new Intent(getApplicationContext(), Screen_0.class));
			finish();
			return;
		}
		setContentView(R.layout.menu_fc_adjust_input);

		TextView textView;
		textView = (TextView) findViewById(R.id.topAreaText);
		textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 1.4f);

		textView = (TextView) findViewById(R.id.scrollAreaText0);
		textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

		String str1 = "";
		String str2 = "";
		// String concatenation turns the current factors into the text shown in the edit boxes.
		str1 = str1 + Service_Pack.distanceFactor;
		str2 = str2 + Service_Pack.fuelFactor;

		textView = (TextView) findViewById(R.id.scrollAreaText1);
		textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		
		firstEditText = (EditText) findViewById(R.id.scrollAreaEditText1);
		firstEditText.setText(str1);
		firstEditText.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

		textView = (TextView) findViewById(R.id.scrollAreaText2);
		textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		
		secondEditText = (EditText) findViewById(R.id.scrollAreaEditText2);
		secondEditText.setText(str2);
		secondEditText.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

		applyButton = (Button) findViewById(R.id.bottomAreaButton1); 
		applyButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		// The fields are rebound on every resume, so onClick always compares against the current
		// button and reads the current boxes.
		applyButton.setOnClickListener(this);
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
