/*
 * Controls the lifecycle of the web dialog and carries out the actions that pages inside it
 * request. Each loadUrl closes a showing dialog, builds a fresh one on the current activity, sets
 * the SDK cookies and starts the load; show and dismiss work on whatever dialog is current. The
 * handle* methods take command URLs forwarded by the dialog's client, parse them into bundles, and
 * then launch external apps, report to the page whether an app can be launched, finish login, or
 * start a purchase and then load a completion page.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Management of {@link CNWebDialog} inheriting from {@link WebDialogController}
 */
public class CNWebDialogController extends WebDialogController {
	private static final String TAG = "CNWebDialogController";

	private CNWebDialog mWebDialog;

	public CNWebDialogController() throws SDKException {
		MLog.v(TAG,
				"constructor of CNWebDialogController called");
		// A dialog exists from construction, so registerResources can be called before the first
		// load.
		createWebDialog();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadUrl(String url, LoadUrlOption loadUrlOption)
			throws SDKException {
		// Only a showing dialog is dismissed. A hidden one is simply replaced by the fresh dialog
		// built next.
		if (mWebDialog != null && mWebDialog.isShowing()) {
			mWebDialog.dismiss();
		}
		createWebDialog();
		if (loadUrlOption == null) {
			loadUrlOption = new LoadUrlOption();
		}

		 // Cookies are set before every load so the page request carries the SDK session.
		 LoginController.getInstance().setSDKCookies();
			
		mWebDialog.loadUrl(url, loadUrlOption);
		MLog.v(TAG,
				"loading url:" + url);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void show() throws SDKException {
		if (mWebDialog == null) {
			return;
		}
		LoginController.getInstance().setSDKCookies();

		// The isShowing check keeps repeated show calls from reshowing the dialog.
		if (!mWebDialog.isShowing()) {
			mWebDialog.showDialog();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void dismiss() {
		if (mWebDialog != null && mWebDialog.isShowing()) {
			mWebDialog.dismiss();
			// The field is cleared only when a showing dialog was dismissed; a hidden dialog stays
			// referenced.
			mWebDialog = null;
		}

	}

	/**
	 * 0 means no close button. A non-zero id is remembered so that each new dialog gets the button
	 * again.
	 */
	int mCloseButtonResourceId = 0;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerResources(int closeButtonResourceId) {
		mCloseButtonResourceId = closeButtonResourceId;
		mWebDialog.setCloseButton(mCloseButtonResourceId);
	}

	/**
	 * Creates WebDialog. It also set the resources already set.
	 */
	private void createWebDialog() {
		try {
			// Built on the activity that is current at call time. If the constructor throws, the
			// field keeps its previous dialog.
			mWebDialog = new CNWebDialog(ActivityStorage.getInstance()
					.getCurrent());
			// Touches outside the dialog do not close it; only dismiss calls or the close button
			// do.
			mWebDialog.setCanceledOnTouchOutside(false);
			if (mCloseButtonResourceId != 0) {
				mWebDialog.setCloseButton(mCloseButtonResourceId);
			}
		} catch (SDKException e) {
			MLog.e(TAG, "createWebDialog error:", e);
		}
	}

	@Override
	public void handleLaunchingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);
		if (urlBundle.containsKey("url")) {
			String outUrl = urlBundle.getString("url");
			Uri uri = Uri.parse(outUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			Activity activity = ActivityStorage.getInstance().getCurrent();

			// Lists the activities that can view the target URL; their package names are matched
			// against the optional "packages" list.
			List<ResolveInfo> installAppList = activity.getPackageManager()
					.queryIntentActivities(intent, 0);
			MLog.d(TAG, "installAppList"
					+ installAppList);
			List<String> packageNameList = new ArrayList<String>();

			for (ResolveInfo resolveInfo : installAppList) {
				packageNameList.add(resolveInfo.activityInfo.packageName);
			}
			String[] packages = null;
			if (urlBundle.containsKey("packages")) {
				String packagesString = urlBundle.getString("packages");
				if (packagesString != null && packagesString.length() > 0) {
					// "packages" is a colon-separated list in order of preference; an empty string
					// counts as no list.
					packages = packagesString.split(":");
				}
			}

			int canlaunch = 0;
			if (packages != null) {
				for (int i = 0; i < packages.length; ++i) {
					MLog.d(TAG, "packageName=" + packages[i]);
					if (packageNameList.contains(packages[i])) {
						// The result is the 1-based position of the first installed listed
						// package: for "a:b:c" with only b installed it is 2, and 0 means none.
						// With no list it is 1 if any app can open the URL.
						canlaunch = i + 1;
						break;
					}
				}
			} else {
				if (packageNameList.size() > 0) {
					canlaunch = 1;
				}
			}

			String script = "javascript:can_launch(" + canlaunch + ");";
			LoadUrlOption option = new LoadUrlOption();
			option.showProgress = true;
			option.showWebView = false;
			option.checkTimeout = true;
			option.waitingForNgCommand = false;
			// The script runs in the current dialog without showing it, with the progress
			// indicator shown and the 30 second timeout armed.
			mWebDialog.loadUrl(script, option);
			MLog.v(TAG,
					"loading url:" + script);
		}
	}

	@Override
	public void handleOutgoingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);
		if (urlBundle.containsKey("url")) {
			Activity activity = ActivityStorage.getInstance().getCurrent();
			String outUrl = urlBundle.getString("url");
			Uri uri = Uri.parse(outUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			String appId = Platform.getInstance().getAppId();
			// A scheme of the fixed prefix plus this app's id means login finished; no activity is
			// launched.
			if(intent.getScheme().equals("ralnevan-cn-"+appId)){
				// login complete
				try {
					LoginController.getInstance().onLoginComplete(Platform.getInstance().getUserId());
				} catch (SDKException e) {
					e.printStackTrace();
				}
				return ;
			}			
			
			if(intent.getScheme().equals("ralnevan-cn")) {
				// Appends this app's package name with '&', which assumes outUrl already has a
				// query string.
				uri = Uri.parse(outUrl+"&packageName=" + activity.getComponentName().getPackageName());
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
			MLog.d(TAG, "handleNgcoreCommand out uri="
					+ uri);
			MLog.d(TAG,
					"handleNgcoreCommand out intent="
							+ intent);
			List<ResolveInfo> installAppList = activity.getPackageManager()
					.queryIntentActivities(intent, 0);
			MLog.d(TAG, "installAppList"
					+ installAppList);
			List<String> packageNameList = new ArrayList<String>();

			for (ResolveInfo resolveInfo : installAppList) {
				packageNameList.add(resolveInfo.activityInfo.packageName);
				MLog.d(TAG,
						" packageNameList.add("
								+ resolveInfo.activityInfo.packageName);
			}

			String[] packages = null;
			if (urlBundle.containsKey("packages")) {
				String packagesString = urlBundle.getString("packages");
				if (packagesString != null && packagesString.length() > 0) {
					packages = packagesString.split(":");
				}
			}

			// With no package list, the intent is started only if some app can handle it, so
			// startActivity never fails for lack of a handler.
			if (packages == null) {
				if (packageNameList.size() > 0) {
					activity.startActivity(intent);
				}
			} else {
				for (int i = 0; i < packages.length; ++i) {
					MLog.d(TAG, "startActivity packageName="
							+ packages[i]);
					if (packageNameList.contains(packages[i])) {
						MLog.d(TAG, "startActivity packageName found");
						// Pins the intent to the first listed package that is installed; if none
						// is installed, nothing is started.
						intent.setPackage(packages[i]);
						activity.startActivity(intent);
						break;
					}
				}
			}
		}
	}

	@Override
	public void handleInAppBillingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);
		// Purchases run only when the URL carries an order_id; the other fields may be null.
		if (urlBundle.containsKey("order_id")) {
			String orderId = urlBundle.getString("order_id");
			String productId = urlBundle.getString("product_id");
			String type = urlBundle.getString("type");
			String unitPrice = urlBundle.getString("unit_price");
			String location = urlBundle.getString("location");
			Platform.getInstance().purchaseItem(orderId, productId, type,
					unitPrice, new Service.OnDialogComplete() {

						@Override
						public void onDismiss() {
							// This reads the dialog that is current when the purchase UI closes,
							// which may not be the one that started it.
							if( mWebDialog != null ) {
								try {
									LoginController.getInstance().setSDKCookies();
									// Loads the completion page, shown and without a timeout,
									// after refreshing cookies.
									String doneUrl = ServerConfig.getInstance().getWebUrl()+"/_coin_vc_done";
									LoadUrlOption loadUrlOption = new LoadUrlOption();
									loadUrlOption.showWebView = true;
									loadUrlOption.checkTimeout = false;
											mWebDialog.loadUrl(doneUrl, loadUrlOption);
								} catch (SDKException e) {
									MLog.w(TAG,
											"cannot show coin purchase complete page.",e);
								}
							}
						}

					});
		}

	}

	@Override
	public void onPause() {
		if (mWebDialog != null) {
			mWebDialog.onPause();
		}
	}

	public void handleUsersPickedResponse(String url) {
		MLog.d(TAG,"CNWebDialogController::handleUsersPickedResponse");		
		// Closes the dialog directly without clearing the field, so a later show finds a dismissed
		// dialog.
		mWebDialog.dismiss();
	}

}
