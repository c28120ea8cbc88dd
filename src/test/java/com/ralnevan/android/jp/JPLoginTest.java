package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.resumingad.CNAdController;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.JpServer;
import com.ralnevan.stubs.StandInBrowser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** JP login through the hidden login WebView, driven by the stand-in server's pages. */
@RunWith(RobolectricTestRunner.class)
public class JPLoginTest {

	/** The SDK's JP pages (the sample host starts in sandbox mode). */
	static final String WEB = "https://sandbox-ralnevan-jp.example";

	@Before
	public void noCookies() {
		// A session cookie left by an earlier test would log the user in and change every check
		// below.
		CookieManager.getInstance().removeAllCookie();
	}

	@After
	public void restoreTokenLifetime() {
		// Restores the default lifetime of 3600 seconds, since one test shortens it to 2.
		JpServer.tokenLifetime = 3600;
	}

	/** The WebView of the JP login dialog. */
	public static WebView loginView() throws Exception {
		// Reads a private field by name, so renaming mLoginDialog or mWebView breaks these
		// helpers.
		return ReflectionHelpers.getField(loginDialog(), "mWebView");
	}

	static Dialog loginDialog() throws Exception {
		return ReflectionHelpers.getField(LoginController.getInstance(), "mLoginDialog");
	}

	/**
	 * Checks the login (the start's own check may have been followed by a resume's token check, as
	 * the platform counts resumes across hosts), then logs the user in on the login page; returns the
	 * user id.
	 */
	public static String loginThroughPages(SampleHostActivity host, String name) throws Exception {
		Ralnevan.checkLoginStatus();
		List<String> check = StandInBrowser.run(loginView());
		// The check's pages run in the login view first. The message then shows what they loaded
		// and what the host reported.
		SampleHostStart.runFor(host, Duration.ofSeconds(2), "login required");
		assertTrue(check + " " + host.reported, host.reported.contains("login required"));
		Ralnevan.showLoginDialog();
		assertTrue(loginDialog().isShowing());
		// Showing the dialog must first load the SSO begin page.
		assertEquals(WEB + "/_lg?sso=begin", StandInBrowser.run(loginView()).get(0));
		List<String> loaded = StandInBrowser.go(loginView(), WEB + "/_lg?sso=login&name=" + name);
		// The page after the login page must redirect to the SDK auth URL. Index 0 is the login
		// page itself.
		assertTrue(loaded.toString(), loaded.get(1).startsWith(WEB + "/_sdk_auth?"));
		SampleHostStart.runFor(host, Duration.ofSeconds(2), "login complete");
		return Platform.getInstance().getUserId();
	}

	/** The game goes to the background and back (with no resume ad: that is the CN UI's job). */
	static void resume(ActivityController<SampleHostActivity> host) {
		host.pause();
		// Zeroing the counter keeps this resume from showing the CN resume ad.
		CNAdController.counter = 0;
		host.resume();
	}

