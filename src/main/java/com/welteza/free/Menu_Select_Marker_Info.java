package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

/* =====================================================================================================================
    MENU_SELECT_MARKER_INFO
   ----------------------------------------------------------------------------------------------------------------- */

public class Menu_Select_Marker_Info extends Activity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Private attributes section
     */

    // Screen Number
    private int  screenNum = 0;

    // Group of RadioButtons to be displayed
    private RadioGroup infoGroup;

    /**
     * Methods section
     */

    // ----------------------------------------------------------------------------------------------------------------
    // MAKE WIDTH = -1, HEIGHT = -2
    // ----------------------------------------------------------------------------------------------------------------
    private static void setFullWidth(View refToView) {
        // FILL_PARENT is -1 and WRAP_CONTENT is -2, which gives the header's width and height
        // pair, so the view spans the parent's width and is only as tall as its content.
        int refToViewWidth = LinearLayout.LayoutParams.FILL_PARENT;
        int refToViewHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(refToViewWidth, refToViewHeight);

        refToView.setLayoutParams(layoutParams);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // 0 - ON CHECKED CHANGE
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the gauge group has this activity as its listener, but the check keeps other groups
        // from writing a gauge number if one is wired here later.
        if (group == this.infoGroup) {
            // Each radio button's id equals its gauge index, from 0 to 55, so the checked id is
            // the gauge number itself; -1 means nothing is checked.
            int gaugeNumSelected = this.infoGroup.getCheckedRadioButtonId();
            // The range check drops the -1 of a cleared group and any id outside the 56-entry
            // gauge table before it is used as an index.
            if ((gaugeNumSelected >= 0) && (gaugeNumSelected < 56)) {
                // The choice is stored for the screen whose number came in the intent, so other
                // screens keep their gauge.
                GaugeTable.displayOptions[this.screenNum].markerInfo = gaugeNumSelected;
                if (Service_Pack.session != null) {
                    Service_Pack.session.saveMapState();
                }
                // Polling is restarted after the state is saved, so the poll loop picks up the new
                // gauge number.
                Service_Pack.restartPolling();
                this.finish();
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // 1 - ON CREATE
    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The window format must be set before content is added; content is only built in
        // onResume.
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT); // for some of the background having transparency stuff
        // requestWindowFeature must run before any setContentView call, or the framework throws.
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
        Service_Pack.currentScreenId = 32;
        // if the service is not running, restart the application
        if (!Service_Pack.isRunning()) {
            startActivity(new Intent(this.getApplicationContext(), Screen_0.class)); // restart the app
            this.finish(); // close current activity
            return;
        }

        Bundle extras = this.getIntent().getExtras();

        if (extras != null) { // avoid calling a method on a null object
            // When the extra is missing, screen 0 is used, as with an intent that has no extras at
            // all.
            this.screenNum = extras.getInt("screen_num", 0);
        } // otherwise 0 is used as default
        ScrollView scroller = new ScrollView(this);
        LinearLayout menuList = new LinearLayout(this);
        menuList.setBackgroundColor(this.getResources().getColor(R.color.menu_item_back_color));
        menuList.setOrientation(LinearLayout.VERTICAL);

        // The list is built on every resume, so returning to this screen rebuilds it from the
        // current gauge configuration.
        Menu_Select_Marker_Info.setFullWidth(menuList);

        //CREATE AND INITIALIZE GROUP OF RADIO-BUTTONS

        this.infoGroup = new RadioGroup(this);

        // The count of 56 must match the size of GaugeTable.gauges and the upper bound checked in
        // onCheckedChanged.
        for (int i = 0; i < 56; i ++) {

            // Create the radio button
            RadioButton newButton = new RadioButton(this);

            // Set radio button ID
            newButton.setId(i);

            newButton.setText(GaugeTable.gauges[i].nameResId);
            // The text size is read from ObdConfig.textSizes at index Service_Pack.fontSize;
            // the same lookup sizes every label in these menus.
            newButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
            // SET THE TEXT COLOR
            GaugeConfig gaugeConfig = new GaugeConfig(i);
            // A gauge can be chosen only when the configuration marks it available and its
            // GaugeConfig reports valid; any other button is greyed out and cannot be checked by
            // touch.
            if ((GaugeTable.gauges[i].enabled == true) && (gaugeConfig.valid == true)) {
                newButton.setTextColor(this.getResources().getColor(R.color.menu_item_text_color));
                newButton.setEnabled(true);
            } else {
                newButton.setTextColor(this.getResources().getColor(R.color.menu_invalid_text_color));
                newButton.setEnabled(false);
            }

            // Add the radio button to this group of buttons
            this.infoGroup.addView(newButton);
        }

        // The group is checked before the listener is attached, so setting the current gauge does
        // not run onCheckedChanged and close the activity at once.
        this.infoGroup.check(GaugeTable.displayOptions[this.screenNum].markerInfo); // select current screen gauge number

        this.infoGroup.setOnCheckedChangeListener(this);
        Menu_Select_Marker_Info.setFullWidth(this.infoGroup);

        menuList.addView(this.infoGroup);
        scroller.addView(menuList);
        this.setContentView(scroller);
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
    public void onStop() {
        super.onStop();
    }
}
