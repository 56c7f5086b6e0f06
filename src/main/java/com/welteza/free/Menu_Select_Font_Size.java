/*
 * Builds a font size picker entirely in code on each resume: a ScrollView holding a LinearLayout
 * holding the radio group, with one button per ObdConfig.textSizes entry and the current fontSize
 * checked. Each button is its own click listener, so one tap both saves and closes, with no
 * separate done button.
 */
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

/**
 * Each radio button shows the same sample text at one ObdConfig.textSizes entry; tapping one saves
 * that index and closes the screen.
 */
public class Menu_Select_Font_Size extends Activity
	implements View.OnClickListener {

    /**
     * Rebuilt in each onResume.
     */
    private RadioGroup sizeGroup;

    /**
     * Full width and content height, for the wrapper and the group.
     */
    private static void setFullWidth(View view) {
        view.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View view) {
        // Button ids are the ObdConfig.textSizes indexes set in onResume; -1 means a view with no id
        // and is ignored.
        int cn = view.getId();
        if (cn != -1) {
            // Every id set in onResume passes this check; a view with any other non-negative id
            // closes the screen without saving.
            if (cn >= 0 && cn < ObdConfig.textSizes.length) {
                // This index is what every menu screen uses to look up its text size in
                // ObdConfig.textSizes.
                Service_Pack.fontSize = cn;
                // Persisted only when a session exists.
                if (Service_Pack.session != null)
                    Service_Pack.session.saveSettings();
            }
            Menu_Select_Font_Size.this.finish();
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

        // Without a running service the screen opens Screen_0 and closes before building anything.
        Service_Pack.currentScreenId = 9;

        if (! Service_Pack.isRunning()) {
            startActivity(new Intent(getApplicationContext(), Screen_0.class));
            Menu_Select_Font_Size.this.finish();
            return;
        }

        ScrollView msView =  new ScrollView(this);

        LinearLayout wrapLayout =  new LinearLayout(this);
        // Gives the menu background colour to the whole scrollable area.
        wrapLayout.setBackgroundColor(this.getResources().getColor(R.color.menu_item_back_color));
        wrapLayout.setOrientation(LinearLayout.VERTICAL);
        setFullWidth(wrapLayout);

        RadioButton[] newRadioButtons = new RadioButton[ObdConfig.textSizes.length];
        sizeGroup = new RadioGroup(this);
        for (int i = 0; i < ObdConfig.textSizes.length; i++) {
            newRadioButtons[i] = new RadioButton(this);
            newRadioButtons[i].setId(i);
            newRadioButtons[i].setText(R.string.menu_select_font_size_text);
            // Each button previews its own size; for example button 2 is drawn at textSizes[2].
            newRadioButtons[i].setTextSize(ObdConfig.textSizes[i]);
            newRadioButtons[i].setTextColor(this.getResources().getColor(R.color.menu_item_text_color));
            newRadioButtons[i].setEnabled(true);
            // A listener on each button, not on the group, so tapping the already checked size
            // also saves and closes.
            newRadioButtons[i].setOnClickListener(this);
            sizeGroup.addView(newRadioButtons[i]);
        }

        // Preselects the stored index.
        sizeGroup.check(Service_Pack.fontSize);
        setFullWidth(sizeGroup);

        wrapLayout.addView(sizeGroup);

        msView.addView(wrapLayout);

        setContentView(msView);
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
