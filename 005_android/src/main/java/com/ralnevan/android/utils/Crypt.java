package com.ralnevan.android.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypt class holds utility methods for operations like Hashing.
 * 
 */
public class Crypt {

	private final static String TAG = "Crypt";
	
	/**
	 * Create hash for the given input string
	 * 
	 * @param strSrc
	 * @return
	 */
	public static String sha1Hex(String strSrc) {
		
		String strDest = null;
		
		try {
			MessageDigest digestSHA1 = MessageDigest.getInstance("SHA-1");
			digestSHA1.reset();
			// getBytes uses the platform default charset, so the hash of non-ASCII input depends
			// on that setting.
			digestSHA1.update(strSrc.getBytes());
			byte[] byteHash = digestSHA1.digest();

			// %040x pads to 40 hex digits because BigInteger drops leading zero bytes. A hash
			// starting with byte 0x00 would otherwise print only 38 digits.
			strDest = String.format("%040x", new BigInteger(1, byteHash)); 
			
			MLog.v(TAG, "sha-1 format  :" + strDest);
			MLog.v(TAG, "sha-1 conv hex:" + getHashHexString(byteHash));
			
		} catch (NoSuchAlgorithmException noAlgoException) {

			noAlgoException.printStackTrace();

		}
		return strDest;
	}

	/**
	 * Returns "" on any failure, so callers cannot tell an error from a result.
	 */
	public static String hmacSHA1(String key, String src){
		String result = "";
        
		try{
			// create key
			SecretKeySpec sk = new SecretKeySpec(key.getBytes(), "HmacSHA1");
			// get an HMAC-SHA1 Mac instance and initializeit with the HMAC-SHA1 key.
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(sk);
			// Compute the HMAC on input data
			byte[] digest = mac.doFinal(src.getBytes());
			// convert to base64
			byte[] encoded = Base64.encode(digest, 2);
			result = new String(encoded).trim();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	private static String getHashHexString(byte[] byteHash){
		// convert to hex string
		StringBuffer hexString = new StringBuffer();
		int cnt = byteHash.length;
		for (int i = 0; i < cnt; i++) {
			// Masking with 0xF drops sign extension. Byte 0xAB (-85) shifted right by 4 is -6, and
			// -6 & 0xF is 0xA.
			hexString.append(Integer.toHexString(0xF & (byteHash[i] >> 4)));
			hexString.append(Integer.toHexString(0xF & byteHash[i]));
		}
		return hexString.toString();
	}
}
