package com.ralnevan.android.utils;

public class UserAgentConfig {
	static final String sdk_type = "native";
	
	/**
	 * Always returns "native", which is package-visible for other classes in utils.
	 */
	public String getTarget() {
		return sdk_type;
	}
}
