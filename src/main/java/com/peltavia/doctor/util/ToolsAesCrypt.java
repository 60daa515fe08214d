/*
 * Encrypt and Decrypt are inverses for the same key. The key string's UTF-8 bytes must be 16, 24
 * or 32 bytes long, or init throws.
 */
package com.peltavia.doctor.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 接口数据的AES加解密：AES/ECB/PKCS5Padding，密钥为key的UTF-8字节，密文用不换行的Base64表示
 */
public class ToolsAesCrypt {

	public static String Encrypt(String content, String key) throws Exception {
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static String Decrypt(String content, String key) throws Exception {
		// Base64 is decoded before decrypting, mirroring the encoding after encrypting. A wrong
		// key typically fails the padding check and throws.
		byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(content, Base64.NO_WRAP));
		return new String(decrypted, "UTF-8");
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return cipher;
	}
}
