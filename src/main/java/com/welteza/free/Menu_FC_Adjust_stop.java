/*
 * Lets the user calibrate the fuel-consumption factors from one measured run. The typed distance
 * and fuel are scaled to integers, converted when the unit settings are 1, and divided against the
 * trip totals held in Service_Pack to give a distance factor and a fuel factor. onResume rebuilds
 * the screen each time it becomes visible, or hands off to Screen_0 when the service is not
 * running, and onClick on the confirm button does the calculation. When both factors fall between
 * 10000 and 100000000 a dialog shows them; OK stores them, zeroes the trip totals, saves through
 * the session if there is one, and closes.
 */
package com.welteza.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Menu_FC_Adjust_stop extends Activity implements View.OnClickListener {
	
	// ボタン
    private Button confirmButton = null;	// 確定
    
    // GUI
    private EditText distanceEdit;		// 距離
    private EditText fuelEdit;			// 燃料消費

    @Override
	public void onClick(View v) {
		
    	// Only the confirm button is handled; clicks from any other view do nothing.
    	if (v == confirmButton) {
    		String distanceText = distanceEdit.getText().toString();
    		String fuelText = fuelEdit.getText().toString();
    		// 「*」を「.」に置換
    		distanceText = distanceText.replace('*', '.');
    		fuelText = fuelText.replace('*', '.');
    		// An empty or non-numeric field makes Double.valueOf throw NumberFormatException,
    		// which lands in the catch below and shows the same error toast as a failed range
    		// check.
    		try {
    			// Distance is kept in tenths and fuel in hundredths, truncated by the int cast:
    			// "12.34" becomes 123 and "5.678" becomes 567.
    			int distance = (int)(Double.valueOf(distanceText)*10.0);
    			int fuel = (int)(Double.valueOf(fuelText)*100.0);
    			// 単位設定に応じて換算
    			if (Service_Pack.unitDistance == 1) distance = Service_Pack.milesToKilometers(distance);
    			if (Service_Pack.unitFuel == 1) fuel = Service_Pack.gallonsToLiters(fuel);
    			// All four values must be positive, which also keeps the two divisions below away
    			// from a zero divisor; a failure shows the error toast and stores nothing.
    			if (distance > 0 && fuel > 0 && Service_Pack.tripDistance > 0.0 && Service_Pack.tripFuel > 0.0) {
    				// Example: distance 1000 with tripDistance 1.0e13 gives 1000*1e8*1e6/1e13 =
    				// 10000, the lowest accepted value; fuel 500 with tripFuel 5.0e5 gives
    				// 500*1e4*1e6/5e5 = 1.0e7.
    				double distanceFactor = ((double)distance)*100000000.0*1000000.0/Service_Pack.tripDistance;
    				double fuelFactor = ((double)fuel)*10000.0*1000000.0/Service_Pack.tripFuel;
    				// Both bounds are inclusive; a factor outside them shows the error toast and
    				// leaves the stored factors unchanged.
    				if (distanceFactor >= 10000.0 && distanceFactor <= 100000000.0 && fuelFactor >= 10000.0 && fuelFactor <= 100000000.0) {		// 係数が範囲内にある場合
    					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.setTitle(R.string.menu_fc_adjust_stop_dialog_title);
						// The dialog shows the factors truncated to int, the same values the OK
						// handler stores.
						dialog.setMessage(getString(R.string.menu_fc_adjust_stop_dialog_dist) + " : " + (int)distanceFactor +
								System.getProperty("line.separator") + 
								getString(R.string.menu_fc_adjust_stop_dialog_fuel) + " : " + (int)fuelFactor +
								System.getProperty("line.separator") + 
								System.getProperty("line.separator") + 
								getString(R.string.menu_fc_adjust_stop_dialog_str));
						dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
				    	   			public void onClick(DialogInterface dialog, int which) {
									// The listener reads the two factors captured from the
									// calculation above, so what is saved is exactly what the
									// dialog showed.
									Service_Pack.distanceFactor = (int)distanceFactor;
									Service_Pack.fuelFactor = (int)fuelFactor;
									// リセット
									Service_Pack.tripDistance = 0.0;
									Service_Pack.tripFuel = 0.0;
									// Without a session the new factors and zeroed totals stay in
									// memory only and are not saved.
									if (Service_Pack.session != null) {
										// 設定を保存
										Service_Pack.session.saveSettings();
										Service_Pack.session.saveTripTotals();
									}
									// Only OK closes the screen; Cancel dismisses the dialog and
									// leaves the typed values in place.
									finish();
				    	   		}
						});
						dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									// キャンセルなら何もしない
							}
						});
						AlertDialog alert = dialog.create();
						alert.show();
    				} else {
    					// エラー・メッセージ
    					Service_Pack.showToast(getString(R.string.menu_fc_adjust_stop_dialog_err), Toast.LENGTH_SHORT);
    				}
    			} else {
    				// エラー・メッセージ
    				Service_Pack.showToast(getString(R.string.menu_fc_adjust_stop_dialog_err), Toast.LENGTH_SHORT);
    			}
    		} catch (Exception e) {
    			// エラー・メッセージ
				Service_Pack.showToast(getString(R.string.menu_fc_adjust_stop_dialog_err), Toast.LENGTH_SHORT);
				return;
    		}
    	}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only window features are set here; requestWindowFeature has to come before
        // setContentView, which happens later in onResume.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);		// 背景を半透明にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);		// タイトルを表示しない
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
    	// 再開（停止⇒再開）時に呼び出される
        super.onRestart();
    }
    
    @Override
	public void onResume() {
        super.onResume();
        
        // The screen id is recorded before the service check, so it is set even when this screen
        // leaves at once for Screen_0.
        Service_Pack.currentScreenId = 22;
        // サービスが実行されていなければ Screen_0 を起動する
        if (!Service_Pack.isRunning()) {
        	startActivity(new Intent(getApplicationContext(), Screen_0.class));
        	finish();
        	return;
        }
        
        // The layout is inflated and both fields cleared on every resume, so input typed before
        // the screen was left is discarded.
        setContentView(R.layout.menu_fc_adjust_stop);
        
        // 上段 (テキスト)
        TextView topAreaText = (TextView)findViewById(R.id.topAreaText);
        // The font size comes from textSizes, indexed by fontSize; the header is drawn at 1.4
        // times that size.
        topAreaText.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]*1.4f);
        // 中段上 (テキスト)
        TextView scrollAreaText0 = (TextView)findViewById(R.id.scrollAreaText0);
        scrollAreaText0.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        // 中段中 (テキスト)
        TextView scrollAreaText1 = (TextView)findViewById(R.id.scrollAreaText1);
        scrollAreaText1.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        // 中段中 (エディット)
        distanceEdit = (EditText)findViewById(R.id.scrollAreaEditText1);
        distanceEdit.setText("");
        distanceEdit.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        // 中段中 (単位)
        TextView scrollAreaUnit1 = (TextView)findViewById(R.id.scrollAreaUnit1);
        // The unit labels come from the gauge table entries at indices 24 and 27.
        scrollAreaUnit1.setText(GaugeTable.gauges[24].unitResId);	// 単位
        scrollAreaUnit1.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        // 中段下 (テキスト)
        TextView scrollAreaText2 = (TextView)findViewById(R.id.scrollAreaText2);
        scrollAreaText2.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        // 中段下 (エディット)
        fuelEdit = (EditText)findViewById(R.id.scrollAreaEditText2);
        fuelEdit.setText("");
        fuelEdit.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        // 中段下 (単位)
        TextView scrollAreaUnit2 = (TextView)findViewById(R.id.scrollAreaUnit2);
        scrollAreaUnit2.setText(GaugeTable.gauges[27].unitResId);	// 単位
        scrollAreaUnit2.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        // 下段
        confirmButton = (Button)findViewById(R.id.bottomAreaButton1);
        confirmButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        // イベント・リスナー
        confirmButton.setOnClickListener(this);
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
