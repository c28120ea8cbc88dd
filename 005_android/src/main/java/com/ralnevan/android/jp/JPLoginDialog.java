/*
 * Hosts a login page in a dialog's WebView, keeping the listed login command paths inside it and
 * opening every other URL in the browser. The inner client passes session, token, SSO, cancel,
 * outgoing and launching responses to LoginController. Load errors, timeouts and user cancels go
 * to native code as JSON strings through JNIProxy.callNative, each tagged with a NativeFunctions
 * ordinal. The constructor builds the WebView and client, so loadUrl can set timeout, progress and
 * visibility before the dialog is ever shown. onCreate then picks the orientation, which sets both
 * the dialog size and the layout script run after each page load.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.jp.widget.JPWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * JP-Login Dialog 
 */
public class JPLoginDialog extends Dialog {
	private static final String TAG ="JPLoginDialog";
	/**
	 * Inner class, so it reads isPortrateLayout from the enclosing dialog.
	 */
	public class JPLoginWebViewClient extends JPWebViewClient {

		public JPLoginWebViewClient(WebView webView) throws SDKException {
			super(webView);
		}
		
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	super.onPageFinished(view, url);
	        // isPortrateLayout is set in onCreate. Every finished page then has the page's own
	        // portrait or landscape JavaScript function called.
	        if(isPortrateLayout) {
	        	view.loadUrl("javascript:layout_portrait();");
	        }
	        else {
	        	view.loadUrl("javascript:layout_landscape();");
	        }
	    }
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// The base client gets the first chance, and a URL it handles goes no further.
	    	if (super.shouldOverrideUrlLoading(view, url)) {
	    		return true;
	    	}
	    	
	    	Uri uri = Uri.parse(url);
			String path = uri.getPath();

