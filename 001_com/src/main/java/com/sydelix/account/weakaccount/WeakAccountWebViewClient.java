/*
 * Drives the WeakAccountActivity WebView. It shows the progress bar while a page loads, hides it
 * and syncs cookies when the page finishes, and turns special URLs into app actions instead of
 * navigation. URLs with the NgCommands prefix go to handleNgcoreCommand, which can close the app,
 * store a login token and close the screen, or hide the activity's button. URLs that begin with
 * file: are handed to an external viewer. HTTP auth uses only credentials the WebView already
 * stores.
 */
package com.sydelix.account.weakaccount;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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

	/**
	 * The constructor casts to this type, so the Activity passed in must be a WeakAccountActivity
	 * or construction throws ClassCastException.
	 */
	private WeakAccountActivity mActivity;
	private ProgressBar mProgress;
	/**
	 * Read once from GlobalVAR at construction and only logged here.
	 */
	private String userAgent;

	private JSONObject mOnAuthChallengeCallback = null;
	private static String CONNECTION_ALERT_DIALOG_TITLE = "Server connection failed.";
	private static String CONNECTION_ALERT_DIALOG_MESSAGE = "Unable to connect to server. Please check your connection before attempting to access again." ;
	
	 
	public WeakAccountWebViewClient(ProgressBar progress, Activity activity){
		mActivity = (WeakAccountActivity)activity;
		mProgress = progress;
		userAgent = GlobalVAR.userAgent;
		MLog.v(TAG, "userAgent=" + userAgent);
	}
	
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
			String host, String realm) {
		MLog.d(TAG, "onReceivedHttpAuthRequest" + host + realm);
    	// Looks up stored credentials for this host and realm. If there are none, the request is
    	// cancelled without prompting; otherwise the first two entries are sent as user name and
    	// password.
    	String[] cred = view.getHttpAuthUsernamePassword(host, realm);
    	if (cred == null) {
    		MLog.i(TAG, "Http Auth is required");
    		if (mOnAuthChallengeCallback != null) {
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
	
	@Override
	public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
		// Invalid certificates are rejected.
    	handler.cancel();
    }
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load the URL itself; returning true means this method
		// handled it.
		if (url == null)
			return false;

		  MLog.d(TAG,"@@URL ==> " + url);
		
		// Command URLs are checked first. The command handler's result decides whether the WebView
		// still loads the URL: unknown commands return false.
		if(url.startsWith(NgCommands.NGCOMMAND_PREFIX)){
			return handleNgcoreCommand(url);
		}
		
		// Only a URL that starts with file: is intercepted. One that contains it further along
		// falls through to normal loading.
		if(url.contains("file:")){
			if(url.indexOf("file:")==0){		
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				
				String url_download = url.substring(url.indexOf("file://") + "file://".length());
				MLog.d(TAG, "Download URL ==> " + url);
				Uri content_uri_browsers = Uri.parse(url_download);
				intent.setData(content_uri_browsers);
				try {
					mActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					MLog.e(TAG, "No activity to view " + url_download);
				}
				// Returns true even when no app can view the target, so the WebView never loads
				// the file URL itself.
				return true;
			}	
		}
		
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		MLog.v(TAG, "onPageStarted=" + url);
		// Each page start shows the bar, and onPageFinished hides it again.
		showProgressDialog();
        super.onPageStarted(view, url, favicon);
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Flushes the cookies held in memory to storage each time a page finishes loading.
        CookieSyncManager.getInstance().sync();
        MLog.v(TAG, "onPageFinished.url=" + url);
        disableProgressDialog();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
			// Load errors are only logged; nothing is shown to the user.
			MLog.d(TAG, "onReceivedError"+errorCode+":"+description+":"+failingUrl);
	}
	
	/**
	 * Prefixes are tested in order with startsWith, so a URL matching an earlier prefix is taken
	 * by that branch. The three known commands return true and anything else returns false.
	 */
	public boolean handleNgcoreCommand(String url){
		MLog.d("handleNgcoreCommand","ngcore command= " + url);
		if(url.startsWith(NgCommands.NGCOMMAND_CLOSEAPP)){
			GlobalVAR.gameActivity.finish();
			mActivity.finish();
			return true;
		}else if(url.startsWith(NgCommands.NGCOMMAND_ONLOGINSUCCESSED)){
			//处理渠道登录之后，返回的有效Token，然后将Token存入保存类
			Bundle urlBundle = UrlUtils.parseUrl(url);
			// A login-success URL without login_complete still returns true, so it is consumed
			// without closing the screen.
			if(urlBundle.containsKey("login_complete")){
				String user_id = urlBundle.getString("user_id");
				String token = urlBundle.getString("token");
				String username = urlBundle.getString("nickname");
				String chg_flg = urlBundle.getString("chg_flg");
				// Only chg_flg "0" means unmodified. Any other value, including a missing one,
				// counts as modified and is passed to the welcome toast.
				boolean isModified = true;
				if("0".equals(chg_flg)){
					isModified = false;
				}
				Sso sso = new Sso(token,user_id,username);
				// The token is stored before the login controller is told. An SDKException from
				// the controller is only printed, so the toast, cookie sync and finish still
				// happen.
				Utility.writeToken(sso);
				try {
					CNLoginController.getInstance().onLoginComplete(user_id);
				} catch (SDKException e) {
					e.printStackTrace();
				}
				Utility.toastWelcome(mActivity,username,isModified);
				CookieSyncManager.getInstance().sync();
				mActivity.finish();
			}
			return true;
		}else if(url.startsWith(NgCommands.NGCOMMAND_HIDEBUTTON)){
			// Hides the button row through the activity and leaves the current page loaded.
			mActivity.hideButton();
			return true;
		}
		return false;
	}
	
	void showProgressDialog(){
		MLog.v("TAG", "showProgressDialog()");
		mProgress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * INVISIBLE rather than GONE, so the bar keeps its layout space while hidden.
	 */
	protected void disableProgressDialog(){
		MLog.v("TAG", "disableProgressDialog()");
		mProgress.setVisibility(View.INVISIBLE);
	}
	
}
