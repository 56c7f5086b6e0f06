/*
 * Translucent, untitled error screen that shows a title and a body assembled from five string
 * resources. The bottom buttons either stop the Service_Pack service, with AdInterstitial shown
 * first when the session is not genuine, or enter standalone mode and open the main screen; any
 * other registered tap opens Screen_0. All click paths finish the activity. Each resume sets
 * currentScreenId to 1 and makes this screen's handler Service_Pack.uiHandler, so code posting
 * there can close it or open another activity.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Screen_ERR_COM extends Activity implements View.OnClickListener {
    /**
     * Gets messages only once onResume has assigned it to Service_Pack.uiHandler; without a Looper
     * argument it is tied to the thread that created the activity.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0:
                    // Only what 0 is handled. arg1 0 just finishes, 1 opens Screen_0 then
                    // finishes, and 2 opens the Class passed in obj then finishes. A null obj or
                    // any other arg1 returns without finishing.
                    switch (msg.arg1) {
                        case 0:
                            break;
                        case 1:
                            Intent intent = new Intent(getApplicationContext(), Screen_0.class);
                            startActivity(intent);
                            break;
                        case 2:
                            // start new activity
                            if (msg.obj == null) {
                                return;
                            }
                            Class<?> cls = (Class<?>) msg.obj;
                            intent = new Intent(getApplicationContext(), cls);
                            startActivity(intent);
                            break;
                        default:
                            return;
                    }
                    finish();
                    break;
            }
        }
    };
    private Button standaloneButton;
    private Button stopButton;

    public void onClick(final View v) {
        if (v == stopButton) {
            // The interstitial opens only when a session exists and isGenuine is false, and it is
            // started before stopService.
            if (Service_Pack.session != null) {
                if (!Service_Pack.session.isGenuine) {
                    Intent intent = new Intent(getApplicationContext(), AdInterstitial.class);
                    startActivity(intent);
                }
            }
            Intent intent = new Intent(getApplicationContext(), Service_Pack.class);
            stopService(intent);
        } else if (v == standaloneButton) {
            // Standalone mode is entered and logged before the main screen class is fetched and
            // opened.
            Service_Pack.enterStandaloneMode();
            Service_Pack.logEvent("Screen_ERR_COM", "Go to stand-alone Mode", null);
            Intent intent = new Intent(getApplicationContext(), Service_Pack.getMainScreenClass());
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), Screen_0.class);
            startActivity(intent);
        }
        // Every branch ends here, so the activity always closes after a click.
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.setFormat(PixelFormat.TRANSLUCENT);
        // Legal here because no content view exists yet; setContentView is deferred to onResume.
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
        // Rewritten on each resume, so the error screen that resumed last owns both this id and
        // uiHandler.
        Service_Pack.currentScreenId = 1;
        Service_Pack.uiHandler = messageHandler;
        // Inflated again on every resume, which replaces the views and reassigns both button
        // fields that onClick compares against.
        setContentView(R.layout.screen_error);
        TextView generalText = (TextView) findViewById(R.id.topAreaText);
        generalText.setText(R.string.screen_err_com_title);
        generalText.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize] * 1.4F);
        generalText.setOnClickListener(this);
        generalText = (TextView) findViewById(R.id.scrollAreaText);
        // The first, third and fifth strings are each followed by a blank line and the second and
        // fourth by a single line break; line.separator gives the platform line ending.
        String text = getString(R.string.screen_err_com_str_1)
                + System.getProperty("line.separator") + System.getProperty("line.separator")
                + getString(R.string.screen_err_com_str_2)
                + System.getProperty("line.separator")
                + getString(R.string.screen_err_com_str_3)
                + System.getProperty("line.separator") + System.getProperty("line.separator")
                + getString(R.string.screen_err_com_str_10)
                + System.getProperty("line.separator")
                + getString(R.string.screen_err_com_str_11)
                + System.getProperty("line.separator") + System.getProperty("line.separator");
        generalText.setText(text);
        // The body uses the base size from ObdConfig.textSizes and the title 1.4 times it;
        // fontSize has to be a valid index into that array.
        generalText.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        generalText.setOnClickListener(this);
        standaloneButton = (Button) findViewById(R.id.bottomAreaButton1);
        standaloneButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        standaloneButton.setOnClickListener(this);
        stopButton = (Button) findViewById(R.id.bottomAreaButton2);
        stopButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        stopButton.setOnClickListener(this);
        // Clicks on these background areas go to onClick's final branch and open Screen_0.
        RelativeLayout allArea = (RelativeLayout) findViewById(R.id.allArea);
        LinearLayout topArea = (LinearLayout) findViewById(R.id.topArea);
        LinearLayout middleArea = (LinearLayout) findViewById(R.id.middleArea);
        allArea.setOnClickListener(this);
        topArea.setOnClickListener(this);
        middleArea.setOnClickListener(this);
        Service_Pack.logScreenView(Screen_ERR_COM.this, "Screen_ERR_COM");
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
