/*
 * Handles the region-specific platform work for CN and TW. It sets up in-app billing when
 * constructed, tears billing and location updates down in stop, and rebuilds billing in restart.
 * Purchases are allowed only after onBillingSupported has recorded a positive result in the shared
 * flags. Portal actions ask the user in a yes/no dialog first, and a yes opens a dashboard URL
 * through LaunchDashBoardItem.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.PurchaseController;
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
	 * The scheme follows the region: CN gets the ralnevan-cn scheme, every other region the
	 * ralnevan-tw scheme.
	 */
	final String PORTAL_URL_DASHBOARD = ((GlobalVAR.REGION == Ralnevan.Region.CN) ? "ralnevan-cn:///dashboard"
			: "ralnevan-tw:///dashboard");

	final String PORTAL_DOWNLOAD_URL = "/_ralnevan_portal_dl?_from=nativesdk";

	/**
	 * The handler, observer and service are replaced together on every initializeInAppBilling
	 * call, so stop always unregisters and unbinds the current set.
	 */
	private RalnevanPurchaseObserver mPurchaseObserver;
	private Handler mPurchaseHandler;
	private RalnevanBillingService mBillingService;
	/**
	 * True after initializeInAppBilling and false after stop; restart rebuilds billing only while
	 * it is false.
	 */
	private boolean mIsReady;

	/**
	 * Meaningful only once mCheckBillingSupported is true; it is reset to false on each
	 * initialization.
	 */
	private boolean mBillingSupported;
	/**
	 * Set only by onBillingSupported and never cleared here, so after a restart an earlier check
	 * still counts while mBillingSupported stays false until the next report.
	 */
	private boolean mCheckBillingSupported;

	/**
	 * Creates the platform and sets up in-app billing for the given activity.
	 * 
	 * @param activity
	 */
	public CNPlatform(Activity activity) {
		MLog.v(TAG, "constructor of CNPlatform called");
		this.initializeInAppBilling(activity);
	}

	@Override
	public void restart() {
		// The constructor's activity is not kept, so the rebuild uses whatever activity
		// ActivityStorage holds as current.
		if (this.mIsReady == false) {
			this.initializeInAppBilling(ActivityStorage.getInstance()
					.getCurrent());
		}
	}

	@Override
	public void stop() {
		// Clearing the flag first lets a later restart set billing up again.
		this.mIsReady = false;
		ResponseHandler.unregister(this.mPurchaseObserver);
		this.mBillingService.unbind();

		// Ralnevan should shut down all location updates
		ArrayList<LocationListener> listeners = LBS.getLocationListeners();

		if (listeners.size() != 0) {
			for (int i = 0; i < listeners.size(); i++) {
				// The LocationManager comes from the current activity, so stop needs a current
				// activity whenever LBS holds listeners.
				LocationManager locationManager = (LocationManager) ActivityStorage
						.getInstance().getCurrent()
						.getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(listeners.get(i));
			}
		}
	}

	private void initializeInAppBilling(Activity activity) {

		// The Handler is bound to the Looper of the calling thread, so initialization must run on
		// a thread that has one, such as the UI thread.
		this.mPurchaseHandler = new Handler();
		this.mPurchaseObserver = new RalnevanPurchaseObserver(activity,
				this.mPurchaseHandler);
		this.mBillingService = new RalnevanBillingService();
		this.mBillingService.setContext(activity);
		ResponseHandler.register(this.mPurchaseObserver);
		this.mIsReady = true;

		// reset billing support state
		this.mBillingSupported = false;

		// No check is started here for any other market code, so purchaseItem keeps showing the
		// checking dialog until onBillingSupported is called.
		if (Platform.getInstance().getMarketCode() == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET
				&& this.mBillingService.checkBillingSupported() == false) {
			MLog.e(TAG, "Cannot start checkBillingSupported.");
		}
	}

	@Override
	public void onBillingSupported(boolean supported) {

		this.mBillingSupported = supported;
		if (this.mBillingSupported)
			MLog.i(TAG, "Google in-app billing is supported.");
		else
			MLog.w(TAG,
					"Google in-app billing is not supported in this terminal.");

		// The flag is set only after the result is stored, so purchaseItem never sees the check as
		// done with a stale support value.
		this.mCheckBillingSupported = true;
	}

	@Override
	public void launchPortalApp(Service.OnDialogComplete onComplete) throws SDKException {

		MLog.d(TAG, "################launchPortalApp#####################");

		final String message = RalnevanResource.getInstance().getString(
				"mbga_CNPlatform_launchPortalApp");
		// The portal launch passes the server path itself as the dashboard URL, while
		// openUserProfile builds its own URL.
		final String url = GlobalVAR.API_SERVER_PATH;
		this.showPortalLaunchingDialog(message, url, onComplete);
	}

	@Override
	public void openUserProfile(String userId, Service.OnDialogComplete onComplete)
			throws SDKException {

		// create final url
		final String url = "" + GlobalVAR.API_SERVER + "/_u?u=" + userId;
		// The URL above adds userId without encoding; for a userId of 42 it is API_SERVER followed
		// by /_u?u=42.
		final String message = RalnevanResource.getInstance().getString(
				"mbga_CNPlatform_openUserProfile");
		this.showPortalLaunchingDialog(message, url, onComplete);

	}

	private void showPortalLaunchingDialog(final String message,
			final String url, final Service.OnDialogComplete onComplete)
			throws SDKException {

		// The portal dialogs have no title; only the message, yes and cancel labels come from
		// RalnevanResource.
		final String title = "";
		final String yes = RalnevanResource.getInstance().getString(
				"mbga_CNPlatform_Dialog_yes");
		final String cancel = RalnevanResource.getInstance().getString(
				"mbga_CNPlatform_Dialog_cancel");

		// Yes opens the URL from the current activity and does not call onComplete; No only
		// dismisses. An SDKException from showing the dialog reaches the caller.
		ConfirmDialogController.getInstance().showConfirmYesNoDialog(title,
				message, yes, cancel,
				new ConfirmDialogController.YesNoOnClickListener() {

					@Override
					public void onClickYes() {
						MLog.i(TAG, "start: launching portal app...");
						LaunchDashBoardItem.launchDashboardURL(ActivityStorage
								.getInstance().getCurrent(), ActivityStorage
								.getInstance().getCurrent()
								.getApplicationContext(), url, false);
					}

					@Override
					public void onClickNo() {
						MLog.i(TAG, "canceled: downloading portal app.");
						onComplete.onDismiss();
					}
				});

	}

	/**
	 * Unlike the launching dialog, Yes here dismisses the caller's callback before opening the
	 * download page.
	 */
	private void showPortalDownloadDialog(final String message,
			final Service.OnDialogComplete onComplete) throws SDKException {

		final String title = "";
		final String yes = RalnevanResource.getInstance().getString(
				"mbga_CNPlatform_Dialog_yes");
		final String cancel = RalnevanResource.getInstance().getString(
				"mbga_CNPlatform_Dialog_cancel");

		ConfirmDialogController.getInstance().showConfirmYesNoDialog(title,
				message, yes, cancel,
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
		String downloadPageURL = "http://ralnevan."
				+ ((GlobalVAR.REGION == Ralnevan.Region.CN) ? "cn" : "tw")
				+ "/_announceDownload";
		Intent download = new Intent(Intent.ACTION_VIEW,
				Uri.parse(downloadPageURL));
		ActivityStorage.getInstance().getCurrent().startActivity(download);
	}

	@Override
	public void purchaseItem(Ralnevan.MarketCode marketCode, String orderId,
			String productId, String type, String unitPrice,
			Service.OnDialogComplete onComplete) {

		// check billing service have checked supported.
		if (this.mCheckBillingSupported == true
				&& this.mBillingSupported == true) {
			PurchaseController.getInstance().requestPurchase(
					this.mBillingService, orderId, productId, type,
					unitPrice, onComplete);
		} else {
			if (this.mCheckBillingSupported == true)
				this.showDialogCannotPurchaseItem(onComplete);
			else
				this.showDialogCheckingBillingSupported(onComplete);
		}
	}

	private void showDialogCannotPurchaseItem(final Service.OnDialogComplete onComplete) {

		final String message = RalnevanResource.getInstance().getString(
				"mbga_CNPlatform_showDialogCannotPurchaseItem");
		final String title = "";
		final String okButton = RalnevanResource.getInstance().getString(
				"mbga_CNPlatform_Dialog_yes");

		// If the dialog cannot be shown, the catch still calls onDismiss, so a non-null callback
		// hears back either way.
		try {
			ConfirmDialogController.getInstance().showConfirmOkDialog(title,
					message, okButton,
					new ConfirmDialogController.ConfirmOnClickListener() {

						@Override
						public void onClick() {
							// invoke callback
							MLog.i(TAG, "confirmed:" + message);
							// A null onComplete is allowed in this dialog; the portal dialogs call
							// it without a check.
							if (onComplete != null) {
								MLog.w(TAG,
										"BillingService is not supported in this console.");
								onComplete.onDismiss();
							}

						}
					});
		} catch (SDKException e) {
			MLog.e(TAG, "showing confirm dialog error:", e);

			// notify the caller directly
			if (onComplete != null)
				onComplete.onDismiss();
		}
	}

	private void showDialogCheckingBillingSupported(
			final Service.OnDialogComplete onComplete) {

		final String message = RalnevanResource.getInstance().getString(
				"mbga_CNPlatform_showDialogCheckingBillingSupported");
		final String title = "";
		final String okButton = RalnevanResource.getInstance().getString(
				"mbga_CNPlatform_Dialog_yes");

		// Same pattern as the cannot-purchase dialog: the OK click or a failure to show the dialog
		// both end in onDismiss when a callback was given.
		try {
			ConfirmDialogController.getInstance().showConfirmOkDialog(title,
					message, okButton,
					new ConfirmDialogController.ConfirmOnClickListener() {

						@Override
						public void onClick() {
							// invoke callback
							MLog.i(TAG, "confirmed:" + message);
							if (onComplete != null) {
								MLog.w(TAG, "checkBillingSupported is running.");
								onComplete.onDismiss();
							}

						}
					});
		} catch (SDKException e) {
			MLog.e(TAG, "showing confirm dialog error:", e);

			// notify the caller directly
			if (onComplete != null)
				onComplete.onDismiss();
		}
	}
}
