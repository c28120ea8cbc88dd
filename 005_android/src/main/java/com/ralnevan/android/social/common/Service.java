package com.ralnevan.android.social.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.JNIProxy.SocialAPIs;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The Service controller provides access to services offered by the
 * SDK such as bank and dashboard.
 *
 */
public final class Service {
	/** The tag string. */
	private static final String TAG = "Service";

	/** The namespace. */
	private static final String NAMESPACE = "Social.Common.Service";

	/**
	 * Opens the User Profile for the specified User ID.
	 *
	 * @param userId
	 *            The userId to load
	 */
	public static void openUserProfile(String userId, OnDialogComplete onFinishedHandler) {
		// Opens the dashboard directly instead of sending a native request, so no request id is
		// created here.
		LaunchDashBoardItem.launchDashboardWithUserPage(Ralnevan.getCurrentActivity(), Ralnevan.getCurrentActivity(), userId);
	}

	/**
	 * Opens the friend picker window. The current user is prompted to select
	 * friends. The number of friends that the user can select is determined
	 * by the <code>maxFriendsToSelect</code> parameter.
	 *
	 * @param maxFriendsToSelect
	 *            The number of friends that the user will be allowed to
	 *            select in the picker.
	 */
	public static void openFriendPicker(int maxFriendsToSelect, OnFriendPickerComplete onFinishedHandler) {
		// The count is sent without any range check; zero or negative values go out as they are.
		int requestId = CallbackRegistry.getInstance().push(onFinishedHandler);
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("request_id", Integer.toString(requestId));
			jsonObj.put("namespace", NAMESPACE);
			jsonObj.put("method", SocialAPIs.COMMON_SERVICE_OPEN_FRIEND_PICKER.ordinal());
			jsonObj.put("max_friends", maxFriendsToSelect);

			MLog.v(TAG, "sending social api request:" + jsonObj.toString());
			JNIProxy.sendSocialAPIRequest(jsonObj.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * Opens the bank UI.
	 *
	 */
	public static void showBankUi(OnDialogComplete onFinishedHandler) {
		int requestId = CallbackRegistry.getInstance().push(onFinishedHandler);
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("request_id", Integer.toString(requestId));
			jsonObj.put("namespace", NAMESPACE);
			jsonObj.put("method", SocialAPIs.COMMON_SERVICE_SHOW_BANK_UI.ordinal());

			MLog.v(TAG, "sending social api request:" + jsonObj.toString());
			JNIProxy.sendSocialAPIRequest(jsonObj.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * Instantiates a BalanceButton and returns it.
	 *
	 * @param rect The BalanceButton size
	 */
	public static BalanceButton getBalanceButton(Rect rect) {
		// A null rect becomes an empty Rect with all four edges at 0.
		if (rect == null) {
			rect = new Rect();
		}
		BalanceButton button = null;
		Region region;
		// If the region cannot be read, null is returned, so callers must handle a null button.
		try {
			region = ServerConfig.getInstance().getRegion();
		} catch (SDKException e) {
			MLog.e(TAG, "getBalanceButton error:", e);
			return null;
		}

		// The button is built on the context from ActivityStorage, not on
		// Ralnevan.getCurrentActivity().
		Context context = ActivityStorage.getInstance().getCurrent();
		// JP uses JPBalanceButton; CN and TW both use CNBalanceButton.
		switch (region) {
		case JP:
			button = new JPBalanceButton(context);
			break;
		case CN:
			button = new CNBalanceButton(context);
			break;
		case TW: // intended fallthrough
			button = new CNBalanceButton(context);
		default:
			break;
		}
		// The button must be initialized with the rect before it is returned.
		button.initialize(rect);
		return button;
	}

	/**
	 * Returns a Bitmap which represents what a balance button would show for the current server configuration and the given rectangle size.
	 *
	 * @param rect The BalanceButton size
	 */
	public static Bitmap getBalanceImage(Rect rect) {
		// Same region lookup and button choice as getBalanceButton. The button is built only to
		// render its image and is not returned.
		if (rect == null) {
			rect = new Rect();
		}
		BalanceButton button = null;
		Region region;
		try {
			region = ServerConfig.getInstance().getRegion();
		} catch (SDKException e) {
			MLog.e(TAG, "getBalanceButton error:", e);
			return null;
		}

		Context context = ActivityStorage.getInstance().getCurrent();
		switch (region) {
		case JP:
			button = new JPBalanceButton(context);
			break;
		case CN:
			button = new CNBalanceButton(context);
			break;
		case TW: // intended fallthrough
			button = new CNBalanceButton(context);
		default:
			break;
		}
		button.initialize(rect);
		return button.getImage();
	}

	/**
	 * Launches the Portal application.
	 *
	 */
	public static void launchPortalApp(OnDialogComplete onFinishedHandler) {
		int requestId = CallbackRegistry.getInstance().push(onFinishedHandler);
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("request_id", Integer.toString(requestId));
			jsonObj.put("namespace", NAMESPACE);
			jsonObj.put("method", SocialAPIs.COMMON_SERVICE_LAUNCH_PORTAL_APP.ordinal());

			MLog.v(TAG, "sending social api request:" + jsonObj.toString());
			JNIProxy.sendSocialAPIRequest(jsonObj.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * A picker reports through three separate calls: friends picked, invitations sent, or
	 * dismissed. An empty list in either of the first two means nothing was chosen.
	 */
	public static interface OnFriendPickerComplete {

		/**
		 * Invoked when a resulting friend is picked out of the dialog
		 * @param object the resulting ArrayList of ids (if empty, nothing was
		 *  picked.)
		 */
		public void onPicked(ArrayList<String> object);

		/**
		 * Invoked when resulting friends were invited from the dialog
		 * @param object the resulting ArrayList of invited ids (if empty, nothing was
		 *  picked.)
		 */
		public void onInviteSent(ArrayList<String> object);

		/**
		 * Invoked when the modal was dismissed
		 */
		public void onDismiss();
	}

	/**
	 * Dialog-style calls report only their dismissal; no result value is passed back.
	 */
	public static interface OnDialogComplete {

		/**
		 * Invoked when the modal was dismissed
		 */
		public void onDismiss();

	}
}
