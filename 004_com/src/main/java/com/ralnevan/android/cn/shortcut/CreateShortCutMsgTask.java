/*
 * Reports a shortcut-creation event to the statistics endpoint as a runnable. run appends the game
 * id, the user id and the constructor's type to the base URL, then sendCreateSCMessage posts to it
 * with the WebView cookie for the cookie domain.
 */
package com.ralnevan.android.cn.shortcut;

import android.webkit.CookieManager;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;

public class CreateShortCutMsgTask implements Runnable{
	private String CREATE_SC_MESSAGE_PATH = GlobalVAR.API_SERVER +  "/_statistic?_from=shortcut&_action=shortcut_created";
	private int type ;
	
	public CreateShortCutMsgTask(int type){
		this.type = type;
	}

	@Override
	public void run() {
		// The game and user ids are read from GlobalVAR when run executes, not when the task is
		// built.
		CREATE_SC_MESSAGE_PATH += "&gid=" + GlobalVAR.gameId + "&uid=" + GlobalVAR.userid ;
		sendCreateSCMessage(CREATE_SC_MESSAGE_PATH + "&type=" + type);
	}
	
	/**
	 * The config uses the SYNC net method, so this call blocks until the response text arrives;
	 * run ignores the returned string.
	 */
	public String sendCreateSCMessage(String url) {
		HttpConfig config = new HttpConfig(url, HttpConfig.NetMethod.SYNC, HttpConfig.HttpMethod.POST, HttpConfig.ResponseMethod.RP_STRING);
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
		config.addCookie(HttpConfig.CookieMethod.COOKIE_STRING, null, cookie);
        HttpUtils httpTools = new HttpUtils();

        String response = httpTools.startSyncForString(config);
        return response;
	}

}
