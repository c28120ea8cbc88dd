/*
 * Shows a web page inside a fixed-size dialog and reports what happens in it to native code as
 * JSON strings passed to JNIProxy.callNative. The constructor builds the web view and its client
 * at once, onCreate builds an empty vertical layout, and the web view (with an optional close bar
 * above it) is attached only on the first showDialog call. Load options decide whether the dialog
 * is shown, whether a 30 second timeout is armed and whether progress is shown. The nested client
 * turns in-page commands, load errors and timeouts into native calls or controller calls.
 * Dismissing the dialog destroys the web view and client, so a dismissed instance cannot be loaded
 * again.
 */
package com.ralnevan.android.cn;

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
import com.ralnevan.android.cn.widget.CNUIWebView;
import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Dialog that hosts one web view for its whole life; the controller builds a new instance for each
 * load.
 */
public class CNWebDialog extends Dialog {

	private static final String TAG = "CNWebDialog";

	/**
	 * The dimensions of the view in dp
	 */
	static final float[] DIMENSIONS_LANDSCAPE = { 440, 280 };
	/**
	 * Width and height in dp, picked by whether the screen is taller than it is wide.
	 */
	static final float[] DIMENSIONS_PORTRAIT = { 280, 440 };

	private WebView mWebView;

	private CNDialogWebViewClient mWebViewClient;

	/**
	 * The actual view which is the contentview of dialog.
	 */
	private LinearLayout mContent;

	/**
	 * flag which record the webview has added to layout or not
	 */
	private boolean hasAddedWebView = false;
	/**
	 * Set in onCreate from the display's shape; nothing else in this class reads it.
	 */
	private boolean isPortrateLayout;

	public CNWebDialog(Context context) throws SDKException {
		super(context);
		// The cast requires an Activity context; any other Context fails here with a
		// ClassCastException.
		setOwnerActivity((Activity) context);
		createWebView();
	}

	/**
	 * Initializes the content view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		// requestWindowFeature must be called before any content is added, so this has to stay
		// ahead of addContentView.
		setTitle();
		Display display = getWindow().getWindowManager()
				.getDefaultDisplay();
		float scale = getContext().getResources().getDisplayMetrics().density;
		MLog
				.v(TAG, "display scale=" + scale);
		// ensure fits in display
		float[] dimensions = display.getWidth() < display.getHeight() ? DIMENSIONS_PORTRAIT
				: DIMENSIONS_LANDSCAPE;
		// Converts dp to pixels and rounds to the nearest pixel: at density 1.5 a portrait box is
		// 280*1.5+0.5=420.5, giving 420, by 440*1.5+0.5=660.5, giving 660.
		addContentView(mContent, new FrameLayout.LayoutParams(
				(int) (dimensions[0] * scale + 0.5f),
				(int) (dimensions[1] * scale + 0.5f)));
		
		if( display.getWidth() < display.getHeight() ) {
			isPortrateLayout = true;
		} else {
			isPortrateLayout = false;
		}
		
		// super.dismiss() in dismiss() triggers this listener, so native code hears about every
		// dismissal, including close-button clicks.
		setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {
				MLog.i("OnDismissListener", "onDismiss");
				
				try {
					JSONObject json_params = new JSONObject();
					json_params
							.put("method",
									JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_DISMISS
											.ordinal());
					// Sends a JSON object whose only key is "method", set to the enum ordinal. Any
					// failure is logged and is not rethrown.
					JNIProxy.callNative(json_params.toString());
				} catch (Exception exception) {
					MLog.e(TAG,
							"json serialize error:", exception);
				}
			}
			
		});

	}

	/**
	 * Hides the window title.
	 */
	private void setTitle() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Creates webview and webview's client.
	 * 
	 * @throws SDKException
	 */
	private void createWebView() throws SDKException {
		mWebView = new CNUIWebView(getContext());
		mWebViewClient = new CNDialogWebViewClient(mWebView);
		mWebView.setWebViewClient(mWebViewClient);
	}

