/*
 * Hosts a full-screen WebView portal dashboard: onCreate wires six toolbar buttons, a shared
 * progress dialog and alert builder, and hands the WebView to a CNPortalWebViewClient that does
 * the loading and the back and reload handling. Requests from the SDK arrive as an Intent carrying
 * a RALNEVAN_API_CALL bundle, and both onResume and onNewIntent pass it through checkIntent to
 * sdkOpenPage. sdkOpenPage picks a URL builder by the OPEN_URL code. Each builder composes an http
 * URL on the configured web host and passes it to the client's loadUrl, and the static dialog
 * fields let other code show progress or build alerts against the most recently created instance.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.ralnevan.android.cn.CNPortalWebViewClient;
import com.ralnevan.android.cn.CNServerConfig;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.resumingad.CNAdController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

public class RalnevanActivity extends Activity {

	private static final String TAG = "RalnevanActivity";
    /**
     * Starts true and is cleared once sdkOpenPage has handled its first request, so code 100 opens
     * the home page only on the first request this instance receives.
     */
    private boolean isFirstDashboad = true;

	private WebView mWebView;

	private CNPortalWebViewClient mWebViewClient;
	private String mGameId;
	private Intent mIntent;

	private boolean isRalnevanActivityRunninng = false;
	/** buttons */
	Button homeButton, mypageButton, gameButton,
	 backButton, reloadButton, closeButton;

	/** progress dialog */
	private static ProgressDialog mProgress;
	/**
	 * Static so that showProgressDialog, hideProgressDialog and getDialogBuilder work without an
	 * instance; they use the dialogs built by the last onCreate and are null before any onCreate
	 * has run.
	 */
	private static AlertDialog.Builder mDialogBuilder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Copies the launching intent so checkIntent, which onResume runs after onCreate, can read
		// the SDK bundle once and then drop it.
		mIntent = new Intent(getIntent());
		RalnevanResource R = RalnevanResource.getInstance();
		setContentView(R.layout.get("ralnevan"));

		/** homeBtn */
		homeButton = (Button)findViewById(R.id.get("home_button"));
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openUrlWithHomePageFromGlobalHeader();
			}
		});

		/** myPageBtn */
		mypageButton = (Button)findViewById(R.id.get("mypage_button"));
		mypageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openUrlWithMyPageFromGlobalFooter();
			}
		});

		/** gameBtn */
		gameButton = (Button)findViewById(R.id.get("game_button"));
		gameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openUrlWithGameTopPageFromGlobalFooter();
			}
		});

		/** backBtn */
		backButton = (Button)findViewById(R.id.get("back_button"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebViewClient.onClickBackButton();
			}
		});

		/** reloadBtn */
		reloadButton = (Button)findViewById(R.id.get("reload_button"));
		reloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebViewClient.onClickReloadButton();
			}
		});

		/** closeBtn */
		closeButton = (Button)findViewById(R.id.get("close_button"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tells the platform the dashboard is closing before finishing; the Back key does
				// the same when the client has no history left.
				Platform.getInstance().onDashboardClose();
				finish();
			}
		});

		/** Progress Dialog */
		mProgress = new ProgressDialog(RalnevanActivity.this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage(RalnevanResource.getInstance().getString("mbga_CNWebViewClient_progress"));
		// Not cancelable, so the spinner stays until hideProgressDialog dismisses it.
		mProgress.setCancelable(false);

		/** AlertDialog builder */
		mDialogBuilder = new AlertDialog.Builder(this);
		/** setWebView */
		setWebView();

		// Stored for the builders that add game_id; onResume, which first reads the SDK request,
		// runs after onCreate, so the id is set by then.
		mGameId = Platform.getInstance().getAppId();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the client first, then calls WebView.onPause through reflection; a missing method
		// or a failed call is only printed, so pausing never throws from here.
		mWebViewClient.onPause();
		try {
			Method method = mWebView.getClass().getMethod("onPause");
			method.invoke(mWebView);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}

		// Resets the shared ad counter each time the dashboard leaves the foreground.
		CNAdController.counter = 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Handles any pending SDK request before resuming the WebView; on first launch this is the
		// intent copied in onCreate.
		checkIntent();
		try {
			Method method = WebView.class.getMethod("onResume");
			method.invoke(mWebView);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops and destroys the WebView, ends cookie syncing and tears down the client, nulling
		// both references.
		mWebView.stopLoading();
		mWebView.destroy();
		mWebView = null;
		CookieSyncManager.getInstance().stopSync();
		mWebViewClient.onDestroy();
		mWebViewClient = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the pending intent so a request sent to a running dashboard is handled here at
		// once; checkIntent then clears it, so the following onResume finds nothing to repeat.
		mIntent = intent;
		super.onNewIntent(intent);
		checkIntent();
	}
	
	/** @cond NEVER */
	@Override
	public void onStart(){
		super.onStart();
	}
	/** @endcond */

	/** @cond NEVER */
	@Override
	public void onRestart(){
		super.onRestart();
	}
	/** @endcond */

	/** OnKeyDown handle */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// Back walks the client's history and, with none left, closes the dashboard as the
			// close button does; the event is consumed in either case, even when the client is
			// null.
			case KeyEvent.KEYCODE_BACK:
				if(null != mWebViewClient) {
					if (mWebViewClient.canGoBack()) {
						mWebViewClient.onClickBackButton();
					} else {
						Platform.getInstance().onDashboardClose();
						finish();
					}
				}
				return true;
			// Home and all other keys fall through to the default dispatch.
			case KeyEvent.KEYCODE_HOME:
				break;
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_MENU:
			default:
				break;
			}
		}
		MLog.d(TAG, "dispatchKeyEvent return super.dispatchKeyEvent(event)");
		return super.dispatchKeyEvent(event);
	}


	/** Check if open ralnevan from a sdk call */
	private void checkIntent() {
		// Null after a request is handled, so each intent opens at most one page.
		if(mIntent == null) return;
		Bundle bundle = mIntent.getBundleExtra("RALNEVAN_API_CALL");
		if (bundle != null){ /** from SDK */
			sdkOpenPage(bundle);
		}
		// Cleared even when no bundle was present, so a later onResume does not reread the launch
		// intent.
		mIntent = null;
	}

	/** Open a page from sdk */
	void sdkOpenPage(Bundle bundle){
		// Maps the OPEN_URL code to a page: 33, 44, 55 and 111 are toolbar variants tagged
		// _from=lagecy with the stored game id, and 1000 loads launch_url as given. A missing key
		// reads as 0 and hits default, so nothing loads. Example: code 4 with RANKING_ID r builds
		// /_ranking?g=GAME&ranking_id=r&_from=api.
		switch( bundle.getInt("OPEN_URL")){
		case 1:
			openUrlWithHomePageFromApi();
			break;
		case 2:
			openUrlWithGamePageFromApi(bundle.getString("GAME_ID"));
			break;
		case 3:
			openUrlWithGameTopPageFromApi();
			break;
		case 4:
			openUrlWithGameRankingPageFromApi(bundle.getString("RANKING_ID"));
			break;
		case 5:
			openUrlWithMsgPageFromApi();
			break;
		case 6:
			openUrlWithUserPageFromApi(bundle.getString("USER_ID"));
			break;
		case 8:
			openUrlWithSaveFinishDataPageFromApi(
					bundle.getString("SCORE"),
					bundle.getString("SCORE_STR"));
			break;

			/* Ralnevan Toolbar */
		case 33:
			openUrlWithGameTopPageFromApiToolbar();
			break;
		case 44:
			openUrlWithGameRankingPageFromApiToolbar(bundle.getString("RANKING_ID"));
			break;
		case 55:
			openUrlWithMsgPageFromApiToolbar();
			break;
		case 100:
			// Code 100 opens home only on the first request; later ones leave the current page as
			// it is.
			if(isFirstDashboad){
				openUrlWithHomePageFromApi();
			}	
			break;
		case 111:
			openUrlWithGroupFromApiToolbar(bundle.getString("GROUNP_ID"));
			break;
		case 1000:
			openUrlWithLaunchURL(bundle.getString("launch_url"));
			break;	
		default: break;
		}
		// Cleared after any code, unknown ones included.
		if(isFirstDashboad){
			isFirstDashboad = false;
		}
	}

	/** is Ralnevan ActivityRunninng */
	public boolean isRalnevanActivityRunninng() {
		return isRalnevanActivityRunninng;
	}

	/** setWebView */
	private void setWebView(){
		RalnevanResource R = RalnevanResource.getInstance();
		mWebView = (WebView)findViewById(R.id.get("web_view"));

		/** Scrollbar position config */
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);

		/** setting for WebView */
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginsEnabled(true);
		try {
			// The activity is registered as current before the client is built; an SDKException
			// from the constructor is only printed, leaving mWebViewClient unset.
			ActivityStorage.getInstance().setCurrent(RalnevanActivity.this);
			mWebViewClient = new CNPortalWebViewClient(mWebView,RalnevanActivity.this);
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(new WebChromeClient());
	}

	/** old sdk methods */
	void openUrlWithHomePageFromGlobalHeader(){
		// Each builder starts from an empty string, so if the host lookup throws SDKException the
		// client is asked to load an empty URL.
		String url = "";
		try {
			url = "http://" + CNServerConfig.getInstance().getWebHost() + "/?_from=globalheader_sdk";
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebViewClient.loadUrl(url);
	}

	void openUrlWithMyPageFromGlobalFooter(){
		String url = "";
		try {
			// Same page as openUrlWithMyPageFromApi; the user id comes from the platform, not from
			// a request.
			url = "http://" + CNServerConfig.getInstance().getWebHost() + "/_u?u=" + Platform.getInstance().getUserId();
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebViewClient.loadUrl(url);
	}

	void openUrlWithGameTopPageFromGlobalFooter(){
		String url = "";
		try {
			url = "http://" + CNServerConfig.getInstance().getWebHost() + "/_game_top?_from=globalfooter_sdk";
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebViewClient.loadUrl(url);
	}
	
	void openUrlWithLaunchURL(String launchURL){
		// Loads the caller's URL unchanged, without adding the web host.
		mWebViewClient.loadUrl(launchURL);
	}

	/** dashboard methods */
	void openUrlWithHomePageFromApi(){
		String url = "";
		try {
			url = "http://" + CNServerConfig.getInstance().getWebHost() + "/?_from=api";
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebViewClient.loadUrl(url);
	}

	void openUrlWithMyPageFromApi(){
		String url = "";
		try {
			url = "http://" + CNServerConfig.getInstance().getWebHost() + "/_u?u=" + Platform.getInstance().getUserId();
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebViewClient.loadUrl(url);
	}

	void openUrlWithGamePageFromApi(String gameId){
		String url = "";
		try {
			url = "http://" + CNServerConfig.getInstance().getWebHost() + "/_game_top?game_id=" + gameId +"&_from=api";
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebViewClient.loadUrl(url);
	}

	public void openUrlWithGameTopPageFromApi(){
		String url = "";
		try {
			url = "http://" + CNServerConfig.getInstance().getWebHost() + "/_game_top?_from=api";
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebViewClient.loadUrl(url);
	}

	public void openUrlWithGameTopPageFromApiToolbar(){
		String url = "";
		try {
			// Uses the game id captured in onCreate rather than one taken from the request.
			url = "http://" + CNServerConfig.getInstance().getWebHost()
					+ "/_game_top?_from=lagecy&game_id=" + mGameId;
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebViewClient.loadUrl(url);
	}

	public void openUrlWithMsgPageFromApi(){
		String url = "";
		try {
			url = "http://" + CNServerConfig.getInstance().getWebHost() + "/_mm_list?_from=my0";
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebViewClient.loadUrl(url);
	}

	public void openUrlWithMsgPageFromApiToolbar(){
		String url = "";
		try {
			url = "http://" + CNServerConfig.getInstance().getWebHost()
					+ "/_mm_list?_from=lagecy&game_id=" + mGameId;
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebViewClient.loadUrl(url);
	}

	void openUrlWithGameRankingPageFromApi(String rankingId){
		String url = "";
		try {
			url = "http://" + CNServerConfig.getInstance().getWebHost() + "/_ranking?g=" + mGameId + "&ranking_id="
			+ rankingId + "&_from=api";
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebViewClient.loadUrl(url);
	}

	void openUrlWithGameRankingPageFromApiToolbar(String rankingId){
		String url = "";
		try {
			// The stored game id appears twice, as g and as game_id.
			url = "http://" + CNServerConfig.getInstance().getWebHost() + "/_ranking?g=" + mGameId + "&ranking_id="
			+ rankingId + "&_from=lagecy&game_id=" + mGameId;
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebViewClient.loadUrl(url);
	}

	void openUrlWithGroupFromApiToolbar(String groupid){
		String url = "";
		try {
			url = "http://" + CNServerConfig.getInstance().getWebHost() + "/_grp_detail?g=" + groupid
			+ "&_from=lagecy&game_id=" + mGameId;

			// The detail URL is built first and replaced by the group top page when the id is null
			// or empty; the null test comes first so equals is never called on null. Example: an
			// empty id loads /_grp_top_new?_from=lagecy&game_id=GAME.
			if(groupid == null || groupid.equals("")){
				url = "http://" + CNServerConfig.getInstance().getWebHost() +
						"/_grp_top_new?" + "_from=lagecy&game_id=" + mGameId;
				MLog.i("@","@ group id is null ");
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		MLog.i("@","group----------load:" + url);
		mWebViewClient.loadUrl(url);
	}

	void openUrlWithUserPageFromApi(String userId){
		String url = "";
		try {
			url = "http://" + CNServerConfig.getInstance().getWebHost() + "/_u?u=" + userId + "&_from=api";
		} catch (SDKException e) {
			e.printStackTrace();
		}
		mWebViewClient.loadUrl(url);
	}

	void openUrlWithSaveFinishDataPageFromApi(String score, String scoreStr){
		// If the host lookup or either encoding throws before assignment, the literal dummy is
		// loaded. Only score_str is UTF-8 encoded, so "1 000" becomes "1+000", while score is
		// appended as given.
		String url = "dummy";
		try {
			url = "http://" + CNServerConfig.getInstance().getWebHost() + "/_score_reg_done_sdk?&_CODE=" + URLEncoder.encode("\u3042", "UTF-8")
			+ "&game_id=" + mGameId + "&score=" + score + "&score_str=" + URLEncoder.encode(scoreStr, "UTF-8") + "&_from=api";
		} catch (SDKException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mWebViewClient.loadUrl(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MLog.i("jzf", "onactivityResult"+resultCode);
		// Only result code 9 acts, loading the coin history page whatever the request code; every
		// result still goes on to the superclass.
		switch (resultCode) {
		case 9:
			String url;
			try {
				url = "http://" + CNServerConfig.getInstance().getWebHost() + "/_coin_hist#################";
				mWebViewClient.loadUrl(url);
			} catch (SDKException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Progress Dialog show */
	public static void showProgressDialog(String message){
		// Relies on onCreate having built mProgress; sets the message, then shows it.
		mProgress.setMessage(message);
		mProgress.show();
	}

	/** Progress Dialog hide */
	public static void hideProgressDialog(){
		mProgress.dismiss();
	}

	/** DialogBuilder getBuilder */
	public static AlertDialog.Builder getDialogBuilder(){
		return mDialogBuilder;
	}
	
	/**
	 * Starts the dashboard from any context; ActivityNotFoundException is swallowed, so the caller
	 * sees no failure.
	 */
	public static void actionRalnevanStart(Context context) {
		Intent intent;
		try{
			intent = new Intent(context, RalnevanActivity.class);
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			/* ignore exception */
		}
	}
}
