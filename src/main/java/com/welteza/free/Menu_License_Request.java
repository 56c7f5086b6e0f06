/*
 * Shows a license-wait screen while the service's session confirms the license. onResume chooses
 * the message, the progress bar and the action button label by whether the session reports a
 * network connection. When connected, it asks the session to check the license and starts a daemon
 * StatusPoller that calls getLicenseState once a second and closes the screen when it returns 0.
 * onPause, onStop and onDestroy each ask the poller to stop, and onResume stops an earlier one
 * before starting a new one. The close button notifies the UI handler, stops the service and
 * closes.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Menu_License_Request extends Activity implements View.OnClickListener {
	
	// ボタン
    private Button actionButton = null;	// ライセンスの確認 or ネットワーク設定
    private Button closeButton = null;	// 終了
    
    // ライセンス状況監視スレッド
    private StatusPoller statusThread = null;
    
    /**
     * The polling loop ends on requestStop, when the session becomes null, or when the license
     * state is 0; running is volatile so a stop request made on the UI thread is seen by this
     * thread.
     */
    private class StatusPoller extends Thread {
		private volatile boolean running = true;
		
		private void requestStop() {
			// No interrupt is sent, so a poller in its sleep notices the request only after up to
			// one second.
			running = false;
		}
		
		@Override
        public void run() {
			while (running) {
				if (Service_Pack.session == null) break;
				// A state of 0 ends the wait and closes the screen; any other value keeps polling.
				if (Service_Pack.session.getLicenseState() == 0) {
					// 待機監視は終了
					finish();
					break;
				} else {
					// 待機監視
					try {
						// An exception thrown during the sleep is ignored and the loop simply
						// re-checks running.
						sleep(1000);
					} catch (Exception e) {
					}
				}
			}
    	}
	}
    
    @Override
	public void onClick(View v) {
		
    	// ライセンス確認 or ネットワーク設定
    	if (v == actionButton) {
			// The button's role is decided by its current label, set in onResume: the check label
			// re-asks the session, and the network label opens the system wireless settings.
			if (((Button)v).getText().equals(getText(R.string.dialog_license_request_button_check))) {
				if (Service_Pack.session != null) Service_Pack.session.checkLicense();	// ライセンス状態確認
			} else {
				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}
        // 終了
        } else if (v == closeButton) {
        	// UIハンドラへ通知
        	if (Service_Pack.uiHandler != null) Service_Pack.uiHandler.obtainMessage(0, 0, -1).sendToTarget();
        	// サービスを終了
        	stopService(new Intent(getApplicationContext(), Service_Pack.class));
			// The service is stopped before the screen closes, so the app does not keep running
			// after the user gives up.
			finish();
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);		// 背景を半透明にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);		// タイトルを表示しない
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ライセンス状態確認待機状態監視の停止
		if (statusThread != null && statusThread.isAlive()) {
			statusThread.requestStop();
		}
    }
    
    @Override
	public void onPause() {
        super.onPause();
        // ライセンス状態確認待機状態監視の停止
		if (statusThread != null && statusThread.isAlive()) {
			statusThread.requestStop();
		}
    }
    
    @Override
	public void onRestart() {
    	// 再開（停止⇒再開）時に呼び出される
        super.onRestart();
    }
    
    @Override
	public void onResume() {
        super.onResume();
        
        Service_Pack.currentScreenId = 33;
        // サービスが実行されていなければ Screen_0 を起動する
        if (!Service_Pack.isRunning()) {
        	startActivity(new Intent(getApplicationContext(), Screen_0.class));
        	finish();
        	return;
        }
        
        setContentView(R.layout.menu_license_request);
        // インターネット接続状態の確認
        boolean isNetworkConnected = false;
        // A null session counts as no connection.
        if (Service_Pack.session != null && Service_Pack.session.isNetworkConnected()) {
        	isNetworkConnected = true;
        }
        // メッセージ
        TextView message = ((TextView)findViewById(R.id.scrollAreaText1));
        // text_2 is shown when connected and text_1 otherwise; the progress bar below is shown
        // only when connected.
        message.setText((isNetworkConnected) ? R.string.dialog_license_request_text_2 : R.string.dialog_license_request_text_1);
        message.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        // プログレスバー
        ((ProgressBar)findViewById(R.id.progressbar)).setVisibility((isNetworkConnected) ? View.VISIBLE : View.GONE);
        // ボタン
        actionButton = (Button)findViewById(R.id.bottomAreaButton1);
        actionButton.setText((isNetworkConnected) ? R.string.dialog_license_request_button_check : R.string.dialog_license_request_button_network);
        actionButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        actionButton.setOnClickListener(this);
        // 終了ボタン
        closeButton = (Button)findViewById(R.id.bottomAreaButton2);
        closeButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        closeButton.setOnClickListener(this);
        // 利用可能な通信ネットワークがある場合
        if (isNetworkConnected && Service_Pack.session != null) {
        	// ライセンス状態確認
        	Service_Pack.session.checkLicense();
        	// ライセンス状態確認待機状態監視の停止
			if (statusThread != null && statusThread.isAlive()) {
				// A poller from an earlier resume is told to stop before the field is replaced;
				// the old thread can still run up to one more sleep before it exits.
				statusThread.requestStop();
			}
			// ライセンス状態確認待機状態監視の開始
			statusThread = new StatusPoller();
			// As a daemon, the poller does not keep the process alive on its own.
			statusThread.setDaemon(true);
			statusThread.start();
        }
    }

    @Override
	public void onStart() {
        super.onStart();
    }

    @Override
	public void onStop() {
        super.onStop();
        
        // ライセンス状態確認待機状態監視の停止
		if (statusThread != null && statusThread.isAlive()) {
			statusThread.requestStop();
		}
    }
}
