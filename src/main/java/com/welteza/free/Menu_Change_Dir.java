/*
 * Lets the user type a storage directory and applies it through Service_Pack.session. onResume
 * shows the directory in effect and enables confirm only when a session exists. onClick validates
 * the input and stores it in Service_Pack.userStorageDir, saves settings, then looks up the storage
 * directory and prepares the workspace. Each outcome is reported with a toast before the screen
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
import android.widget.EditText;
import android.widget.TextView;

public class Menu_Change_Dir extends Activity implements View.OnClickListener {

    private Button confirmButton = null;
    private Button cancelButton = null;


    private EditText dirEditText = null;


    @Override
    public void onClick(final View v) {
        if (v == confirmButton) {
            String s = dirEditText.getText().toString();
            try {
                boolean legalDir = true;
                // An empty entry becomes null, which skips the writability check and, once stored,
                // makes onResume fall back to session.baseDir.
                if (s == null || s.equals("") || s.length() == 0) {
                    s = null;
                } else {
                    // A non-empty path is accepted only when a session exists and reports the path
                    // writable. Otherwise a toast is shown and the screen stays open for another
                    // try.
                    if (Service_Pack.session == null || !Service_Pack.session.isDirWritable(s)) {
                        legalDir = false;
                        Service_Pack.showToast(getString(R.string.menu_change_dir_toast_1), 0);
                    }
                }

                if (legalDir) {
                    // The path, or null, goes into Service_Pack.userStorageDir before
                    // saveSettings is called; onResume displays this same field.
                    Service_Pack.userStorageDir = s;
                    Service_Pack.session.saveSettings();
                    // If no storage directory is found, state is set to 1, a not-found toast is
                    // shown, and the workspace is not prepared.
                    if (!Service_Pack.session.findStorageDir()) {
                        Service_Pack.workspaceState = 1;
                        s = getString(R.string.toast_sd_card_dir_not_found);
                        Service_Pack.showToast(s, 0);
                    } else {

                        Service_Pack.workspaceState = 2;
                        // prepareWorkspace result codes: 0 shows the config.xml success toast, -1
                        // and any unlisted code show the config.xml error toast, -2 shows the
                        // write-error toast, and -3 shows no toast.
                        final int i = Service_Pack.session.prepareWorkspace();
                        if (i == 0) {
                            s = "config.xml" + getString(R.string.toast_xml_success);
                            Service_Pack.showToast(s, 0);
                        } else if (i == -1) {
                            s = "config.xml" + getString(R.string.toast_xml_error);
                            Service_Pack.showToast(s, 0);
                        } else if (i == -2) {
                            s = getString(R.string.toast_sd_card_write_error);
                            Service_Pack.showToast(s, 0);
                        } else if (i != -3) {
                            s = "config.xml" + getString(R.string.toast_xml_error);
                            Service_Pack.showToast(s, 0);
                        }

                    }

                    // Reached after either storage outcome, so the screen closes whether or not
                    // the directory was found.
                    finish();
                }
            } catch (final Exception e) {
                // Any exception during validation or setup shows a toast and leaves the activity
                // open.
                Service_Pack.showToast(getString(R.string.menu_change_dir_toast_2), 0);
            }
        } else if (v == cancelButton) {
            finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.TRANSPARENT); //Screenの背景を透明に
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //Screenのタイトルを非表示に

    }


    @Override
    public void onStart() {
        super.onStart();

    }


    @Override
    public void onResume() {
        super.onResume();

        Service_Pack.currentScreenId = 26;

        if (!Service_Pack.isRunning()) {
            final Intent intent = new Intent(getApplicationContext(), Screen_0.class);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.menu_change_dir); //Screenのレイアウトを設定

        TextView tv;

        tv = (TextView) findViewById(R.id.topAreaText);
        tv.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

        tv = (TextView) findViewById(R.id.scrollAreaText1);
        tv.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

        tv = (TextView) findViewById(R.id.scrollAreaText2);
        tv.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

        String s;

        // scrollAreaText2 shows userStorageDir when it is set, otherwise the session's baseDir. A
        // fixed placeholder is shown when either the session or baseDir is null.
        if (Service_Pack.userStorageDir == null) {
            if (Service_Pack.session != null) {
                s = Service_Pack.session.baseDir;

                if (s != null) {
                    tv.setText(s);
                } else {
                    tv.setText(R.string.menu_change_dir_text_4);
                }
            } else {
                tv.setText(R.string.menu_change_dir_text_4);
            }
        } else {
            tv.setText(Service_Pack.userStorageDir);
        }

        tv = (TextView) findViewById(R.id.scrollAreaText3);
        tv.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

        dirEditText = (EditText) findViewById(R.id.scrollAreaEditText);
        // The input is cleared on every resume, so a half-typed path is never kept.
        dirEditText.setText("");
        dirEditText.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

        tv = (TextView) findViewById(R.id.scrollAreaText4);
        tv.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);

        confirmButton = (Button) findViewById(R.id.bottomAreaButton1);
        confirmButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        confirmButton.setOnClickListener(this);

        // Confirm is disabled without a session, since the confirm branch of onClick calls into
        // the session.
        if (Service_Pack.session != null) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }

        cancelButton = (Button) findViewById(R.id.bottomAreaButton2);
        cancelButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        cancelButton.setOnClickListener(this);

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
