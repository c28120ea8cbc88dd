package com.ralnevan.android.utils;

/**
 * The SDK's Base64, with the API and flags of android.util.Base64, to which it hands on.
 */
public class Base64 {

	/**
	 * The flags are android.util.Base64's, passed through unchanged.
	 */
	public static byte[] encode(byte[] input, int flags) {
		return android.util.Base64.encode(input, flags);
	}

	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
