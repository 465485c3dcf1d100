package com.a00123.javasocket.util;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static String TRANSFORMATION = "AES/ECB/NoPadding";

    public static String decryptBase64(String base64,String key) {
        byte[] content = Base64.decode(base64,Base64.DEFAULT);
        byte[] decryptResult=null;
		try {
			// A key longer than 16 bytes but not 24 or 32 fails in init, so it also ends in "".
			SecretKeySpec sks = new SecretKeySpec(aesKey(key.getBytes()), "AES");
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);// 创建密码器
			cipher.init(Cipher.DECRYPT_MODE, sks);// 初始化
			decryptResult = cipher.doFinal(content);
		} catch (Exception e) {
			e.printStackTrace();
			// Text that does not decrypt gives "", which its callers read as no data.
			return "";
		}
        // Uses the default charset. trim also removes spaces and control characters at either end
        // of the real plain text.
        return new String(decryptResult).trim();
    }
    
    public static byte[] encrypt(byte[] content,byte[] key){
    	byte[] encryptResult=null;
		try {
			SecretKeySpec sks = new SecretKeySpec(aesKey(key), "AES");
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);// 创建密码器
			cipher.init(Cipher.ENCRYPT_MODE, sks);// 初始化
			// NoPadding takes whole blocks: the content is filled up with zeros, which decryptBase64 trims.
			encryptResult = cipher.doFinal(Arrays.copyOf(content, (content.length + 15) / 16 * 16));
		} catch (Exception e) {
			// Encryption failures, such as a bad key length, surface as IllegalArgumentException,
			// unlike decryptBase64, which returns "".
			throw new IllegalArgumentException(e);
		}
        return encryptResult;
    }
    
    
    // AES takes a key of 16, 24 or 32 bytes: a shorter key is filled up with zeros to 16.
    private static byte[] aesKey(byte[] key) {
        return key.length < 16 ? Arrays.copyOf(key, 16) : key;
    }

    public static String encryptToString(String content,String key){
    	byte[] encryptResult=encrypt(content.getBytes(), key.getBytes());
    	// NO_WRAP keeps the Base64 text on one line.
    	return Base64.encodeToString(encryptResult, Base64.NO_WRAP);
    }

}
