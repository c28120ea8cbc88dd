package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.SdkServer;
import com.ralnevan.stubs.ShadowJNIProxy;
import com.ralnevan.stubs.StandInServer;
import com.ralnevan.stubs.StandInBrowser;
import com.sydelix.account.http.RalnevanHttpApiImpl;
import com.sydelix.account.model.RegisterRequest;
import com.sydelix.account.model.RegisterResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The CN login controller: its hidden WebView's pages (loaded by StandInBrowser), the token timer, SSO and logout. */
@RunWith(RobolectricTestRunner.class)
public class CNLoginControllerTest {

	@After
	public void restoreTokenLifetime() {
		// Restores the one-hour lifetime so a shortened one cannot leak into later tests.
		SdkServer.accessTokenLifetimeSeconds = 3600;
	}

	/** The controller's hidden login WebView. */
	public static WebView loginWebView() throws Exception {
		// Reads the private mLoginProcess and then its mWebView; renaming either field breaks
		// every test using this helper.
		Field process = CNLoginController.class.getDeclaredField("mLoginProcess");
		process.setAccessible(true);
		Field view = CNLoginProcess.class.getDeclaredField("mWebView");
		view.setAccessible(true);
		return (WebView) view.get(process.get(LoginController.getInstance()));
	}

	private static String token() throws Exception {
		return LoginController.getInstance().getCredentials().getToken();
	}

	private static String lastReport(ActivityController<SampleHostActivity> host) {
		List<String> reported = host.get().reported;
		// The newest report, which shows the login outcome after each step.
		return reported.get(reported.size() - 1);
	}

	private static RegisterResponse registerOtherUser() throws Exception {
		RegisterRequest request = new RegisterRequest();
		// Registers a second user through the account API; the SSO tests log that user in.
		request.setNickNmae("other");
		return RalnevanHttpApiImpl.createHttpApi().register(request);
	}

	@Test
	public void resumeRenewsTheTokenAndUploadsTheRemoteNotificationToken() throws Exception {
		ActivityController<SampleHostActivity> host = SampleHostStart.start("CN", "login complete");
		String launchToken = token();
		// Baseline count of SOCIAL_API calls, so the upload on resume can be counted.
		int uploads = Collections.frequency(ShadowJNIProxy.calls, "SOCIAL_API");

		host.pause().resume();
		// The first page loaded after resume is the token check /_sdk_chk2.
		assertTrue(StandInBrowser.run(loginWebView()).get(0).contains("/_sdk_chk2?"));
		assertNotEquals(launchToken, token());
		// Exactly one more SOCIAL_API call, which is the notification token upload.
		assertEquals(uploads + 1, Collections.frequency(ShadowJNIProxy.calls, "SOCIAL_API"));
	}

