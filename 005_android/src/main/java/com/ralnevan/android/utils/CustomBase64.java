package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of a text's UTF-8 bytes, on one line, as the SDK sends collected data.
 */
public class CustomBase64 {

	public static String encode(String text) throws UnsupportedEncodingException {
		// NO_WRAP keeps the output on one line. A null text throws NullPointerException.
		return new String(android.util.Base64.encode(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP), "UTF-8");
	}
}
