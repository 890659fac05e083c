/*
 * Stand-in for the Umeng update SDK (com.umeng.update), which no registry serves. An app-store
 * update service: it always answers that there is no update. The app's own update check is
 * HttpController.checkAppUpdate.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    private static boolean sUpdateOnlyWifi = true;

    public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
        sUpdateOnlyWifi = updateOnlyWifi;
    }

    public static void update(Context context) {
        Log.i("UmengUpdateAgent", "no update (only on Wi-Fi: " + sUpdateOnlyWifi + ")");
    }
}
