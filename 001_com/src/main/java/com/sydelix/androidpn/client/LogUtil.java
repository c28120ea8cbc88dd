/*
 * Builds log tags as "Androidpn_" followed by a class's simple name.
 */
package com.sydelix.androidpn.client;

public class LogUtil {

	public static String makeLogTag(Class cls) {
		return "Androidpn_" + cls.getSimpleName();
	}

	
}
