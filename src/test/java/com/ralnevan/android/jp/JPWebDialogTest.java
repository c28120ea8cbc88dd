package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.graphics.Rect;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.SocialStandIn;
import com.ralnevan.stubs.ShadowJNIProxy;
import com.ralnevan.stubs.StandInBrowser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

/** The JP balance button, the bank UI in the JP web dialog, and the JP confirm dialogs. */
@RunWith(RobolectricTestRunner.class)
public class JPWebDialogTest {

	@Test
	public void balanceButtonShowsTheBalanceAndItsBankDialogRefreshesItWhenClosed() throws Exception {
		// Clears cookies so a session from an earlier test is not reused by the login pages.
		CookieManager.getInstance().removeAllCookie();
		SampleHostActivity host = SampleHostStart.start("JP", "splash complete").get();
		String userId = JPLoginTest.loginThroughPages(host, "saburo");
		SocialStandIn.setBalance(userId, 120);

		// The button's bounds are 200 by 60; the JP region must give the JP button class.
		BalanceButton button = Service.getBalanceButton(new Rect(0, 0, 200, 60));
		assertTrue(button instanceof JPBalanceButton);
		Drawable placeholder = button.getBackground();
		ShadowLooper.idleMainLooper();
		// The button starts with a placeholder background; once the main looper has run, a new
		// drawable showing the balance replaces it.
		assertNotSame(placeholder, button.getBackground());

		button.performClick();
		// The open dialog is read from the controller's private field, as no getter is used.
		JPWebDialog dialog = ReflectionHelpers.getField(WebDialogController.getInstance(), "mWebDialog");
		assertTrue(dialog.isShowing());
		WebView page = ReflectionHelpers.getField(dialog, "mWebView");
		assertEquals(Collections.singletonList("http://" + ShadowJNIProxy.webHost() + "/_coin_hist"), StandInBrowser.run(page));

		// The page's commands go to the native side; links off the SDK's hosts go out through sp.<host>.
		StandInBrowser.go(page, "ngcore:///webview_api#command=can_execute_onetime_command");
		assertTrue(ShadowJNIProxy.calls.contains("WEBVIEW_DIALOG_ON_NG_COMMAND"));
		// The native answer comes back as a javascript URL naming the command, here with 1 as its
		// result.
		assertEquals("javascript: recv_can_execute_onetime_command(1)", org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl());
		StandInBrowser.go(page, "https://elsewhere.example/news");
		assertEquals("http://sp." + ShadowJNIProxy.webHost() + "/_sdk_out?url=https%3A%2F%2Felsewhere.example%2Fnews",
				org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl());

		// Coins bought in the bank show when its dialog is closed.
		SocialStandIn.setBalance(userId, 150);
		// Kept so the refresh after closing can be shown by a different drawable, not by the same
		// one redrawn.
		Drawable before = button.getBackground();
		LinearLayout closeBar = ReflectionHelpers.getField(dialog, "mCloseButtonSet");
		// The first child of the close bar is the close button.
		closeBar.getChildAt(0).performClick();
		// Runs the dismiss handling, which reports to the native side and fetches the new balance
		// of 150.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertTrue(ShadowJNIProxy.calls.contains("WEBVIEW_DIALOG_ON_DISMISS"));
		assertNotSame(before, button.getBackground());
	}

	@Test
	public void confirmDialogAnswersTheNativeSideOnce() throws Exception {
		SampleHostStart.start("JP", "splash complete");
		JSONObject show = new JSONObject().put("method", JNIProxy.NativeToJavaFunctions.SHOW_CONFIRM_YES_NO_DIALOG.ordinal())
				.put("title", "t").put("message", "m").put("yes_text", "yes").put("no_text", "no").put("delegate", "d1");
		JNIProxy.callJava(show.toString());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Cancelling after a button was pressed must not answer again, so exactly one "no" reaches
		// the native side.
		dialog.cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(1, Collections.frequency(ShadowJNIProxy.calls, "CONFIRM_DIALOG_ON_CLICK_NO"));
	}

	@Test
	public void twBalanceButtonIsTheCnOne() throws Exception {
		SampleHostStart.start("TW", "splash complete");
		// TW uses the CN button, and the balance image is as wide as the 200-pixel rectangle.
		assertTrue(Service.getBalanceButton(new Rect(0, 0, 200, 60)) instanceof CNBalanceButton);
		assertEquals(200, Service.getBalanceImage(new Rect(0, 0, 200, 60)).getWidth());
	}
}