	/**
	 * load the url with client
	 * 
	 * @param url
	 * @param loadUrlOption
	 */
	public void loadUrl(String url, LoadUrlOption loadUrlOption) {
		// After dismiss() the client is null, so loads on a dismissed dialog are silently ignored.
		if (mWebViewClient == null) {
			return;
		}
		// With a null option no timeout, visibility or progress setting is changed; the URL is
		// only loaded.
		if (loadUrlOption != null) {
			if (loadUrlOption.checkTimeout) {
				// timeout will be 30 sec
				setTimeout(30000);
			} else {
				// disable timeout
				setTimeout(0);
			}

			if (loadUrlOption.showWebView) {
				// Shows the dialog before the load starts, so the page renders in a visible
				// window.
				showDialog();
			}

			toggleProgressDialog(loadUrlOption.showProgress);
			setWaitingForNgCommand(loadUrlOption.waitingForNgCommand);
		}

		mWebViewClient.loadUrl(url);
	}

	/**
	 * shows the dialog without submitting the request.
	 */
	public void showDialog() {
		// The web view is added only once: adding a view that already has a parent would throw. A
		// close bar set after the first call is never attached.
		show();
		// attach webview
		if (!hasAddedWebView) {
			if (mCloseButtonSet != null) {
				mContent.addView(mCloseButtonSet);
			}
			mContent.addView(mWebView);
			hasAddedWebView = true;
		}
	}

	protected void toggleProgressDialog(boolean show) {
		if (mWebViewClient != null) {
			mWebViewClient.toggleProgressDialog(show);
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
		} else {
			return false;
		}
	}

	/**
	 * A value of 0 is used by loadUrl to disable the timeout. Each call installs a fresh handler
	 * that reports a timeout as error code 500 through the client's onError.
	 */
	public void setTimeout(int timeoutMilliseconds) {
		if (mWebViewClient != null) {
			mWebViewClient.setTimeout(timeoutMilliseconds);
			mWebViewClient
					.setTimeoutHandler(new CNWebViewClient.TimeoutHandler() {

						@Override
						public void onTimeout() {
							String url = "";
							if (mWebView != null) {
								// getUrl may still be empty if the page never started, so the log
								// can show an empty URL.
								url = mWebView.getUrl();
							}
							MLog
									.e(TAG,
											"WebView is timeout!:" + url);
							com.ralnevan.android.Error error = new com.ralnevan.android.Error();
							error.setCode(500);
							error
									.setDescription("Error.  Request timeout.");

							if (mWebViewClient != null) {
								mWebViewClient.onError(error);
							}
						}

					});
		}
	}

	private LinearLayout mCloseButtonSet = null;

