/*
 * Shows the version and change text passed in the intent. On the update button it starts a worker
 * thread that downloads the APK, finds the file in the APK cache folder and checks its MD5 against
 * SettingInfo.updateApkmd5. Only then does it pass the file's path to the installer. The activity
 * finishes right after either button, without waiting for the download.
 */
package com.dalrarel.browser.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalrarel.browser.MyApp;
import com.dalrarel.browser.R;
import com.dalrarel.browser.net.HttpController;
import com.dalrarel.browser.utils.PackageUtil;
import com.dalrarel.browser.utils.SettingInfo;
import com.dalrarel.browser.utils.Util;

import java.io.File;
import java.net.URLEncoder;

/**
 * Offers a new version: its number and what changed; "update" downloads the APK and, when its MD5
 * is the one the update check gave, opens the installer.
 */
public class UpdateAlertDialog extends BaseActivity implements View.OnClickListener {
    private String mUrl;

    public static void actionUpdateAlertDialog(Context context, String info, String url, String version, int vcode) {
        Intent intent = new Intent(context, UpdateAlertDialog.class);
        // Needed because the caller may be a non-activity context, which can start activities only
        // in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("info", info);
        intent.putExtra("url", url);
        intent.putExtra("version", version);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_alert_dialog);
        setTitle(getString(R.string.Update_Title, getIntent().getStringExtra("version")));
        ((TextView) findViewById(R.id.update_info)).setText(getIntent().getStringExtra("info"));
        mUrl = getIntent().getStringExtra("url");
        findViewById(R.id.update_ok).setOnClickListener(this);
        findViewById(R.id.update_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_ok) {
            // Copied to a final local so the worker thread still has the URL after the activity
            // finishes.
            final String url = mUrl;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The file check below runs only after this call returns.
                    HttpController.getInstance().downloadApk(url);
                    try {
                        // downloadApk saves under this name
                        File apk = new File(MyApp.getInstance().getApkCacheDir(), URLEncoder.encode(url, "UTF-8"));
                        // only the APK whose MD5 the update check gave is installed
                        if (apk.exists() && Util.getFileMd5(apk).equalsIgnoreCase(SettingInfo.getInstance().updateApkmd5)) {
                            // Reached only when the file exists and the hashes match, ignoring
                            // case; otherwise nothing is installed and the user sees nothing.
                            PackageUtil.installApkNormal(apk.getPath());
                        }
                    } catch (Exception e) {
                        // Any exception in the lookup, hash or install is only logged.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // Runs for both buttons; the download thread keeps going after the dialog closes.
        finish();
    }
}
