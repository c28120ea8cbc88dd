/*
 * Fetches the shortcut configuration as a runnable. run posts the device id, app id, user id and
 * aff code as a URL-encoded form to the config endpoint, sending the stored user agent and the
 * WebView cookie, and passes the raw response body to the listener's onSuccess. When an exception
 * is thrown it is printed and the listener is not called. The client's connection manager is shut
 * down in every case.
 */
package com.ralnevan.android.cn.shortcut;

import android.webkit.CookieManager;

import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ShortCutConfigTask implements Runnable {
	private final String SHORTCUT_CONFIG_PATH = GlobalVAR.API_SERVER + "/_returnShortResult";

	/**
	 * onSuccess runs on whatever thread executes run; in ShortCutUtils that is a thread from the
	 * shared pool.
	 */
	public interface ConfigResponseListener{
		public void onSuccess(String response);
		public void onFail(String reponse);
	}
	private ConfigResponseListener l;
	public ShortCutConfigTask(ConfigResponseListener listener) {
		l = listener;
	}

	@Override
	public void run() {
		final HttpParams httpParameters = new BasicHttpParams();
		// Redirects are not followed, so a 3xx body is passed on as is. The connect and
		// socket-read timeouts are 30000 ms each, so a stalled server ends the request after about
		// 30 seconds.
		HttpClientParams.setRedirecting(httpParameters, false);
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);

		HttpClient mHttpClient = new DefaultHttpClient(httpParameters);
		HttpPost mHttpPost = new HttpPost(SHORTCUT_CONFIG_PATH);
		String ua = GlobalVAR.userAgent;
		HttpResponse mRes;
		List<NameValuePair> paramslist = null;
		try {

			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
			mHttpPost.setHeader("User-Agent", ua);
			mHttpPost.setHeader("Cookie", cookie);

			// The capacity of 2 is only a starting size; the list grows to hold all four fields.
			paramslist = new ArrayList<NameValuePair>(2);
			paramslist.add(new BasicNameValuePair("device_id", GlobalVAR.imei));
			paramslist.add(new BasicNameValuePair("app_id", Platform.getInstance().getAppId()));
			paramslist.add(new BasicNameValuePair("user_id", Platform.getInstance().getUserId()));
			paramslist.add(new BasicNameValuePair("aff_code", GlobalVAR.affcode));
			mHttpPost.setEntity(new UrlEncodedFormEntity(paramslist));
			mRes = mHttpClient.execute(mHttpPost);
			String body = EntityUtils.toString(mRes.getEntity());
			paramslist.clear();
			paramslist = null;
			// The body is passed on whatever the HTTP status is; the listener's JSON parsing
			// decides what counts as a usable answer.
			l.onSuccess(body);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// mHttpClient is set before the try and is never null here. Shutting it down releases
			// its connections on both success and failure.
			if (mHttpClient != null) {
				mHttpClient.getConnectionManager().shutdown();
			}

		}
	}

}
