/*
 * Stand-in for the Huawei push SDK (com.huawei.android.pushagent.api), which no registry serves.
 * A push service: requestToken answers, as the service would, with a new token broadcast to the
 * app's PushEventReceiver; setTags is only logged.
 */
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class PushManager {

    public static void requestToken(Context context) {
        Intent intent = new Intent(PushEventReceiver.ACTION_TOKEN);
        intent.setPackage(context.getPackageName());
        intent.putExtra("token", UUID.randomUUID().toString().replace("-", ""));
        context.sendBroadcast(intent);
    }

    public static void setTags(Context context, Map<String, String> tags) {
        Log.i("PushManager", "setTags " + tags);
    }
}
