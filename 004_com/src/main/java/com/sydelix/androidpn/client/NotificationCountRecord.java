/*
 * Records notification events and install referrers by sending HTTP GET requests to statistics
 * endpoints. Each public method builds a URL and passes it to requestUrl. requestUrl attaches the
 * user agent and the WebView cookie, executes the request with a freshly created client, logs the
 * status and shuts the client down. The calls block on the network, so the callers in this
 * document run them on new threads.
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

	private static final String TAG = "NotificationCountRecord";
	private static final String USER_AGENT_HEADER = "User-Agent";

	/**
	 * The URL-encoded pn_id is appended directly after each of these prefixes.
	 */
	private static final String NOTIFICATION_RECEIVED = "http://pn-stats.example/_statistic?_action=pn_received&pn_id=";
	private static final String NOTIFICATION_CENTER_NOTIFIED = "http://pn-stats.example/_statistic?_action=pn_notified&pn_id=";
	private static final String NOTIFICATION_BAR_SHOWED = "http://pn-stats.example/_statistic?_action=pn_showed&pn_id=";
	private static final String NOTIFICATION_BAR_CLICKED = "http://pn-stats.example/_statistic?_action=pn_clicked&pn_id=";
	/**
	 * This path is appended to a base URL supplied by the caller.
	 */
	private static final String INSTALL_REFERRER_TC ="/_send_rc?user_id="; 
	private static final String NOTIFICATION_CENTER_RECEIVED = "http://gameportal.example/_statistic?_action=pn_received&pn_id=";

	public static void requestNotificationCenterReceived(final String pn_id) {
		try {
			// URLEncoder form-encodes a space as "+", and the replace turns that into "%20". For
			// example, "12 34" becomes "12%2034". A literal "+" is already "%2B" at this point, so
			// the replace does not touch it.
			String url = NOTIFICATION_CENTER_RECEIVED
					+ URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+","%20");
			 requestUrl(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static void requestNotificationReceived(String pn_id) {
		try {
			String url = NOTIFICATION_RECEIVED
					+ URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+",
							"%20");
			requestUrl(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void requestNotificationCenterNotified(String pn_id) {
		try {
			String url = NOTIFICATION_CENTER_NOTIFIED
					+ URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+",
							"%20");
			
			requestUrl(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void requestNotificationBarShowed(String pn_id) {
		try {
			String url = NOTIFICATION_BAR_SHOWED
					+ URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+",
							"%20");
			requestUrl(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void requestNotificationBarClicked(String pn_id) {
		try {
			String url = NOTIFICATION_BAR_CLICKED
					+ URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+",
							"%20");
			requestUrl(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	
	public static void requestInstallReferrer_tc(String sslUrl, String referrerString, String userId, String str, String sig) {
		// The user id, str, sig and referrer values are appended as given, with no encoding step.
		String url = sslUrl + INSTALL_REFERRER_TC + userId + "&str="+ str +"&sig="+ sig +"&SP_SDK_INSTALL_REFERRER="+referrerString;
		MLog.d(TAG, url);
		requestUrl(url);
	}
	
	private static void requestUrl(String url) {
		
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);

		DefaultHttpClient mHttpClient = RalnevanHttpClient.createHttpClient();
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			String cookieStr = cookieManager
					.getCookie(GlobalVAR.COOKIE_DOMAIN);
			MLog.d(TAG, "wdp--doHttpsGet url: " + url);
			MLog.i(TAG, "wdp--cookieStr present:" + (cookieStr != null));
			// Sends whatever cookie string the CookieManager holds for COOKIE_DOMAIN.
			httpGet.setHeader("Cookie", cookieStr);
			HttpResponse response = executeHttpRequest(mHttpClient, httpGet);
			MLog.d(TAG, "executed HttpsGet for: "
					+ httpGet.getURI().toString());
			// The status code is only inspected for logging. A 302 and every other code end the
			// same way.
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_MOVED_TEMPORARILY:
				break;
			default:
				MLog.d(TAG, "wdp--Default case for status code reached: "
						+ response.getStatusLine().toString());
				break;
			}

		} catch (UnsupportedEncodingException e) {

		} catch (IOException e) {

		} finally {
			// Each request uses its own client, and shutting down its connection manager here
			// releases the connections even when execute throws.
			mHttpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Closes expired pooled connections before executing. On IOException it aborts the request to
	 * release its connection, then rethrows to requestUrl, which discards the error.
	 */
	private static HttpResponse executeHttpRequest(
			DefaultHttpClient mHttpClient, HttpRequestBase httpRequest)
			throws IOException {
		MLog.d(TAG, "executing HttpRequest for: "
				+ httpRequest.getURI().toString());
		try {
			mHttpClient.getConnectionManager().closeExpiredConnections();
			return mHttpClient.execute(httpRequest);
		} catch (IOException e) {
			httpRequest.abort();
			throw e;
		}
	}
}
