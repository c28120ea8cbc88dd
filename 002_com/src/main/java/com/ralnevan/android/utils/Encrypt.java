/*
 * Wraps two native routines from the ralnevan library. The library is loaded once, in the static
 * initializer that also creates the single instance.
 */
package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;

public class Encrypt {
    private static final String TAG = "Encrypt";
    private static Encrypt instance = null;
    
	public static Encrypt getInstance() {
		return instance;
	}
	
	static {
		MLog.d(TAG, "LoadLibrary");
		System.loadLibrary("ralnevan");
		instance = new Encrypt();
	}
	
    private static native String encode2Hex(String encStr);
    private static native String encode(byte[] encStr);
	private Encrypt(){
	}
	
	public String encryptMD5(String str){
		String b = encode2Hex(str);
		// A null result or one shorter than 16 characters gives an empty string. Longer results
		// are cut to their first 16 characters.
		if(b!=null && b.length()>=16) return b.substring(0, 16);
		else{
			return "";
		}
	}
	
	public String encryptBase64(String str){
		try {
			return encode(str.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
