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

    /** layout, then "Class:id" for each lookup (classes in android.widget unless qualified). */
    private static final String[][] LAYOUTS = {
        {"screen_0_new", "RelativeLayout:allArea TextView:statusText ProgressBar:ProgressBar Button:bottomAreaButton1"
            + " Button:bottomAreaButton2 FontFitTextView:bestMileageText_2 FontFitTextView:bestMileageText_3"
            + " FontFitTextView:bestMileageDate_2 FontFitTextView:bestMileageDist_2 FontFitTextView:bestMileageDist_3"
            + " FontFitTextView:lastMileageText_2 FontFitTextView:lastMileageText_3 FontFitTextView:lastMileageDate_2"
            + " FontFitTextView:lastMileageDist_2 FontFitTextView:lastMileageDist_3"},
        {"screen_main", "FrameLayout:meter_id_base FrameLayout:meter_id_map FrameLayout:meter_id_meter FrameLayout:adgView"},
        {"no_info", "TextView:textRow1 TextView:textRow2 TextView:textRow3 TextView:textRow41 TextView:textRow42"
            + " TextView:textRow43 TextView:textRow51 TextView:textRow52 TextView:textRow53 TextView:textRow61"
            + " TextView:textRow62 TextView:textRow63 TextView:textRow71 TextView:textRow72 TextView:textRow73"
            + " TextView:textRow81 TextView:textRow82 TextView:textRow83"},
        {"no_map", ""},
        {"adg_interstitial", ""},
        {"screen_error", "RelativeLayout:allArea LinearLayout:topArea LinearLayout:middleArea TextView:topAreaText"
            + " TextView:scrollAreaText Button:bottomAreaButton1 Button:bottomAreaButton2"},
        {"doctor_message_toast", "LinearLayout:frame LinearLayout:back TextView:score_text TextView:point_text"
            + " TextView:doctor_message_text"},
        {"hoge_row", "TextView:hoge_text"},
        {"hoge_row2", "TextView:main_text TextView:sub_text"},
        {"menu_select_bt_device", "Button:showSettingsButton LinearLayout:statusArea TextView:statusAreaText"
            + " ProgressBar:progressbar Button:rediscoverButton ListView:ListViewArea"},
        {"menu_select_protocol", "ScrollView:scrollArea Button:topAreaButton1 Button:bottomAreaButton1 Button:bottomAreaButton2"},
        {"menu_alarm", "TextView:topAreaText LinearLayout:scrollArea Button:bottomAreaButton1"},
        {"menu_change_color", "TextView:topAreaText TextView:partsName Button:previousButton Button:nextButton"
            + " Button:bottomAreaButton1 Button:bottomAreaButton2 FrameLayout:meter_id_meter"
            + " LinearLayout:rowWithWindowFrameCheckBox CheckBox:withWindowFrame" + colourRows()},
        {"menu_change_dir", "TextView:topAreaText TextView:scrollAreaText1 TextView:scrollAreaText2 TextView:scrollAreaText3"
            + " EditText:scrollAreaEditText TextView:scrollAreaText4 Button:bottomAreaButton1 Button:bottomAreaButton2"},
        {"menu_change_graph", "TextView:topAreaText ListView:ListViewArea"},
        {"menu_change_info", "TextView:topAreaText Button:bottomAreaButton1 ListView:ListViewArea"},
        {"menu_change_log", "TextView:topAreaText TextView:leftAreaText1 EditText:leftAreaEditText TextView:rightAreaText1"
            + " CheckBox:leftAreaCheckBox Button:bottomAreaButton1 Button:bottomAreaButton2 ListView:rightListView"},
        {"menu_delete", "TextView:topAreaText LinearLayout:scrollArea Button:bottomAreaButton1"},
        {"menu_fc_adjust", "TextView:topAreaText TextView:scrollAreaText0 Button:bottomAreaButton1 Button:bottomAreaButton2"
            + " Button:bottomAreaButton3"},
        {"menu_fc_adjust_input", "TextView:topAreaText TextView:scrollAreaText0 TextView:scrollAreaText1"
            + " TextView:scrollAreaText2 EditText:scrollAreaEditText1 EditText:scrollAreaEditText2 Button:bottomAreaButton1"},
        {"menu_fc_adjust_stop", "TextView:topAreaText TextView:scrollAreaText0 TextView:scrollAreaText1"
            + " TextView:scrollAreaText2 EditText:scrollAreaEditText1 EditText:scrollAreaEditText2"
            + " TextView:scrollAreaUnit1 TextView:scrollAreaUnit2 Button:bottomAreaButton1"},
        {"menu_license_request", "TextView:scrollAreaText1 ProgressBar:progressbar Button:bottomAreaButton1"
            + " Button:bottomAreaButton2"},
        {"menu_license_ng", "TextView:license_ng_message Button:license_ng_close"},
        {"menu_map", "CheckBox:map_enable LinearLayout:scrollArea RadioGroup:map_radio_group"
            + " RadioButton:map_select_normal RadioButton:map_select_satellite RadioButton:map_select_terrain"
            + " RadioButton:map_select_hyblid CheckBox:map_traffic_enable CheckBox:map_tracking_enable Button:map_change_info"},
        {"menu_select_design", "TextView:topAreaText LinearLayout:scrollArea Button:bottomAreaButton1"},
        {"menu_select_graph", "TextView:topAreaText LinearLayout:scrollArea Button:bottomAreaButton1"},
        {"menu_select_log_format_1", "TextView:topAreaText RadioGroup:scrollAreaRadioGroup1 CheckBox:scrollAreaCheckBox"
            + " Button:bottomAreaButton1 Button:bottomAreaButton2 Button:bottomAreaButton3"},
        {"menu_select_log_format_2", "TextView:topAreaText Button:topAreaButton1"},
        {"menu_select_meter", "TextView:topAreaText LinearLayout:scrollArea Button:topAreaButton1 Button:topAreaButton2"
            + " Button:bottomAreaButton1 Button:bottomAreaButton2"},
        {"menu_select_unit", "TextView:topAreaText TextView:scrollAreaText1 TextView:scrollAreaText2"
            + " TextView:scrollAreaText3 TextView:scrollAreaText4 TextView:scrollAreaText5 TextView:scrollAreaText6"
            + " TextView:scrollAreaText7 RadioGroup:scrollAreaRadioGroup1 RadioGroup:scrollAreaRadioGroup2"
            + " RadioGroup:scrollAreaRadioGroup3 RadioGroup:scrollAreaRadioGroup4 RadioGroup:scrollAreaRadioGroup5"
            + " RadioGroup:scrollAreaRadioGroup6 EditText:scrollAreaEditText Button:bottomAreaButton1"},
        {"menu_set_appautostart", "TextView:topAreaText1 TextView:topAreaText2 TextView:crankingText"
            + " TextView:currentSeconds CheckBox:autoStartCheckBox CheckBox:autoStopCheckBox SeekBar:seekBar"
            + " CheckBox:autoBTONCheckBox CheckBox:autoBTOFFCheckBox Button:bottomAreaButton1"},
        {"menu_set_usepage", "TextView:topAreaText CheckBox:usePageCheckBox1 CheckBox:usePageCheckBox2"
            + " CheckBox:usePageCheckBox3 CheckBox:usePageCheckBox4 CheckBox:usePageCheckBox5"
            + " CheckBox:usePageCheckBox6 Button:bottomAreaButton"},
    };

    private static String colourRows() {
        StringBuilder rows = new StringBuilder();
        for (String x : "Brightness Contrast Saturation Hue Red Green Blue Alpha Red2 Green2 Blue2 Alpha2".split(" ")) {
            rows.append(" LinearLayout:row").append(x).append(" TextView:text").append(x)
                    .append(" SeekBar:seekBar").append(x).append(" TextView:value").append(x);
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
            for (String lookup : entry[1].isEmpty() ? new String[0] : entry[1].split(" ")) {
                String[] parts = lookup.split(":");
                Class<?> cls = Class.forName(parts[0].equals("FontFitTextView") ? FontFitTextView.class.getName()
                        : "android.widget." + parts[0]);
                int id = activity.getResources().getIdentifier(parts[1], "id", pkg);
                View view = root.findViewById(id);
                assertNotNull(entry[0] + " lacks " + parts[1], view);
                assertTrue(entry[0] + ": " + parts[1] + " is " + view.getClass().getName(), cls.isInstance(view));
            }
        }
        // ArrayAdapter needs the device row to be a TextView itself
        assertTrue(inflater.inflate(R.layout.menu_select_bt_device_rowdata, null) instanceof TextView);
    }
}
