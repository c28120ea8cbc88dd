/*
 * Hosts a WebView that shows a page from the API server, with an optional button row whose button
 * loads a second page. actionWeakAccount packs two relative paths into intent extras. onCreate
 * reads them, attaches a WeakAccountWebViewClient that drives the progress bar and handles in-page
 * commands, and loads the first path. loadURL prefixes every path with GlobalVAR.API_SERVER. The
 * client calls back into hideButton and finish, and Back closes both this screen and the game
 * activity held in GlobalVAR.gameActivity.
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

public class WeakAccountActivity extends Activity {
	
	private WebView mWebView;
	private LinearLayout layBtn;
	private Button btn;
	private WeakAccountWebViewClient mWebViewClient;
	
	/**
	 * Intent extra keys. actionWeakAccount writes them and onCreate reads them, so both sides must
	 * use these same constants.
	 */
	private static final String KEY_URL = "view_url";
	private static final String KEY_URL2 = "btn_url";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A runtime lookup that turns layout and id names into resource ids; inside this method it
		// shadows the generated R class.
		RalnevanResource R = RalnevanResource.getInstance();
		setContentView(R.layout.get("ralnevan_activity_weakaccount"));
		
		mWebView = (WebView)findViewById(R.id.get("webview1"));
		btn = (Button)findViewById(R.id.get("button1"));
		layBtn = (LinearLayout)findViewById(R.id.get("lay_btn"));
		final ProgressBar bar = (ProgressBar)findViewById(R.id.get("progressBar1"));
		// The client must be installed before the first loadURL below, so that the first page's
		// start and finish events drive the progress bar.
		initWebView(bar);
		
		// The intent must carry extras, as actionWeakAccount's intent does. A missing KEY_URL
		// yields null, which loadURL ignores.
		String loadURL = getIntent().getExtras().getString(KEY_URL);
		final String btnURL = getIntent().getExtras().getString(KEY_URL2);
		MLog.i("WeakAccountActivity", "@@----loadURL:"+loadURL);
		MLog.i("WeakAccountActivity", "@@----btnURL:"+btnURL);
		
		// The text "null" counts as absent, just like null and the empty string. For example,
		// btnURL "null" hides the row and attaches no click listener.
		if( btnURL != null && !btnURL.equals("") && !btnURL.equals("null") ) {
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Loads into the same WebView and replaces the current page, using the same
					// server prefix as the first page.
					loadURL(btnURL);
				}
			});
			layBtn.setVisibility(View.VISIBLE);
		} else {
			layBtn.setVisibility(View.GONE);
		}
		loadURL(loadURL);
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// The method is looked up by reflection on the runtime class. Any lookup or invocation
		// failure is only printed, and the activity still pauses.
		try {
			Method m = mWebView.getClass().getMethod("onPause");
			m.invoke(mWebView);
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
	public void onResume(){
		super.onResume();
		try {
	    	// Mirrors onPause, but looks the method up on WebView.class. Failures are only
	    	// printed.
	    	Method m = WebView.class.getMethod("onResume");	    	
	    	m.invoke(mWebView);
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
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the cookie syncing that the client triggers on each page finish. Because the
		// fields are nulled after destroy, a later loadURL sees a null WebView and does nothing.
		CookieSyncManager.getInstance().stopSync();
		mWebView.destroy();
		mWebView = null;
		mWebViewClient = null;
	}
	
	/**
	 * Called by WeakAccountWebViewClient when the page sends the hide-button command. The null
	 * check covers a call made before onCreate has found the view.
	 */
	public void hideButton(){
		if(layBtn != null){
			layBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Needs mWebView to be set already, so onCreate calls this after findViewById. The client
	 * receives this activity so page commands can reach hideButton and finish.
	 */
	private void initWebView(ProgressBar bar){
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginsEnabled(true);
		
		mWebViewClient = new WeakAccountWebViewClient(bar, this);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(new WebChromeClient());
	}
	
	/**
	 * Shows the text in a dialog that cannot be cancelled with Back. Its two button listeners do
	 * nothing beyond the default dismissal.
	 */
	private void showAction(String action){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 		alertDialogBuilder.setMessage(action)
 		.setCancelable(false)
 		.setPositiveButton("是",new DialogInterface.OnClickListener() {
 	        	public void onClick(DialogInterface dialog,int id) {
 	        	}
 		})
 		.setNegativeButton("否",new DialogInterface.OnClickListener() {
 		        public void onClick(DialogInterface dialog,int id) {
 		        }
 		});

 		AlertDialog alert = alertDialogBuilder.create();
 		alert.show();
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start this screen. If the activity cannot
	 * be found, the error is caught and only printed.
	 */
	public static void actionWeakAccount(Context context, String loadURL, String btnURL){
		try{
			Intent i = new Intent(context, WeakAccountActivity.class);
    		i.putExtra(KEY_URL, loadURL);
    		i.putExtra(KEY_URL2, btnURL);
    		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}catch(ActivityNotFoundException anfe){
			anfe.printStackTrace();
		}
	}
	
	private void loadURL(String url){
		if(mWebView != null && url != null){
			// No separator is added between the two parts. For example, API_SERVER "S/" and url
			// "x" load "S/x", so one side must supply the slash.
			String _url = new StringBuilder(String.valueOf(GlobalVAR.API_SERVER)).append(url).toString();
			mWebView.loadUrl(_url);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // Returning true stops the default Back handling after both activities finish. Other keys
	    // return false without calling super.onKeyDown.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {  
	    	GlobalVAR.gameActivity.finish();
	    	this.finish();
	    	return true;
	    }
		return false;
	}
}
