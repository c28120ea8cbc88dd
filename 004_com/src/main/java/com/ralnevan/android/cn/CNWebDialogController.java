/*
 * Wraps one CNWebDialog for the CN region. Each loadUrl call discards a showing dialog, builds a
 * new one on the current activity, sets the SDK login cookies and then loads. The handle*Response
 * methods parse URL parameters with UrlUtils.parseUrl and then do one of four things: report
 * launchability back to the page through a javascript can_launch call, start another app with
 * ACTION_VIEW, complete login, or start a purchase and afterwards load the coin completion page.
 * The close-button resource id is kept in a field so that every rebuilt dialog gets it again.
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

public class CNWebDialogController extends WebDialogController {

	private static final String TAG = "CNWebDialogController";
	/**
	 * Replaced on every loadUrl. It becomes null through dismiss() only when the dialog was
	 * showing.
	 */
	private CNWebDialog mWebDialog;

	public CNWebDialogController() throws SDKException {
		MLog.v(TAG, "constructor of CNWebDialogController called");
		createWebDialog();
	}

	@Override
	public void loadUrl(String url, LoadUrlOption loadUrlOption) throws SDKException {
		// The old dialog is dismissed before a new one is created so that only one is on screen.
		if((mWebDialog != null) && 
				mWebDialog.isShowing()) {
			mWebDialog.dismiss();
		}
		createWebDialog();
		// A null option falls back to LoadUrlOption defaults.
		if(loadUrlOption == null) {
			loadUrlOption = new LoadUrlOption();
		}
	    // Set the cookies, so the url is loaded as the signed in user.
		LoginController.getInstance().setSDKCookies();
		mWebDialog.loadUrl(url, loadUrlOption);
		MLog.v(TAG, new StringBuilder().append("loading url:").append(url).toString());
	}
	
	@Override
	public synchronized  void show() throws SDKException {
		// Unlike loadUrl, this does not create a new dialog; it reopens the current mWebDialog
		// object.
		if((mWebDialog != null) && 
				mWebDialog.isShowing()) {
			mWebDialog.dismiss();
		}
		// Set the cookies, so the url is loaded as the signed in user.
		LoginController.getInstance().setSDKCookies();
		mWebDialog.showDialog();
	}
	
	@Override
	public synchronized void dismiss() {
		// A dialog that is not showing keeps its reference here; only a visible one is dismissed
		// and dropped.
		if((mWebDialog != null) && 
			mWebDialog.isShowing()) {
			mWebDialog.dismiss();
			mWebDialog = null;
		}
	}
	
	/**
	 * Zero means no close button has been registered, and createWebDialog then leaves the button
	 * unset.
	 */
	int mCloseButtonResourceId = 0;
    @Override
    public void registerResources(int closeButtonResourceId) {
        mCloseButtonResourceId = closeButtonResourceId;
        // Applies the id to the current dialog now; createWebDialog reapplies it to later ones.
        mWebDialog.setCloseButton(mCloseButtonResourceId);
    }

	/**
	 * If the CNWebDialog constructor throws, the error is only logged and mWebDialog keeps its
	 * previous value. Touches outside the dialog do not close it.
	 */
	private void createWebDialog() {
		try {
    		mWebDialog = new CNWebDialog(ActivityStorage.getInstance().getCurrent());
			mWebDialog.setCanceledOnTouchOutside(false);
			if (mCloseButtonResourceId != 0) {
				mWebDialog.setCloseButton(mCloseButtonResourceId);
			}
		} catch (SDKException e) {
			MLog.e(TAG, "createWebDialog error:", e);
		}
	}
	
	/**
	 * can_launch receives the 1-based position of the first listed package that can handle "url",
	 * or 0. With packages "a:b:c" and only b installed as a handler, the value is 2. Without a
	 * packages list, or with an empty one, the value is 1 if any app can handle the URL and 0
	 * otherwise.
	 */
	@Override
	public void handleLaunchingResponse(String url) {
		// Parses the url and tells the page which listed package, if any, can be launched.
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle="+urlBundle);
		if(urlBundle.containsKey("url")) {
			String urlStr = urlBundle.getString("url");
			Uri uri = Uri.parse(urlStr);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			List<ResolveInfo> installAppList = ActivityStorage.getInstance().getCurrent().getPackageManager().queryIntentActivities(intent, 0);
			MLog.d(TAG, "installAppList"+installAppList);
			List<String> packageNameList=new ArrayList<String>();
			for(ResolveInfo resolveInfo:installAppList)
				packageNameList.add(resolveInfo.activityInfo.packageName);
			String [] packages= null;
			if (urlBundle.containsKey("packages")) {
				String packageParam = urlBundle.getString("packages"); 
				if(packageParam!=null && packageParam.length()>0)
					packages= packageParam.split(":");
			}
			int canlaunch=0;
			if (packages!=null)
				for(int i=0;i<packages.length;i++) {
					MLog.d(TAG, "packageName="+packages[i]);
					if (packageNameList.contains(packages[i])) {
						canlaunch= i+1;
						break;
					}
				}
			else {
				if (packageNameList.size()>0)
					canlaunch=1;
			}
			// The result goes back to the page as a javascript: URL loaded into the same dialog,
			// with the web view hidden and the timeout checked.
			String command="javascript:can_launch("+canlaunch+");";
			LoadUrlOption lo = new LoadUrlOption();
			lo.showProgress = true;
			lo.showWebView=false;
			lo.checkTimeout = true;
			lo.waitingForNgCommand=false;
			mWebDialog.loadUrl(command, lo);
			MLog.v(TAG, new StringBuilder().append("loading url:").append(command).toString());
		}
	}

	/**
	 * A URL whose scheme is "ralnevan-cn-" plus the app id completes login for the current user
	 * and starts nothing. For the plain "ralnevan-cn" scheme, this app's package name is appended
	 * as an extra "&packageName=" parameter before the intent is resolved.
	 */
	@Override
	public void handleOutgoingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle="+urlBundle);
		if(urlBundle.containsKey("url")) {
			Activity activity = ActivityStorage.getInstance().getCurrent();
			String urlStr = urlBundle.getString("url");
			Uri uri = Uri.parse(urlStr);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// for login into webdialg
			String appId = Platform.getInstance().getAppId();
			if (intent.getScheme().equals("ralnevan-cn-"+appId) ) {
				try {
					LoginController.getInstance().onLoginComplete(Platform.getInstance().getUserId());
				} catch (SDKException e) {
					e.printStackTrace();
				}
				return;
			} 
			else if (intent.getScheme().equals("ralnevan-cn") ) {
				uri = Uri.parse(urlStr +"&packageName=" + activity.getComponentName().getPackageName());
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
			MLog.d(TAG, "handleNgcoreCommand out uri="+uri);
			MLog.d(TAG, "handleNgcoreCommand out intent="+intent);
			List<ResolveInfo> installAppList = activity.getPackageManager().queryIntentActivities(intent, 0);
			MLog.d(TAG, "installAppList"+installAppList);
			List<String> packageNameList=new ArrayList<String>();
			for(ResolveInfo resolveInfo:installAppList) {
				packageNameList.add(resolveInfo.activityInfo.packageName);
				MLog.d(TAG, " packageNameList.add("+resolveInfo.activityInfo.packageName);
			}
			String [] packages= null;
			if (urlBundle.containsKey("packages")) {
				String packageParam = urlBundle.getString("packages"); 
				if(packageParam!=null && packageParam.length()>0)
					packages= packageParam.split(":");
			}
			int canlaunch=0;
			// With no packages list, the intent is started only when at least one installed app
			// resolves it, letting the system choose among them.
			if (packages==null) {
				if (packageNameList.size()>0) {
					activity.startActivity(intent);
				}
				return;
			}
			// The first listed package that resolves the intent is pinned with setPackage and
			// started. If none of the listed packages matches, nothing is launched.
			for(int i=0;i<packages.length;i++) {
				MLog.d(TAG, "startActivity packageName="+packages[i]);
				if (packageNameList.contains(packages[i])) {
					MLog.d(TAG, "startActivity packageName found");
					intent.setPackage(packages[i]);
					activity.startActivity(intent);
					break;
				}
			}
		}
	}

	@Override
	public void handleInAppBillingResponse(String url) {
		// Parses the url, and starts the in-app purchase.
		// When it is dismissed, the coin purchase complete page is loaded.
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle="+urlBundle);
		// Only a URL carrying order_id starts a purchase. product_id, type and unit_price are read
		// as they are and may be null.
		if(urlBundle.containsKey("order_id")) {
			String orderId = urlBundle.getString("order_id");
			String productId = urlBundle.getString("product_id");
			String type = urlBundle.getString("type");
			String unitPrice = urlBundle.getString("unit_price");
			String location = urlBundle.getString("location");
			Platform.getInstance().purchaseItem(orderId, productId, type, unitPrice, new Service.OnDialogComplete() {
				@Override
				public void onDismiss() {
					// The completion page loads only if the dialog still exists when the purchase
					// flow ends. Cookies are set first so that the page is loaded as the signed-in
					// user.
					if(mWebDialog != null) {
						try {
							LoginController.getInstance().setSDKCookies();
							// For a web URL W, the page loaded is W followed by "/_coin_vc_done",
							// shown with the web view visible and no timeout check.
							String doneUrl = new StringBuilder()
									.append(ServerConfig.getInstance().getWebUrl())
									.append("/_coin_vc_done").toString();
							LoadUrlOption loadUrlOption = new LoadUrlOption();
							loadUrlOption.showWebView = true;
							loadUrlOption.checkTimeout = false;
							mWebDialog.loadUrl(doneUrl, loadUrlOption);
						} catch (SDKException e) {
							MLog.w(TAG, "cannot show coin purchase complete page.", e);
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onPause() {
		// Forwards the pause to the dialog when there is one.
		if(mWebDialog != null) {
			mWebDialog.onPause();
		}
	}
	
	public void handleUsersPickedResponse(String url) {
		MLog.d(TAG, "CNWebDialogController::handleUsersPickedResponse");
		// Dismisses the dialog directly; unlike dismiss(), the reference in mWebDialog is kept.
		mWebDialog.dismiss();
	}
}
