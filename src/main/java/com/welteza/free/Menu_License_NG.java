package com.welteza.free;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Screen shown when the license or the OBD type could not be confirmed. The caller has already
 * stopped Service_Pack, so this screen only tells the user and closes; it never starts Screen_0,
 * which would start the service and the check again.
 */
public class Menu_License_NG extends Activity implements View.OnClickListener {

	// ボタン
    private Button closeButton = null;	// 終了

    @Override
	public void onClick(View v) {
        // 終了
        if (v == closeButton) {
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
	public void onResume() {
        super.onResume();

        // Each screen writes its own code here on resume; this screen's code is 34.
        Service_Pack.currentScreenId = 34;
        // The service is always stopped here, so there is no bounce to Screen_0.

        setContentView(R.layout.menu_license_ng);
        setTitle(R.string.license_ng_title);
        // メッセージ
        TextView message = ((TextView)findViewById(R.id.license_ng_message));
        message.setText(R.string.license_ng_message);
        message.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        // 終了ボタン
        closeButton = (Button)findViewById(R.id.license_ng_close);
        closeButton.setText(R.string.license_ng_close);
        closeButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        closeButton.setOnClickListener(this);
    }
}
