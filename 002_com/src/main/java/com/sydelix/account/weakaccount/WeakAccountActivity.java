/*
 * Hosts a WebView account screen. onCreate reads two URL extras that actionWeakAccount stores,
 * then loads the first one relative to GlobalVAR.API_SERVER. If a usable second URL exists, it
 * shows a button that loads it in the same view. WeakAccountWebViewClient shows and hides the
 * progress bar, and it can call hideButton or finish this activity when a page issues a command.
 * The WebView is paused and resumed with the activity through reflection and destroyed in
 * onDestroy. Pressing back finishes both GlobalVAR.gameActivity and this screen.
 */
package com.sydelix.account.weakaccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WeakAccountActivity extends Activity{

	private  WebView mWebView;
	private WeakAccountWebViewClient mWebViewClient;
	private Button btn;
	private LinearLayout layBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are looked up by name through this resource instance, so each string
		// must match a resource in the packaged layout.
		RalnevanResource R =RalnevanResource.getInstance();
		setContentView(R.layout.get("activity_weakaccount"));
		mWebView = (WebView)findViewById(R.id.get("webview1"));
		btn = (Button)findViewById(R.id.get("button1"));
		layBtn = (LinearLayout)findViewById(R.id.get("lay_btn"));
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.get("progressBar1"));
		initWebView(progressBar);
		// getExtras() must be non-null: starting this activity without the extras that
		// actionWeakAccount puts would throw here.
		String loadURL = getIntent().getExtras().getString(KEY_URL);
		String btnURL = getIntent().getExtras().getString(KEY_URL2);
		MLog.i("WeakAccountActivity", "@@----loadURL:"+loadURL);
		MLog.i("WeakAccountActivity", "@@----btnURL:"+btnURL);
		// The literal text "null" also counts as absent: btnURL "null" hides lay_btn instead of
		// later loading API_SERVER + "null".
		if(null==btnURL||btnURL.equals("")||btnURL.equals("null")){
			layBtn.setVisibility(View.GONE);
		}else{
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Goes through loadURL, so the button URL is prefixed with API_SERVER just
					// like the first URL.
					loadURL(btnURL);
				}
			});
			layBtn.setVisibility(View.VISIBLE);
		}
		loadURL(loadURL);
	}
    @Override
    public void onPause() {
    	super.onPause();
    	// WebView.onPause is found and called by reflection. Any lookup or call failure is only
    	// printed, so the activity still pauses normally.
    	try {
    		Method method = mWebView.getClass().getMethod("onPause");
			method.invoke(mWebView);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
    }
    @Override
    public void onResume() {
    	super.onResume();
    	try {
    		// Mirrors onPause with the same swallow-and-print handling, resuming the WebView after
    		// super.onResume.
    		Method method = WebView.class.getMethod("onResume");
			method.invoke(mWebView);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
    }
    public void onStop () {
        super.onStop();
    }

    public void onDestroy () {
        super.onDestroy();
        // Stops the CookieSyncManager singleton that WeakAccountWebViewClient.onPageFinished calls
        // sync on.
        CookieSyncManager.getInstance().stopSync();
        mWebView.destroy();
        // Clearing the reference turns later loadURL calls into no-ops instead of calls on a
        // destroyed WebView.
        mWebView = null;
        mWebViewClient = null;
    }
    /**
     * Called by WeakAccountWebViewClient when a page sends the hide-button command. The null check
     * covers a call before onCreate has found the row.
     */
    public void hideButton(){
    	if(null!=layBtn)
    	layBtn.setVisibility(View.GONE);
    }
	private void initWebView(ProgressBar progressBar) {
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		// JavaScript is enabled so pages can run scripts. Command URLs they navigate to reach
		// shouldOverrideUrlLoading in the client set below.
		mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebViewClient = new WeakAccountWebViewClient(progressBar, this);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient());
        
	}
	
	private void showAction(String title) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(title).setCancelable(false)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}


	private static final String KEY_URL = "view_url";
	private static final String KEY_URL2 = "btn_url";
	/**
	 * Stores both URLs under KEY_URL and KEY_URL2. FLAG_ACTIVITY_NEW_TASK lets a non-Activity
	 * context start the screen. ActivityNotFoundException is only printed.
	 */
	public static void actionWeakAccount(Context context, String url, String btnUrl) {
		try {
			Intent i = new Intent(context, WeakAccountActivity.class);
			i.putExtra(KEY_URL, url);
			i.putExtra(KEY_URL2, btnUrl);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
		}
	}
 
	/**
	 * Both URLs are paths relative to API_SERVER. For example, url "/a" loads GlobalVAR.API_SERVER
	 * + "/a". A null url or a destroyed view skips loading.
	 */
	private void loadURL(String url) {
		
		if(null!=mWebView&&null!=url)
		mWebView.loadUrl(GlobalVAR.API_SERVER + url);
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the game activity as well as this one. Other keys return false without
		// calling super.
		if (keyCode == event.KEYCODE_BACK) {
			GlobalVAR.gameActivity.finish();
            this.finish();	
		return true;
	}
	return false; 
  } 
}