	static int count(SampleHostActivity host, String prefix) {
		int n = 0;
		for (String report : host.reported) {
			// Counts by prefix because reports carry suffixes, as in "login complete: user <id>".
			n += report.startsWith(prefix) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void loginPageGivesAnAccessTokenThatIsRefreshedAndLogoutEndsTheSession() throws Exception {
		// A 2-second token is refreshed at 75%, so after 1.5 s. The 2.5 s run below covers that.
		JpServer.tokenLifetime = 2;
		SampleHostActivity host = SampleHostStart.start("JP", "splash complete").get();
		String userId = loginThroughPages(host, "taro");

		assertTrue(host.reported.contains("login complete: user " + userId));
		assertFalse(loginDialog().isShowing());
		String token = LoginController.getInstance().getCredentials().getToken();
		assertEquals(userId, JpServer.userOfToken(token));

		// The refresh timer asks for a new token at 75% of its lifetime.
		SampleHostStart.runFor(host, Duration.ofMillis(2500), "no such report");
		List<String> refresh = StandInBrowser.run(loginView());
		assertTrue(refresh.get(0), refresh.get(0).startsWith(WEB + "/_sdk_auth?game_id=12000001&"));
		// The refresh request carries both launch flags empty.
		assertTrue(refresh.get(0).contains("&on_launch=&on_resume="));
		String refreshed = LoginController.getInstance().getCredentials().getToken();
		assertNotEquals(token, refreshed);
		assertEquals(userId, JpServer.userOfToken(refreshed));

		// The native side's logout: the session is dropped here and in the cookies; the next check asks for login.
		JNIProxy.callJava(new JSONObject().put("method", JNIProxy.NativeToJavaFunctions.ON_LOGOUT.ordinal()).toString());
		assertEquals("", Platform.getInstance().getUserId());
		assertEquals("", LoginController.getInstance().getCredentials().getToken());
		String cookies = String.valueOf(CookieManager.getInstance().getCookie(WEB));
		// String.valueOf turns a missing cookie into "null", so matches never sees null. The
		// pattern is the session value's first 8 hex digits and a hyphen.
		assertFalse(cookies, cookies.matches(".*" + JpServer.SESSION_COOKIE + "=[0-9a-f]{8}-.*"));
		assertTrue(StandInBrowser.run(loginView()).get(0).startsWith(WEB + "/_logout"));
		Ralnevan.checkLoginStatus();
		StandInBrowser.run(loginView());
		SampleHostStart.runFor(host, Duration.ofSeconds(1), "no such report");
		// Two: one from the login at the start, one from the check after logout.
		assertEquals(host.reported.toString(), 2, count(host, "login required"));
	}

	@Test
	public void ssoReturnThroughTheAppSchemeLogsTheUserIn() throws Exception {
		ActivityController<SampleHostActivity> host = SampleHostStart.start("JP", "splash complete");
		String token = JpServer.ssoToken("hanako");
		Uri link = Uri.parse("ralnevan-jp-12000001://login?token=" + token);
		Intent portal = new Intent(Intent.ACTION_VIEW, link).putExtra("uri", link.toString());

		ResolveInfo target = host.get().getPackageManager().resolveActivity(portal, 0);
		// The app's scheme must resolve to the JP forwarder activity. That activity starts the
		// host and finishes itself.
		assertEquals(jp.obtarel.ralnevan.android.RalnevanActivity.class.getName(), target.activityInfo.name);
		jp.obtarel.ralnevan.android.RalnevanActivity forwarder =
				Robolectric.buildActivity(jp.obtarel.ralnevan.android.RalnevanActivity.class, portal).create().get();
		assertEquals(SampleHostActivity.class.getName(), shadowOf(forwarder).getNextStartedActivity().getComponent().getClassName());
		assertTrue(forwarder.isFinishing());

		resume(host);
		List<String> loaded = StandInBrowser.run(loginView());
		// The resume hands the link's token to the SSO end page unchanged.
		assertEquals(WEB + "/_lg?sso=end&token=" + token, loaded.get(0));
		SampleHostStart.runFor(host.get(), Duration.ofSeconds(2), "login complete");
		assertTrue(host.get().reported.contains("login complete: user " + Platform.getInstance().getUserId()));

		// The used link is not replayed: the next resume checks the access token.
		resume(host);
		// A second resume checks the token instead of replaying the link.
		assertTrue(StandInBrowser.run(loginView()).get(0).startsWith(WEB + "/_sdk_chk2?"));
	}

	@Test
	public void cancelledLoginTimedOutCheckAndSsoReturnWithoutToken() throws Exception {
		ActivityController<SampleHostActivity> host = SampleHostStart.start("JP", "splash complete");

		Ralnevan.showLoginDialog();
		loginDialog().onBackPressed();
		SampleHostStart.runFor(host.get(), Duration.ofSeconds(1), "login cancelled");
		assertTrue(host.get().reported.contains("login cancelled"));

		// On resume the token is checked; the server does not know it and sends no command.
		resume(host);
		assertTrue(StandInBrowser.run(loginView()).get(0).startsWith(WEB + "/_sdk_chk2?"));
		// Five seconds lets the token check time out, and the timeout alert appears.
		SampleHostStart.runFor(host.get(), Duration.ofSeconds(5), "no such report");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SampleHostStart.runFor(host.get(), Duration.ofSeconds(1), "login error");
		// The alert's positive button turns the timeout into a login error with a 500 code.
		assertTrue(host.get().reported.toString(), host.get().reported.contains("login error: Error(500): Error.  Request timeout."));

		// An SSO return whose link has no token: the server refuses it and login is asked for.
		host.get().setIntent(new Intent().putExtra("uri", "ralnevan-jp-12000001://login?from=portal"));
		resume(host);
		// The link has no token parameter, so the page is sent the literal text "null".
		assertEquals(WEB + "/_lg?sso=end&token=null", StandInBrowser.run(loginView()).get(0));
		SampleHostStart.runFor(host.get(), Duration.ofSeconds(1), "login required");
		// The earlier cancel and timeout report no "login required", so this one is the only one.
		assertEquals(1, count(host.get(), "login required"));
		assertEquals(0, count(host.get(), "login complete"));
	}
}
