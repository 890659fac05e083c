package com.dalrarel.browser.utils;

import com.dalrarel.browser.MyApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The last good answer of an API call, kept as a file of the app's cache folder: time is when it
 * was saved, data the answer's bytes.
 */
public class ApiCacheInfo {
	public long time;
	public byte[] data;

	private static File getCacheFile(String key) {
		File dir = new File(MyApp.getInstance().getCacheDir(), "api");
		// Creates the api folder on each call so a first save finds it. An existing folder is left
		// as is.
		dir.mkdirs();
		return new File(dir, key);
	}

	/**
	 * @return the cached answer, or null when there is none
	 */
	public static ApiCacheInfo getCacheInfo(String key) {
		File file = getCacheFile(key);
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			// The whole file goes into one array. The loop is there because one read may return
			// fewer bytes than asked.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				read += in.read(data, read, data.length - read);
			}
			in.close();
			ApiCacheInfo info = new ApiCacheInfo();
			// The file's modified time serves as the save time, since saveCacheInfo rewrites the
			// file.
			info.time = file.lastModified();
			info.data = data;
			return info;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void saveCacheInfo(String key, String data) {
		try {
			FileOutputStream out = new FileOutputStream(getCacheFile(key));
			out.write(data.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
