/*
 * Handles WebView events for WeakAccountActivity. It shows the progress bar while a page loads,
 * syncs cookies when the page finishes, cancels every SSL error, and answers HTTP auth only with
 * credentials the WebView already holds. URLs that begin with NgCommands.NGCOMMAND_PREFIX or
 * "file:" are acted on only when the current page's scheme and host match GlobalVAR.API_SERVER.
 * Commands can close the app, store a login token and finish the activity, or hide the activity's
 * button. Any other URL loads normally in the view.
 */
package com.sydelix.account.weakaccount;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sydelix.account.model.Sso;
import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;

import org.json.JSONObject;

public class WeakAccountWebViewClient extends WebViewClient {
	private static final String TAG = "WeakAccountWebViewClient";
	private WeakAccountActivity mActivity;
	private ProgressBar mProgress;
	private String userAgent;
	private JSONObject mOnAuthChallengeCallback = null;

	static final int CONNECTION_TIMEOUT_SEC = 10000;
	static final int SOCKET_TIMEOUT_SEC = 10000;

	public WeakAccountWebViewClient(ProgressBar progressBar,
			Activity activity) {
		super();
		// The cast means the caller must pass a WeakAccountActivity; any other Activity throws
		// ClassCastException here.
		mActivity = (WeakAccountActivity) activity;
		mProgress = progressBar;
		userAgent = GlobalVAR.userAgent;
		MLog.v(TAG, "userAgent=" + userAgent);
	}

	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {

		MLog.d(TAG, "onReceivedHttpAuthRequest" + host + realm);
		// Credentials saved in the WebView for this host and realm are replayed. Without them the
		// request is cancelled instead of prompting.
		String[] cred = view.getHttpAuthUsernamePassword(host, realm);
		if (null == cred) {
			MLog.i(TAG, "Http Auth is required");
			if (null != mOnAuthChallengeCallback) {
				try {
					mOnAuthChallengeCallback.put("host", host);
					mOnAuthChallengeCallback.put("realm", realm);
				} catch (Exception e) {
					MLog.e(TAG, e.getMessage());
				}				
			}
			handler.cancel();
		} else {
			handler.proceed(cred[0], cred[1]);
		}
	}

	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Any SSL error cancels the load; no path proceeds past a certificate problem.
		handler.cancel();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the URL itself.
			if (url == null) {
				return false;
			}
			MLog.d(TAG, "@@URL ==> " + url );
			
			if(url.startsWith(NgCommands.NGCOMMAND_PREFIX))
			{
				if (!isApiServerPage(view)) {
					MLog.w(TAG, "ngcore command ignored for page: " + view.getUrl());
					return true;
				}
				return handleNgcoreCommand(url);
			}
			// Process file download
			if (url.contains("file:") && url.indexOf("file:") == 0) {
				if (!isApiServerPage(view)) {
					MLog.w(TAG, "download ignored for page: " + view.getUrl());
					return true;
				}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				String url_download = url.substring(url.indexOf("file://")
						+ "file://".length());
				MLog.d(TAG, "Download URL ==> " + url);
				Uri content_uri_browsers = Uri.parse(url_download);
				intent.setData(content_uri_browsers);
				mActivity.startActivity(intent);
				return true;
			}



		return false;
	}
	
	/**
	 * Compares only scheme and host, ignoring case; port and path are ignored. A null page URL, or
	 * an API_SERVER with no host or scheme (a null value becomes "null"), gives false.
	 */
	private static boolean isApiServerPage(WebView view) {
		String current = view.getUrl();
		if (current == null) {
			return false;
		}
		Uri page = Uri.parse(current);
		Uri server = Uri.parse(String.valueOf(GlobalVAR.API_SERVER));
		String serverHost = server.getHost();
		String serverScheme = server.getScheme();
		return serverHost != null && serverHost.equalsIgnoreCase(page.getHost())
				&& serverScheme != null && serverScheme.equalsIgnoreCase(page.getScheme());
	}

	@Override
	public void onPageStarted(WebView view, String URL, Bitmap icon) {
		MLog.v(TAG, "onPageStarted=" +URL);
		// Paired with disableProgressDialog in onPageFinished, so the bar is visible only while a
		// page loads.
		showProgressDialog();
		super.onPageStarted(view, URL, icon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Flushes cookies after every finished page. WeakAccountActivity.onDestroy stops this
		// syncing.
		CookieSyncManager.getInstance().sync();
		MLog.v(TAG, "onPageFinished.url=" + url);

		disableProgressDialog();
	}

    @Override
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
    MLog.d(TAG, "onReceivedError" + errorCode + ":" + description + ":" + failingUrl);
    }

	static private String CONNECTION_ALERT_DIALOG_TITLE = "Server connection failed.";
	static private String CONNECTION_ALERT_DIALOG_MESSAGE = "Unable to connect to server. Please check your connection before attempting to access again.";
	

	
	public boolean handleNgcoreCommand(String url){
		
		MLog.d("handleNgcoreCommand", "ngcore command= " + url);
		
		// Branches test prefixes in order, and the first match wins.
		if(url.startsWith(NgCommands.NGCOMMAND_CLOSEAPP))
		{
			// close the whole app.
			GlobalVAR.gameActivity.finish();
			mActivity.finish();
			return true;
		}else if(url.startsWith(NgCommands.NGCOMMAND_ONLOGINSUCCESSED))
		{
			// Query parameters become Bundle entries. Without login_complete the URL is still
			// consumed, returning true, but nothing else happens.
			Bundle urlBundle = UrlUtils.parseUrl(url);
			if(urlBundle.containsKey("login_complete"))
			{
				// log in
				String user_id =urlBundle.getString("user_id");
				String token = urlBundle.getString("token");
				String username = urlBundle.getString("nickname");
				String chg_flg = urlBundle.getString("chg_flg");
				boolean isModified = true;
				// Any chg_flg other than "0", including a missing one, counts as modified for the
				// welcome toast.
				if("0".equals(chg_flg)) isModified = false;
				// store the token.
				Utility.writeToken(new Sso(token, user_id, username));
				// The token is already stored before this call. An SDKException is only printed,
				// and the toast, cookie sync and finish still run.
				try {
					CNLoginController.getInstance().onLoginComplete(user_id);
				} catch (SDKException e) {
					e.printStackTrace();
				}
				Utility.toastWelcome(mActivity, username, isModified);
				CookieSyncManager.getInstance().sync();
		        mActivity.finish();
			}
			return true;
		}else if(url.startsWith(NgCommands.NGCOMMAND_HIDEBUTTON)){
			mActivity.hideButton();
			return true;
		}
		
		// Unknown commands return false, so the WebView tries to load them as ordinary URLs.
		return false;
	}

	
	
	void showProgressDialog() {
		MLog.v("TAG", "showProgressDialog()");
		mProgress.setVisibility(View.VISIBLE);
	}

	protected void disableProgressDialog() {
		MLog.v("TAG", "disableProgressDialog()");
		mProgress.setVisibility(View.INVISIBLE);
	}
	
}
