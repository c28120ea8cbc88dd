/*
 * Reports a click on the icon by sending a synchronous POST to the statistics endpoint, carrying
 * the WebView cookies for the cookie domain; run discards the server reply.
 */
package com.ralnevan.android.notification;

import android.webkit.CookieManager;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;

/**
 * report a click on the ralnevan icon
 * */
public class OnClickMsgTask implements Runnable {
	
	/**
	 * Built once when the class loads from GlobalVAR.API_SERVER, so later changes to that value
	 * are not picked up.
	 */
	private  static final String ONCLICK_MESSAGE_PATH =GlobalVAR.API_SERVER
			+ "/_statistic?_action=click_ralnevan_icon";

	@Override
	public void run() {
		sendOnClickMessage(ONCLICK_MESSAGE_PATH);
	}
	

	/**
	 * 发送消息
	 * 
	 * @param url
	 *            请求地址
	 * @return 服务器端返回的字符串
	 */

	public String sendOnClickMessage(String url) {
		HttpConfig httpConfig = new HttpConfig(url , HttpConfig.NetMethod.SYNC , HttpConfig.HttpMethod.POST,HttpConfig.ResponseMethod.RP_STRING);
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
		httpConfig.addCookie(HttpConfig.CookieMethod.COOKIE_STRING, null, cookie);
		
		// Blocks the calling thread until the reply arrives.
		String result = new HttpUtils().startSyncForString(httpConfig);
		return result;
	}
}
