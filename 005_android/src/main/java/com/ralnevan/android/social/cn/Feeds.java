/*
 * Posts a feed by building a "/_new_feed" URL on the configured web server from the app id and the
 * feed's URL-encoded title, content, image URL and link text. openActivityFeeds hands that URL to
 * the dashboard. openActivityFeedsWithoutUi adds no_ui_flag=1 and fetches the URL itself through
 * requestUrl. requestUrl writes the SDK cookies into the Android CookieManager and copies them and
 * the user agent onto an HTTP GET. It sends the request through a client kept in a shared static
 * field and reports the outcome to an optional callback on the calling thread.
 */
package com.ralnevan.android.social.cn;

import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.sydelix.account.http.RalnevanHttpClient;
import com.sydelix.account.utils.Utility;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.Feed;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class Feeds {
	private static final String USER_AGENT_HEADER = "User-Agent";
	private static final String TAG = "ActivityFeeds";

	/**
	 * Replaced by each executeHttpRequest call and shut down in requestUrl's finally block, so
	 * between requests it holds a client that has already been shut down.
	 */
	private static DefaultHttpClient mHttpClient;

	/**
	 * Opens the feed page in the dashboard.
	 * 
	 * @param feed
	 *            --- the feed to post.
	 */
	public static void openActivityFeeds(Feed feed) {
		// Title, content, image URL and link text are URL-encoded with '+' turned into "%20" so
		// spaces survive as spaces.
		String appId = Platform.getInstance().getAppId();
		// If building the URL throws, the stack trace is printed, the dashboard is not opened and
		// the caller is not told.
		try {
			String url = new StringBuilder().append(
					ServerConfig.getInstance().getWebUrl()).append(
					"/_new_feed?").append("app_id=").append(appId)
					.append("&title=").append(URLEncoder.encode(feed.getTitle(), "UTF-8").replaceAll("\\+", "%20"))
					.append("&content=").append(URLEncoder.encode(feed.getContent(), "UTF-8").replaceAll("\\+", "%20"))
					.append("&image_url=")
					.append(URLEncoder.encode(feed.getImageUrl(), "UTF-8").replaceAll("\\+", "%20")).append("&link_text=")
					.append(URLEncoder.encode(feed.getLinkText(), "UTF-8").replaceAll("\\+", "%20")).toString();
			MLog.d("ActivityFeeds", "feed ===> url = " + url);
			Log.e("ActivityFeeds", "feed ===> url = " + url);
			LaunchDashBoardItem.launchDashboardURL(url, false);
		} catch (SDKException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The interface to provider call back from users
	 * 
	 */
	public interface OnActivityFeedsComplete {

		/**
		 * when the request send to NewWdp successful
		 */
		public void onSuccess();

		/**
		 * when the request send to NewWdp error, this will be called
		 */
		public void onError(com.ralnevan.android.Error error);
	}

	/**
	 * Both helpers do nothing when given a null callback, so callers of openActivityFeedsWithoutUi
	 * may pass null.
	 */
	private static void Success(OnActivityFeedsComplete onActivityFeedsComplete){
		if(onActivityFeedsComplete != null){
			onActivityFeedsComplete.onSuccess();
		}
	}
	
	private static void Error(OnActivityFeedsComplete onActivityFeedsComplete,String message){
		if(onActivityFeedsComplete != null){
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();
			error.setDescription(message);
			onActivityFeedsComplete.onError(error);
		}
	}

	public static void openActivityFeedsWithoutUi(final Feed feed,OnActivityFeedsComplete onActivityFeedsComplete) {

		String appId = Platform.getInstance().getAppId();
		try {
			// Same URL as openActivityFeeds plus no_ui_flag=1. For a title "Hi there", the encoder
			// gives "Hi+there", which becomes "Hi%20there" in the query.
			String url = new StringBuilder().append(
					ServerConfig.getInstance().getWebUrl()).append(
					"/_new_feed?").append("app_id=").append(appId)
					.append("&title=").append(URLEncoder.encode(feed.getTitle(), "UTF-8").replaceAll("\\+", "%20"))
					.append("&content=").append(URLEncoder.encode(feed.getContent(), "UTF-8").replaceAll("\\+", "%20"))
					.append("&image_url=")
					.append(URLEncoder.encode(feed.getImageUrl(), "UTF-8").replaceAll("\\+", "%20")).append("&link_text=")
					.append(URLEncoder.encode(feed.getLinkText(), "UTF-8").replaceAll("\\+", "%20")).append("&no_ui_flag=1")
					.toString();
			MLog.d("ActivityFeeds", "feed ===> url = " + url);
			Log.e("ActivityFeeds", url);
			requestUrl(url,onActivityFeedsComplete);
		} catch (SDKException e) {
			// On these failures requestUrl is skipped, so the caller gets neither onSuccess nor
			// onError.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The callback is invoked inside this call, before it returns.
	 */
	private static synchronized void requestUrl(final String url,OnActivityFeedsComplete onActivityFeedsComplete) {
		HttpGet httpGet = null;
		try {
			httpGet = new HttpGet(url);
			Log.e("ActivityFeeds", URLEncoder.encode(url, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// set the user agent
		httpGet.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			// Cookies must be written before getCookie reads them back, or the Cookie header would
			// lack the values set in writeCookie.
			setupCookie(cookieManager);
			String cookieStr = cookieManager
					.getCookie(GlobalVAR.COOKIE_DOMAIN);

			MLog.d(TAG, "wdp--doHttpsGet url: " + url);
			MLog.i(TAG, "wdp--cookieStr set: " + (cookieStr != null));
			httpGet.setHeader("Cookie", cookieStr);

			HttpResponse response = executeHttpRequest(httpGet);
			MLog.d(TAG, "executed HttpsGet for: "
					+ httpGet.getURI().toString());

			// Handle the different types of responses
			switch (response.getStatusLine().getStatusCode()) {
			// Only a 302 status counts as success. Any other status, including 200, goes to
			// onError with the status line text.
			case 302: {
				Success(onActivityFeedsComplete);
				break;
			}
			default: {
				// Unknown Error
				MLog.d(TAG, "wdp--Default case for status code reached: "
						+ response.getStatusLine().toString());
				Error(onActivityFeedsComplete, " Default case for status code reached: "
								+ response.getStatusLine().toString());

				break;
			}
			}
		} catch (UnsupportedEncodingException e) {
			// Network failures rethrown by executeHttpRequest arrive as IOException and reach
			// onError with the exception's message.
			Error(onActivityFeedsComplete, e.getMessage());
		} catch (IOException e) {
			Error(onActivityFeedsComplete, e.getMessage());
		} finally {
			// When Finished, shutdown the connection manager
			mHttpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Makes a fresh client, drops expired pooled connections, then executes the request. On
	 * IOException it aborts the request before rethrowing, which releases the connection.
	 */
	private static HttpResponse executeHttpRequest(HttpRequestBase httpRequest)
			throws IOException {

		MLog.d(TAG, "executing HttpRequest for: "
				+ httpRequest.getURI().toString());
		// A new client is made on every request and stored in the shared static field; callers
		// hold the class lock until it is shut down, so concurrent calls run one at a time.
		mHttpClient = RalnevanHttpClient.createHttpClient();
		HttpResponse response = null;
		try {
			mHttpClient.getConnectionManager().closeExpiredConnections();

			response = mHttpClient.execute(httpRequest);

			return response;
		} catch (IOException e) {
			httpRequest.abort();
			throw e;
		}
	}

	private static void setupCookie(CookieManager manager) {
		writeCookie(manager, GlobalVAR.COOKIE_DOMAIN);
		// Build.VERSION.SDK is a string, so it is parsed first. On API level 14 or higher the same
		// cookies are also written for API_SSL_SERVER.
		if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
			writeCookie(manager, GlobalVAR.API_SSL_SERVER);
		}
	}

	/**
	 * Each cookie is set with its own setCookie call for the given domain. When Utility.isEmpty
	 * reports no game id, SP_SDK_GAME_ID gets a fixed fallback, but GAME_ID is still written from
	 * GlobalVAR.gameId as it stands. AFF_CODE and SP_AF carry the same affcode value.
	 */
	private static void writeCookie(CookieManager cm, String oauthCookieDomain) {
		if (Utility.isEmpty(GlobalVAR.gameId)) {
			cm.setCookie(oauthCookieDomain, "SP_SDK_GAME_ID=" + "12323");
		} else {
			cm.setCookie(oauthCookieDomain, "SP_SDK_GAME_ID="
					+ GlobalVAR.gameId);
		}
		cm.setCookie(oauthCookieDomain, "SP_SDK_NATIVE=1");

		cm.setCookie(oauthCookieDomain, "AFF_CODE=" + GlobalVAR.affcode + ";");

		cm.setCookie(oauthCookieDomain, "VER=" + GlobalVAR.appVersion + ";");

		cm.setCookie(oauthCookieDomain, "GAME_ID=" + GlobalVAR.gameId + ";");

		cm.setCookie(oauthCookieDomain, "SP_SDK_TYPE=Android;");

		cm.setCookie(oauthCookieDomain, "SP_SDK_VERSION=8;");
		cm.setCookie(oauthCookieDomain, "SP_AF=" + GlobalVAR.affcode + ";");
	}
}
