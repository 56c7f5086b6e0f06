/*
 * Chooses one of four designs for the colour scheme selected by the "screen_num" extra. onResume
 * rebuilds the screen on each resume: it redirects to Screen_0 if the service is not running,
 * builds a radio group whose button ids are the indexes into options, and checks the scheme's
 * current design. The done button writes the checked id into that scheme's design field, saves
 * settings when a session exists, and closes the screen.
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class Menu_Select_Design extends Activity
	implements View.OnClickListener {

    /**
     * Pairs a label string with the icon drawn left of that label.
     */
    class DesignItem {
        int textRes, iconRes;

        DesignItem(int textRes, int iconRes) {
            this.textRes = textRes;
            this.iconRes = iconRes;
        }
    }

    /**
     * Full width and content height; applied to the group before it is added to the scroll area.
     */
    private static void setFullWidth(View view) {
        view.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Order matters: each entry's index becomes its button id and so the stored design value; for
     * example the third entry is stored as design 2.
     */
    DesignItem options[] = {
        new DesignItem(R.string.menu_select_design_list_0, R.drawable.icon_screen_design_0),
        new DesignItem(R.string.menu_select_design_list_1, R.drawable.icon_screen_design_1),
        new DesignItem(R.string.menu_select_design_list_2, R.drawable.icon_screen_design_2),
        new DesignItem(R.string.menu_select_design_list_3, R.drawable.icon_screen_design_3),
    };

    private RadioGroup optionGroup;

    private Button doneButton;

    private int screenNum = 0;

    @Override
    public void onClick(View view) {
        if (view == doneButton) {
            // Stores the checked button's id, which is its option index 0 to 3.
            GaugeTable.colorSchemes[screenNum].design = optionGroup.getCheckedRadioButtonId();

            if (Service_Pack.session != null)
                Service_Pack.session.saveSettings();

            Menu_Select_Design.this.finish();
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

        Service_Pack.currentScreenId = 14;

        // Without a running service the screen opens Screen_0 and closes before building anything.
        if (! Service_Pack.isRunning()) {
            startActivity(new Intent(getApplicationContext(), Screen_0.class));
            Menu_Select_Design.this.finish();
            return;
        }

        Bundle b = getIntent().getExtras();
        // Screen 0 is used when no extras are passed; the value is used unchecked as an index into
        // GaugeTable.colorSchemes.
        if (b != null)
            screenNum = b.getInt("screen_num", 0);

        setContentView(R.layout.menu_select_design);

        TextView tv = (TextView)this.findViewById(R.id.topAreaText);
        tv.setText(R.string.menu_select_design_title_1);
        // Service_Pack.fontSize is used as the index into ObdConfig.textSizes to pick the text
        // size; the font size screen sets it.
        tv.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

        LinearLayout msView =  (LinearLayout)this.findViewById(R.id.scrollArea);
        RadioButton[] newRadioButtons = new RadioButton[options.length];
        // A new group on each resume, placed in a freshly inflated layout, so buttons are not
        // added twice.
        optionGroup = new RadioGroup(this);

        for (int i = 0; i < options.length; i++) {
            newRadioButtons[i] = new RadioButton(this);
            // The id is the option index, which check() and getCheckedRadioButtonId() below rely
            // on.
            newRadioButtons[i].setId(i);
            newRadioButtons[i].setText(options[i].textRes);
            newRadioButtons[i].setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
            newRadioButtons[i].setTextColor(this.getResources().getColor(R.color.menu_item_text_color));
            newRadioButtons[i].setGravity(Gravity.CENTER_VERTICAL);
            newRadioButtons[i].setEnabled(true);
            newRadioButtons[i].setCompoundDrawablesWithIntrinsicBounds(options[i].iconRes, 0, 0, 0);
            optionGroup.addView(newRadioButtons[i]);
        }

        // Preselects the stored design; for example design 1 checks the second button.
        optionGroup.check(GaugeTable.colorSchemes[screenNum].design);
        setFullWidth(optionGroup);
        msView.addView(optionGroup);

        // The only button this screen listens to.
        doneButton = (Button)this.findViewById(R.id.bottomAreaButton1);
        doneButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        doneButton.setOnClickListener(this);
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
