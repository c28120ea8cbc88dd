/*
 * Connects the host app to in-app billing and to an external portal app through confirmation
 * dialogs. Creating the object binds a billing service, registers a purchase observer and starts a
 * throttled check of billing support. The check's result comes back through onBillingSupported and
 * sets two flags that purchaseItem reads to choose between buying and showing a notice. The portal
 * methods build a custom-scheme deep link and ask the package manager whether any activity handles
 * it, then offer to open it or to download the app from a web URL. stop() releases the billing
 * objects, and restart() rebuilds them only after that.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.RalnevanPurchaseObserver;
import com.ralnevan.android.iab.ResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class JPPlatform implements Platform.Regional {

	private static final String TAG = "JPPlatform";

	/**
	 * Billing is bound at once with the given activity; the first support check always runs
	 * because the last-check time starts at 0.
	 */
	public JPPlatform(Activity activity) {
		MLog.v(TAG, "constructor of JPPlatform called");
		initializeInAppBilling(activity);
	}

	/**
	 * inAppBillingが停止している場合は再初期化する
	 */
	@Override
	public void restart() {
		// Rebuilds only after stop() has cleared the flag, and it uses whichever activity is
		// current now, not the one passed to the constructor.
		if (mIsReady == false) {
			initializeInAppBilling(ActivityStorage.getInstance().getCurrent());
		}
	}

	/**
	 * inAppBillingのServiceの後片付けを行う
	 */
	@Override
	public void stop() {
		// The flag is cleared first so that a later restart() knows the billing objects must be
		// rebuilt.
		mIsReady = false;
		ResponseHandler.unregister(mPurchaseObserver);
		mBillingService.unbind();
	}

	private boolean mIsReady;

	/**
	 * Each call creates a new handler, observer and service and overwrites the fields, while only
	 * stop() unregisters and unbinds them. The observer is registered before the support check is
	 * kicked.
	 */
	private void initializeInAppBilling(Activity activity) {
		// handler /////////////////////////////////////
		mPurchaseHandler = new Handler();

		// observer
		mPurchaseObserver = new RalnevanPurchaseObserver(activity, mPurchaseHandler);

		// billing service
		mBillingService = new RalnevanBillingService();
		mBillingService.setContext(activity);

		// register observer
		ResponseHandler.register(mPurchaseObserver);

		mIsReady = true;

		// asynchronously
		kickCheckBillingSupported();
	}

	/**
	 * A value of 0 means no check has run yet, so the first kick always passes the throttle.
	 */
	private long mLastCheckingBillingSupported = 0;

	private void kickCheckBillingSupported() {
		long nowMillis = System.currentTimeMillis();
		// Allows at most one check per 10 seconds. For example, a check at t=0 followed by a call
		// at 5000 ms is skipped, and so is a call at exactly 10000 ms (0 < 0 is false), but a call
		// at 10001 ms runs.
		if (mLastCheckingBillingSupported < (nowMillis - 10 * 1000)) {
			mLastCheckingBillingSupported = nowMillis;
			MLog.d(TAG, "kicking checkBillingSupported.");
			// start checking.
			mCheckBillingSupported = false;
			mBillingSupported = false;
			// For any other market code no request is sent, so both flags stay false and
			// purchaseItem keeps showing the try-again-later dialog.
			if (Platform.getInstance().getMarketCode() == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
				// A false return is only logged, and the flags stay false.
				if (!mBillingService.checkBillingSupported()) {
					MLog.e(TAG, "Cannot start checkBillingSupported.");
				}
			}
		} else {
			// skip checking
			MLog.d(TAG, "skip checkBillingSupported at this time.");
		}
	}

	private RalnevanBillingService mBillingService;

	private RalnevanPurchaseObserver mPurchaseObserver; // observer

	private Handler mPurchaseHandler; // handler

	private boolean mBillingSupported; // is in-app billing supported?

	private boolean mCheckBillingSupported; // has the check finished?

	@Override
	public void onBillingSupported(boolean supported) {
		mBillingSupported = supported;
		if (mBillingSupported) {
			MLog.i(TAG, "Google in-app billing is supported.");
		} else {
			MLog.w(TAG, "Google in-app billing is not supported in this terminal.");
		}
		// update flag
		mCheckBillingSupported = true;
	}

	/**
	 * The dashboard link carries the real target in its url parameter. The download path already
	 * has a query string, so downloadPortalApp appends its parameters with "&".
	 */
	static final String PORTAL_URL_DASHBOARD = "ralnevan-jp:///dashboard";
	static final String PORTAL_DOWNLOAD_URL = "/_ralnevan_portal_dl?_from=nativesdk";

	/**
	 * In sandbox mode only a notice is shown. Otherwise the web root, with a trailing slash,
	 * becomes the target.
	 */
	@Override
	public void launchPortalApp(final Service.OnDialogComplete onComplete) throws SDKException {
		// Sandboxモードの場合はダイアログを表示して終了
		if (ServerConfig.getInstance().getServerMode() == Ralnevan.ServerMode.SANDBOX) {
			String sorryMessage = "この機能はSandbox上では確認できません";
			showSandBoxNotifyMessage(sorryMessage, onComplete);
			return;
		}

		// get web url and append "/".
		String webUrl = ServerConfig.getInstance().getWebUrl() + "/";

		String downloadMessage = "モバゲーアプリをダウンロードしますか？";
		String openMessage = "モバゲーアプリを開きます。";

		launchPortalAppWithUrl(webUrl, downloadMessage, openMessage, onComplete);
	}

	/**
	 * The userId is appended unencoded to the profile path; the whole URL is percent-encoded later
	 * as a single value.
	 */
	@Override
	public void openUserProfile(final String userId, final Service.OnDialogComplete onComplete) throws SDKException {
		// Sandboxモードの場合はダイアログを表示して終了
		if (ServerConfig.getInstance().getServerMode() == Ralnevan.ServerMode.SANDBOX) {
			String sorryMessage = "この機能はSandbox上では確認できません";
			showSandBoxNotifyMessage(sorryMessage, onComplete);
			return;
		}

		// get web url and append the profile path.
		String webUrl = ServerConfig.getInstance().getWebUrl() + "/_u?u=" + userId;

		String downloadMessage = "プロフィールページを開くにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？";
		String openMessage = "モバゲーアプリでプロフィールページを開きます。";

		launchPortalAppWithUrl(webUrl, downloadMessage, openMessage, onComplete);
	}

	/**
	 * Opens the open dialog when an activity matches the deep link and the download dialog when
	 * none does; onComplete is handed down to whichever dialog is shown.
	 */
	private void launchPortalAppWithUrl(String targetUrl, String downloadMessage, String openMessage, final Service.OnDialogComplete onComplete) throws SDKException {
		String encodedTargetUrl;
		try {
			// Characters such as ":", "/", "?" and "=" become %XX escapes, so the whole target
			// survives as one url parameter of the dashboard link.
			encodedTargetUrl = URLEncoder.encode(targetUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Returns without showing any dialog and without calling onComplete.
			return;
		}

		// dashboard URL with the encoded target as the url parameter
		final String portalHomeUrl = PORTAL_URL_DASHBOARD + "?url=" + encodedTargetUrl;

		// intent
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(portalHomeUrl));

		// try to query it to launch
		PackageManager packageManager = ActivityStorage.getInstance().getCurrent().getPackageManager();
		// Flags 0 asks for every activity whose intent filter matches the ralnevan-jp link.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

		// No activity handles the ralnevan-jp scheme, so the app is taken as not installed and a
		// download is offered instead.
		if (activities.isEmpty()) {
			showPortalDownloadDialog(downloadMessage, onComplete);
		} else {
			showPortalLaunchingDialog(openMessage, downloadMessage, intent, onComplete);
		}
	}

	/**
	 * Yes sends the deep-link intent, and No only dismisses.
	 */
	private void showPortalLaunchingDialog(final String openMessage, final String downloadMessage, final Intent intent, final Service.OnDialogComplete onComplete) throws SDKException {
		// ポータルアプリを開くかを確認するダイアログを表示
		String title = "";
		String yes = "OK";
		String no = "キャンセル";
		String message = openMessage;
		ConfirmDialogController.getInstance().showConfirmYesNoDialog(title, message, yes, no, new ConfirmDialogController.YesNoOnClickListener() {

			@Override
			public void onClickYes() {
				MLog.i(TAG, "start: launching portal app...");
				// OKを押した場合はIntentを送信してポータルを開く
				try {
					// intent trial
					ActivityStorage.getInstance().getCurrent().startActivity(intent);
					// onComplete is dismissed only after startActivity returns without an
					// exception.
					onComplete.onDismiss();
				} catch (ActivityNotFoundException e) {
					// If no activity takes the intent when it is sent, the download dialog is
					// offered instead. If that dialog also fails, onComplete is still dismissed.
					try {
						showPortalDownloadDialog(downloadMessage, onComplete);
					} catch (SDKException e2) {
						e2.printStackTrace();
						onComplete.onDismiss();
					}
				}
			}

			@Override
			public void onClickNo() {
				MLog.i(TAG, "canceled: downloading portal app.");
				onComplete.onDismiss();
			}
		});
	}

	private void showPortalDownloadDialog(final String downloadMessage, final Service.OnDialogComplete onComplete) throws SDKException {
		// ポータルアプリがない場合はポータルアプリをダウンロードするかを確認するダイアログを表示
		String title = "";
		String yes = "OK";
		String no = "キャンセル";
		String message = downloadMessage;
		ConfirmDialogController.getInstance().showConfirmYesNoDialog(title, message, yes, no, new ConfirmDialogController.YesNoOnClickListener() {

			@Override
			public void onClickYes() {
				MLog.i(TAG, "starting to download portal app.");
				// The caller is dismissed first, and then the browser intent is sent.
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

	/**
	 * The SDKException declared here is caught inside, so callers never get it; when the dialog
	 * fails, onComplete is not called.
	 */
	private void showSandBoxNotifyMessage(String message, final Service.OnDialogComplete onComplete) throws SDKException {

		String title = "";
		String ok = "OK";

		try {
			ConfirmDialogController.getInstance().showConfirmOkDialog(title, message, ok, new ConfirmDialogController.ConfirmOnClickListener() {
				@Override
				public void onClick() {
					onComplete.onDismiss();
				}
			});
		} catch (SDKException e) {
			MLog.e(TAG, "showing confirm dialog error:", e);
		}
	}

	private void downloadPortalApp() {
		String market = "";
		String downloadUrl = "";

		try {
			Ralnevan.MarketCode marketCode = Platform.getInstance().getMarketCode();
			// The Google market maps to "amkt", and every other market code maps to the other
			// value.
			if (marketCode == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
				market = "amkt";
			} else {
				market = "dena";
			}

			// The user and app IDs go into the query string without URL encoding.
			String userId = Platform.getInstance().getUserId();

			String appId = Platform.getInstance().getAppId();

			// download URL
			downloadUrl = ServerConfig.getInstance().getWebUrl() + PORTAL_DOWNLOAD_URL + "&via_game_id=" + appId + "&user_id=" + userId + "&market=" + market;
		} catch (SDKException e) {
			e.printStackTrace();
			// Any SDKException while reading the market, user or app leaves the URL unbuilt, and
			// nothing is launched.
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
		ActivityStorage.getInstance().getCurrent().startActivity(intent);
	}

	/**
	 * A purchase is requested only when the check has finished and reported support. A finished
	 * check that reported no support shows the cannot-purchase dialog, and an unfinished check
	 * shows the try-again dialog.
	 */
	@Override
	public void purchaseItem(final Ralnevan.MarketCode marketCode, final String orderId, final String productId, final String type, final String unitPrice, final Service.OnDialogComplete onComplete) {

		if (mCheckBillingSupported && mBillingSupported) {
			PurchaseController.getInstance().requestPurchase(mBillingService, orderId, productId, type, unitPrice, onComplete);
		} else {
			if (mCheckBillingSupported) {
				showDialogCannotPurchaseItem(onComplete);
			} else {
				showDialogCheckingBillingSupported(onComplete);
			}
		}
	}

	private void showDialogCannotPurchaseItem(final Service.OnDialogComplete onComplete) {

		// Starts a new check (subject to the 10-second throttle). Because the flags reset, the
		// next purchaseItem shows the try-again dialog until onBillingSupported answers again.
		kickCheckBillingSupported();

		String message = "この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。";
		String title = "";
		String ok = "OK";

		try {
			ConfirmDialogController.getInstance().showConfirmOkDialog(title, message, ok, new ConfirmDialogController.ConfirmOnClickListener() {
				@Override
				public void onClick() {
					MLog.i(TAG, "confirmed:" + message);
					// onComplete may be null on this path; a null listener is simply skipped.
					if (null != onComplete) {
						MLog.w(TAG, "BillingService is not supported in this console.");
						onComplete.onDismiss();
					}
				}
			});
		} catch (SDKException e) {
			MLog.e(TAG, "showing confirm dialog error:", e);
			if (null != onComplete) {
				onComplete.onDismiss();
			}
		}
	}

	/**
	 * Shown while the support check has not yet finished or, for non-Google markets, was never
	 * sent.
	 */
	private void showDialogCheckingBillingSupported(final Service.OnDialogComplete onComplete) {
		String message = "購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。";
		String title = "";
		String ok = "OK";

		try {
			ConfirmDialogController.getInstance().showConfirmOkDialog(title, message, ok, new ConfirmDialogController.ConfirmOnClickListener() {
				@Override
				public void onClick() {
					MLog.i(TAG, "confirmed:" + message);
					if (null != onComplete) {
						MLog.w(TAG, "checkBillingSupported is running.");
						onComplete.onDismiss();
					}
				}
			});
		} catch (SDKException e) {
			MLog.e(TAG, "showing confirm dialog error:", e);
			if (null != onComplete) {
				onComplete.onDismiss();
			}
		}
	}
}
