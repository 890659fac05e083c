/*
 * Collects browser usage and push events as typed log records and schedules their upload. Each
 * public add method maps one event to a fixed action code and passes its fields through addLog to
 * StatisticsWrapper, which stores them. setStatisticsAlarm has CommonService started at a fixed
 * interval. uploadLog starts an UploadLogTask only when the network is connected and
 * LOG_UPLOAD_BETWEEN has passed since SettingInfo.logLastUpdateTime. UploadLogTask joins its
 * header fields with the separator constants, and format strips those separators from values.
 */
package com.dalrarel.browser.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalrarel.browser.MyApp;
import com.dalrarel.browser.net.NetworkStatus;
import com.dalrarel.browser.providers.StatisticsWrapper;
import com.dalrarel.browser.service.CommonService;
import com.dalrarel.browser.utils.SettingInfo;

public class StatisticsUtil {
	public final static String LOG_SPLITE_1 = "_";

	public final static String LOG_SPLITE_2 = ";";

	public final static String LOG_SPLITE_3 = "|";

	/**
	 * Upload period in milliseconds: 60 * 60 * 5 * 1000 = 18,000,000 ms, or five hours. It is the
	 * alarm repeat interval and also the minimum gap that uploadLog checks.
	 */
	public final static long LOG_UPLOAD_BETWEEN = 60 * 60 * 5 * 1000;
	
	private static final int ACTION_OPEN_BROWSER = 4000;

	private static final int ACTION_OPEN_URL = 4001;
	
	private static final int ACTION_OPEN_GRID_URL = 4002;
	
	private static final int ACTION_PUSH_SHOW = 4011;
	
	private static final int ACTION_PUSH_CLICK = 4012;
	
	private static final int ACTION_PUSH_OPEN_APP = 4003;
	
	private static final int ACTION_PUSH_RECEIVE = 4013;
	
	private static final int ACTION_PUSH_OPEN_URL = 4004;
	
	private static final int ACTION_PUSH_DOWNLOAD_APP = 4005;
	
	private static final int ACTION_PUSH_DOWNLOADED_APP = 4006;
	
	private static final int ACTION_PUSH_INSTALLED_APP = 4007;
	
	private static final int ACTION_ADD_PUSH_TOKEN = 4008;
	
	private static final int ACTION_PUSH_SEARCH_KEY = 4009;
	
	private static final int ACTION_PUSH_LOCATION = 4010;
	

	/**
	 * Removes every "_", ";", "|" and space from a value so that it cannot break the separator
	 * structure of a record; for example "a_b; c|d" becomes "abcd".
	 */
	public static String format(String s) {
		String reStr = s;

		reStr = reStr.replace(LOG_SPLITE_1, "");
		reStr = reStr.replace(LOG_SPLITE_2, "");
		reStr = reStr.replace(LOG_SPLITE_3, "");
		reStr = reStr.replace(" ", "");

		return reStr;
	}

	/**
	 * 记录 打开浏览器操作
	 */
	public static void addOpenBrowser() {
		addLog(ACTION_OPEN_BROWSER, false, false);
	}

	/**
	 * 记录 打开url操作
	 */
	public static void addOpenUrl(String url) {
		// Null or empty URLs are dropped without logging, while the push and search methods below
		// log their arguments with no such check.
		if (!TextUtils.isEmpty(url)) {
			addLog(ACTION_OPEN_URL, false, false, url);
		}
	}

	/**
	 * 记录 打开九宫格url操作
	 */
	public static void addOpenGridUrl(String url,int color) {
		if (!TextUtils.isEmpty(url)) {
			addLog(ACTION_OPEN_GRID_URL, false, false, url, color);
		}
	}

	/**
	 * 记录 打开应用操作
	 */
	public static void addOpenAppLog(String packName, long pushId) {
		addLog(ACTION_PUSH_OPEN_APP, false, false, pushId, packName);
	}
	
	/**
	 * 推送展示
	 * 
	 * @param pushId
	 *            推送ID
	 */
	public static void addPushShowLog(long pushId) {
		addLog(ACTION_PUSH_SHOW, false, false, pushId);
	}

	/**
	 * 推送点击
	 * 
	 * @param pushId
	 *            推送ID
	 */
	public static void addPushClickLog(long pushId) {
		addLog(ACTION_PUSH_CLICK, false, false, pushId);
	}

