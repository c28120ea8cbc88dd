/*
 * Shows a web page inside an Android dialog and reports what happens in it to native code as JSON
 * strings passed to JNIProxy.callNative, each carrying a "method" ordinal from
 * JNIProxy.NativeFunctions. The constructor builds the WebView and its client right away.
 * onCreate, which runs on the first show, builds the content column and sizes it by screen
 * orientation. showDialog attaches the optional close-button bar and the WebView on the first show
 * only. loadUrl copies the option's timeout, progress and waiting settings into the client before
 * loading. The inner client sends commands, errors and dismissals to native code, and hands
 * outgoing, launching and billing commands to the WebDialogController singleton.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.Platform;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.jp.widget.JPWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JPWebDialog extends Dialog {

	private static final String TAG = "JPWebDialog";
	
	/**
	 * Sizes in density-independent units, width first; onCreate multiplies them by the display
	 * density to get pixels.
	 */
	static final float[] DIMENSIONS_LANDSCAPE = { 440, 280 };
	static final float[] DIMENSIONS_PORTRAIT  = { 280, 440 };


	/**
	 * The WebView used to display the UI.
	 */
	private WebView mWebView;

	/**
	 * The content frame of the dialog
	 */
	private LinearLayout mContent;

	/**
	 * WebViewClient
	 */
	private JPDialogWebViewClient mWebViewClient;

	/**
	 * Whether the WebView has been added to the content frame
	 */
	private boolean hasAddedWebView = false;
	
	/**
	 * Portrait Mode flag
	 */
	private boolean isPortrateLayout;

	public JPWebDialog(Context context) throws SDKException {
		super(context);
		
		// The context must be an Activity or this cast throws ClassCastException; it also has to
		// run before createWebView, which builds the WebView from getOwnerActivity().
		setOwnerActivity((Activity)context);

		createWebView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		
		// requestWindowFeature only works before content is added, so this call must stay ahead of
		// addContentView below.
		setTitle();
		
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		float scale = getContext().getResources().getDisplayMetrics().density;
		MLog.v(TAG, "display scale=" + scale);
		
		// Picks the size by the current display shape and rounds to the nearest pixel; for
		// example, portrait at density 2.0 gives 280*2+0.5=560.5, so 560 wide, and
		// 440*2+0.5=880.5, so 880 high.
		float[] dimension = (display.getWidth() < display.getHeight()) ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;
		addContentView(mContent, new FrameLayout.LayoutParams((int)(dimension[0] * scale + 0.5f), (int)(dimension[1] * scale + 0.5f)));
		
		if (display.getWidth() < display.getHeight()){
			isPortrateLayout = true;
		} else {
			isPortrateLayout = false;
		}
		
		// Every dismissal, including one from the close button, sends WEBVIEW_DIALOG_ON_DISMISS to
		// native code; a failure while building or sending the JSON is only logged.
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MLog.i("OnDismissListener","onDismiss");
				try {
					JSONObject json = new JSONObject();
					json.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_DISMISS.ordinal());
					JNIProxy.callNative(json.toString());
				} catch (Exception e) {
					MLog.e(TAG, "json serialize error:", e);
				}
			}
		});
	}
	
	private void setTitle() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	private void createWebView() throws SDKException {
		mWebView = new JPUIWebView(getOwnerActivity());
		mWebViewClient = new JPDialogWebViewClient(mWebView);
		mWebView.setWebViewClient(mWebViewClient);
	}

	/**
	 * Loads the url, applying timeout, visibility and progress settings from the option
	 */
	public void loadUrl(String url, LoadUrlOption opt) {
		// With a null option the client keeps whatever timeout, progress and waiting settings it
		// already had.
		if (opt != null) {
			// set connection timeout
			if (opt.checkTimeout) {
				// 10000 ms when checkTimeout is set; 0 is passed otherwise.
				setTimeout(10000);
			} else {
				setTimeout(0);
			}
			
			// system dialog
			if (opt.showWebView) {
				// When showWebView is false the dialog is not shown here, so the page still loads
				// but may stay invisible.
				showDialog();
			}
			// progress dialog
			
			toggleProgressDialog(opt.showProgress);
			
			setWaitingForNgCommand(opt.waitingForNgCommand);
		}
		
		mWebViewClient.loadUrl(url);
	}
		
	public void showDialog() {
		// show() runs onCreate on the first call, which creates mContent; that is why views are
		// added only after it.
		show();
		
		// The flag makes sure the views are added only once across repeated shows, so a close
		// button set after the first show is never attached to this dialog.
		if (!hasAddedWebView) {
			if (mCloseButtonSet != null) mContent.addView(mCloseButtonSet);
			mContent.addView(mWebView);
			hasAddedWebView = true;
		}
	}
	
	protected void toggleProgressDialog(boolean toggle) {
		if (mWebViewClient != null) {
			mWebViewClient.toggleProgressDialog(toggle);
		}
	}
	
	protected void setWaitingForNgCommand(boolean waiting) {
		if (mWebViewClient != null) {
			mWebViewClient.setWaitingForNgCommand(waiting);
		}
	}
	
	protected boolean isWaitingForNgCommand() {
		if (mWebViewClient != null) {
			return mWebViewClient.isWaitingForNgCommand();
		}
		
		return false;
	}
	
	public void setTimeout(int timeout) {
		if (mWebViewClient != null) {
			mWebViewClient.setTimeout(timeout);
			// On timeout the client gets an Error with code 500, the same path that WebView load
			// errors take through onError.
			mWebViewClient.setTimeoutHandler(new JPWebViewClient.TimeoutHandler() {
				@Override
				public void onTimeout() {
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
	
	/**
	 * Forwards page events to native code or to the WebDialogController singleton, and only logs
	 * the session, token, SSO and login-cancel commands.
	 */
	public class JPDialogWebViewClient extends JPWebViewClient {
		public JPDialogWebViewClient(WebView webView) throws SDKException {
			super(webView);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (super.shouldOverrideUrlLoading(view, url)) {
				return true;
			}
			
			return false;
		}

		@Override
		protected void handleNgcoreCommand(String url, Bundle bundle) throws SDKException {
			super.handleNgcoreCommand(url, bundle);
			
			// The command is the URL path without its leading slash, so the path "/close" becomes
			// "close"; the parameters come from the encoded fragment through parseFragment.
			Uri responseUri = Uri.parse(url);
			String command = responseUri.getPath();
			if (command.indexOf("/")==0) {
				command = command.substring(1,command.length());
			}
			
			HashMap<String, String> params = parseFragment(responseUri.getEncodedFragment());
			
			handleOnNgCommand(command, params);
		}

		/**
		 * Builds {"method": WEBVIEW_DIALOG_ON_NG_COMMAND ordinal, "command": command, "params":
		 * {key: value, ...}} and sends it to native code; an exception is logged and nothing is
		 * sent.
		 */
		void handleOnNgCommand(String command, HashMap<String, String> params) {
			try {
				JSONObject json = new JSONObject();
				json.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_NG_COMMAND.ordinal());
				
				JSONObject paramMap = new JSONObject();
				Iterator<Map.Entry<String, String>> ite = params.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry<String, String> entry = ite.next();
					paramMap.put(entry.getKey(), entry.getValue());
				}
				
				json.put("command", command);
				json.put("params", paramMap);
				
				JNIProxy.callNative(json.toString());
			} catch (Exception e) {
				MLog.e(TAG, "json serialize error:", e);
			}
		}
		
		// override to prevent call by javascript
		@Override
		protected void handleSessionResponse(String url) throws SDKException {
			MLog.w(TAG, "Cannot handle session response command:" + url);
		}
		
		// override to prevent call by javascript
		@Override
		protected void handleTokenUpdateResponse(String url) throws SDKException {
			MLog.w(TAG, "Cannot handle token update command:" + url);
		}

		// override to prevent call by javascript
		@Override
		protected void handleSsoLoginResponse(String url) throws SDKException {
			MLog.w(TAG, "Cannot handle SSO login command:" + url);
		}
		
		// override to prevent call by javascript
		@Override
		protected void handleLoginCancelResponse(String url) throws SDKException {
			MLog.w(TAG, "Cannot handle login cancel command:" + url);
		}
		
		@Override
		protected void handleOutgoingResponse(String url) throws SDKException {
			// Hands the URL to whichever controller the singleton returns.
			WebDialogController.getInstance().handleOutgoingResponse(url);
		}
		
		@Override
		protected void handleLaunchingResponse(String url) throws SDKException {
			WebDialogController.getInstance().handleLaunchingResponse(url);
		}
		
		@Override
		protected void handleInAppBillingResponse(String url) throws SDKException {
			WebDialogController.getInstance().handleInAppBillingResponse(url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			// Wraps the WebView's error code and description so that load errors and timeouts
			// reach native code the same way.
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();
			error.setCode(errorCode);
			error.setDescription(description);

			onError(error);
		}
		
		public void onError(com.ralnevan.android.Error error) {
			try {
				JSONObject json = new JSONObject();
				// The error goes out as the nested object returned by Error.toJson under the key
				// "error".
				json.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_ERROR.ordinal());
				
				json.put("error", error.toJson());
				
				JNIProxy.callNative(json.toString());
			} catch (Exception e) {
				MLog.e(TAG, "json serialize error:", e);
			}
		}
	}
	
	 @Override  
   public boolean dispatchKeyEvent(KeyEvent event) {  
        // If the platform-specific patch reports the key event as handled, it is consumed;
        // otherwise the normal Dialog handling runs.
        if (Platform.dispatchKeyEventDeviceDependPatch(event)) {  
                return true;  
        }  
      return super.dispatchKeyEvent(event);  
   }
	 
	private LinearLayout mCloseButtonSet = null;
	/**
	 * Builds and stores a right-aligned, blue bar holding an image button that dismisses the
	 * dialog and so fires the dismiss listener. The bar is only kept here; showDialog attaches it
	 * on the first show. A later call replaces the stored bar.
	 */
	public void setCloseButton(int resourceId) {
		ImageButton closeButton = new ImageButton(this.getContext());
		closeButton.setImageResource(resourceId);
		closeButton.setClickable(true);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				JPWebDialog.this.dismiss();
			}
		});
		
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setAdjustViewBounds(true);
		// Caps the button at 45 pixels in each direction, with adjustViewBounds keeping the
		// image's aspect ratio.
		closeButton.setMaxHeight(45);
		closeButton.setMaxWidth(45);
		// Resource 0 removes the button's default background so only the image shows.
		closeButton.setBackgroundResource(0);
		
		
		LinearLayout.LayoutParams buttonParams;
		buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		mCloseButtonSet = new LinearLayout(this.getContext());
		mCloseButtonSet.setGravity(Gravity.RIGHT);
		mCloseButtonSet.addView(closeButton,buttonParams);
		mCloseButtonSet.setBackgroundColor(Color.rgb(32, 93, 166));
		mCloseButtonSet.setPadding(0, 0, 0, 0);
	}

	/**
	 * Passes the pause on to the client.
	 */
	public void onPause() {
		if (mWebViewClient != null) mWebViewClient.onPause();
	}
}
