/*
 * Reports push-notification statistics by sending one HTTP GET per event and ignoring the result.
 * Each public method appends the URL-encoded notification id to its event's base URL and calls
 * requestUrl. requestUrl sends the WebView's cookies for GlobalVAR.COOKIE_DOMAIN and the shared
 * user agent, logs the status and shuts the client down. The calls block on the network, and
 * NotifacationQueue makes them from new threads.
 */
package com.sydelix.androidpn.client;

import android.webkit.CookieManager;

import com.sydelix.account.http.RalnevanHttpClient;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class NotificationCountRecord {
	private static final String TAG = NotificationCountRecord.class.getSimpleName();
	private static final String USER_AGENT_HEADER = "User-Agent";
	
	/**
	 * Each base URL ends with pn_id=, so the encoded id is appended directly. The four URLs differ
	 * only in the _action value.
	 */
	private static final String NOTIFICATION_CENTER_RECEIVED = "http://gameportal.example/_statistic?_action=pn_received&pn_id=";
	private static final String NOTIFICATION_CENTER_CLICKED = "http://gameportal.example/_statistic?_action=pn_actived&pn_id=";
	private static final String NOTIFICATION_BAR_SHOWED = "http://gameportal.example/_statistic?_action=pn_showed&pn_id=";
	private static final String NOTIFICATION_BAR_CLICKED = "http://gameportal.example/_statistic?_action=pn_clicked&pn_id=";

	public static void requestNotificationCenterReceived(final String pn_id) {
		try {
			String url = NOTIFICATION_CENTER_RECEIVED
					+ URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+","%20");
			 requestUrl(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void requestNotificationCenterClicked(final String pn_id) {
		try {
			String url = NOTIFICATION_CENTER_CLICKED
					+ URLEncoder.encode(pn_id, "UTF-8")
					.replaceAll("\\+", "%20");
			requestUrl(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void requestNotificationBarShowed(final String pn_id) {
		try {
			String url = NOTIFICATION_BAR_SHOWED
					+ URLEncoder.encode(pn_id, "UTF-8")
					.replaceAll("\\+", "%20");
			requestUrl(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static void requestNotificationBarClicked(final String pn_id) {
		try {
			String url = NOTIFICATION_BAR_CLICKED
					+ URLEncoder.encode(pn_id, "UTF-8")
					.replaceAll("\\+","%20");
			requestUrl(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new client is created for each request, and its connection manager is shut down in finally
	 * whether the request succeeds or fails.
	 */
	private static void requestUrl(String uri) {
		HttpGet httpGet = new HttpGet(uri);
		httpGet.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
		DefaultHttpClient mHttpClient = RalnevanHttpClient.createHttpClient();
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			String cookieStr = cookieManager
					.getCookie(GlobalVAR.COOKIE_DOMAIN);
			MLog.d(TAG, "wdp--doHttpsGet url: " + uri);
			MLog.i(TAG, "wdp--cookieStr present:" + (cookieStr != null));
			// The request carries whatever cookies the WebView holds for that domain.
			httpGet.setHeader("Cookie", cookieStr);
			HttpResponse httpResponse = executeHttpRequest(mHttpClient, httpGet);
			MLog.d(TAG,"executed HttpsGet for: "+ httpGet.getURI().toString());
			
			// The status is used only for logging: a 302 passes without a log line and any other
			// status is logged. There is no retry.
			switch(httpResponse.getStatusLine().getStatusCode()){
			case HttpStatus.SC_MOVED_TEMPORARILY:
				break;
			default:
				MLog.d(TAG, "wdp--Default case for status code reached: "+httpResponse.getStatusLine().toString());
			}
			
		} catch (UnsupportedEncodingException e) {

		} catch (IOException e) {

		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
	}

	private static HttpResponse executeHttpRequest(DefaultHttpClient httpClient,
			HttpRequestBase httpRequest) throws IOException {
		MLog.d(TAG,"executing HttpRequest for: "
				+ httpRequest.getURI().toString());
		try {
			// Expired pooled connections are closed before executing. On IOException the request
			// is aborted and the error is rethrown, and requestUrl swallows it.
			httpClient.getConnectionManager().closeExpiredConnections();
			
			return httpClient.execute(httpRequest);

		} catch (IOException e) {
			httpRequest.abort();
			throw e;
		}
	}

}
