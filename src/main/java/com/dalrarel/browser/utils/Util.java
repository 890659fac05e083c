package com.dalrarel.browser.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dalrarel.browser.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers over MyApp's application context: device and app facts for the statistics
 * header, the push tags and the update check, plus file, task and encoding helpers.
 */
public class Util {

	/**
	 * A null task or one that has already finished is left alone, so a field that was never set or
	 * is already done can be passed.
	 */
	public static void cancelTask(AsyncTask<?, ?, ?> task, boolean mayInterruptIfRunning) {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(mayInterruptIfRunning);
		}
	}

	public static void deleteFile(File file) {
		if (file != null && file.exists()) {
			// The result of delete is not checked: a file that can't be removed stays and the
			// caller is not told.
			file.delete();
		}
	}

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getAppVersion() {
		try {
			// Any failure of the package manager gives "", never null.
			Context sContext = MyApp.getInstance().getApplicationContext();
			return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static int getAppVersionCode() {
		return ApplicationUtils.getApplicationVersionCode(MyApp.getInstance().getApplicationContext());
	}

	/**
	 * 渠道号，来自AndroidManifest的meta-data UMENG_CHANNEL
	 */
	public static String getChannel() {
		return getMetaData("UMENG_CHANNEL");
	}

	public static String getUmengKey() {
		return getMetaData("UMENG_APPKEY");
	}

	private static String getMetaData(String name) {
		try {
			Context sContext = MyApp.getInstance().getApplicationContext();
			ApplicationInfo info = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
			// Both checks are needed: an app without meta-data has no Bundle, and a missing name
			// gives null. Either way the result is "". Android stores a numeric meta-data value as
			// a number, and toString gives its digits back.
			if (info.metaData != null && info.metaData.get(name) != null) {
				return info.metaData.get(name).toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}

	/**
	 * 运营商名称
	 */
	public static String getTMobileName() {
		TelephonyManager tm = (TelephonyManager) MyApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	/**
	 * The IMEI, or "" where the system withholds it.
	 */
	public static String getIMEI() {
		try {
			TelephonyManager tm = (TelephonyManager) MyApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * AES of src with the MD5 of key as the 16 byte key, in lower-case hex. For example the IMEI
	 * with the upload time as key; the server knows the time from the same record.
	 */
	public static String encryptString(String src, String key) {
		try {
			// MD5 gives 16 bytes for a key of any length, which is the AES-128 key size. For
			// example, an upload time "1700000000" becomes a 16 byte key.
			byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			byte[] data = AesUtil.encrypt(aesKey, src.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : data) {
				// Each byte becomes two lower-case hex digits, so n bytes of ciphertext give 2n
				// characters. The byte 0x0a gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// "" on any failure, never null, so callers can't tell an empty result from a failed one.
		return "";
	}

	/**
	 * The MD5 of a file in lower-case hex, as the update check's reply gives it, or null when the
	 * file can't be read.
	 */
	public static String getFileMd5(File file) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 at the end of the file, which ends the loop.
			while ((len = in.read(buffer)) > 0) {
				md5.update(buffer, 0, len);
			}
			in.close();
			// BigInteger drops leading zero bytes, and %032x pads them back. A digest that starts
			// with 0x00 still gives 32 characters.
			return String.format("%032x", new BigInteger(1, md5.digest()));
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] gzipCompress(byte[] data) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		gzip.write(data);
		// The gzip trailer (CRC and length) is written only on close, so bos must be read after
		// it.
		gzip.close();
		return bos.toByteArray();
	}

	/**
	 * Unpacks every entry of the zip under folderPath, keeping the folders of the archive.
	 */
	public static boolean upZipFile(File zipFile, String folderPath) {
		ZipFile zf = null;
		try {
			zf = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			byte[] buffer = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names keep their folders, relative to folderPath.
				File target = new File(folderPath, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are made here because a file entry may come before its folder
				// entry, or have none at all.
				target.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
			}
			// true only when every entry was written. On failure, the files already written stay.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zf != null) {
					zf.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 用系统的浏览器打开网址
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK is needed when the context is not an activity, as with the application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
