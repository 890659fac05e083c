/*
 * Static helpers act on push payloads through the application context. They open a URL or a local
 * rich page in MainActivity, launch an installed app, check installation, and start an APK
 * download through HttpController. openUrl and openApp log to StatisticsUtil after starting the
 * activity.
 */
package com.dalrarel.browser.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalrarel.browser.MyApp;
import com.dalrarel.browser.log.StatisticsUtil;
import com.dalrarel.browser.net.HttpController;
import com.dalrarel.browser.ui.activities.MainActivity;
import com.dalrarel.browser.utils.PackageUtil;

import java.io.File;

public class PushUtil {

    public static void openUrl(long id, String title, String url) {
        // The context comes from MyApp, so callers need not pass one.
        Context sContext = MyApp.getInstance().getApplicationContext();

        MainActivity.actionMainActivity(sContext, url);
        StatisticsUtil.addPushOpenUrlLog(id, url);
    }

    public static boolean isAppInstalled(String pkg) {
        return PackageUtil.isInstalledApk(pkg);
    }

    public static void openApp(long id, String pkg) {
        try {
            Context sContext = MyApp.getInstance().getApplicationContext();
            if (PackageUtil.isInstalledApk(pkg)) {
                PackageManager packageManager = sContext.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(pkg);
                // getLaunchIntentForPackage returns null for a package without a launcher
                // activity; then nothing starts and nothing is logged.
                if (intent != null) {
                    sContext.startActivity(intent);

                    StatisticsUtil.addPushOpenAppLog(id, pkg);
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so callers get no signal of failure.
            e.printStackTrace();
        }
    }

    public static void downloadApp(long id, String pkg, String url) {
        HttpController.getInstance().downloadApk(url);
    }

    public static void openPushRich(String title) {
        Context sContext = MyApp.getInstance().getApplicationContext();
        File sFile = sContext.getFileStreamPath("rich");
        String url = "file://" + sFile.getAbsolutePath() + File.separator + "index.html";
        MainActivity.actionMainActivity(sContext, url);
    }
}