	/**
	 * @param closeButtonId
	 */
	public void setCloseButton(int closeButtonId) {
		ImageButton closeButton = new ImageButton(getContext());
		closeButton.setImageResource(closeButtonId);
		closeButton.setClickable(true);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// User Click the close button
				CNWebDialog.this.dismiss();
			}
		});
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setAdjustViewBounds(true);
		// These limits are in pixels, not dp, so the button's size on screen changes with screen
		// density.
		closeButton.setMaxHeight( 45);
		closeButton.setMaxWidth( 45);
		// Resource 0 removes the default button background, so only the image shows on the bar.
		closeButton.setBackgroundResource(0);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		mCloseButtonSet = new LinearLayout(getContext());
		// Right gravity keeps the button at the right end of the bar.
		mCloseButtonSet.setGravity(Gravity.RIGHT);
		mCloseButtonSet.addView(closeButton, layoutParams);
		mCloseButtonSet.setBackgroundColor(Color.rgb(32, 93, 166));
		mCloseButtonSet.setPadding(0, 0, 0, 0);
	}

	/**
	 * Overridden to also pause and release the web view and its client.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if(mWebView != null) {
			try {
				// onPause is found by reflection; if the lookup or the call fails, only a stack
				// trace is printed and destroy still runs.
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
				mWebView.destroy();
		}
		// Clearing both references makes the null checks in the other methods turn later calls
		// into no-ops.
		mWebView = null;
		if (mWebViewClient != null) {
			mWebViewClient.onDestroy();
		}
		mWebViewClient = null;
	}

	public void onPause() {
		if (mWebViewClient != null) {
			mWebViewClient.onPause();
		}
	}

	/**
	 * Web view client that sends page commands and errors to native code and sends some responses
	 * to the controller singleton.
	 */
	public class CNDialogWebViewClient extends CNWebViewClient {

		public CNDialogWebViewClient(WebView webView) throws SDKException {
			super(webView);
		}

		/**
		 * Called when the url is about to be loaded by the webView. The
		 * loading is cancelled if the method returns true.
		 * 
		 * @return true if webView decides to override this URL loading.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only delegates to the base class; no extra URL is intercepted here.
			if (super.shouldOverrideUrlLoading(view, url)) {
				return true;
			}
			return false;
		}

		@Override
		protected void handleNgcoreCommand(String url, Bundle intentBundle)
				throws SDKException {
			super.handleNgcoreCommand(url, intentBundle);
			Uri uri = Uri.parse(url);
			// The command is the URL path without its leading slash, e.g. path "/close" becomes
			// "close".
			String command = uri.getPath();
			if (command.indexOf("/") == 0) {
				command = command.substring(1, command.length());
			}

			// Key/value parameters come from the raw, still-encoded fragment after '#', which the
			// inherited parseFragment splits.
			String fragment = uri.getEncodedFragment();
			HashMap<String, String> paramsMap = parseFragment(fragment);

			handleOnNgCommand(command, paramsMap);
		}

		void handleOnNgCommand(String command,
				HashMap<String, String> parametersMap) {
			try {
				JSONObject json_params = new JSONObject();
				json_params
						.put("method",
								JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_NG_COMMAND
										.ordinal());

				// Copies each map entry into a nested object; an empty map yields "params": {}.
				JSONObject param_map = new JSONObject();

				Set<Map.Entry<String, String>> entrySet = parametersMap
						.entrySet();
				Iterator<Map.Entry<String, String>> ite = entrySet.iterator();
				while (ite.hasNext()) {
					Map.Entry<String, String> entry = ite.next();
					param_map.put(entry.getKey(), entry.getValue());
				}

				json_params.put("command", command);
				json_params.put("params", param_map);
				JNIProxy.callNative(json_params.toString());
			} catch (Exception exception) {
				MLog.e(TAG,
						"json serialize error:", exception);
			}

		}

		/**
		 * {@inheritDoc}
		 * 
		 * @throws SDKException
		 */
		@Override
		protected void handleSessionResponse(String url) throws SDKException {
			// These response types are not supported in this dialog; they are only logged.
			MLog.w(TAG,
					"Cannot handle session response command:" + url);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void handleTokenUpdateResponse(String url)
				throws SDKException {
			MLog.w(TAG,
					"Cannot handle token update command:" + url);

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void handleSsoLoginResponse(String url) throws SDKException {
			MLog.w(TAG,
					"Cannot handle SSO login command:" + url);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void handleLoginCancelResponse(String url)
				throws SDKException {
			MLog.w(TAG,
					"Cannot handle login cancel command:" + url);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void handleOutgoingResponse(String url) throws SDKException {
			// The next three handlers pass the URL unchanged to the controller singleton.
			WebDialogController.getInstance().handleOutgoingResponse(url);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void handleLaunchingResponse(String url) throws SDKException {
			WebDialogController.getInstance().handleLaunchingResponse(url);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void handleInAppBillingResponse(String url) throws SDKException {
			WebDialogController.getInstance().handleInAppBillingResponse(url);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void handleUsersPickedResponse(String url)
				throws SDKException {
			
			MLog.d(TAG,
					"CNWebDialog::handleUsersPickedResponse");			
			// The parsed bundle is only logged; the controller receives the raw URL.
			Bundle urlBundle = UrlUtils.parseUrl(url);
			MLog.v(TAG,
					"urlBundle=" + urlBundle);
			// The cast requires that the controller singleton is a CNWebDialogController.
			CNWebDialogController cnWebDialogController = (CNWebDialogController)WebDialogController.getInstance();
			cnWebDialogController.handleUsersPickedResponse(url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();
			error.setCode(errorCode);
			error.setDescription(description);

			// Load errors take the same native path as timeouts, with the web view's own code and
			// description.
			onError(error);
		}

		public void onError(com.ralnevan.android.Error error) {
			try {
				JSONObject json_params = new JSONObject();
				json_params
						.put("method",
								JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_ERROR
										.ordinal());
				json_params.put("error", error.toJson());
				JNIProxy.callNative(json_params.toString());
			} catch (Exception exception) {
				MLog.e(TAG, "json serialize error:", exception);
			}

		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A device-specific patch can consume the key event before normal dialog handling sees it.
		if(Platform.dispatchKeyEventDeviceDependPatch(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
}
