package com.ralnevan.android.utils;

import com.ralnevan.android.cn.GlobalVAR;

public class RalnevanConstant {
	/**
	 * Built on each call, from GlobalVAR.COOKIE_DOMAIN once the server address is known.
	 */
	public static String getDataCollectUrl() {
		return "http://dc." + GlobalVAR.COOKIE_DOMAIN + "/sdk_santa";
	}
	public static String PAY_CONSUMING_TIME = "paycosumetime";
	public static String LOGIN_CONSUMING_TIME = "loginconsumetime";
}
