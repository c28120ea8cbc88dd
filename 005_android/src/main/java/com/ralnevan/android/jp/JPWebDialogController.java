/*
 * Manages a JPWebDialog on the current activity and carries out the page commands that the
 * dialog's client hands to the WebDialogController singleton. loadUrl dismisses any dialog that is
 * showing and builds a new one for each load. The remembered close-button resource is applied to
 * every new dialog. Launching commands report back to the page, through can_launch, which
 * installed app can open a URL. Outgoing commands either complete login or open a URL in another
 * app. Billing commands start a purchase and afterwards load a completion page in the dialog.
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

	private JPWebDialog mWebDialog;

	/**
	* Connection Timeout(msec)
	*/
	static final int CONNECTION_TIMEOUT = 10 * 1000;
	
	/**
	 * Construct a JPWebDialogController object
	 */
	public JPWebDialogController() throws SDKException {
		MLog.v(TAG, "constructor of JPWebDialogController called");

		// The dialog exists from construction on, so registerResources and show have something to
		// act on before the first loadUrl.
		createWebDialog();
	}

	/**
	 * Load specified url in a newly created web dialog
	 * 
	 */
	@Override
	public void loadUrl(String url, LoadUrlOption opt) throws SDKException {
		if (mWebDialog != null && mWebDialog.isShowing())
			mWebDialog.dismiss();
		// If the constructor throws SDKException, createWebDialog logs it and mWebDialog keeps its
		// previous value.
		createWebDialog();

		if (opt == null) {
			// A default option is used so that JPWebDialog.loadUrl always applies settings instead
			// of keeping the client's old ones.
			opt = new LoadUrlOption();
		}
		
		LoginController.getInstance().setSDKCookies();
		mWebDialog.loadUrl(url, opt);
		
		MLog.v(TAG, "loading url:" + url);
	}

	/**
	 * Show Ralnevan dialog.
	 * 
	 */
	@Override
	public synchronized void show() throws SDKException {
		// A dialog that is already showing is dismissed and shown again, which sends a dismiss
		// event to native code each time.
		if (mWebDialog != null && mWebDialog.isShowing()) {
			mWebDialog.dismiss();
		}
		
		if (mWebDialog == null) {
			return;
		}
		
		LoginController.getInstance().setSDKCookies();
		mWebDialog.showDialog();
	}
	
	/**
	 * Dismiss Ralnevan dialog
	 * 
	 */
	@Override
	public synchronized void dismiss() {
		// The reference is cleared only when the dialog was showing; after that, show() does
		// nothing until loadUrl creates a new dialog.
		if (mWebDialog != null && mWebDialog.isShowing()) {
			mWebDialog.dismiss();
			mWebDialog = null;
		}
	}
	
	/**
	 * 0 means that no close-button image has been registered.
	 */
	int mCloseButtonResourceId = 0;
	@Override
	public void registerResources(int closeButton) {
		mCloseButtonResourceId = closeButton;
		mWebDialog.setCloseButton(mCloseButtonResourceId);
	}
	
	private void createWebDialog() {
		try {
			mWebDialog = new JPWebDialog(ActivityStorage.getInstance().getCurrent());
			// Touches outside the dialog do not close it; only the close button or a dismiss call
			// does.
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
        
        // Nothing happens unless the command carries a "url" parameter.
        if (urlBundle.containsKey("url")) {
           	String outUrl = urlBundle.getString("url");
            Uri uri = Uri.parse(outUrl);
          	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri); 
            
       		List<ResolveInfo> installAppList  = ActivityStorage.getInstance().getCurrent().getPackageManager().queryIntentActivities(intent, 0);
       		MLog.d(TAG, "installAppList" + installAppList);
       		List<String>packageNameList = new ArrayList<String>();
       		
       		for (ResolveInfo resolveInfo:installAppList) {
    			packageNameList.add(resolveInfo.activityInfo.packageName);
    		}
       		
       		// "packages" is a colon-separated list of preferred package names, checked in order.
       		String[] packages = null;
       		if (urlBundle.containsKey("packages")){
    			String packagesString = urlBundle.getString("packages");
    			if (packagesString!=null && packagesString.length()>0) {
    				packages = packagesString.split(":");
    			}
    		}
       		
            // 1-based index of the first installed package, 0 if none can handle the url
            int canlaunch = 0;
    		if (packages!=null){
    			for (int i = 0; i < packages.length; i++) {
    				MLog.d(TAG, "packageName=" + packages[i]);
    				
    				if (packageNameList.contains(packages[i])) {
    					canlaunch = i+1;
    					break;
    				}
    			}
    		} else {
    			if (packageNameList.size()>0) {
    				canlaunch = 1;
    			}
    		}
    		
    		String script = "javascript:can_launch(" + canlaunch + ");";
    		LoadUrlOption opt = new LoadUrlOption();
    		opt.showProgress = true;
    		opt.showWebView = false;
    		opt.checkTimeout = true;
    		opt.waitingForNgCommand = false;
    		// The script runs in the existing dialog, not through the controller's loadUrl, so the
    		// page is not recreated; the dialog is not shown, and progress and timeout are
    		// enabled.
    		mWebDialog.loadUrl(script, opt);
    		
    		MLog.v(TAG, "loading url:" + script);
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
          	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri); 
            
          	String appId = Platform.getInstance().getAppId();
            // A URL whose scheme is "ralnevan-jp-" plus the app id completes login with the
            // current user id and launches nothing.
            if (intent.getScheme().equals("ralnevan-jp-" + appId)) {
            	try {
					LoginController.getInstance().onLoginComplete(Platform.getInstance().getUserId());
				} catch (SDKException e) {
					e.printStackTrace();
				}
            	return;
            } else if (intent.getScheme().equals("ralnevan-jp")) {
            	uri = Uri.parse(outUrl + "&packageName=" + activity.getComponentName().getPackageName());
            	intent = new Intent(android.content.Intent.ACTION_VIEW, uri); 
            }
         	MLog.d(TAG, "handleNgcoreCommand out uri=" + uri);
         	MLog.d(TAG, "handleNgcoreCommand out intent=" + intent);
     		
     		List<ResolveInfo> installAppList  = activity.getPackageManager().queryIntentActivities(intent, 0);
     		MLog.d(TAG, "installAppList" + installAppList);
     		List<String>packageNameList = new ArrayList<String>();
     		
     		for (ResolveInfo resolveInfo:installAppList) {
     			packageNameList.add(resolveInfo.activityInfo.packageName);
     			
     			MLog.d(TAG, " packageNameList.add(" + resolveInfo.activityInfo.packageName);
     		}
     		
     		String[] packages = null;
     		if (urlBundle.containsKey("packages")){
    			String packagesString = urlBundle.getString("packages");
    			if (packagesString!=null && packagesString.length()>0) {
    				packages = packagesString.split(":");
    			}
    		}
    		
    		// Without a package list, the intent starts only if at least one installed app can
    		// handle it, and the system chooses which.
    		if (packages == null) {
    			if (packageNameList.size()>0) {
    				activity.startActivity(intent);
    			}
    			return;
    		}
    		
    		// Otherwise the first listed package that is installed is targeted explicitly; if none
    		// match, nothing is launched.
    		for (int i = 0; i < packages.length; i++) {
    			MLog.d(TAG, "startActivity packageName=" + packages[i]);
    				
    			if (packageNameList.contains(packages[i])) {
    				MLog.d(TAG, "startActivity packageName found");
    					
    				intent.setPackage(packages[i]);
    				activity.startActivity(intent);
    				return;
    			}
    		}
        }
	}
	
	@Override
	public void handleInAppBillingResponse(String url) {
        Bundle urlBundle = UrlUtils.parseUrl(url);
        
        MLog.d(TAG, "urlBundle=" + urlBundle);
        
        // A purchase starts only when "order_id" is present; the product, type and unit price are
        // passed on as read, possibly null.
        if (urlBundle.containsKey("order_id")) {
        	String orderId = urlBundle.getString("order_id");
        	String productId = urlBundle.getString("product_id");
        	String type = urlBundle.getString("type");
        	String unitPrice= urlBundle.getString("unit_price");
        	urlBundle.getString("location");
        	
        	Platform.getInstance().purchaseItem(orderId, productId, type, unitPrice, new Service.OnDialogComplete(){
				@Override
				public void onDismiss() {
					// When the purchase dialog closes, cookies are set again and the completion
					// page is loaded and shown, with no timeout, in whichever dialog is current at
					// that moment.
					if (mWebDialog !=null) {
						try {
							LoginController.getInstance().setSDKCookies();
							
							String done = ServerConfig.getInstance().getWebUrl() + "/_coin_vc_done";
							LoadUrlOption opt = new LoadUrlOption();
							opt.showWebView = true;
							opt.checkTimeout = false;
							mWebDialog.loadUrl(done,opt);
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
		// Passes the pause on to the current dialog, if there is one.
		if (mWebDialog != null) mWebDialog.onPause();
	}
	
}
