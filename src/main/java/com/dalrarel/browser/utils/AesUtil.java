package com.dalrarel.browser.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with a raw 16, 24 or 32 byte key; the log server decrypts with the same key.
 */
public class AesUtil {

	public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
		// ECB takes no IV, so the same key and data always give the same bytes.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}
}
