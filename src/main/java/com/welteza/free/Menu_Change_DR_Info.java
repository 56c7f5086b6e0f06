/*
 * Edits the list of gauge indices in Service_Pack.defaultExtraPids. onResume rebuilds a list with
 * one row per valid index and one insert row for each run of empty slots. Tapping a row opens an
 * SelectInfoDialog selection dialog seeded with that slot's value. The choice comes back through
 * resultHandler, which stores it, saves settings and redraws the list by calling onResume again.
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

public class Menu_Change_DR_Info extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private Button backButton = null;

    /**
     * Slot of defaultExtraPids being edited, kept from the tap until the dialog's answer arrives.
     */
    private int selectedIndex = 0;

    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Only messages with what 1 and arg1 0 are acted on; arg2 carries the chosen gauge
            // index.
            if (msg.what == 1) {
                if (msg.arg1 == 0) {
                    final int selectedPid = msg.arg2;
                    Service_Pack.defaultExtraPids[selectedIndex] = selectedPid;

                    Service_Pack.commitDefaultExtraPids();

                    // Saving settings and archiving the drive record are skipped when no session
                    // exists.
                    if (Service_Pack.session != null) {
                        Service_Pack.session.saveSettings();
                        Service_Pack.session.archiveDriveRecord();
                    }

                    // Re-running onResume rebuilds the whole layout and list from the updated
                    // array.
                    onResume();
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

        getWindow().setFormat(PixelFormat.TRANSPARENT);//Screenの背景を透明に
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Screenのタイトルを非表示に

    }


    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The row position is used directly as the slot index. For slots 5, 12, -1, -1 the rows
        // are the titles of 5 and 12 plus one insert row, so tapping the insert row at position 2
        // edits slot 2.
        selectedIndex = position;
        final int initPid = Service_Pack.defaultExtraPids[position];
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

        Service_Pack.currentScreenId = 27;

        if (!Service_Pack.isRunning()) {
            final Intent intent = new Intent(getApplicationContext(), Screen_0.class);
            startActivity(intent);
            finish();
            return;
        }

        ////////////Initialize////////////
        Service_Pack.parseDefaultExtra(Service_Pack.serializeExtraPids());
        Service_Pack.commitDefaultExtraPids();
        Service_Pack.parseDefaultExtra(Service_Pack.serializeExtraPids());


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

        // Valid indices are 0 to 55, matching the 56 gauges; any other value counts as an empty
        // slot.
        for (int i = 0; i < Service_Pack.defaultExtraPids.length; i++) {
            final int pidNum = Service_Pack.defaultExtraPids[i];

            if (pidNum >= 0 && pidNum < 56) {
                s = getString(GaugeTable.gauges[pidNum].nameResId);
                titles.add(s);

                needInsert = true;
            } else {
                // needInsert collapses consecutive empty slots into a single insert row and is
                // re-armed by the next valid entry.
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
