/*
 * Lets the user turn six display pages on or off through six checkboxes, each mapped to one of
 * Service_Pack.screenEnabled[1] to [6]. onResume builds the layout and copies the flags into the
 * checkboxes. When a session exists, it also forces on the page the session last showed and
 * disables that page's checkbox. onClick copies the checkboxes back to the flags, saves settings
 * when a session exists and closes. Index 0 of screenEnabled is not touched here.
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
import android.widget.TextView;

public class Menu_Set_UsePage extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		// The button is looked up again rather than kept in a field. The identity comparison works
		// because the listener was set on the same view that findViewById returns for the current
		// layout.
		if (v == findViewById(R.id.bottomAreaButton)) {
			// Checkbox n maps to screenEnabled[n]. A disabled checkbox is still read, and onResume
			// left it checked, so the last shown page stays enabled.
			Service_Pack.screenEnabled[1] = ((CheckBox)findViewById(R.id.usePageCheckBox1)).isChecked();
			Service_Pack.screenEnabled[2] = ((CheckBox)findViewById(R.id.usePageCheckBox2)).isChecked();
			Service_Pack.screenEnabled[3] = ((CheckBox)findViewById(R.id.usePageCheckBox3)).isChecked();
			Service_Pack.screenEnabled[4] = ((CheckBox)findViewById(R.id.usePageCheckBox4)).isChecked();
			Service_Pack.screenEnabled[5] = ((CheckBox)findViewById(R.id.usePageCheckBox5)).isChecked();
			Service_Pack.screenEnabled[6] = ((CheckBox)findViewById(R.id.usePageCheckBox6)).isChecked();
			// Without a session, the flags change only in memory.
			if (Service_Pack.session != null) {
				Service_Pack.session.saveSettings();
			}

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
		// Id 39 is not among the screen ids on which PowerConnectionReceiver's delayed stop acts.
		Service_Pack.currentScreenId = 39;
		
		if (!Service_Pack.isRunning()) {
			Intent i = new Intent(getApplicationContext(), Screen_0.class);
			startActivity(i);
			finish();
			return;
		}
		
		setContentView(R.layout.menu_set_usepage);

		TextView TopTextView = (TextView) findViewById(R.id.topAreaText); 
		TopTextView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		CheckBox chkBox1 = (CheckBox) findViewById(R.id.usePageCheckBox1); 		
		chkBox1.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);		
		CheckBox chkBox2 = (CheckBox) findViewById(R.id.usePageCheckBox2); 		
		chkBox2.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);		
		CheckBox chkBox3 = (CheckBox) findViewById(R.id.usePageCheckBox3); 		
		chkBox3.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);		
		CheckBox chkBox4 = (CheckBox) findViewById(R.id.usePageCheckBox4); 		
		chkBox4.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);		
		CheckBox chkBox5 = (CheckBox) findViewById(R.id.usePageCheckBox5); 		
		chkBox5.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);		
		CheckBox chkBox6 = (CheckBox) findViewById(R.id.usePageCheckBox6); 		
		chkBox6.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);		
		Button button = (Button) findViewById(R.id.bottomAreaButton);
		button.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);		
		button.setOnClickListener(this);

		// Default
		((CheckBox)findViewById(R.id.usePageCheckBox1)).setChecked(Service_Pack.screenEnabled[1]);
		((CheckBox)findViewById(R.id.usePageCheckBox2)).setChecked(Service_Pack.screenEnabled[2]);
		((CheckBox)findViewById(R.id.usePageCheckBox3)).setChecked(Service_Pack.screenEnabled[3]);
		((CheckBox)findViewById(R.id.usePageCheckBox4)).setChecked(Service_Pack.screenEnabled[4]);
		((CheckBox)findViewById(R.id.usePageCheckBox5)).setChecked(Service_Pack.screenEnabled[5]);
		((CheckBox)findViewById(R.id.usePageCheckBox6)).setChecked(Service_Pack.screenEnabled[6]);
		
		// with an active session, the last shown page is forced on and its checkbox is disabled
		if (Service_Pack.session != null) {
			View view = null;
			// Session screen ids 100 to 105 match pages 1 to 6 (index = id - 99). For example, a
			// last screen of 102 forces screenEnabled[3] on and disables the third checkbox. The
			// flag is written to Service_Pack at once, before any click.
			switch (Service_Pack.session.getLastScreen()) {
			case 100:
				Service_Pack.screenEnabled[1] = true;
				((CheckBox)findViewById(R.id.usePageCheckBox1)).setChecked(true);
				view = findViewById(R.id.usePageCheckBox1);
				break;

			case 101:
				Service_Pack.screenEnabled[2] = true;
				((CheckBox)findViewById(R.id.usePageCheckBox2)).setChecked(true);
				view = findViewById(R.id.usePageCheckBox2);
				break;

			case 102:
				Service_Pack.screenEnabled[3] = true;
				((CheckBox)findViewById(R.id.usePageCheckBox3)).setChecked(true);
				view = findViewById(R.id.usePageCheckBox3);
				break;

			case 103:
				Service_Pack.screenEnabled[4] = true;
				((CheckBox)findViewById(R.id.usePageCheckBox4)).setChecked(true);
				view = findViewById(R.id.usePageCheckBox4);
				break;

			case 104:
				Service_Pack.screenEnabled[5] = true;
				((CheckBox)findViewById(R.id.usePageCheckBox5)).setChecked(true);
				view = findViewById(R.id.usePageCheckBox5);
				break;

			case 105:
				Service_Pack.screenEnabled[6] = true;
				((CheckBox)findViewById(R.id.usePageCheckBox6)).setChecked(true);
				view = findViewById(R.id.usePageCheckBox6);
				break;
				
			default:
				// Any other last-screen id leaves every checkbox enabled. Returning here also
				// skips the setEnabled call below, whose view would still be null.
				return;
			}
			
			((CheckBox)view).setEnabled(false);
		}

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
