/*
 * Edits the gauge indices of one screen's group through the Service_Pack.groupPids buffer.
 * onResume reads the screen_num extra, refreshes the buffer, and lists one row per valid index
 * plus one insert row for each run of empty slots. Tapping a row opens a SelectInfoDialog seeded
 * with that slot. resultHandler writes the answer back with setPidGroup, restarts polling and
 * redraws.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Menu_Change_Info extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private Button backButton = null;

    /**
     * Screen whose group is edited; taken from the screen_num extra and 0 by default.
     */
    private int screenNum = 0;

    private int selectedIndex = 0;

    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 1) {
                if (msg.arg1 == 0) {
                    final int selectedPid = msg.arg2;

                    // A choice of -1 is ignored when countPidsInGroup reports exactly 1 for this
                    // screen. Any other choice is applied to the tapped slot.
                    if (selectedPid != -1 || Service_Pack.countPidsInGroup(screenNum) != 1) {
                        Service_Pack.groupPids[selectedIndex] = selectedPid;
                        Service_Pack.setPidGroup(screenNum);

                        // Polling restarts after the group is written back, and onResume then
                        // rebuilds the list.
                        Service_Pack.restartPolling();

                        onResume();
                    }
                }
            }
        }
    };

    @Override
    public void onClick(final View v) {
        if (v == backButton) {
            finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.TRANSPARENT); //Screenの背景を透明に
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // Screenのタイトルを非表示に

    }


    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        selectedIndex = position;
        // The position indexes groupPids directly. With slots 2, 9, -1 the rows are gauge 2, gauge
        // 9 and insert, so the insert row at position 2 edits slot 2.
        final int initPid = Service_Pack.groupPids[position];
        final SelectInfoDialog task = new SelectInfoDialog(this, initPid, resultHandler);
        task.showSelectInfoDialog();
    }

    @Override
    public void onStart() {
        super.onStart();

    }


    @Override
    public void onResume() {
        super.onResume();

        Service_Pack.currentScreenId = 7;

        if (!Service_Pack.isRunning()) {
            final Intent intent = new Intent(getApplicationContext(), Screen_0.class);
            startActivity(intent);
            finish();
            return;
        }

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            screenNum = extras.getInt("screen_num", 0);
        }


        ////////////Initialize////////////

        Service_Pack.loadPidGroupIntoBuffer(screenNum);
        Service_Pack.setPidGroup(screenNum);
        Service_Pack.loadPidGroupIntoBuffer(screenNum);


        setContentView(R.layout.menu_change_info); //Screenのレイアウトを設定

        ////////////TopArea Text////////////

        TextView tv = (TextView) findViewById(R.id.topAreaText);

        tv.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

        ////////////BottomArea Button 1////////////

        backButton = (Button) findViewById(R.id.bottomAreaButton1);
        backButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        backButton.setOnClickListener(this);


        ////////////ScrollArea ListView////////////

        final List<String> titles = new ArrayList<String>();

        String s;

        boolean needInsert = true;

        // Indices 0 to 55 get a title row. Each run of other values adds a single insert row,
        // re-armed by the next valid index.
        for (int i = 0; i < Service_Pack.groupPids.length; i++) {
            final int pidNum = Service_Pack.groupPids[i];

            if (pidNum >= 0 && pidNum < 56) {
                s = getString(GaugeTable.gauges[pidNum].nameResId);
                titles.add(s);

                needInsert = true;
            } else {
                if (needInsert) {
                    titles.add(getString(R.string.menu_change_info_insert));
                    needInsert = false;
                }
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
