package com.ralnevan.android.cn.widget;

import android.content.Intent;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.utils.MLog;

/**
 * Share (invite) support of the CN menu bar and pages: the channels and the popup page that the menu
 * list names, and the share itself.
 */
public class SharedUtil {

	private static final String TAG = "SharedUtil";

	/** Path, under the API server, of the page that counts a share; its parameters follow. */
	public static final String SHARE_ANALYSE_URL = "/_share_analyse?";

	/** The share channels of the menu list ("share_channel"). */
	public static String ShareJSONStr;

	/** The invite popup page of the menu list ("invite_pop_url"). */
	public static String SharePopUpURL;

	private static final SharedUtil instance = new SharedUtil();

	public static SharedUtil getInstance() {
		return instance;
	}

	/** Lets the user share the invite link through the apps of the device. */
	public void share(String channelsJson, String redirectUrl) {
		// channelsJson is only logged; the chooser offers every app that accepts plain text.
		MLog.d(TAG, "share channels=" + channelsJson + " url=" + redirectUrl);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, redirectUrl);
		// Needs a current activity in ActivityStorage; the url is the whole shared text.
		ActivityStorage.getInstance().getCurrent().startActivity(Intent.createChooser(send, null));
	}
}
