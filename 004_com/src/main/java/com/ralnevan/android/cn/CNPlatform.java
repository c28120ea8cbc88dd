/*
 * Provides the CN and TW regional platform behaviour: it sets up in-app billing when it is built,
 * tears it down in stop() along with location listeners, ads and tracking, and rebuilds it in
 * restart() if needed. Purchases go to PurchaseController only after onBillingSupported has
 * reported support. Before that report, or when support is denied, a one-button dialog is shown
 * and then the caller's onDismiss runs. Portal and profile requests show a yes/no dialog that
 * opens the URL through LaunchDashBoardItem. Billing state is shared through mIsReady,
 * mBillingSupported and mCheckBillingSupported.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;

import com.sydelix.advertise.RalnevanAdvertise;
import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.RalnevanPurchaseObserver;
import com.ralnevan.android.iab.ResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.cn.LBS;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

public class CNPlatform implements Platform.Regional {

	private static final String TAG = "CNPlatform";

	/**
	 * Billing is built right away with the given activity, so mIsReady is true once construction
	 * returns.
	 */
	public CNPlatform(Activity activity) {
		MLog.v(TAG, "constructor of CNPlatform called");
		initializeInAppBilling(activity);
	}

	/**
	 * Instance field initializers run before the constructor body, so this value is fixed from
	 * GlobalVAR.REGION at construction time; any region other than CN, including a null REGION,
	 * selects the tw scheme.
	 */
	final String PORTAL_URL_DASHBOARD = (GlobalVAR.REGION == Ralnevan.Region.CN)? "ralnevan-cn:///dashboard"
				: "ralnevan-tw:///dashboard";
	final String PORTAL_DOWNLOAD_URL = "/_ralnevan_portal_dl?_from=nativesdk";
	
	private boolean mIsReady;

    private RalnevanBillingService mBillingService;
    private RalnevanPurchaseObserver mPurchaseObserver;
    private Handler mPurchaseHandler;

    private boolean mBillingSupported;
    private boolean mCheckBillingSupported;

	@Override
	public void restart() {
		// Rebuilds billing only after stop() has cleared mIsReady. It uses the activity currently
		// held by ActivityStorage, not the one passed to the constructor.
		if (!mIsReady) {
			// Billing was stopped, so set it up again.
			initializeInAppBilling(ActivityStorage.getInstance().getCurrent());
		}
	}
	
	@Override
	public void stop() {
		// The flag is cleared first so that the next restart() knows it must rebuild the observer
		// and service.
		mIsReady = false;
		// Free the resources of the observer.
		ResponseHandler.unregister(mPurchaseObserver);
		// Terminate the billing service.
		mBillingService.unbind();
		
		// clear geo location listener while stop
		ArrayList<LocationListener> locationListeners = LBS.getLocationListeners();
		// Each listener from LBS is removed from the system LocationManager of the current
		// activity; an empty list skips the loop, and the list itself is not cleared here.
		if (locationListeners.size() != 0) {
			for (int i = 0; i < locationListeners.size(); ++i) {
				LocationManager locationManager = (LocationManager)ActivityStorage.getInstance()
						.getCurrent().getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(locationListeners.get(i));
			}
		}
		RalnevanAdvertise.getInstance().doClear();
		TrackingReceiver.clear();
	}

	/**
	 * Handler() with no arguments binds to the Looper of the calling thread, so this must run on a
	 * thread that has one, such as the UI thread.
	 */
	private void initializeInAppBilling(Activity activity) {
		// 1. Create purchase observer.
		// 2. Create billing service.
		// 3. Register the purchase observer for asynchronous messages from Google.
		mPurchaseHandler = new Handler();
        mPurchaseObserver = new RalnevanPurchaseObserver(activity, mPurchaseHandler);
        mBillingService = new RalnevanBillingService();
        mBillingService.setContext(activity);
        ResponseHandler.register(mPurchaseObserver);
        
        mIsReady = true;
		
		// Support counts as false until onBillingSupported delivers the result of the check.
		mBillingSupported = false;
		
        // A support check is started only for the GOOGLE_ANDROID_MARKET market code. For other
        // codes nothing here calls onBillingSupported, so purchaseItem keeps showing the checking
        // dialog unless that callback arrives from elsewhere.
        if(Platform.getInstance().getMarketCode() == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
        	if(!mBillingService.checkBillingSupported()) {
				MLog.e(TAG, "Cannot start checkBillingSupported.");
			}
		}
	}
	
	@Override
	public void onBillingSupported(boolean supported) {
		// mCheckBillingSupported is set after the result is stored, and purchaseItem reads both
		// flags together to pick its case.
		mBillingSupported = supported;
		
		if(mBillingSupported) {
			MLog.i(TAG, "Google in-app billing is supported.");
		} else {
			MLog.w(TAG, "Google in-app billing is not supported in this terminal.");
		}
		
		// checked the billing supported, so it is turned on.
		mCheckBillingSupported = true;
	}

	@Override
	public void launchPortalApp(final Service.OnDialogComplete onComplete) throws SDKException {
		MLog.d(TAG, "################launchPortalApp#####################");
		//informing ...
		String message = RalnevanResource.getInstance().getString("mbga_CNPlatform_launchPortalApp");
		// API_SERVER_PATH is filled in by GlobalVAR.initServerVariable, which must have run before
		// this.
		String url = GlobalVAR.API_SERVER_PATH;
		showPortalLaunchingDialog(message, url, onComplete);
	}
	
	@Override
	public void openUserProfile(String userId, final Service.OnDialogComplete onComplete) throws SDKException {

		String username = userId;
		// The user id is appended as is, without URL encoding. For example, userId "42" gives
		// API_SERVER followed by "/_u?u=42".
		String url = GlobalVAR.API_SERVER + "/_u?u="+username;
		String message = RalnevanResource.getInstance().getString("mbga_CNPlatform_openUserProfile");
		showPortalLaunchingDialog(message, url, onComplete);
	}
	
	/**
	 * Only the No button calls onComplete.onDismiss. After Yes, the dashboard URL is launched and
	 * the callback is never invoked.
	 */
	private void showPortalLaunchingDialog(String message, final String url, final Service.OnDialogComplete onComplete) throws SDKException {		
		String title = "";
		String yesButton = RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes");
		String noButton =  RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel");
		
		ConfirmDialogController.getInstance().showConfirmYesNoDialog( 
				title, message, yesButton, noButton, 
				new ConfirmDialogController.YesNoOnClickListener() {

					@Override
					public void onClickYes() {
						MLog.i(TAG, "start: launching portal app...");
						LaunchDashBoardItem.launchDashboardURL(
								ActivityStorage.getInstance().getCurrent(), 
								ActivityStorage.getInstance().getCurrent().getApplicationContext(), 
								url, 
								false);
					}

					@Override
					public void onClickNo() {
						MLog.i(TAG, "canceled: downloading portal app.");
						onComplete.onDismiss();
					}
			
		});
	}
	
	/**
	 * Both buttons call onComplete.onDismiss. On Yes the callback runs before the download page is
	 * opened.
	 */
	private void showPortalDownloadDialog(String message, final Service.OnDialogComplete onComplete) throws SDKException {		
		String title = "";
		String yesButton = RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes");
		String noButton =  RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel");
		
		ConfirmDialogController.getInstance().showConfirmYesNoDialog( 
				title, message, yesButton, noButton, 
				new ConfirmDialogController.YesNoOnClickListener() {

					@Override
					public void onClickYes() {
						MLog.i(TAG, "starting to download portal app.");
						onComplete.onDismiss();
						downloadPortalApp();						
					}

					@Override
					public void onClickNo() {
						MLog.i(TAG, "canceled: downloading portal app.");
						onComplete.onDismiss();
					}
			
		});
	}

	
	private void downloadPortalApp() {
		// The host suffix is "cn" when REGION is CN and "tw" for any other value.
		String url = "http://ralnevan." + ((GlobalVAR.REGION == Ralnevan.Region.CN)? "cn":"tw") + "/_announceDownload";
		
		// startActivity throws ActivityNotFoundException if no installed app handles ACTION_VIEW
		// for this URL.
		Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ActivityStorage.getInstance().getCurrent().startActivity(browseIntent);
	}
	
	@Override
	public void purchaseItem(Ralnevan.MarketCode marketCode, String orderId, String productId, String type, String unitPrice,
			final Service.OnDialogComplete onComplete) {
		// There are three cases: support was checked and granted, so the request is forwarded;
		// checked and denied, so a cannot-purchase dialog is shown; not yet checked, so a checking
		// dialog is shown. After a restart, mBillingSupported is false again while
		// mCheckBillingSupported keeps its earlier true value, so the cannot-purchase dialog
		// appears until a fresh callback arrives.
		if(mCheckBillingSupported && mBillingSupported) {
			PurchaseController.getInstance().requestPurchase(mBillingService, orderId, productId, type, unitPrice, onComplete);
		} else if(mCheckBillingSupported) {
			showDialogCannotPurchaseItem(onComplete);
		} else {
			showDialogCheckingBillingSupported(onComplete);
		}
	}
	
	/**
	 * onComplete may be null. When it is not, onDismiss runs either when OK is pressed or when the
	 * dialog cannot be shown, so the caller is released in both cases.
	 */
	private void showDialogCannotPurchaseItem(final Service.OnDialogComplete onComplete) {
		// 1. get a message and a title.
		// 2. show a confirm dialog.
		// 3. a user clicks a "YES" button.
		String message = RalnevanResource.getInstance().getString("mbga_CNPlatform_showDialogCannotPurchaseItem");
		String title = "";
		String yesButton = RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes");
		
		try {
			ConfirmDialogController.getInstance().showConfirmOkDialog(title, message, yesButton, 
					new ConfirmDialogController.ConfirmOnClickListener() {
						@Override
						public void onClick() {
							// 4. finishes a statement.
							MLog.i(TAG, new StringBuilder().append("confirmed:").append(message).toString());
							
							if(onComplete != null) {
								MLog.w(TAG, "BillingService is not supported in this console.");
								onComplete.onDismiss();
							}
						}
			});
		} catch (SDKException e) {
			MLog.e(TAG, "showing confirm dialog error:", e);
			if(onComplete != null) {
				onComplete.onDismiss();
			}
		}
	}
	
	/**
	 * This follows the same pattern as the cannot-purchase dialog, but the message says the
	 * support check is still running.
	 */
	private void showDialogCheckingBillingSupported(final Service.OnDialogComplete onComplete) {
		// 1. get a message and a title.
		// 2. show a confirm dialog.
		// 3. a user clicks a "YES" button.
		String message = RalnevanResource.getInstance().getString("mbga_CNPlatform_showDialogCheckingBillingSupported");
		String title = "";
		String yesButton = RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes");
		
		try {
			ConfirmDialogController.getInstance().showConfirmOkDialog(title, message, yesButton, 
					new ConfirmDialogController.ConfirmOnClickListener() {
						@Override
						public void onClick() {
							MLog.i(TAG, new StringBuilder().append("confirmed:").append(message).toString());
							
							if(onComplete != null) {
								MLog.w(TAG, "checkBillingSupported is running.");
								onComplete.onDismiss();
							}
						}
			});
		} catch (SDKException e) {
			MLog.e(TAG, "showing confirm dialog error:", e);
			if(onComplete != null) {
				onComplete.onDismiss();
			}
		}
	}

}
