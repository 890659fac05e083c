/*
 * Receives callbacks from the push agent library and turns them into app actions. A new token is
 * saved in SettingInfo and then logged in encrypted form. A pass-through message is decoded as
 * UTF-8 and handed to CommonService. An opened notification of receiveType 4 carries a JSON array
 * whose entries choose between launching a named activity, opening a URL in MainActivity, or
 * firing a view intent. Exceptions in message and event handling are printed and swallowed, and
 * the base handler runs afterwards except on the two paths that return early.
 */
package com.dalrarel.browser.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.android.pushagent.api.PushEventReceiver;
import com.dalrarel.browser.log.StatisticsUtil;
import com.dalrarel.browser.service.CommonService;
import com.dalrarel.browser.ui.activities.MainActivity;
import com.dalrarel.browser.utils.PackageUtil;
import com.dalrarel.browser.utils.SettingInfo;
import com.dalrarel.browser.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushReceiver extends PushEventReceiver {
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // extras is read directly, and onToken has no try block, unlike the other callbacks, so
        // any exception here reaches the caller.
        String belongId = extras.getString("belongId");
        String s = "获取token和belongId成功，token = " + token + ",belongId = " + belongId;

        // Token is persisted before logging.
        SettingInfo.getInstance().pushToken = token;
        // save persists the token so later reads of SettingInfo.pushToken see it.
        SettingInfo.getInstance().save();


        // The current time in milliseconds is the second argument to encryptString; String.valueOf
        // turns a null token into the text null instead of throwing.
        String strToken = Util.encryptString(String.valueOf(token), String.valueOf(System.currentTimeMillis()));
        StatisticsUtil.addPushTokenLog(strToken);
    }

    /**
     * 透传消息
     */
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            // A null msg throws here and is caught below, so nothing is forwarded.
            String content = new String(msg, "UTF-8");
            Bundle args = new Bundle();
            args.putString("message", content);
            // The decoded text goes to CommonService under the key message, with the action code
            // h.
            CommonService.actionCommonService(context, "h", args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false on both success and failure.
        return false;
    }

    /**
     * 扩展消息
     */
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        try {
            // Only NOTIFICATION_OPENED and PLUGINRSP are examined; any other event goes straight
            // to the base handler.
            if (Event.NOTIFICATION_OPENED.equals(event)) {
                int receiveType = extras.getInt("receiveType");
                // getInt yields 0 when the key is absent, so such notifications skip parsing and
                // fall through to super.
                if (receiveType == 4) {
                    String pushMsg = extras.getString("pushMsg");
                    JSONArray sJsonArray = new JSONArray(pushMsg);

                    // Fields start as null and type 0, so a payload with no type entry matches
                    // none of the branches below.
                    String url = null, packageName = null, className = null;
                    int type = 0;
                    // The else-if chain reads only the first key present in each object, in the
                    // order type, class, package, url, id, and a later element with the same key
                    // overwrites an earlier one. For example, [{"type":2},{"url":"u"}] gives type
                    // 2 and url u.
                    for (int i = 0; i < sJsonArray.length(); i++) {
                        JSONObject sJsonObject = sJsonArray.getJSONObject(i);
                        if (sJsonObject.has("type")) {
                            type = sJsonObject.getInt("type");
                        } else if (sJsonObject.has("class")) {
                            className = sJsonObject.getString("class");
                        } else if (sJsonObject.has("package")) {
                            packageName = sJsonObject.getString("package");
                        } else if (sJsonObject.has("url")) {
                            url = sJsonObject.getString("url");
                        } else if (sJsonObject.has("id")) {
                            sJsonObject.getLong("id");
                        }
                    }

                    // Type 1 launches packageName/className if the package is installed, and
                    // otherwise falls back to opening the url.
                    if (type == 1) {
                        if (PackageUtil.isInstalledApk(packageName)) {
                            ComponentName component = new ComponentName(packageName, className);
                            Intent sIntent = new Intent();
                            sIntent.setComponent(component);
                            // NEW_TASK lets startActivity work from the non-activity Context a
                            // receiver gets.
                            sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(sIntent);
                            // Logged with id 0 only after the start call returns; a start failure
                            // jumps to the catch and skips the log.
                            StatisticsUtil.addPushOpenAppLog(0, packageName);
                        } else {
                            Util.openUrl(context, url);
                        }
                    } else if (type == 2) {
                        // Type 2 logs with id -1 before opening the url inside MainActivity, then
                        // returns without calling super.
                        StatisticsUtil.addPushOpenUrlLog(-1, url);

                        MainActivity.actionMainActivity(context, url);
                        return;
                    } else if (type == 3) {
                        Intent sIntent = new Intent(Intent.ACTION_VIEW);
                        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sIntent.setData(Uri.parse(url));

                        // An empty package leaves the view intent open to any handler and is
                        // logged as a URL open; a package name restricts it to that app and is
                        // logged as an app open.
                        if (TextUtils.isEmpty(packageName)) {
                            StatisticsUtil.addPushOpenUrlLog(-1, url);
                        } else {
                            sIntent.setPackage(packageName);
                            StatisticsUtil.addPushOpenAppLog(0, packageName);
                        }

                        // As with type 2, this path returns early and skips super.onEvent.
                        context.startActivity(sIntent);
                        return;
                    }
                }
            } else if (Event.PLUGINRSP.equals(event)) {
                int reportType = extras.getInt("reportType", -1); // 上报的消息类型
                boolean isReportSuccess = extras.getBoolean("isReportSuccess", false); // 上报结果
            }

            // The base handler runs for every event that did not return early above.
            super.onEvent(context, event, extras);
        } catch (Exception e) {
            e.printStackTrace();

            // On a parse or start failure the base handler still runs, so the event is passed on
            // even when handling fails.
            super.onEvent(context, event, extras);
        }
    }
}
