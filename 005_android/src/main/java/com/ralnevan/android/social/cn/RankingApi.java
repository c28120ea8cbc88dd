package com.ralnevan.android.social.cn;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.CNServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RankingApi {
	private static final String TAG = "Ranking";

	/**
	 * HttpConnectionParams reads these values as milliseconds, so each limit is 10 seconds.
	 */
	private static final int CONNECTION_TIMEOUT_SEC = 10000;
	private static final int SOCKET_TIMEOUT_SEC = 10000;

	/**
	 * Returns at once; the listener is called later on the new thread, not on the caller's thread.
	 */
	public void saveFinishData(Activity activity, Context ngViewContext,
			HashMap<String, String> finishData,
			SaveFinishDataListner saveFinishDataListner) {
		SaveFinishDataThread saveFinishDataThread = new SaveFinishDataThread(
				activity, ngViewContext, finishData, saveFinishDataListner);
		saveFinishDataThread.start();
	}

	private class SaveFinishDataThread extends Thread {
		private Activity activity;
		private Context ngViewContext;
		private HashMap<String, String> finishData;
		private SaveFinishDataListner saveFinishDataListner;

		public SaveFinishDataThread(Activity activity, Context ngViewContext,
				HashMap<String, String> finishData,
				SaveFinishDataListner saveFinishDataListner) {
			this.activity = activity;
			this.ngViewContext = ngViewContext;
			this.finishData = finishData;
			this.saveFinishDataListner = saveFinishDataListner;
		}

		/**
		 * Any exception, including the SDKException from a failed request, is logged and turned
		 * into false, so the listener is reached whether or not the request worked.
		 */
		public void run() {
			boolean result = false;

			try {
				result = runSaveFinishData(activity, ngViewContext, finishData);
			} catch (Exception e) {
				MLog.e(TAG, "saveFinishData error", e);
				result = false;
			}
			saveFinishDataListner.ralnevanDidSaveFinishData(finishData,
					result);
		}
	}

	/**
	 * Returns true only for a 301, 302 or 307 response whose Location starts with the send-score
	 * command and whose parsed query holds send_complete; every other outcome returns false.
	 */
	private boolean runSaveFinishData(Activity activity, Context ngViewContext,
			HashMap<String, String> finishData) throws SDKException {
		MLog.d(TAG, "finishData:" + finishData);
		String score = finishData.get("score");
		String scoreStr = finishData.get("score_str");
		// The hash is computed from the raw score string, the same value that is sent as the score
		// parameter.
		String hashStr = Utils.getScoreHashString(score);
		MLog.d(TAG, "hashString:" + hashStr);

		// url
		String url = null;
		// Only score_str and the fixed _CODE value are URL-encoded; score, app id, chk and hash
		// are appended as they are.
		try {
			url = new StringBuilder(String.valueOf(GlobalVAR.API_SERVER))
				.append("/_score_reg_sdk?_CODE=")
				.append(URLEncoder.encode("あ", "UTF-8"))
				.append("&game_id=")
				.append(Platform.getInstance().getAppId())
				.append("&score=")
				.append(score)
				.append("&score_str=")
				.append(URLEncoder.encode(scoreStr, "UTF-8"))
				.append("&chk=")
				.append(LoginController.getInstance().getCredentials().getConsumerSecret())
				.append("&hash=")
				.append(hashStr)
				.toString();
		} catch (UnsupportedEncodingException e) {
		}
		// http connect, redirects are handled manually below
		HttpParams httpParams = new BasicHttpParams();
		httpParams.setBooleanParameter(
				"http.protocol.handle-redirects", false);
		HttpConnectionParams
				.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT_SEC);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_SEC);
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpGet httpGet = new HttpGet(url);

		String userAgent = GlobalVAR.userAgent;
		// Sends the cookies stored for the web host, so the request carries the same session as
		// the SDK's web pages.
		CookieManager cm = CookieManager.getInstance();
		String cookieString = cm.getCookie(new StringBuilder(String.valueOf(CNServerConfig
				.getInstance().getWebHost())).append("/").toString());
		httpGet.setHeader("User-Agent", userAgent);
		httpGet.setHeader("Cookie", cookieString);
		MLog.d(TAG, "User-Agent:" + userAgent);
		MLog.d(TAG, "Cookie set:" + (cookieString != null));

		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			throw new SDKException("saveFinishData request error", e);
		} catch (IOException e) {
			throw new SDKException("saveFinishData request error", e);
		}

		StatusLine statusLine = httpResponse.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		if ((302 == statusCode)
				|| (301 == statusCode)
				|| (307 == statusCode)) {
			String location = "";
			Header locationHeader = httpResponse.getFirstHeader("location");
			if (null != locationHeader) {
				location = locationHeader.getValue();
			}
			MLog.d(TAG, "response header=" + location);

			// A redirect to a non-ngcore location falls through to the final return false without
			// opening any page.
			if (null != location && location.startsWith("ngcore://")) {
				if (location.startsWith(NgCommands.NGCOMMAND_SEND_SCORE)) {
					Bundle bundle = UrlUtils.parseUrl(location);
					MLog.d(TAG, "urlBundle=" + bundle);
					if (bundle.containsKey("send_complete")) {
						// return immediately when command is executed
						return true;
					}
				} else {
					// An unknown ngcore command opens the dashboard home page before reporting
					// failure.
					MLog.w(TAG, "invalid command=" + location);
					LaunchDashBoardItem.launchDashboardWithHomePage(activity,
							ngViewContext);
					return false;
				}
			}
		} else {
			// A 200 response also lands here, since only redirects carry the outcome.
			MLog.w(TAG, "invalid http status code=" + statusLine.getStatusCode());
		}

		return false;
	}

	/**
	 * Makes no HTTP request; the finish data is handed to the dashboard page, which handles the
	 * save itself.
	 */
	public static void showFinishDataPage(Activity activity, Context ngViewContext,
			HashMap<String, String> finishData) {
		LaunchDashBoardItem.launchDashboardWithSaveFinishDataPage(activity,
				ngViewContext, finishData);
	}

	/**
	 * The result is true only when the server answered with a completed send-score command.
	 */
	public interface SaveFinishDataListner {
		void ralnevanDidSaveFinishData(
				HashMap<String, String> finishData, boolean result);
	}

}
