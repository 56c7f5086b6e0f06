/*
 * Sets up data logging, using one of two layouts chosen by Service_Pack.boundEnabled. When it is
 * set, only a top button is wired, and it stops logging. Otherwise the screen shows a format radio
 * group, an auto-start checkbox and three buttons: one applies the settings without logging, one
 * applies them and starts logging to the card, and one opens Menu_Change_Log. Every handled button
 * that succeeds closes the screen. Button fields from the other layout stay null and so never
 * match the clicked view.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class Menu_Select_Log_Format extends Activity
	implements View.OnClickListener {

    /**
     * formatValue is used as the radio button id and becomes Service_Pack.logFormat.
     */
    class LogFormatItem {
        int textRes, formatValue;

        LogFormatItem(int textRes, int formatValue) {
            this.textRes = textRes;
            this.formatValue = formatValue;
        }
    }

    /**
     * Three formats; their values, 0 to 2, are the ones Service_Pack.logFormat takes.
     */
    LogFormatItem formats[] = {
        new LogFormatItem(R.string.menu_select_log_format_list_std, 0),
        new LogFormatItem(R.string.menu_select_log_format_list_old, 1),
        new LogFormatItem(R.string.menu_select_log_format_list_cus, 2),
    };

    /**
     * okButton, sdCardButton and changeLogButton are set only in the non-bound layout, and
     * defaultButton only in the bound one.
     */
    private Button okButton = null;

    private Button sdCardButton = null;

    private Button defaultButton = null;

    private Button changeLogButton = null;

    private RadioGroup formatGroup;

    /**
     * Exists only in the non-bound layout, which is also the only layout whose buttons read it.
     */
    private CheckBox optionCheckBox = null;

    public void onClick(View view) {
        if (view == okButton) {
            // Settings are written before loadPidPreset and restartPolling are called, so any read
            // of them in those calls sees the new values; boundEnabled stays false, so the next
            // visit shows the same layout.
            Service_Pack.logAutoStart = optionCheckBox.isChecked();
            Service_Pack.logFormat = formatGroup.getCheckedRadioButtonId();
            Service_Pack.loadPidPreset();
            Service_Pack.boundEnabled = false;
            Service_Pack.restartPolling();
            Menu_Select_Log_Format.this.finish();
        } else if (view == sdCardButton) {
            // Logging to the card is refused unless Service_Pack.workspaceState is 2; the screen
            // stays open after the toast.
            if (Service_Pack.workspaceState != 2) {
        	    Service_Pack.showToast(getString(R.string.menu_select_log_format_toast_sd_error), Toast.LENGTH_SHORT);
                return;
            }
            Service_Pack.logAutoStart = optionCheckBox.isChecked();
            Service_Pack.logFormat = formatGroup.getCheckedRadioButtonId();
            Service_Pack.loadPidPreset();
            // boundEnabled is set before polling restarts and logging starts, and it makes the
            // next visit show the stop-logging layout.
            Service_Pack.boundEnabled = true;
            Service_Pack.restartPolling();
            Service_Pack.startLogging();
            Menu_Select_Log_Format.this.finish();
        } else if (view == defaultButton) {
            // Stops logging and clears boundEnabled before polling restarts, so the next visit
            // shows the format layout again.
            Service_Pack.stopLogging();
            Service_Pack.boundEnabled = false;
            Service_Pack.restartPolling();
            Menu_Select_Log_Format.this.finish();
        } else if (view == changeLogButton) {
            // Keeps the checkbox value but not the chosen format, then hands over to
            // Menu_Change_Log.
            Service_Pack.logAutoStart = optionCheckBox.isChecked();
            startActivity(new Intent(getApplicationContext(), Menu_Change_Log.class));
            Menu_Select_Log_Format.this.finish();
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

        Service_Pack.currentScreenId = 19;

        // Without a running service the screen opens Screen_0 and closes before building anything.
        if (! Service_Pack.isRunning()) {
            startActivity(new Intent(getApplicationContext(), Screen_0.class));
            Menu_Select_Log_Format.this.finish();
            return;
        }

        // True while logging is bound; only the stop button is wired in that layout.
        if (Service_Pack.boundEnabled) {
            setContentView(R.layout.menu_select_log_format_2);

            ((TextView)this.findViewById(R.id.topAreaText)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

            defaultButton = (Button)this.findViewById(R.id.topAreaButton1);
            defaultButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
            defaultButton.setOnClickListener(this);

        } else {
            setContentView(R.layout.menu_select_log_format_1);

            ((TextView)this.findViewById(R.id.topAreaText)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

            RadioButton[] newRadioButtons = new RadioButton[formats.length];
            // The group comes from the layout; its buttons are added here on each resume, after
            // setContentView has inflated a fresh layout.
            formatGroup = (RadioGroup)this.findViewById(R.id.scrollAreaRadioGroup1);
            for (int i = 0; i < formats.length; i++) {
                newRadioButtons[i] = new RadioButton(this);
                // Ids 0 to 2 equal the format values, so checking logFormat selects the stored
                // format.
                newRadioButtons[i].setId(formats[i].formatValue);
                newRadioButtons[i].setText(formats[i].textRes);
                newRadioButtons[i].setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
                newRadioButtons[i].setTextColor(this.getResources().getColor(R.color.menu_item_text_color));
                newRadioButtons[i].setGravity(Gravity.CENTER_VERTICAL);
                newRadioButtons[i].setEnabled(true);
                formatGroup.addView(newRadioButtons[i]);
            }
            // Preselects the stored format.
            formatGroup.check(Service_Pack.logFormat);

            optionCheckBox = (CheckBox)this.findViewById(R.id.scrollAreaCheckBox);
            optionCheckBox.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
            // Shows the stored auto-start choice, which the ok, card and change log buttons write
            // back.
            optionCheckBox.setChecked(Service_Pack.logAutoStart);
            optionCheckBox.setEnabled(true);

            okButton = (Button)this.findViewById(R.id.bottomAreaButton1);
            okButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
            okButton.setOnClickListener(this);

            // Logs to the card; it is refused with a toast unless workspaceState allows it.
            sdCardButton = (Button)this.findViewById(R.id.bottomAreaButton2);
            sdCardButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
            sdCardButton.setOnClickListener(this);

            changeLogButton = (Button)this.findViewById(R.id.bottomAreaButton3);
            changeLogButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
            changeLogButton.setOnClickListener(this);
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
