/*
 * Builds a dialog with one radio button per gauge (56 of them, with disabled gauges greyed out and
 * not selectable) and a last option, and sends the result to a Handler. OK sends what 1, arg1 0
 * and the chosen gauge index as arg2, or -1 when the last option is chosen. Delete sends the same
 * -1 message, and Cancel sends arg1 1.
 */
package com.welteza.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

class SelectInfoDialog {
    private Activity activity = null;
    private RadioGroup radioGroup;
    /**
     * The default of 16 is always replaced by the constructor argument.
     */
    private int selectedIndex = 16;
    private Handler handler = null;

    // Constructor
    SelectInfoDialog(Activity activity, int selectedIndex, Handler handler) {
        this.activity = activity;
        this.selectedIndex = selectedIndex;
        this.handler = handler;
    }

    private static void fill_width_params(View view) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(p);
    }

    void showSelectInfoDialog() {
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setBackgroundColor(activity.getResources().getColor(R.color.menu_item_back_color));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        fill_width_params(linearLayout);

        // Each button's id equals its gauge index, so the checked id read in the OK handler is the
        // gauge index itself.
        RadioButton[] button = new RadioButton[56];
        radioGroup = new RadioGroup(activity);
        for (int i = 0; i < 56; i++) {
            button[i] = new RadioButton(activity);
            button[i].setId(i);
            button[i].setText(GaugeTable.gauges[i].nameResId);
            button[i].setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
            // Disabled gauges are shown in the invalid colour and cannot be chosen, although a
            // disabled index passed in can still be checked in advance.
            if (GaugeTable.gauges[i].enabled) {
                button[i].setTextColor(activity.getResources().getColor(R.color.menu_item_text_color));
                button[i].setEnabled(true);
            } else {
                button[i].setTextColor(activity.getResources().getColor(R.color.menu_invalid_text_color));
                button[i].setEnabled(false);
            }
            radioGroup.addView(button[i]);
        }
        // Id 56 is one past the last gauge and marks the option meaning no gauge.
        RadioButton button_final = new RadioButton(activity);
        button_final.setId(56);
        button_final.setText(R.string.menu_select_info_final);
        button_final.setTextColor(activity.getResources().getColor(R.color.menu_item_text_color));
        button_final.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        radioGroup.addView(button_final);

        // Any index outside 0 to 55, such as -1, checks the final option.
        if (selectedIndex >= 0 && selectedIndex < 56) {
            radioGroup.check(selectedIndex);
        } else {
            radioGroup.check(56);
        }

        fill_width_params(radioGroup);
        linearLayout.addView(radioGroup);

        scrollView.addView(linearLayout);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.dialog_select_info_title);
        alert.setView(scrollView);

        alert.setPositiveButton(R.string.dialog_select_info_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int id = radioGroup.getCheckedRadioButtonId();
                // The final option is turned into -1, the same value that the delete button sends.
                if (id == 56) {
                    id = -1;
                }
                if (handler != null) {
                    // The result is sent to the Handler only when one was given; with no Handler
                    // the choice is dropped.
                    handler.obtainMessage(1, 0, id).sendToTarget();
                }
            }
        });

        alert.setNegativeButton(R.string.dialog_select_info_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (handler != null) {
                    handler.obtainMessage(1, 1, -1).sendToTarget();
                }
            }
        });

        // Delete sends exactly what OK sends with the final option checked, so the receiver cannot
        // tell the two apart.
        alert.setNeutralButton(R.string.dialog_select_info_button_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (handler != null) {
                    handler.obtainMessage(1, 0, -1).sendToTarget();
                }

            }
        });
        // A new dialog is built on each call and is not kept, so it can only be closed by its
        // buttons or by the user.
        alert.create().show();
    }
}
