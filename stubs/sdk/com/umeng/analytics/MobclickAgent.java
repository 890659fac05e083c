/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics), which no registry serves. An
 * analytics service: the page visits it is told of are only logged.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    public static void onResume(Context context, String appKey, String channel) {
        Log.d("MobclickAgent", "onResume " + context.getClass().getSimpleName() + " key=" + appKey + " channel=" + channel);
    }

    public static void onPause(Context context) {
        Log.d("MobclickAgent", "onPause " + context.getClass().getSimpleName());
    }
}
