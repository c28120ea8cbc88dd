/*
 * Mutable static configuration: an API key, cookie domains and XMPP host and port pairs, all held
 * as strings, for the three environments named by the MSTG, SANDBOX and PRODUCTION prefixes.
 */
package com.sydelix.androidpn.client;

public class PropertiesConfig {
	public static String APIKEY = "1234567890";
	
	public static String MSTG_COOKIEDOMAIN = "staging.example";
	public static String SANDBOX_COOKIEDOMAIN = "sandbox.portal.example";
	public static String PRODUCTION_COOKIEDOMAIN = "portal.example";
	
	public static String MSTG_XMPPHOST = "203.0.113.1";
	public static String MSTG_XMPPPORT = "8080";

	public static String SANDBOX_XMPPHOST = "203.0.113.2";
	public static String SANDBOX_XMPPPORT = "8080";
		
	public static String PRODUCTION_XMPPHOST = "203.0.113.3";
	public static String PRODUCTION_XMPPPORT = "8080";
	
}
