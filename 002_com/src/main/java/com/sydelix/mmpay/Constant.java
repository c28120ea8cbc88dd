/*
 * Server address and endpoint paths for payment calls, joined as baseUrl plus a path, together
 * with the User-Agent header sent on those requests.
 */
package com.sydelix.mmpay;

public class Constant {
	public static final String baseUrl="https://portal.example";
	public static final String orderAPI="/_api_get_payOrder";
	public static final String resultAPI="/_api_notify_payResult";
	public static final String DEFAULT_USER_AGENT="Mozilla/5.0 (Linux; U; Android 2.3.3; en-in; Build/GRI40) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

}