	/**
	 * 推送打开应用
	 * 
	 * @param pushId
	 *            推送ID
	 */
	public static void addPushOpenAppLog(long pushId, String packageName) {
		addLog(ACTION_PUSH_OPEN_APP, false, false, pushId, packageName);
	}
	
	/**
	 * 推送收到消息
	 * 
	 * @param pushId
	 *            推送ID
	 */
	public static void addPushReceiveLog(long pushId) {
		addLog(ACTION_PUSH_RECEIVE, false, false, pushId);
	}
	
	/**
	 * 推送打开网址
	 * 
	 * @param pushId
	 *            推送ID
	 */
	public static void addPushOpenUrlLog(long pushId, String url) {
		addLog(ACTION_PUSH_OPEN_URL, false, false, pushId, url);
	}
	
	public static void addPushTokenLog(String token) {
		// Only this method passes needReplace as true, and every caller in this class passes
		// isDownloadLog as false.
		addLog(ACTION_ADD_PUSH_TOKEN, false, true, token);
	}
	
	public static void addSearchWordLog(String word) {
		addLog(ACTION_PUSH_SEARCH_KEY, false, false, word);
	}
	
	public static void addLocationLog(String location) {
		addLog(ACTION_PUSH_LOCATION, false, false, location);
	}

	private static void addLog(int type, boolean isDownloadLog, boolean needReplace,
			Object... args) {
		StatisticsWrapper.addLog(type, isDownloadLog, needReplace, args);
	}
	
	public static void setStatisticsAlarm() {
		Context sContext = MyApp.getInstance().getApplicationContext();

		AlarmManager alarmMgr = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
	
		Intent alarmIntent = CommonService.pendingCommonService(sContext, "d");
		// With request code 0 and FLAG_UPDATE_CURRENT, an intent that matches an earlier one
		// updates the existing PendingIntent, and setRepeating then replaces any alarm already set
		// for it.
		PendingIntent pendIntent = PendingIntent.getService(sContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 5分钟后开始执行，间隔5个小时
		long triggerAtTime = SystemClock.elapsedRealtime() + 5 * 60 * 1000;
		// ELAPSED_REALTIME counts from boot and does not wake the device.
		alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, LOG_UPLOAD_BETWEEN, pendIntent);
	}

	/**
	 * The lock covers only the check and the launch; the task runs on a background thread after
	 * this returns. Exceptions are printed and swallowed, so a failed check just skips this round.
	 */
	public static synchronized void uploadLog() {
		try {
			if (NetworkStatus.getInstance().isConnected()) {
				long send_between = System.currentTimeMillis() - SettingInfo.getInstance().logLastUpdateTime;

				// Example: a last update at 1,000,000 and a current time of 19,000,001 give
				// 18,000,001 > 18,000,000, so an upload starts. A negative gap, as after the clock
				// is set back, also starts one at once.
				if (send_between > LOG_UPLOAD_BETWEEN || send_between < 0) {
					// 如果已经超出了上传间隔或者当前间隔时间为负数，发送数据
					new UploadLogTask().execute();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 格式化数字为指定长度(不足补零)
	 * 
	 * @return String，HEX串
	 */
	public static String formatNumberToHex(int totalLen, int number) {
		// Left-pads the hex text with zeros up to totalLen; for example (4, 255) gives "ff" and
		// then "00ff". Longer text is not cut, because a negative len skips the loop, and a
		// negative number yields eight hex digits.
		String returnValue = Integer.toHexString(number);
		int len = totalLen - returnValue.length();

		for (int i = 0; i < len; i++) {
			returnValue = "0" + returnValue;
		}

		return returnValue;
	}

	/**
	 * 格式化字符串为指定长度(不足补零)
	 * 
	 * @return String，HEX串
	 */
	public static String formatNumberToHex(int totalLen, String number) {
		// Unlike the int overload, this does no hex conversion and only left-pads the given text
		// with zeros, so (4, "ab") gives "00ab".
		String returnValue = number;
		int len = totalLen - returnValue.length();

		for (int i = 0; i < len; i++) {
			returnValue = "0" + returnValue;
		}

		return returnValue;
	}
}
