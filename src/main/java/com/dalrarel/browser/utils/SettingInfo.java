/*
 * Keeps app settings as public fields that mirror a private preferences file named "setting". The
 * single shared instance reads every field from that file when it is first created. Callers assign
 * the fields directly, then call save to write them all back, or load to reread the file and drop
 * unsaved changes. Keys missing from the file load as false, zero or null.
 */
package com.dalrarel.browser.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dalrarel.browser.MyApp;

public class SettingInfo {
	private final static String PREF_NAME = "setting";
	/**
	 * Renaming any key string orphans the values already stored under the old key, so they read
	 * back as their defaults.
	 */
	private final static String PREF_KEY_IS_ADDED_SHORTCUT = "a";
	private final static String PREF_LOG_LAST_UPLOAD = "b";
	private final static String PREF_LOG_LAST_UPLOAD_ID = "c";
	private final static String PREF_MANUAL_UPDATE = "d";
	private final static String PREF_UPDATE_APK_MD5 = "e";
	private final static String PREF_LAST_CHECK_UPDATE_TIME = "f";
	private final static String PREF_CPPA = "g";
	private final static String PREF_PUSH_TAG = "pushTag";
	private final static String PREF_PUSH_TOKEN = "pushToken";

	public boolean isAddedShortcut;
	public long logLastUpdateTime;
	public long logLastUploadId;
	public boolean manualUpdate = false;
	public String updateApkmd5;
	public long lastUpdateCheck;
	public boolean cppa;
	public String pushTag;
	public String pushToken;
	
	private static SettingInfo mInstance;
	
	/**
	 * Created lazily, so the first call performs the file read; MyApp.getInstance() must already
	 * return a context by then.
	 */
	public static SettingInfo getInstance() {
		if (mInstance == null) {
			mInstance = new SettingInfo();
		}
		return mInstance;
	}
	
	private SettingInfo() {
		load();
	}
	
	/**
	 * Overwrites every field, so assignments not yet saved are lost.
	 */
	public void load(){
		SharedPreferences sPreferences = MyApp.getInstance()
				.getApplicationContext().getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        isAddedShortcut = sPreferences.getBoolean(PREF_KEY_IS_ADDED_SHORTCUT,
                false);
        logLastUpdateTime = sPreferences.getLong(PREF_LOG_LAST_UPLOAD, 0);
        logLastUploadId = sPreferences.getLong(PREF_LOG_LAST_UPLOAD_ID, 0);
        manualUpdate = sPreferences.getBoolean(PREF_MANUAL_UPDATE, false);
        updateApkmd5 = sPreferences.getString(PREF_UPDATE_APK_MD5, null);
        lastUpdateCheck = sPreferences.getLong(PREF_LAST_CHECK_UPDATE_TIME, 0);
        cppa = sPreferences.getBoolean(PREF_CPPA, false);
        pushTag = sPreferences.getString(PREF_PUSH_TAG, null);
        pushToken = sPreferences.getString(PREF_PUSH_TOKEN, null);
	}

	public void save(){
		SharedPreferences sPreferences = MyApp.getInstance()
				.getApplicationContext().getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		Editor sEditor = sPreferences.edit();
		sEditor.putBoolean(PREF_KEY_IS_ADDED_SHORTCUT, isAddedShortcut);
		sEditor.putLong(PREF_LOG_LAST_UPLOAD, logLastUpdateTime);
		sEditor.putLong(PREF_LOG_LAST_UPLOAD_ID, logLastUploadId);
		sEditor.putBoolean(PREF_MANUAL_UPDATE, manualUpdate);
		// Storing a null string removes the key, and load then yields null again.
		sEditor.putString(PREF_UPDATE_APK_MD5, updateApkmd5);
		sEditor.putLong(PREF_LAST_CHECK_UPDATE_TIME, lastUpdateCheck);
		sEditor.putBoolean(PREF_CPPA, cppa);
		sEditor.putString(PREF_PUSH_TAG, pushTag);
		sEditor.putString(PREF_PUSH_TOKEN, pushToken);
        // commit writes synchronously, so a later load sees these values.
        sEditor.commit();
	}

}
