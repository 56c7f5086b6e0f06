/*
 * Lists the valid gauges of one screen's group in Service_Pack.pidGroups and passes the tapped one
 * to Menu_Select_Graph. The screen number arrives as the screen_num extra. onResume builds the
 * rows and the parallel lineNums table, and onItemClick reads that table to pass both numbers on,
 * then closes this screen.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Menu_Change_Graph extends Activity implements AdapterView.OnItemClickListener {

    private int screenNum = 0;

    /**
     * lineNums maps each list row to the gauge index shown on it; lineNum holds the last one
     * tapped.
     */
    private int lineNum = 0, lineNums[];


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.TRANSPARENT);//Screenの背景を透明に
        requestWindowFeature(Window.FEATURE_NO_TITLE);//Screenのタイトルを非表示に

    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The position goes through lineNums because skipped group entries leave rows and group
        // slots out of step.
        lineNum = lineNums[position];

        final Intent intent = new Intent(getApplicationContext(), Menu_Select_Graph.class);

        intent.putExtra("screen_num", screenNum);
        intent.putExtra("line_num", lineNum);

        startActivity(intent);

        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

    }


    @Override
    public void onResume() {
        super.onResume();

        Service_Pack.currentScreenId = 15;

        if (!Service_Pack.isRunning()) {
            final Intent intent = new Intent(getApplicationContext(), Screen_0.class);
            startActivity(intent);
            finish();
            return;
        }

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without the extra, screenNum keeps its previous value, which is 0 on first launch.
            screenNum = extras.getInt("screen_num", 0);
        }

        setContentView(R.layout.menu_change_graph); //Screenのレイアウトを設定

        ////////////TopArea Text////////////

        TextView tv = (TextView) findViewById(R.id.topAreaText);
        tv.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

        ////////////ScrollArea ListView////////////

        final List<String> titles = new ArrayList<String>();

        // Sized to the whole group, though only the first l entries are filled. The rest stay 0
        // and no row reaches them.
        lineNums = new int[Service_Pack.pidGroups[screenNum].length];

        String s;

        for (int i = 0, l = 0; i < Service_Pack.pidGroups[screenNum].length; i++) {
            final int j = Service_Pack.pidGroups[screenNum][i];

            // Entries outside 0 to 55 produce no row. For a group 3, -1, 7 the rows show gauges 3
            // and 7 and lineNums starts 3, 7, so tapping row 1 sends line_num 7.
            if (!(j < 0 || j >= 56)) {
                s = getString(GaugeTable.gauges[j].nameResId);

                titles.add(s);

                lineNums[l] = j;

                l++;
            }
        }

        //Adapterオブジェクトを生成
        final StringListAdapter adapter = new StringListAdapter(this, R.layout.hoge_row, titles);

        final ListView lv = (ListView) findViewById(R.id.ListViewArea);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(this);

        lv.setScrollingCacheEnabled(false);

    }


    @Override
    public void onRestart() {
        super.onRestart();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
