package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/* =====================================================================================================================
    MENU_SELECT_METER
   ----------------------------------------------------------------------------------------------------------------- */

public class Menu_Select_Meter
    extends Activity
    implements View.OnClickListener {

    /*
        PRIVATE VARIABLES
    */
    private int  infoNum = 0;
    // A set of check boxes to be displayed on the scroll area
    private CheckBox  [] meterChecks;
    // The Buttons in top Area
    private Button selectAllButton;
    private Button defaultButton;
    // The Buttons in Bottom Area
    private Button confirmButton;
    private Button cancelButton;

    /*
        PRIVATE METHODS
    */

    // ----------------------------------------------------------------------------------------------------------------
    // MAKE WIDTH = -1, HEIGHT = -2
    // ----------------------------------------------------------------------------------------------------------------
    private static void setFullWidth(View refToView) {

        int refToViewWidth = LinearLayout.LayoutParams.FILL_PARENT;
        int refToViewHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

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

        if (v == this.confirmButton) { // confirmButton, check empty query

            String meterNums = "";

            // The loop covers all 56 meters and assumes meterChecks was filled in onResume with
            // the same count.
            for (int i = 0; i < 56; i ++) { // collect meter numbers
                if (this.meterChecks[i].isChecked()) {
                    // Each checked index is followed by a comma, so two checked meters 3 and 10
                    // give "3,10,".
                    meterNums += (i + ",");
                }
            }

            // Even one index with its comma is at least two characters, so a shorter string means
            // nothing was checked.
            if (meterNums.length() < 2) { // no numbers collected
                Service_Pack.showToast(
                    this.getString(R.string.menu_select_meter_toast),
                    0
                );
            } else { // collect meter number/s
                // The trailing comma is cut off, so "3,10," becomes "3,10" before it is passed to
                // the colour menu.
                meterNums = meterNums.substring(0, meterNums.length() - 1);
                Intent menuChangeColorIntent = new Intent(this.getApplicationContext(), Menu_Change_Color.class);
                    menuChangeColorIntent.putExtra("info_nums", meterNums);
                    menuChangeColorIntent.putExtra("info_num",  this.infoNum);
                    this.startActivity(menuChangeColorIntent);
                this.finish();
            }
        } else if (v == this.cancelButton) {
            // cancelButton
            this.finish();
        } else if (v == this.selectAllButton) {
            // selectAllButton
            for (int i = 0; i < 56; i ++) {
                // Only enabled meters become checked; disabled ones are cleared, which keeps
                // unavailable meters out of the list.
                this.meterChecks[i].setChecked(this.meterChecks[i].isEnabled());
            }
        } else if (v == this.defaultButton) {
            // defaultButton
            for (int i = 0; i < 56; i ++) {
                this.meterChecks[i].setChecked(false);
            }
            // The meter at the touched slot stays checked after a reset, so confirm always has at
            // least that one index to send.
            this.meterChecks[this.infoNum].setChecked(true);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // 1 - ON CREATE
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.getWindow().setFormat(PixelFormat.TRANSLUCENT); // for some of the background having transparency stuff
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
        Service_Pack.currentScreenId = 37;
        // if the service is not running, restart the application
        if (!Service_Pack.isRunning()) {
            startActivity(new Intent(this.getApplicationContext(), Screen_0.class)); // restart the app
            this.finish(); // close current activity
            return;
        }

        // The layout is inflated again on every resume, and the check boxes are rebuilt into the
        // fresh scroll area.
        this.setContentView(R.layout.menu_select_meter); // initialize the views

        // assign text size to the components
        ((TextView) this.findViewById(R.id.topAreaText)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        ((Button)   this.findViewById(R.id.topAreaButton1)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        ((Button)   this.findViewById(R.id.topAreaButton2)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

        ((Button)   this.findViewById(R.id.bottomAreaButton1)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        ((Button)   this.findViewById(R.id.bottomAreaButton2)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

        // create checkbox elements, display them and fill with text and default settings
        // get reference to the linear layout container for scrollView component
        LinearLayout meterList = (LinearLayout) this.findViewById(R.id.scrollArea);
            this.meterChecks = new CheckBox[56];

        for (int i = 0; i < 56; i ++) { // loop through a list of meters

            this.meterChecks[i] = new CheckBox(this);
            this.meterChecks[i].setText(GaugeTable.gauges[i].nameResId);
            this.meterChecks[i].setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
            // A meter can be chosen only when its gauge is available and its dial style has
            // dialAvailable set.
            if ((GaugeTable.gauges[i].enabled == true) && (DialTheme.styles[i].dialAvailable == true)) {
                this.meterChecks[i].setTextColor(this.getResources().getColor(R.color.menu_item_text_color));
                this.meterChecks[i].setEnabled(true);
            } else {
                this.meterChecks[i].setTextColor(this.getResources().getColor(R.color.menu_invalid_text_color));
                this.meterChecks[i].setEnabled(false);
            }

            // set full width layout parameters and add the check box to the list
            Menu_Select_Meter.setFullWidth(this.meterChecks[i]);
            meterList.addView(this.meterChecks[i]);
        }

        // get reference to the intent extras, if an extra value does not exist, defaults to 0
        Bundle ref = this.getIntent().getExtras();
        // read layout number and meter index the user has touched in order to select the meter
        if (ref != null) {
            // Both extras default to 0, so a missing value points at slot 0 of layout 0.
            int layoutNum = ref.getInt("meter_layout_num", 0);
            int layoutInx = ref.getInt("meter_layout_inx", 0);
            // get the meter slot
            if (DialTheme.slots[layoutNum][layoutInx] != null) {
                // An empty slot leaves infoNum at 0, and that index is then used by the default
                // button.
                this.infoNum = DialTheme.slots[layoutNum][layoutInx].infoNum; // store current meter index
                // setup initial state for the current meter location
                this.meterChecks[this.infoNum].setChecked(true); // highlight current meter
                // Turning off clicks keeps the user from unchecking the current meter, but Select
                // All can still clear it when that meter is disabled.
                this.meterChecks[this.infoNum].setClickable(false); // cannot uncheck
            }
        } // otherwise reverts to 0 index

        // assign controls to the buttons and add listeners
        this.selectAllButton = (Button) this.findViewById(R.id.topAreaButton1);
        this.defaultButton   = (Button) this.findViewById(R.id.topAreaButton2);
        this.confirmButton   = (Button) this.findViewById(R.id.bottomAreaButton1);
        this.cancelButton    = (Button) this.findViewById(R.id.bottomAreaButton2);

        this.selectAllButton.setOnClickListener(this);
        this.defaultButton.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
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
