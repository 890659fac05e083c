package com.dalrarel.browser.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dalrarel.browser.loadimage.FileIconHelper;
import com.dalrarel.browser.log.StatisticsUtil;
import com.dalrarel.browser.net.HttpController;
import com.dalrarel.browser.push.PushUtil;
import com.dalrarel.browser.utils.NotificationManager;

import org.json.JSONObject;

/**
 * Background work of the app, one intent at a time on the service's worker thread. The intent's
 * action says what to do:
 * "g" app start: schedule the statistics upload alarm;
 * "d" the alarm: upload the statistics;
 * "h" a push message arrived (extra "message", a JSON object): log it and show its notification;
 * "i" a push notification was tapped (extras type, id, title, data): act on it by type.
 */
public class CommonService extends IntentService {

    /** Push message types: what a tap on the notification does with its data */
    public static final int PUSH_TYPE_URL = 1;
    /**
     * These match the "type" field of the push JSON and the "type" extra.
     */
    public static final int PUSH_TYPE_OPEN_APP = 2;
    public static final int PUSH_TYPE_DOWNLOAD_APP = 3;
    public static final int PUSH_TYPE_RICH = 4;

    public CommonService() {
        super("CommonService");
    }

    public static void actionCommonService(Context context, String action) {
        actionCommonService(context, action, null);
    }

    public static void actionCommonService(Context context, String action, Bundle args) {
        context.startService(actionCommonServiceIntent(context, action, args));
    }

    /**
     * The action is the intent's own action, so the PendingIntents of different actions differ.
     */
    public static Intent actionCommonServiceIntent(Context context, String action, Bundle args) {
        Intent intent = new Intent(context, CommonService.class);
        // Intent.filterEquals compares the action but not extras, so PendingIntents of one action
        // with different extras match unless their request codes differ.
        intent.setAction(action);
        if (args != null) {
            intent.putExtras(args);
        }
        return intent;
    }

    /**
     * Returns a plain Intent; the caller wraps it in a PendingIntent.
     */
    public static Intent pendingCommonService(Context context, String action) {
        return actionCommonServiceIntent(context, action, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action are ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // Any failure, such as bad JSON or a network error, is only printed, so the next queued
        // intent still runs.
        try {
            if ("g".equals(intent.getAction())) {
                StatisticsUtil.setStatisticsAlarm();
            } else if ("d".equals(intent.getAction())) {
                StatisticsUtil.uploadLog();
            } else if ("h".equals(intent.getAction())) {
                showPushMessage(intent.getStringExtra("message"));
            } else if ("i".equals(intent.getAction())) {
                openPushMessage(intent.getExtras());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message: {"id", "type", "title", "content", "icon", "clear", "data"}; data is a JSON
     * object with the "url" and "package" the type needs. A rich message's page is fetched and
     * unpacked before the notification shows.
     */
    private void showPushMessage(String message) throws Exception {
        JSONObject json = new JSONObject(message);
        // A missing id or type throws here, so that message is not logged as received.
        long id = json.getLong("id");
        int type = json.getInt("type");
        // No data gives an empty object, so the optString lookups below return "".
        String data = json.optString("data", "{}");
        StatisticsUtil.addPushReceiveLog(id);
        // The rich page is fetched first. If that fails, the receipt is logged but no notification
        // shows.
        if (type == PUSH_TYPE_RICH && !HttpController.getInstance().downloadRich(new JSONObject(data).optString("url"))) {
            return;
        }
        Bitmap icon = FileIconHelper.getInstance().getIcon(json.optString("icon"));
        // clear defaults to true when the message leaves it out.
        NotificationManager.getInstance().showPushMessageNotification(type, id, json.optString("title"),
                json.optString("content"), icon, json.optBoolean("clear", true), data);
    }

    private void openPushMessage(Bundle args) throws Exception {
        long id = args.getLong("id");
        String title = args.getString("title");
        JSONObject data = new JSONObject(args.getString("data"));
        // Logged before acting, so the click counts even when the action throws.
        StatisticsUtil.addPushClickLog(id);
        // A type not listed here logs the click and does nothing else.
        switch (args.getInt("type")) {
            case PUSH_TYPE_URL:
                PushUtil.openUrl(id, title, data.getString("url"));
                break;
            case PUSH_TYPE_OPEN_APP:
                PushUtil.openApp(id, data.getString("package"));
                break;
            case PUSH_TYPE_DOWNLOAD_APP:
                // package may be missing and becomes ""; url is required and getString throws
                // without it.
                PushUtil.downloadApp(id, data.optString("package"), data.getString("url"));
                break;
            case PUSH_TYPE_RICH:
                PushUtil.openPushRich(title);
                break;
        }
    }
}
