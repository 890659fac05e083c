/*
 * Stand-in for the Huawei push SDK (com.huawei.android.pushagent.api), which no registry serves.
 * The push service reaches the app by broadcasts to its receiver; this base class hands each one
 * to onToken, onPushMsg or onEvent by its action.
 */
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushEventReceiver extends BroadcastReceiver {
    /** extras: "token" */
    public static final String ACTION_TOKEN = "com.huawei.android.pushagent.api.TOKEN";
    /** extras: "msg", the message bytes */
    public static final String ACTION_MESSAGE = "com.huawei.android.pushagent.api.MESSAGE";
    /** extras: "event", the name of an Event, and the event's own extras */
    public static final String ACTION_EVENT = "com.huawei.android.pushagent.api.EVENT";

    public enum Event {
        NOTIFICATION_OPENED, PLUGINRSP
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (ACTION_TOKEN.equals(intent.getAction())) {
            onToken(context, extras.getString("token"), extras);
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            onPushMsg(context, extras.getByteArray("msg"), extras);
        } else if (ACTION_EVENT.equals(intent.getAction())) {
            onEvent(context, Event.valueOf(extras.getString("event")), extras);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }
}
