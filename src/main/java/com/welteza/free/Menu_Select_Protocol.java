/*
 * Shows a scrollable list of protocol choices as radio buttons, one per entry in the protocols
 * table, and stores the chosen one in Service_Pack.vehicleType. onCreate only sets up the window;
 * onResume builds the whole screen every time it runs, unless the service is not running, in which
 * case it opens Screen_0 and closes. Each radio button's view id is its protocol id, so the
 * group's checked id is the value saved. The save button writes that id, runs the Service_Pack
 * rebuild steps and saves settings through the session when one exists. The web button opens a
 * link from resources, or shows a dialog offering the wireless settings when the session reports
 * no network.
 */
package com.welteza.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

/* =====================================================================================================================
    SELECT PROTOCOL
// =================================================================================================================== */

public class Menu_Select_Protocol
        extends Activity
        implements View.OnClickListener {

    /*
        PRIVATE ATTRIBUTES
    */

    private final class ProtocolOption {

        /*
            FIELDS
        */

        /**
         * Protocol identification number
         */
        int protocolId;
        /**
         * Text label resource identifier
         */
        int labelResId;

        /*
            CONSTRUCTOR
        */

        ProtocolOption(int protocolId, int labelResId) {

            // Pairs a protocol id, later used as a radio button's view id, with the string
            // resource shown as that button's label.
            this.protocolId = protocolId;
            this.labelResId = labelResId;
        }
    };

    // buttons located in the top area
    private Button webButton;
    // buttons located in the bottom area
    private Button saveButton;
    private Button cancelButton;
        // Group of RadioButtons to be displayed
    private RadioGroup protocolGroup;

    /*
        LOOK-UP TABLES
    */

    private final ProtocolOption [] protocols = {
        new ProtocolOption(        0x00, R.string.obd_protocol_str_0  ),
        new ProtocolOption(        0x14, R.string.obd_protocol_str_20 ),
        new ProtocolOption(        0x15, R.string.obd_protocol_str_21 ),
        new ProtocolOption(        0x16, R.string.obd_protocol_str_22 ),
        new ProtocolOption(        0x17, R.string.obd_protocol_str_23 ),

        new ProtocolOption(        0x03, R.string.obd_protocol_str_3  ),
        new ProtocolOption(        0x04, R.string.obd_protocol_str_4  ),
        new ProtocolOption(        0x05, R.string.obd_protocol_str_5  ),
        new ProtocolOption(        0x06, R.string.obd_protocol_str_6  ),
        new ProtocolOption(        0x07, R.string.obd_protocol_str_7  ),
        new ProtocolOption(        0x08, R.string.obd_protocol_str_8  ),
        new ProtocolOption(        0x09, R.string.obd_protocol_str_9  ),
        new ProtocolOption(        0x0A, R.string.obd_protocol_str_10 ),
        new ProtocolOption(        0x13, R.string.obd_protocol_str_19 ),
        new ProtocolOption(        0x0F, R.string.obd_protocol_str_15 ),
        new ProtocolOption(        0x21, R.string.obd_protocol_str_33 ),
        new ProtocolOption(        0x24, R.string.obd_protocol_str_36 ),
        new ProtocolOption(        0x25, R.string.obd_protocol_str_37 ),
        new ProtocolOption(        0x26, R.string.obd_protocol_str_38 ),
        new ProtocolOption(        0x27, R.string.obd_protocol_str_39 ),
        new ProtocolOption(        0x28, R.string.obd_protocol_str_40 ),

        new ProtocolOption(        0x20, R.string.obd_protocol_str_32),
        new ProtocolOption(        0x22, R.string.obd_protocol_str_34),
        new ProtocolOption(        0x23, R.string.obd_protocol_str_35),

        new ProtocolOption(        0x1C, R.string.obd_protocol_str_28),

        new ProtocolOption(        0x01, R.string.obd_protocol_str_1),
        new ProtocolOption(        0x02, R.string.obd_protocol_str_2)
    };

    /*
        PRIVATE METHODS
    */

    // ----------------------------------------------------------------------------------------------------------------
    // MAKE WIDTH = -1, HEIGHT = -2
    // ----------------------------------------------------------------------------------------------------------------
    private static void setFullWidth(View refToView) {

        int refToViewWidth = LinearLayout.LayoutParams.FILL_PARENT;
        int refToViewHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

        // A new params object is made on each call, so no two views share one instance.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(refToViewWidth, refToViewHeight);

        refToView.setLayoutParams(layoutParams);
    }

    /*
        PUBLIC METHODS
    */

    // ----------------------------------------------------------------------------------------------------------------
    // 0 - ON CLICK
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {

        // Buttons are matched by reference against the fields set in onResume; a click from any
        // other view falls through and does nothing.
        if (v == this.webButton) {

            // With no session there is no network check and the link opens at once; only a session
            // that reports no connection leads to the dialog.
            if ((Service_Pack.session == null) || (Service_Pack.session.isNetworkConnected() == true)) {

                // The logged label belongs to the protocol already stored.
                // ObdConfig.protocolCommands is indexed by vehicleType, which holds a protocol id
                // such as 0x14, not a position in the protocols table.
                Service_Pack.logEvent("Menu_Select_Protocol", "Web", this.getString(ObdConfig.protocolCommands[Service_Pack.vehicleType].labelResId));

                // ACTION_VIEW hands the URL from resources to whichever app handles it; this
                // screen stays open underneath.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(this.getString(R.string.menu_select_protocol_web_url)));
                startActivity(i);

            } else { // display a dialog prompting to setup wireless connection

                // The dialog is not cancelable, so it closes only through one of its two buttons:
                // OK opens the system wireless settings, Cancel just closes it.
                new AlertDialog.Builder(Menu_Select_Protocol.this)
                    .setIcon(android.R.drawable.stat_sys_warning)
                    .setTitle(R.string.menu_select_protocol_dialog_no_network_connection_title)
                    .setMessage(R.string.menu_select_protocol_dialog_no_network_connection_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.menu_select_protocol_dialog_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts the settings screen on top of this activity, which is not
                            // finished.
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    }
                )
                .setNegativeButton(R.string.menu_select_protocol_dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }
                )
                .create()
                .show();
            }

        } else if (v == this.saveButton) {
            // store the selected protocol and return to the main screen
            int checkedId = this.protocolGroup.getCheckedRadioButtonId();
            // When no button is checked, the method returns before anything is written, logged or
            // finished, so the screen stays open.
            if (checkedId == -1) {
                return;
            }
            Service_Pack.vehicleType = checkedId;
            // Each radio button's id is the protocol number from the table, so vehicleType gets a
            // protocol id, not a list position; if nothing is selected, nothing is stored.
            Service_Pack.applyMaskFlags(0x00);
            // These steps run only after vehicleType holds the new id, and before settings are
            // saved.
            Service_Pack.clearResponses();
            Service_Pack.buildCommandTable(false);
            if (Service_Pack.session != null) {
                // Saving is skipped when there is no session.
                Service_Pack.session.saveSettings();
            }
            // The confirmation toast appears only when standAlone is false; the log and finish
            // below happen either way.
            if (Service_Pack.standAlone == false) {
                Service_Pack.showToast(
                        this.getString(R.string.menu_select_protocol_toast_1),
                        0
                );
            }
            // Unlike the web and cancel events, this logs the label of the newly stored protocol
            // id.
            Service_Pack.logEvent("Menu_Select_Protocol", "Save",
                this.getString(ObdConfig.protocolCommands[Service_Pack.vehicleType].labelResId)
            );
            this.finish();
        } else if (v == this.cancelButton) { // cancel and return to main screen
            // Nothing is stored on cancel, so the logged label is that of the protocol that was
            // already selected.
            Service_Pack.logEvent("Menu_Select_Protocol", "Cancel",
                this.getString(ObdConfig.protocolCommands[Service_Pack.vehicleType].labelResId)
            );
            this.finish();
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // 1 - ON CREATE
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.getWindow().setFormat(PixelFormat.TRANSLUCENT); // for some of the background having transparency stuff
        // requestWindowFeature must come before any content is set; setContentView is only called
        // later in onResume, so this order holds.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // NO ACTIVITY TITLE
    }

    // ----------------------------------------------------------------------------------------------------------------
    // 3 - ON DESTROY
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The activity is about to be destroyed.
    }

    // ----------------------------------------------------------------------------------------------------------------
    // 4 - ON PAUSE
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // 5 - ON RESTART
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onRestart() {
        super.onRestart();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // 6 - ON RESUME
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        // update the connection status
        Service_Pack.currentScreenId = 12;
        // if the service is not running, restart the application
        if (!Service_Pack.isRunning()) {
            // Going back to Screen_0 and returning skips building the views, so the button and
            // group fields stay unset for this instance.
            startActivity(new Intent(this.getApplicationContext(), Screen_0.class)); // restart the app
            this.finish(); // close current activity
            return;
        }

        // initialize the buttons in top area
        this.setContentView(R.layout.menu_select_protocol);

        // The layout is inflated again on every resume, so the buttons, the scroll area and the
        // radio group are all new objects each time. A selection that was not saved is dropped and
        // the stored vehicleType is shown again.
        this.webButton = (Button) this.findViewById(R.id.topAreaButton1);
        this.webButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        this.webButton.setOnClickListener(this);
        // initialize the buttons in bottom area
        this.saveButton  = (Button) this.findViewById(R.id.bottomAreaButton1);
        this.saveButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        this.saveButton.setOnClickListener(this);

        this.cancelButton = (Button) this.findViewById(R.id.bottomAreaButton2);
        this.cancelButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        this.cancelButton.setOnClickListener(this);

        ScrollView scroller = (ScrollView) this.findViewById(R.id.scrollArea);

        // A button array local to this method; once the buttons join the group, only protocolGroup
        // refers to them.
        RadioButton[] radioButton = new RadioButton[this.protocols.length];
        this.protocolGroup = new RadioGroup(this);

        for (int i = 0; i < this.protocols.length; i ++) {

            // The number in front of each label is the list position i, not the protocol id. For
            // example, entry 5 is shown as "5. " with its label from obd_protocol_str_3, while its
            // id is 0x03.
            String buttonLabel =
                    ((Integer) i).toString() + ". " + this.getString(this.protocols[i].labelResId);
            radioButton[i] = new RadioButton(this);

            // The ids in the table are all distinct, so each id names one button. The second entry
            // gets id 0x14, which is 20, and that value is what save writes to vehicleType.
            radioButton[i].setId(this.protocols[i].protocolId);
            radioButton[i].setText(buttonLabel);
            radioButton[i].setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
            radioButton[i].setTextColor(this.getResources().getColor(R.color.menu_item_text_color));
            radioButton[i].setEnabled(true);

            this.protocolGroup.addView(radioButton[i]);
        }

        // Selects the button whose id equals the stored vehicleType, so the current protocol
        // appears checked when the screen opens.
        this.protocolGroup.check(Service_Pack.vehicleType);

        // The group fills the width of the scroll area and is as tall as its buttons, so the list
        // scrolls once it is taller than the screen.
        Menu_Select_Protocol.setFullWidth(this.protocolGroup);
        // A ScrollView takes one direct child. Because the layout is inflated fresh on each
        // resume, this scroller is empty each time the group is added.
        scroller.addView(this.protocolGroup);

        // The screen view is logged only after the views are built, so it is not logged when
        // onResume goes back to Screen_0.
        Service_Pack.logScreenView(Menu_Select_Protocol.this, "Menu_Select_Protocol");
    }

    // ----------------------------------------------------------------------------------------------------------------
    // 7 - ON START
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // 8 - ON STOP
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onStop(){

        super.onStop();

    }
}