	@Test
	public void aLinkBackIntoTheGameCompletesTheLoginAndTheTimerRenewsTheTokenBeforeItExpires() throws Exception {
		// A 2-second lifetime lets the renewal timer fire within the test.
		SdkServer.accessTokenLifetimeSeconds = 2;
		ActivityController<SampleHostActivity> host = SampleHostStart.start("CN", "login complete");
		String launchToken = token();
		WebView view = loginWebView();
		// An out command whose URL uses the game's scheme leads back into the game and completes
		// the login.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"ngcore:///out?url=" + Uri.encode("ralnevan-cn-12000001://back"));
		StandInBrowser.run(view);
		String loginToken = token();
		assertNotEquals(launchToken, loginToken);

		// 75 % of the 2 s lifetime later, the timer asks /_sdk_auth for a new token.
		for (int i = 0; i < 40 && !shadowOf(view).getLastLoadedUrl().contains("/_sdk_auth?"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		StandInBrowser.run(view);
		assertNotEquals(loginToken, token());
		assertEquals("login complete: user " + Platform.getInstance().getUserId(), lastReport(host));
	}

	@Test
	public void anExpiredTokenAsksForALoginOnResume() throws Exception {
		SdkServer.accessTokenLifetimeSeconds = 1;
		ActivityController<SampleHostActivity> host = SampleHostStart.start("CN", "login complete");
		// Sleeps past the 1-second lifetime in real time, so the token has expired by the resume.
		Thread.sleep(1200);
		host.pause().resume();
		StandInBrowser.run(loginWebView());
		assertEquals("login required", lastReport(host));
	}

	@Test
	public void aTokenCheckPageThatSendsNoCommandTimesOutIntoALoginError() throws Exception {
		ActivityController<SampleHostActivity> host = SampleHostStart.start("CN", "login complete");
		host.pause().resume();
		WebView view = loginWebView();
		// Finishes the check page without it sending any command, which leaves the controller
		// waiting until its timeout.
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// Confirming the error dialog is what delivers the timeout error to the host.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("login error: Error(500): Error.  Request timeout.", lastReport(host));
	}

	@Test
	public void ssoBeginLogsInTheOtherUserWhoseSessionTheDeviceHolds() throws Exception {
		ActivityController<SampleHostActivity> host = SampleHostStart.start("CN", "login complete");
		String other = registerOtherUser().getUserId();

		host.pause().resume();
		List<String> loaded = StandInBrowser.run(loginWebView());
		// After the check, the second page is sso=begin and the third fetches the other user's
		// token.
		assertTrue(loaded.get(1).endsWith("/_lg?sso=begin"));
		assertTrue(loaded.get(2).contains("/_sdk_auth?"));
		assertEquals("login complete: user " + other, lastReport(host));
		assertEquals(other, Platform.getInstance().getUserId());
	}

	@Test
	public void ssoEndLogsInTheUserOfTheTokenInTheIntentAndAnUnknownTokenAsksForALogin() throws Exception {
		ActivityController<SampleHostActivity> host = SampleHostStart.start("CN", "login complete");
		RegisterResponse other = registerOtherUser();

		// The new intent carries an SSO link holding the other user's token.
		host.newIntent(new Intent().putExtra("uri", "ralnevan-cn-12000001://sso?token=" + other.getToken()));
		host.pause().resume();
		assertTrue(StandInBrowser.run(loginWebView()).get(0).endsWith("/_lg?sso=end&token=" + other.getToken()));
		assertEquals("login complete: user " + other.getUserId(), lastReport(host));
		// The used link is not replayed: the next resume checks the token.
		host.pause().resume();
		assertTrue(StandInBrowser.run(loginWebView()).get(0).contains("/_sdk_chk2?"));

		// An unknown token in the SSO link ends in "login required" rather than in a login.
		host.newIntent(new Intent().putExtra("uri", "ralnevan-cn-12000001://sso?token=unknown"));
		host.pause().resume();
		StandInBrowser.run(loginWebView());
		assertEquals("login required", lastReport(host));
	}

	@Test
	public void logoutForgetsTheUserAndTheNextResumeAsksForALogin() throws Exception {
		ActivityController<SampleHostActivity> host = SampleHostStart.start("CN", "login complete");
		StandInServer.clearReceived();
		// Extracts the SP_LOGIN cookie value. If no such cookie exists, replaceAll returns the
		// whole cookie string unchanged.
		String session = CookieManager.getInstance().getCookie(GlobalVAR.API_SSL_SERVER).replaceAll(".*SP_LOGIN=([^;]*).*", "$1");
		// Simulates the native side's logout call: a JSON message whose method is the ON_LOGOUT
		// ordinal.
		JNIProxy.callJava(new JSONObject().put("method", JNIProxy.NativeToJavaFunctions.ON_LOGOUT.ordinal()).toString());
		StandInBrowser.run(loginWebView());
		// The session cookie is gone and the SDK's own cookies are set again.
		String cookies = CookieManager.getInstance().getCookie(GlobalVAR.API_SSL_SERVER);
		assertFalse(cookies.contains(session));
		assertTrue(cookies.contains("SP_SDK_GAME_ID=12000001"));
		// Exactly one logout request reaches the server.
		assertEquals(1, StandInServer.received("/_logout").size());
		// Logout clears both the user id and the token to empty strings.
		assertEquals("", Platform.getInstance().getUserId());
		assertEquals("", token());
		assertTrue(ShadowJNIProxy.calls.contains("DELETE_USER_SESSION"));

		host.pause().resume();
		StandInBrowser.run(loginWebView());
		assertEquals("login required", lastReport(host));
	}

	@Test
	public void canLaunchTellsThePageWhichOfItsPackagesHandlesTheLink() throws Exception {
		ActivityController<SampleHostActivity> host = SampleHostStart.start("CN", "login complete");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("market");
		// Only com.b gets an activity handling market: view links; com.a has none.
		ComponentName store = new ComponentName("com.b", "com.b.Store");
		shadowOf(host.get().getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(host.get().getPackageManager()).addIntentFilterForActivity(store, filter);
		WebView view = loginWebView();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"ngcore:///can_launch?url=" + Uri.encode("market://details?id=x") + "&packages=com.a:com.b");
		// 2 is com.b's 1-based position in the colon-separated package list.
		assertEquals("javascript:can_launch(2);", shadowOf(view).getLastLoadedUrl());
	}
}
