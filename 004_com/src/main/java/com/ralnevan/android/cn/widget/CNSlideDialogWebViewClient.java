/*
 * Routes links opened in the slide dialog's web view: command URLs go to the command handler, and
 * every other URL goes through the client's own loadUrl. Commands reach the base handler first,
 * then bind, cross-promo, out-browser and invite-channel prefixes are handled here, most by
 * reading a url parameter from the fragment. Outgoing responses start an APK download, and several
 * other response types are ignored.
 */
package com.ralnevan.android.cn.widget;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.cn.crosspromotion.APKDownloadTask;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;

public class CNSlideDialogWebViewClient extends CNWebViewClient {
	private static final String TAG = "CNSlideDialogWebViewClient";
	private WebView mWebView;
	public CNSlideDialogWebViewClient(WebView webview) throws SDKException {
		super(webview);
		mWebView = webview;
	}
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		MLog.d(TAG, "########url: "+ url + "###########");
		
		// Returning true in both branches stops the WebView from loading the URL itself; command
		// errors only print a stack trace.
		if (url != null && url.startsWith(NgCommands.NGCOMMAND_PREFIX)) {
			try {
				handleNgcoreCommand(url);
			} catch (SDKException e) {
				e.printStackTrace();
			}
			return true;
		}
		
		loadUrl(url);
		return true;
	}
	@Override
	protected void handleNgcoreCommand(String url, Bundle intentBundle)
			throws SDKException {
		// The base handler runs first, so these prefix checks come on top of its handling.
		super.handleNgcoreCommand(url, intentBundle);
		if (url.startsWith(NgCommands.NGCOMMAND_BIND)) {
			handleDashboardResponse(url);
		}else if (url.startsWith(NgCommands.NGCOMMAND_CROSS_PROMO)) {
			handleCrossPromoResponse(url);
		}else if (url.startsWith(NgCommands.NGCOMMAND_OUT_BROWSER)) {
			handleOutBrowserResponse(url);
		}else if (url.startsWith(NgCommands.NGCOMMAND_INVITE_CHANNEL)) {
			// The share report URL carries device, game, affiliate and user ids as query
			// parameters.
			String analyseUrl = GlobalVAR.API_SERVER
					+ SharedUtil.SHARE_ANALYSE_URL + "device_id="
					+ Platform.getInstance().getDeviceId() + "&game_id="
					+ Platform.getInstance().getAppId() + "&aff_code="
					+ GlobalVAR.affcode + "&user_id="
					+ Platform.getInstance().getUserId();
			SharedUtil.getInstance().share(SharedUtil.ShareJSONStr, analyseUrl);
		}
		
	}
	
	
	protected void handleDashboardResponse(String url) {
		Uri uri = Uri.parse(url);
		// The url parameter in the fragment names the page the dashboard opens.
		HashMap<String, String> params = parseFragment(uri.getEncodedFragment());
		String bindURL = params.get("url");
		LaunchDashBoardItem.launchDashboardURL(bindURL, false);
		MLog.d(TAG, "launch dashboard with url: " + bindURL);
	}
	
	protected void handleCrossPromoResponse(String url){
		if(url==null||url.equals("")){
			return;
		}
		Uri uri = Uri.parse(url);
		HashMap<String, String> params = parseFragment(uri.getEncodedFragment());
		String cpURL = params.get("url");
		// The page loads straight into the dialog's web view.
		mWebView.loadUrl(cpURL);
		MLog.d(TAG, "download apk with url: " + cpURL);
	}

	protected void handleOutBrowserResponse(String url){
		if (url == null || url.equals("")) {
			return;
		}

		Uri uri = Uri.parse(url);
		HashMap<String, String> params = parseFragment(uri.getEncodedFragment());
		// No parameters means nothing opens; otherwise the url parameter is handed to an outside
		// app for viewing.
		if (params != null) {
			String pageurl = params.get("url");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageurl));
			ActivityStorage.getInstance().getCurrent().startActivity(intent);
			MLog.d(TAG, "jump to browser, open page with url: " + pageurl);
		}
	}
	
	
	/**
	 * Users-picked, session, token, login, launching and billing responses have empty bodies, so
	 * nothing happens for them here.
	 */
	@Override
	protected void handleUsersPickedResponse(String url) {
		
	}
	
	@Override
	protected void handleOutgoingResponse(String url) {
		Uri uri = Uri.parse(url);
		MLog.d(TAG, "apk download url: " + uri.getFragment());
		MLog.d(TAG, "apk download encoded url: " + uri.getEncodedFragment());
		HashMap<String, String> params = parseFragment(uri.getEncodedFragment());
		String cpURL = params.get("url");
		// The download uses the current activity, and each message it sends is shown as a short
		// toast.
		APKDownloadTask task = new APKDownloadTask(ActivityStorage.getInstance().getCurrent(),cpURL);
		task.execute(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(ActivityStorage.getInstance().getCurrent(), msg.obj+"", Toast.LENGTH_SHORT).show();
			}

		});
		return;
	}
	
	@Override
	protected void handleSessionResponse(String url) {
		
	}

	@Override
	protected void handleTokenUpdateResponse(String url) {
		
	}

	@Override
	protected void handleSsoLoginResponse(String url) {
		
	}

	@Override
	protected void handleLoginCancelResponse(String url) {
		
	}

	@Override
	protected void handleLaunchingResponse(String url) {
		
	}

	@Override
	protected void handleInAppBillingResponse(String url) {
		
	}

	
	
	
}
