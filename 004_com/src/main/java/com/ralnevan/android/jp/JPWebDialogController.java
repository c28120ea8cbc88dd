/*
 * Drives a single JPWebDialog for the SDK's web pages. loadUrl rebuilds that dialog each time and
 * re-applies any close button set earlier. Before a page loads or the dialog is shown, cookies are
 * set through LoginController. Three handlers parse a response URL into a Bundle and act on it.
 * The launching handler checks which installed apps can open a url and reports back to the page
 * through a javascript: URL. The outgoing handler either completes login or starts an outside
 * activity. The billing handler starts a purchase and loads a completion page once the purchase
 * dialog is dismissed.
 */
package com.ralnevan.android.jp;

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

public class JPWebDialogController extends WebDialogController {
	private static final String TAG = "JPWebDialogController";

	/**
	 * The timeout in milliseconds for connection
	 */
	final static int CONNECTION_TIMEOUT = 10000;

	/**
	 * Replaced by createWebDialog at construction and on every loadUrl, and set to null by
	 * dismiss. If the JPWebDialog constructor throws, the previous value stays, which is null
	 * during construction.
	 */
	private JPWebDialog mWebDialog;

	/**
	 * Creates the first dialog at once, bound to the activity that ActivityStorage reports as
	 * current at that moment.
	 */
	public JPWebDialogController() throws SDKException {
		super();
		MLog.v(TAG, "constructor of JPWebDialogController called");
		createWebDialog();
	}

	@Override
	public void loadUrl(String url, LoadUrlOption option) throws SDKException {
		if (mWebDialog != null && mWebDialog.isShowing())
			mWebDialog.dismiss();
		createWebDialog();
		if (option == null)
			option = new LoadUrlOption();
		
		LoginController.getInstance().setSDKCookies();
		mWebDialog.loadUrl(url, option);
		MLog.v(TAG, "loading url:" + url);
	}

	@Override
	public synchronized void show() throws SDKException {
		if (mWebDialog != null && mWebDialog.isShowing())
			mWebDialog.dismiss();
		if (mWebDialog == null)
			return;
		
		LoginController.getInstance().setSDKCookies();
		mWebDialog.showDialog();
	}

	@Override
	public synchronized void dismiss() {
		if (mWebDialog != null && mWebDialog.isShowing()) {
			mWebDialog.dismiss();
			mWebDialog = null;
		}
	}

	/**
	 * Zero means no close button has been registered. The id is kept so that createWebDialog can
	 * apply it to every dialog built later.
	 */
	int mCloseButtonResourceId = 0;
	
	@Override
	public void registerResources(int closeButtonId) {
		this.mCloseButtonResourceId = closeButtonId;
		this.mWebDialog.setCloseButton(mCloseButtonResourceId);
	}

	private void createWebDialog() {
		try {
			this.mWebDialog = new JPWebDialog(
					ActivityStorage.getInstance().getCurrent());
			this.mWebDialog.setCanceledOnTouchOutside(false);
			
			// closeButton is setted before the createWebDialog
			if (this.mCloseButtonResourceId != 0) {
				this.mWebDialog.setCloseButton(this.mCloseButtonResourceId);
			}
			} catch (SDKException e) {
			// On failure mWebDialog is not reassigned and keeps its previous dialog or null.
			MLog.e(TAG, "createWebDialog error:", e);
		}
	}

	@Override
	public void handleLaunchingResponse(String rUrl) {
		Bundle extractedUrl = UrlUtils.parseUrl(rUrl);
		MLog.d(TAG, "urlBundle=" + extractedUrl);
		if (!extractedUrl.containsKey("url")) {
			return;
		}
		String url = extractedUrl.getString("url");
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	
        // With flags 0, every activity that can resolve the VIEW intent is returned, and only
        // their package names are compared below.
        List<ResolveInfo> installAppList = ActivityStorage.getInstance().getCurrent().getPackageManager().queryIntentActivities(intent, 0);
        MLog.d(TAG, "installAppList" + installAppList);
        List<String> packageNameList = new ArrayList<String>();
        for (ResolveInfo r: installAppList) {
        	packageNameList.add(r.activityInfo.packageName);
        }
        String[] packages = null;
        if (extractedUrl.containsKey("packages")) {
            String packageString = extractedUrl.getString("packages");
            // An empty packages value is treated like a missing one, so any installed handler
            // counts.
            if (packageString != null && packageString.length() > 0) {
        		packages = packageString.split(":");
            }
        }
        int canlaunch = 0;
        if (packages != null) {
			for (int i = 0; i < packages.length; i++) {
        		MLog.d(TAG, "packageName=" + packages[i]);
				if (packageNameList.contains(packages[i])) {
					// App was found.
					canlaunch = i + 1;
					break;
				}
			}
        } else {
        	if (packageNameList.size() > 0) {
        		// App was found.
        		canlaunch = 1;
        	}
        }
		// The answer goes back to the page by loading this javascript: URL, with the web view
		// hidden and timeout checking on.
		String newUrl = "javascript:can_launch(" + canlaunch + ");";
		
		LoadUrlOption option = new LoadUrlOption();
		option.showProgress = true;
		option.showWebView = false;
		option.checkTimeout = true;
		option.waitingForNgCommand = false;
		// Calls the dialog directly rather than this.loadUrl, so the page that asked is kept and
		// not dismissed and rebuilt.
		mWebDialog.loadUrl(newUrl, option);
		MLog.v(TAG, "loading url:" + newUrl);
	}

