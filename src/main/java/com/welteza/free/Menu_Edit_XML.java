/*
 * Builds in code a scrolling editor holding the session's configuration text and writes the edited
 * text back when the button is pressed. onResume reads the text only when the workspace state is 2
 * and a session exists, and it rebuilds the views on every resume, so the editor is refilled from
 * the stored text each time. onClick reports success or failure in a long toast and closes the
 * screen either way.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class Menu_Edit_XML extends Activity  implements View.OnClickListener {
	
	private EditText editText;
	private Button button;
	
	private static void applyFullWidthLayout(View v) {
		v.setLayoutParams(
				new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onClick(View v) {
		
		if (v == button) {
			Editable editable = editText.getText();
			String text = editable.toString();

			boolean okay;
			// A save needs non-empty text, workspace state 2, a session, and a true result from
			// writeConfigText; an emptied box counts as a failure and writes nothing.
			if (text != null && text.equals("") == false && Service_Pack.workspaceState == 2 &&
					Service_Pack.session != null && Service_Pack.session.writeConfigText(text) == true) {
				okay = true;
			} else {
				okay = false;
			}

			// The toast starts with the file name and then adds the success or failure text.
			String message = "config.xml";
			if (okay) {
				message += getString(R.string.menu_edit_xml_save_success);
			} else {
				message += getString(R.string.menu_edit_xml_save_fail);
			}

			Service_Pack.showToast(message, Toast.LENGTH_LONG);
			// Closes even after a failure, so the edited text is not kept.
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
		// Screen id 24 is stored in Service_Pack while this screen is in front.
		Service_Pack.currentScreenId = 24;

		if (Service_Pack.isRunning() == false) {
			startActivity(new Intent(getApplicationContext(), Screen_0.class));
			finish();
			return;
		}

		ScrollView scrollView = new ScrollView(this);
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundColor(getResources().getColor(R.color.menu_item_back_color));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		applyFullWidthLayout(linearLayout);
		
		TextView textView = new TextView(this);
		textView.setText("config.xml");
		textView.setBackgroundResource(R.drawable.pattern_menu_top_back);
		textView.setTextColor(getResources().getColor(R.color.menu_top_text_color));
		textView.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		applyFullWidthLayout(textView);
		
		linearLayout.addView(textView);
		
		String text = null;
		
		if (Service_Pack.workspaceState == 2 && Service_Pack.session != null) {
			// A null read, or no read at all, leaves the editor empty.
			text = Service_Pack.session.readConfigText();
		}
		if (text == null) {
			text = "";
		}
		
		editText = new EditText(this);
		// Horizontal scrolling keeps long lines from wrapping.
		editText.setHorizontallyScrolling(true);
		editText.setText(text);
		editText.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		linearLayout.addView(editText);	
		
		button = new Button(this);
		button.setText(R.string.menu_edit_xml_submit);
		button.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		button.setOnClickListener(this);
		applyFullWidthLayout(button);
		linearLayout.addView(button);
		
		scrollView.addView(linearLayout);
		
		// A new view tree is set on every resume, replacing the editText and button fields.
		setContentView(scrollView);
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
