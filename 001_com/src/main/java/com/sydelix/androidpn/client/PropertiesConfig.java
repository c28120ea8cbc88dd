/*
 * Holds push-service settings for three environments, each with a cookie domain and an XMPP host
 * and port, plus an API key. The fields are public and non-final, so any code can change them at
 * runtime.
 */
package com.sydelix.androidpn.client;

public class PropertiesConfig {
	
	public static String APIKEY = "1234567890";
	
	public static String MSTG_COOKIEDOMAIN = "stage.devportal.example";
	public static String SANDBOX_COOKIEDOMAIN = "sb.gameportal.example";
	public static String PRODUCTION_COOKIEDOMAIN = "gameportal.example";
	
	/** MSTG环境的xmpp配置 */
	public static String MSTG_XMPPHOST = "mstg-pn.devportal.example";
	/**
	 * Ports are kept as strings and are the same in all three environments.
	 */
	public static String MSTG_XMPPPORT = "8080";
	/** SANDBOX环境的xmpp配置 */
	public static String SANDBOX_XMPPHOST = "sb-pn.gameportal.example";
	public static String SANDBOX_XMPPPORT = "8080";
	/** 生产环境的xmpp配置 */
	public static String PRODUCTION_XMPPHOST = "pn.gameportal.example";
	public static String PRODUCTION_XMPPPORT = "8080";

}
