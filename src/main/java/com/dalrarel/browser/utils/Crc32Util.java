package com.dalrarel.browser.utils;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * CRC32 of the signature file (META-INF/*.SF) inside an APK, which changes with the signing key.
 */
public class Crc32Util {

	/**
	 * @return the CRC32 in hex, or "" when the APK cannot be read or holds no .SF entry
	 */
	public static String getApkFileSFCrc32(String apkPath) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(apkPath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().startsWith("META-INF/") && entry.getName().endsWith(".SF")) {
					// The first matching entry wins. The CRC comes from the zip directory, and hex
					// drops leading zeros, so 0x0abc gives "abc".
					return Long.toHexString(entry.getCrc());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}
}
