package com.ralnevan.android.utils;

import com.ralnevan.android.cn.GlobalVAR;

public class RalnevanConstant {
	/**
	 * Built once at class load from the value of GlobalVAR.COOKIE_DOMAIN at that moment; later
	 * changes to it are not reflected.
	 */
	public final static String DATA_COLLECT_URL = "http://dc." + GlobalVAR.COOKIE_DOMAIN + "/sdk_santa";
	public static String PAY_CONSUMING_TIME = "paycosumetime";
	public static String LOGIN_CONSUMING_TIME = "loginconsumetime";
}
