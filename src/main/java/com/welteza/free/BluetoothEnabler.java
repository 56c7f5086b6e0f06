/*
 * Shows a non-cancelable dialog asking the user to turn Bluetooth on and reports the answer to the
 * owner's Handler as a message with what 1 and arg1 3 for OK or 4 for Cancel, logging each choice
 * and the screen view through Service_Pack. The last dialog is kept in a field so that a new show,
 * or an outside call to dismissDialog, closes it first.
 */
package com.welteza.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

class BluetoothEnabler {
    private Context context = null;
    /**
     * May be null; both button handlers then skip the message and only log the event.
     */
    private Handler handler = null;
    private Dialog dialog = null;

    // Constructor
    BluetoothEnabler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Sizes the view to the parent's full width and to its own content height; used for the layout
     * and the message text.
     */
    private static void fill_width_params(View view) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(p);
    }

    /**
     * Safe to call before any dialog exists and after one is already gone; only a showing dialog
     * is dismissed.
     */
    void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    void showBluetoothDialog() {
        // Closes any earlier dialog, so at most one Bluetooth prompt is on screen and the field
        // refers to the visible one.
        dismissDialog();
        ScrollView scrollView = new ScrollView(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setBackgroundColor(context.getResources().getColor(R.color.menu_item_back_color));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        fill_width_params(linearLayout);
        int padding_int = context.getResources().getDimensionPixelSize(R.dimen.menu_padding);

        TextView tv0 = new TextView(context);
        tv0.setText(R.string.dialog_Bluetooth_ON_text);
        tv0.setTextColor(context.getResources().getColor(R.color.menu_top_text_color));
        tv0.setBackgroundResource(R.drawable.pattern_menu_top_back);
        // The text size follows the user's font size choice, which indexes the shared size table.
        tv0.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        tv0.setPadding(padding_int, padding_int, padding_int, padding_int);
        fill_width_params(tv0);
        linearLayout.addView(tv0);

        scrollView.addView(linearLayout);

        // setCancelable(false) means back and outside taps do nothing, so the owner always gets
        // either the arg1 3 or the arg1 4 message unless the dialog is dismissed from code.
        dialog = new AlertDialog.Builder(context).setTitle(R.string.dialog_Bluetooth_ON_title).setView(scrollView).setCancelable(false).setIcon(android.R.drawable.stat_sys_data_bluetooth).setPositiveButton(R.string.dialog_Bluetooth_ON_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (handler != null) {
                    handler.obtainMessage(1, 3, -1).sendToTarget();
                }
                Service_Pack.logEvent("Dialog_Bluetooth", "Bluetooth ON", null);
            }
        }).setNegativeButton(R.string.dialog_Bluetooth_ON_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (handler != null) {
                    handler.obtainMessage(1, 4, -1).sendToTarget();
                }
                Service_Pack.logEvent("Dialog_Bluetooth", "Bluetooth Cancel", null);
            }
        }).create();

        dialog.show();
        // The context is cast to Activity here, so this class must be built with an Activity and
        // not with another kind of Context.
        Service_Pack.logScreenView((Activity) context, "Dialog_Bluetooth");
    }
}
