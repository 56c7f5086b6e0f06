package com.welteza.free;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 3: every layout inflates and holds each view its code looks up, of the class the code casts to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** layout, then "Class:id,id" per view class the code casts to (android.widget unless FontFitTextView). */
    private static final String[][] LAYOUTS = {
        {"screen_0_new", "RelativeLayout:allArea TextView:statusText ProgressBar:ProgressBar"
            + " Button:bottomAreaButton1,bottomAreaButton2"
            + " FontFitTextView:bestMileageText_2,bestMileageText_3,bestMileageDate_2,bestMileageDist_2,"
            + "bestMileageDist_3,lastMileageText_2,lastMileageText_3,lastMileageDate_2,lastMileageDist_2,"
            + "lastMileageDist_3"},
        {"screen_main", "FrameLayout:meter_id_base,meter_id_map,meter_id_meter,adgView"},
        {"no_info", "TextView:textRow1,textRow2,textRow3,textRow41,textRow42,textRow43,textRow51,textRow52,"
            + "textRow53,textRow61,textRow62,textRow63,textRow71,textRow72,textRow73,textRow81,textRow82,textRow83"},
        {"no_map", ""},
        {"adg_interstitial", ""},
        {"screen_error", "RelativeLayout:allArea LinearLayout:topArea,middleArea"
            + " TextView:topAreaText,scrollAreaText Button:bottomAreaButton1,bottomAreaButton2"},
        {"doctor_message_toast", "LinearLayout:frame,back TextView:score_text,point_text,doctor_message_text"},
        {"hoge_row", "TextView:hoge_text"},
        {"hoge_row2", "TextView:main_text,sub_text"},
        {"menu_select_bt_device", "Button:showSettingsButton,rediscoverButton LinearLayout:statusArea"
            + " TextView:statusAreaText ProgressBar:progressbar ListView:ListViewArea"},
        {"menu_select_protocol", "ScrollView:scrollArea Button:topAreaButton1,bottomAreaButton1,bottomAreaButton2"},
        {"menu_alarm", "TextView:topAreaText LinearLayout:scrollArea Button:bottomAreaButton1"},
        {"menu_change_color", "TextView:topAreaText,partsName"
            + " Button:previousButton,nextButton,bottomAreaButton1,bottomAreaButton2"
            + " FrameLayout:meter_id_meter LinearLayout:rowWithWindowFrameCheckBox"
            + " CheckBox:withWindowFrame"
            + colourRows()},
        {"menu_change_dir", "TextView:topAreaText,scrollAreaText1,scrollAreaText2,scrollAreaText3,scrollAreaText4"
            + " EditText:scrollAreaEditText Button:bottomAreaButton1,bottomAreaButton2"},
        {"menu_change_graph", "TextView:topAreaText ListView:ListViewArea"},
        {"menu_change_info", "TextView:topAreaText Button:bottomAreaButton1 ListView:ListViewArea"},
        {"menu_change_log", "TextView:topAreaText,leftAreaText1,rightAreaText1 EditText:leftAreaEditText"
            + " CheckBox:leftAreaCheckBox Button:bottomAreaButton1,bottomAreaButton2"
            + " ListView:rightListView"},
        {"menu_delete", "TextView:topAreaText LinearLayout:scrollArea Button:bottomAreaButton1"},
        {"menu_fc_adjust", "TextView:topAreaText,scrollAreaText0"
            + " Button:bottomAreaButton1,bottomAreaButton2,bottomAreaButton3"},
        {"menu_fc_adjust_input", "TextView:topAreaText,scrollAreaText0,scrollAreaText1,scrollAreaText2"
            + " EditText:scrollAreaEditText1,scrollAreaEditText2 Button:bottomAreaButton1"},
        {"menu_fc_adjust_stop", "TextView:topAreaText,scrollAreaText0,scrollAreaText1,scrollAreaText2,"
            + "scrollAreaUnit1,scrollAreaUnit2"
            + " EditText:scrollAreaEditText1,scrollAreaEditText2 Button:bottomAreaButton1"},
        {"menu_license_request", "TextView:scrollAreaText1 ProgressBar:progressbar"
            + " Button:bottomAreaButton1,bottomAreaButton2"},
        {"menu_license_ng", "TextView:license_ng_message Button:license_ng_close"},
        {"menu_map", "CheckBox:map_enable,map_traffic_enable,map_tracking_enable"
            + " LinearLayout:scrollArea RadioGroup:map_radio_group"
            + " RadioButton:map_select_normal,map_select_satellite,map_select_terrain,map_select_hyblid"
            + " Button:map_change_info"},
        {"menu_select_design", "TextView:topAreaText LinearLayout:scrollArea Button:bottomAreaButton1"},
        {"menu_select_graph", "TextView:topAreaText LinearLayout:scrollArea Button:bottomAreaButton1"},
        {"menu_select_log_format_1", "TextView:topAreaText RadioGroup:scrollAreaRadioGroup1"
            + " CheckBox:scrollAreaCheckBox"
            + " Button:bottomAreaButton1,bottomAreaButton2,bottomAreaButton3"},
        {"menu_select_log_format_2", "TextView:topAreaText Button:topAreaButton1"},
        {"menu_select_meter", "TextView:topAreaText LinearLayout:scrollArea"
            + " Button:topAreaButton1,topAreaButton2,bottomAreaButton1,bottomAreaButton2"},
        {"menu_select_unit", "TextView:topAreaText,scrollAreaText1,scrollAreaText2,scrollAreaText3,"
            + "scrollAreaText4,scrollAreaText5,scrollAreaText6,scrollAreaText7"
            + " RadioGroup:scrollAreaRadioGroup1,scrollAreaRadioGroup2,scrollAreaRadioGroup3,"
            + "scrollAreaRadioGroup4,scrollAreaRadioGroup5,scrollAreaRadioGroup6"
            + " EditText:scrollAreaEditText Button:bottomAreaButton1"},
        {"menu_set_appautostart", "TextView:topAreaText1,topAreaText2,crankingText,currentSeconds"
            + " CheckBox:autoStartCheckBox,autoStopCheckBox,autoBTONCheckBox,autoBTOFFCheckBox"
            + " SeekBar:seekBar Button:bottomAreaButton1"},
        {"menu_set_usepage", "TextView:topAreaText"
            + " CheckBox:usePageCheckBox1,usePageCheckBox2,usePageCheckBox3,usePageCheckBox4,usePageCheckBox5,"
            + "usePageCheckBox6"
            + " Button:bottomAreaButton"},
    };

    private static String colourRows() {
        StringBuilder rows = new StringBuilder();
        for (String x : "Brightness Contrast Saturation Hue Red Green Blue Alpha Red2 Green2 Blue2 Alpha2".split(" ")) {
            rows.append(" LinearLayout:row").append(x).append(" TextView:text").append(x).append(",value").append(x)
                    .append(" SeekBar:seekBar").append(x);
        }
        return rows.toString();
    }

    @Test
    public void everyLayoutInflatesWithTheViewsItsCodeLooksUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        String pkg = activity.getPackageName();
        for (String[] entry : LAYOUTS) {
            int layout = activity.getResources().getIdentifier(entry[0], "layout", pkg);
            assertNotEquals(entry[0], 0, layout);
            View root = inflater.inflate(layout, new FrameLayout(activity), false);
            for (String group : entry[1].isEmpty() ? new String[0] : entry[1].split(" ")) {
                String[] parts = group.split(":");
                Class<?> cls = Class.forName(parts[0].equals("FontFitTextView") ? FontFitTextView.class.getName()
                        : "android.widget." + parts[0]);
                for (String name : parts[1].split(",")) {
                    View view = root.findViewById(activity.getResources().getIdentifier(name, "id", pkg));
                    assertNotNull(entry[0] + " lacks " + name, view);
                    assertTrue(entry[0] + ": " + name + " is " + view.getClass().getName(), cls.isInstance(view));
                }
            }
        }
        // ArrayAdapter needs the device row to be a TextView itself
        assertTrue(inflater.inflate(R.layout.menu_select_bt_device_rowdata, null) instanceof TextView);
    }
}