			// Paths of the JP login commands stay in the WebView;
			// any other URL is opened in the default browser.
			if ("/_lg".equals(path) || "/_logout".equals(path) || "/_sdk_auth".equals(path) || "/_sdk_chk2".equals(path) ||
					"/_sdk_chk_and_auth".equals(path)) {
		    	// Returning false lets the WebView load these paths itself.
		    	return false;
			}
			else {
				MLog.d(TAG, "show url in default browser:" + url);
		        // Returning true keeps the WebView from navigating while ACTION_VIEW opens the URL
		        // elsewhere.
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        view.getContext().startActivity(intent);
		        return true;
			}
	    }
		
		@Override
		protected void handleSessionResponse(String url) throws SDKException {
			LoginController.getInstance().handleSessionResponse(url);
		}

		@Override
		protected void handleTokenUpdateResponse(String url) throws SDKException {
			LoginController.getInstance().handleTokenUpdateResponse(url);
		}

		@Override
		protected void handleSsoLoginResponse(String url) throws SDKException {
			LoginController.getInstance().handleSsoLoginResponse(url);
		}

		@Override
		protected void handleLoginCancelResponse(String url)
				throws SDKException {
			LoginController.getInstance().handleLoginCancelResponse(url);
		}

		@Override
		protected void handleOutgoingResponse(String url) throws SDKException {
			LoginController.getInstance().handleOutgoingResponse(url);

		}

		@Override
		protected void handleLaunchingResponse(String url) throws SDKException {
			LoginController.getInstance().handleLaunchingResponse(url);

		}

		@Override
		protected void handleInAppBillingResponse(String url)
				throws SDKException {

			// In-app billing commands are only logged in this dialog.
			MLog.w(TAG, "Cannot handle in-app billing command:" + url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();
			error.setCode(errorCode);
			error.setDescription(description);
			onError(error);
		}
		
		/**
		 * Call this to notify Native to handle failure loading.
		 *
		 */
		public void onError(final com.ralnevan.android.Error error) {
			
			// Sends {"method": LOGIN_DIALOG_ON_ERROR ordinal, "error": error.toJson()}. Any
			// exception from building the JSON or from the native call is logged and swallowed.
			try {
				JSONObject json = new JSONObject();
				json.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_ERROR.ordinal());
				json.put("error", error.toJson());
				JNIProxy.callNative(json.toString());
			}
			catch (Exception exception) {
				MLog.e(TAG, "json serialize error:", exception);
			}
		}
	}
	/**
	 * Sizes in dp, turned into pixels by display density with +0.5 rounding. For example, density
	 * 1.5 in landscape gives (int)660.5 = 660 by (int)420.5 = 420 pixels.
	 */
	static final float[] DIMENSIONS_LANDSCAPE = { 440, 280 };
    static final float[] DIMENSIONS_PORTRAIT = { 280, 440 };
	private WebView mWebView;
	private LinearLayout mContent;
	private boolean isPortrateLayout;
	private JPLoginWebViewClient mWebViewClient = null;
	
	public JPLoginDialog(Context context) throws SDKException  {
        super(context);
        // The context must be an Activity, or the cast throws ClassCastException from the
        // constructor.
        setOwnerActivity((Activity)context);
        createWebView();
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        // requestWindowFeature must run before addContentView below, or Android throws when
        // content has already been added.
        setTitle();

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        float scale = getContext().getResources().getDisplayMetrics().density;
        
        MLog.v(TAG, "display scale=" + scale);
        // Portrait only when width is less than height, so a square display counts as landscape.
        float[] dimensions = display.getWidth() < display.getHeight() ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;
        
        addContentView(mContent, new FrameLayout.LayoutParams(
                (int) (dimensions[0] * scale + 0.5f),
                (int) (dimensions[1] * scale + 0.5f)));
        
        if(display.getWidth() < display.getHeight()) {
        	isPortrateLayout = true;
        }
        else {
        	isPortrateLayout = false;
        }
        
        // A user cancel, such as the back key, sends only the LOGIN_DIALOG_ON_CANCEL ordinal to
        // native code.
        setOnCancelListener(new OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    			try {
    				JSONObject json = new JSONObject();
    				json.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_CANCEL.ordinal());
    				JNIProxy.callNative(json.toString());
    			}
    			catch (Exception exception) {
    				MLog.e(TAG, "json serialize error:", exception);
    			}
    		}
    	});
    }
	
	/**
	 * Hides the dialog's title bar.
	 */
	private void setTitle()
	{
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
	}
	
	private void createWebView() throws SDKException {
        
    	// getOwnerActivity works here because the constructor sets the owner just before this
    	// call.
    	mWebView = new JPUIWebView(getOwnerActivity());
        mWebViewClient = new JPLoginWebViewClient(mWebView);
        mWebView.setWebViewClient(mWebViewClient);
	}
	
	public void loadUrl(final String url, LoadUrlOption option) {
		// A null option leaves timeout, visibility, progress and the waiting flag as they were and
		// only loads the URL.
		if (option != null) {
			if (option.checkTimeout) {
				setTimeout(10000);
			}
			else {
				// A timeout of 0 installs no new timeout handler in setTimeout.
				setTimeout(0);
			}
			if (option.showWebView) {
				showDialog();
			}
			toggleProgressDialog(option.showProgress);
			
			setWaitingForNgCommand(option.waitingForNgCommand);
		}
		mWebViewClient.loadUrl(url);
	}

	/**
	 * mContent exists only after onCreate, which the first show() triggers, so the view is added
	 * after show() and only once.
	 */
	private boolean hasAddedWebView = false;
	protected void showDialog() {
		show();
		if (!hasAddedWebView) {
			mContent.addView(mWebView);
			hasAddedWebView = true;
		}
    }
	
	protected void toggleProgressDialog(boolean enable) {
		if (mWebViewClient != null) {
			mWebViewClient.toggleProgressDialog(enable);
		}
    }
    
    protected void setWaitingForNgCommand(boolean enable) {
    	if (mWebViewClient != null) {
    		mWebViewClient.setWaitingForNgCommand(enable);
    	}
    }
    
    protected boolean isWaitingForNgCommand() {
    	if (mWebViewClient != null) {
    		return mWebViewClient.isWaitingForNgCommand();
    	}
    	else {
    		return false;
    	}
    }
    
	public void setTimeout(int timeout) {
    	if (mWebViewClient != null) {
    		mWebViewClient.setTimeout(timeout);
    		if (timeout > 0) {
    			mWebViewClient.setTimeoutHandler(new JPWebViewClient.TimeoutHandler() {
					@Override
					public void onTimeout() {
						// The URL stays "" when there is no WebView. The timeout goes through the
						// same onError path with code 500.
						String url = "";
						if (mWebView != null) {
							url = mWebView.getUrl();
						}
						MLog.e(TAG, "WebView is timeout!:" + url);
						
						com.ralnevan.android.Error error = new com.ralnevan.android.Error();
						error.setCode(500);
						error.setDescription("Error.  Request timeout.");
						
						if (mWebViewClient != null) {
							mWebViewClient.onError(error);
						}
					}
    			});
    		}
    	}
    }

    public void onPause() {
    	if (mWebViewClient != null) {
    		mWebViewClient.onPause();
    	}
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The search key is swallowed on both down and up before any other handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		// device depend key event patch
		if (Platform.dispatchKeyEventDeviceDependPatch(event)) {
			return true;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
