/*
 * Chooses the graph type for one gauge, picked by the "line_num" extra. onResume rebuilds the
 * screen each time, redirecting to Screen_0 if the service is not running. It builds radio buttons
 * whose ids are the graph type values and checks the gauge's current type. The done button stores
 * the checked id in that gauge's graphType and saves settings; with no gauge, -1, the title is
 * generic, "none" (0) is checked, and done only closes.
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

public class Menu_Select_Graph extends Activity
	implements View.OnClickListener {

    /**
     * graphType is both the radio button id and the value stored on the gauge.
     */
    class GraphItem {
        int textRes, iconRes, graphType;

        GraphItem(int textRes, int iconRes, int graphType) {
            this.textRes = textRes;
            this.iconRes = iconRes;
            this.graphType = graphType;
        }
    }

    private static void setFullWidth(View view) {
        view.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Array order is display order, while stored values come from the third field; for example the
     * line graph entry stores 3.
     */
    GraphItem options[] = {
        new GraphItem(R.string.menu_select_graph_list_0, R.drawable.icon_graph_none, 0),
        new GraphItem(R.string.menu_select_graph_list_1, R.drawable.icon_graph_v_bar, 1),
        new GraphItem(R.string.menu_select_graph_list_2, R.drawable.icon_graph_h_bar, 2),
        new GraphItem(R.string.menu_select_graph_list_3, R.drawable.icon_graph_line, 3),
    };

    /**
     * -1 means no gauge; it stays -1 when there are no extras or the key is absent.
     */
    private int lineIndex = -1;

    private RadioGroup typeGroup;

    private Button doneButton;

    public void onClick(View view) {
        if (view == doneButton) {
            // With no gauge nothing is written or saved, but the screen still closes.
            if (lineIndex != -1) {
                // Stores the checked id, a graph type value from 0 to 3.
                GaugeTable.gauges[lineIndex].graphType = typeGroup.getCheckedRadioButtonId();

                if (Service_Pack.session != null)
                    Service_Pack.session.saveSettings();
            }

            finish();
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

        Service_Pack.currentScreenId = 16;

        // Without a running service the screen opens Screen_0 and closes before building anything.
        if (! Service_Pack.isRunning()) {
            startActivity(new Intent(getApplicationContext(), Screen_0.class));
            finish();
            return;
        }

        Bundle b = getIntent().getExtras();
        // Used unchecked as an index into GaugeTable.gauges when it is not -1.
        if (b != null)
            lineIndex = b.getInt("line_num", -1);

        setContentView(R.layout.menu_select_graph);

        TextView tv = (TextView)this.findViewById(R.id.topAreaText);
        // Titles the screen with the gauge's own name when a gauge was given.
        tv.setText(lineIndex != -1 ? GaugeTable.gauges[lineIndex].nameResId : R.string.menu_select_graph_title_1);
        tv.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

        LinearLayout msView =  (LinearLayout)this.findViewById(R.id.scrollArea);
        RadioButton[] newRadioButtons = new RadioButton[options.length];
        typeGroup = new RadioGroup(this);
        for (int i = 0; i < options.length; i++) {
            newRadioButtons[i] = new RadioButton(this);
            // Uses the type value as id, so check() and getCheckedRadioButtonId() work directly in
            // type values.
            newRadioButtons[i].setId(options[i].graphType);
            newRadioButtons[i].setText(options[i].textRes);
            newRadioButtons[i].setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
            newRadioButtons[i].setTextColor(this.getResources().getColor(R.color.menu_item_text_color));
            newRadioButtons[i].setGravity(Gravity.CENTER_VERTICAL);
            newRadioButtons[i].setEnabled(true);
            newRadioButtons[i].setCompoundDrawablesWithIntrinsicBounds(options[i].iconRes, 0, 0, 0);
            typeGroup.addView(newRadioButtons[i]);
        }

        // Preselects the gauge's current type, or "none" when there is no gauge.
        if (lineIndex != -1)
            typeGroup.check(GaugeTable.gauges[lineIndex].graphType);
        else
            typeGroup.check(0);

        setFullWidth(typeGroup);
        msView.addView(typeGroup);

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