	@Override
	public void handleOutgoingResponse(String rUrl) {
		Bundle extractedUrl = UrlUtils.parseUrl(rUrl);
		MLog.d(TAG, "urlBundle=" + extractedUrl);
		if (!extractedUrl.containsKey("url")) {
			return;
		}
		Activity currentActivity = ActivityStorage.getInstance().getCurrent();
		String url = extractedUrl.getString("url");
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        String appId = Platform.getInstance().getAppId();
        if (intent.getScheme().equals("ralnevan-jp-" + appId)) {
			try {
				LoginController.getInstance().onLoginComplete(Platform.getInstance().getUserId());
				return;
			} catch (SDKException e) {
				e.printStackTrace();
			}
        	return;
        }
    	if (intent.getScheme().equals("ralnevan-jp")) {
    		uri = Uri.parse(url + "&packageName=" + currentActivity.getComponentName().getPackageName());
    		intent = new Intent(Intent.ACTION_VIEW, uri);
    	}
    	MLog.d(TAG, "handleNgcoreCommand out uri=" + uri);
    	MLog.d(TAG, "handleNgcoreCommand out intent=" + intent);
    	
        // Handlers are looked up for the rebuilt intent, so the appended parameter is part of the
        // query.
        List<ResolveInfo> installAppList = currentActivity.getPackageManager().queryIntentActivities(intent, 0);
        MLog.d(TAG, "installAppList" + installAppList);
        List<String> packageNameList = new ArrayList<String>();
        for (ResolveInfo r: installAppList) {
           	packageNameList.add(r.activityInfo.packageName);
           	MLog.d(TAG, " packageNameList.add(" + r.activityInfo.packageName);
        }
        String[] packages = null;
        if (extractedUrl.containsKey("packages")) {
            String packageString = extractedUrl.getString("packages");
            if (packageString != null && packageString.length() > 0) {
        		packages = packageString.split(":");
            }
        }
        if (packages == null) {
        	if (packageNameList.size() > 0) {
        		// App was found.
            	currentActivity.startActivity(intent);
            	return;
        	}
        } else {
            for (int i = 0; i < packages.length; i++) {
            	MLog.d(TAG, "startActivity packageName=" + packages[i]);
            	if (packageNameList.contains(packages[i])) {
            		MLog.d(TAG, "startActivity packageName found");
            		// App was found.
					intent.setPackage(packages[i]);
            		// setPackage limits the launch to the matched package, so other handlers of
            		// the same url are not used.
            		currentActivity.startActivity(intent);
            		return;
            	}
            }
        }
	}

    @Override
    public void handleInAppBillingResponse(String rUrl) {
        Bundle extractedUrl = UrlUtils.parseUrl(rUrl);
        MLog.d(TAG, "urlBundle=" + extractedUrl);
        if (!extractedUrl.containsKey("order_id")) {
            return;
        }

        // The following elements in the url are used for buying coin
        String orderId = extractedUrl.getString("order_id");
        String productId = extractedUrl.getString("product_id");
        String productType = extractedUrl.getString("type");
        String unitPriceStr = extractedUrl.getString("unit_price");
        String location = extractedUrl.getString("location");
        
        Platform.getInstance().purchaseItem(orderId, productId, productType,
                unitPriceStr,
                new Service.OnDialogComplete() {
					// Runs after the purchase dialog closes, possibly after mWebDialog was
					// cleared, hence the null check. It re-sets cookies, then loads the
					// /_coin_vc_done page with the web view shown and no timeout check.
					public void onDismiss() {
						if (mWebDialog != null) {
					    	try {
					    		LoginController.getInstance().setSDKCookies();
								String expurgateUrl = ServerConfig.getInstance().getWebUrl() + "/_coin_vc_done";
								LoadUrlOption option = new LoadUrlOption();
								option.showWebView = true;
				                option.checkTimeout = false;
								mWebDialog.loadUrl(expurgateUrl, option);
							} catch (SDKException e) {
								MLog.w(TAG, "cannot show coin purchase complete page.", e);
							}
						}
					}
                    	
                });
    }

	@Override
	public void onPause() {
		if (this.mWebDialog != null) {
			this.mWebDialog.onPause();
		}
	}
}
