/*
 * Lets the user pick which of the 56 gauges in GaugeTable.gauges go into Service_Pack.selectedPids,
 * capped at that array's length. onResume builds one checkbox per gauge, enables only usable
 * gauges and counts the ones already selected. onCheckedChanged keeps that count within the cap.
 * The confirm button copies the checked indices into selectedPids and restarts polling.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Menu_Alarm extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button confirmButton = null;

    private CheckBox[] checkBoxes = null;

    /**
     * Number of boxes currently checked, compared with selectedPids.length to refuse extra
     * selections.
     */
    private int checkedCount;

    //ViewにLayoutを適用
    private static void applyFullWidthLayout(final View v) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (isChecked) {
            // When the cap is already reached, the new check is reverted and a toast is shown
            // instead of counting it.
            if (checkedCount >= Service_Pack.selectedPids.length) {
                buttonView.setChecked(false);
                Service_Pack.showToast(getString(R.string.menu_alarm_toast), 0);
            } else {
                checkedCount++;
            }
        } else {
            checkedCount--;
            // Clamped so the count never goes negative.
            if (checkedCount < 0) checkedCount = 0;
        }
    }


    @Override
    public void onClick(final View v) {
        if (v == confirmButton) {
            int i, j;
            // Checked indices are packed into selectedPids in ascending order, and every gauge's
            // alarmState is reset to 0 along the way. With four slots and boxes 3 and 10 checked,
            // selectedPids becomes 3, 10, -1, -1.
            for (i = 0, j = 0; i < 56; i++) {
                GaugeTable.gauges[i].alarmState = 0;

                if (checkBoxes[i].isChecked()) {
                    if (j < Service_Pack.selectedPids.length) {
                        Service_Pack.selectedPids[j] = i;
                        j++;
                    }
                }
            }

            // Remaining slots are filled with -1 so no earlier selection survives.
            while (j < Service_Pack.selectedPids.length) {
                Service_Pack.selectedPids[j] = -1;
                j++;
            }

            // Polling restarts only after selectedPids has been fully rewritten.
            Service_Pack.restartPolling();

            finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.TRANSPARENT); //Screenの背景を透明に
        requestWindowFeature(Window.FEATURE_NO_TITLE);//Screenのタイトルを非表示に

    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        Service_Pack.currentScreenId = 17;

        if (!Service_Pack.isRunning()) {
            final Intent intent = new Intent(getApplicationContext(), Screen_0.class);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.menu_alarm); //Screenのレイアウトを設定


        TextView tv = (TextView) findViewById(R.id.topAreaText);
        tv.setText(R.string.menu_alarm_title_1);
        tv.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);


        final LinearLayout ll = (LinearLayout) findViewById(R.id.scrollArea);

        checkBoxes = new CheckBox[56];
        // The boxes are rebuilt on every resume, so the count restarts at zero with them.
        checkedCount = 0;

        for (int i = 0; i < 56; i++) {
            checkBoxes[i] = new CheckBox(this);
            checkBoxes[i].setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

            // Initial states are set before any listener is attached, so they never pass through
            // onCheckedChanged and are counted here instead.
            if (Service_Pack.isSelectedPid(i)) {
                checkBoxes[i].setChecked(true);
                checkedCount++;
            } else {
                checkBoxes[i].setChecked(false);
            }

            // Only supported gauges whose status is neither -1 nor 0 become selectable and show
            // their threshold and unit. The rest stay disabled with only their title and never get
            // the listener.
            if (GaugeTable.gauges[i].enabled && GaugeTable.gauges[i].alarmSound != -1 && GaugeTable.gauges[i].alarmSound != 0) {

                final String s = getString(GaugeTable.gauges[i].nameResId) + "    " + GaugeTable.gauges[i].alarmValue + " (" + getString(GaugeTable.gauges[i].unitResId) + ")";

                checkBoxes[i].setText(s);
                checkBoxes[i].setTextColor(getResources().getColor(R.color.menu_item_text_color));

                checkBoxes[i].setEnabled(true);
                checkBoxes[i].setOnCheckedChangeListener(this);
            } else {
                checkBoxes[i].setText(GaugeTable.gauges[i].nameResId);
                checkBoxes[i].setTextColor(getResources().getColor(R.color.menu_invalid_text_color));

                checkBoxes[i].setEnabled(false);
            }


            applyFullWidthLayout(checkBoxes[i]);

            ll.addView(checkBoxes[i]);
        }


        confirmButton = (Button) findViewById(R.id.bottomAreaButton1);
        confirmButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        confirmButton.setOnClickListener(this);

    }


    @Override
    public void onRestart() {
        super.onRestart();

    }


    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
