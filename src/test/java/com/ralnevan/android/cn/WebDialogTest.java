/*
 * Tests, under Robolectric, the web dialog that the native side drives through JNIProxy, and the
 * confirm dialogs it asks for through JSON passed to JNIProxy.callJava. Each test first starts the
 * sample host as logged in. It then calls the native entry points and checks the dialog's state
 * and the newest entry in ShadowJNIProxy.calls, which is the callback Java sent back to native.
 * The main looper is idled after a dismiss or a cancel, so queued main-thread work runs before the
 * calls list is read.
 */
package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.ShadowJNIProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The native-driven web dialog and the confirm dialogs that the native side asks for. */
@RunWith(RobolectricTestRunner.class)
public class WebDialogTest {

	/**
	 * Searches the view tree depth first and returns the first WebView found, so the test does not
	 * depend on the dialog's layout. It returns null when no WebView is present. For example, a
	 * decor view that holds a FrameLayout holding the WebView yields the WebView on the second
	 * level of recursion.
	 */
	private static WebView webViewOf(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webViewOf(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the last entry that ShadowJNIProxy recorded. If nothing has reached native yet,
	 * get(-1) throws IndexOutOfBoundsException.
	 */
	private static String lastNativeCall() {
		return ShadowJNIProxy.calls.get(ShadowJNIProxy.calls.size() - 1);
	}

	@Test
	public void theNativeSideLoadsShowsAndDismissesTheDialogAndHearsItsCommands() throws Exception {
		SampleHostStart.start("CN", "login complete");
		JNIProxy.loadUrlWebviewDialog("http://sandbox-ralnevan-cn.example/_coin_store");
		JNIProxy.showWebviewDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CNWebDialog);
		assertTrue(dialog.isShowing());
		WebView web = webViewOf(dialog.getWindow().getDecorView());
		assertEquals("http://sandbox-ralnevan-cn.example/_coin_store", shadowOf(web).getLastLoadedUrl());

		// The ngcore-scheme URL must be intercepted, which means shouldOverrideUrlLoading returns
		// true, and it must be forwarded to native as a command rather than loaded.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ngcore:///item_bought#item=7"));
		assertEquals("WEBVIEW_DIALOG_ON_NG_COMMAND", lastNativeCall());

		JNIProxy.dismissWebviewDialog();
		// The dismiss callback is only recorded once the main looper has run, so the looper is
		// idled before checking isShowing and the calls list.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("WEBVIEW_DIALOG_ON_DISMISS", lastNativeCall());

		// Shown again without a page, nothing shows; a new page closes the dialog that shows.
		JNIProxy.showWebviewDialog();
		JNIProxy.loadUrlWebviewDialog("http://sandbox-ralnevan-cn.example/_coin_store");
		JNIProxy.showWebviewDialog();
		Dialog first = ShadowDialog.getLatestDialog();
		JNIProxy.loadUrlWebviewDialog("http://sandbox-ralnevan-cn.example/_coin_store");
		assertFalse(first.isShowing());
	}

	/**
	 * Builds the message the native side would send. "method" carries the enum's ordinal, so
	 * reordering NativeToJavaFunctions changes the number that is sent. The varargs alternate key
	 * and value: ("title", "Notice") adds title=Notice. An odd count makes keysAndValues[i + 1]
	 * throw ArrayIndexOutOfBoundsException.
	 */
	private static void fromNative(JNIProxy.NativeToJavaFunctions function, String... keysAndValues) throws Exception {
		JSONObject json = new JSONObject().put("method", function.ordinal()).put("delegate", "0x7f01");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		JNIProxy.callJava(json.toString());
	}

	@Test
	public void confirmDialogsAnswerTheNativeSideOnceAndCountACancelAsNo() throws Exception {
		SampleHostStart.start("CN", "login complete");
		fromNative(JNIProxy.NativeToJavaFunctions.SHOW_CONFIRM_DIALOG, "title", "Notice", "message", "Saved", "ok_text", "OK");
		AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(ok).getMessage().toString());
		ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A second click on the same button must not report again, so exactly one
		// CONFIRM_DIALOG_ON_CLICK_OK is counted.
		ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowJNIProxy.calls.stream().filter("CONFIRM_DIALOG_ON_CLICK_OK"::equals).count());
		fromNative(JNIProxy.NativeToJavaFunctions.SHOW_CONFIRM_DIALOG, "title", "Notice", "message", "Saved", "ok_text", "OK");
		// Cancelling the single-button dialog counts as OK, which raises the count from 1 to 2.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowJNIProxy.calls.stream().filter("CONFIRM_DIALOG_ON_CLICK_OK"::equals).count());

		fromNative(JNIProxy.NativeToJavaFunctions.SHOW_CONFIRM_YES_NO_DIALOG, "title", "Buy", "message", "Buy 10 coins?",
				"yes_text", "Yes", "no_text", "No");
		AlertDialog yesNo = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling a yes/no dialog is reported to native as a NO click.
		yesNo.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CONFIRM_DIALOG_ON_CLICK_NO", lastNativeCall());
	}
}
