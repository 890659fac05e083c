package com.dalrarel.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the default shared preferences, the same store the settings screen writes. The
 * type of the default (or of the saved value) picks the preference type.
 */
public class SPUtil {
	private SharedPreferences mPreferences;

	private SPUtil(Context context) {
		// The application context, so the instance keeps no activity alive.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static SPUtil getInstant(Context context) {
		// Each call makes a new wrapper over the same shared store.
		return new SPUtil(context);
	}

	public Object get(String key, Object defaultValue) {
		if (defaultValue instanceof Boolean) {
			return mPreferences.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof Integer) {
			return mPreferences.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Long) {
			return mPreferences.getLong(key, (Long) defaultValue);
		} else if (defaultValue instanceof Float) {
			return mPreferences.getFloat(key, (Float) defaultValue);
		}
		return mPreferences.getString(key, defaultValue == null ? null : defaultValue.toString());
	}

	public void save(String key, Object value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			// Other types are saved as text: a Double 1.5 becomes "1.5", and get then needs a
			// string default to read it.
			editor.putString(key, value == null ? null : value.toString());
		}
		// commit writes at once and waits until the value is saved.
		editor.commit();
	}

	/**
	 * A list setting: the entries of a string value, one per line or separated by commas.
	 */
	public List<String> getList(String key) {
		List<String> list = new ArrayList<String>();
		// For example, "a.com, b.com\n\n" gives [a.com, b.com]. Blank pieces are dropped.
		for (String item : mPreferences.getString(key, "").split("[,\\n]")) {
			if (item.trim().length() > 0) {
				list.add(item.trim());
			}
		}
		return list;
	}
}
