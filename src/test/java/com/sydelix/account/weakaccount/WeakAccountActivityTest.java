/*
 * Covers WeakAccountActivity, the page that a CN start opens once the device's user has logged
 * out. pageAfterLogout logs in, logs out, starts the host again and waits for the page's intent.
 * The tests then drive the page's WebView, either through StandInBrowser or by handing ngcore
 * commands to its WebViewClient. Coming back through the page rewrites the token file and lets the
 * login controller finish, which leads to a startup upload and a welcome popup.
 */
package com.sydelix.account.weakaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.ralnevan.android.R;
import com.ralnevan.android.cn.CNLoginControllerTest;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.StandInServer;
import com.ralnevan.stubs.StandInBrowser;
import com.sydelix.account.http.RalnevanHttpApiImpl;
import com.sydelix.account.utils.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Base64;

/** The weak-account page that the login check opens for a device whose user logged out. */
@RunWith(RobolectricTestRunner.class)
public class WeakAccountActivityTest {

	/** Starts the host again after the user logged out, and opens the page that the login check asked for. */
	private static ActivityController<WeakAccountActivity> pageAfterLogout(String[] userIdOut) throws Exception {
		SampleHostStart.start("CN", "login complete");
		// The user id is read before logout, so the test can check that the same user comes back.
		userIdOut[0] = Utility.readToken().getUserId();
		// The logout makes the next start's login check ask for the weak-account page.
		RalnevanHttpApiImpl.createHttpApi().logout();
		SampleHostActivity host = SampleHostStart.start("CN").get();
		Intent page = null;
		// Up to 50 rounds, each running the main looper for 100 ms of clock and sleeping 50 ms of
		// real time, so other threads can reach the point where they start the page.
		for (int i = 0; i < 50 && page == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			page = shadowOf(host).getNextStartedActivity();
		}
		assertEquals(WeakAccountActivity.class.getName(), page.getComponent().getClassName());
		// Built from the same intent, so the page gets its extras.
		return Robolectric.buildActivity(WeakAccountActivity.class, page).setup();
	}

	@Test
	public void theUserComesBackThroughThePageAndIsWelcomed() throws Exception {
		String[] userId = new String[1];
		ActivityController<WeakAccountActivity> page = pageAfterLogout(userId);
		// Clears earlier requests, so only those made from here on are counted.
		StandInServer.clearReceived();
		WebView view = page.get().findViewById(R.id.webview1);
		// Running the page's browser logs the user back in and finishes the page.
		StandInBrowser.run(view);
		assertTrue(page.get().isFinishing());
		assertEquals(userId[0], Utility.readToken().getUserId());

		// The login controller takes the user's access token and the host hears of the login.
		StandInBrowser.run(CNLoginControllerTest.loginWebView());
		SampleHostActivity host = (SampleHostActivity) GlobalVAR.gameActivity;
		assertTrue(host.reported.contains("login complete: user " + userId[0]));
		// The startup data went to the data collection, and the welcome shows (3 s later).
		for (int i = 0; i < 50 && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// Exactly one startup upload; its body is Base64 of UTF-8 JSON whose first apiperformance
		// entry is the weak-check-and-auth request.
		assertEquals(1, StandInServer.received("/sdk_santa").size());
		JSONObject startup = new JSONObject(new String(Base64.getDecoder().decode(StandInServer.received("/sdk_santa").get(0).body), "UTF-8"));
		assertTrue(startup.getJSONArray("apiperformance").getJSONObject(0).getString("url").endsWith("/_sdk_weak_chk_and_auth"));
		Button welcome = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.message);
		// The welcome greets the user by the display name "guest" plus id.
		assertTrue(welcome.getText().toString().startsWith("guest" + userId[0] + ", welcome back!"));
	}

	@Test
	public void thePageHidesItsButtonAndClosesTheGame() throws Exception {
		ActivityController<WeakAccountActivity> page = pageAfterLogout(new String[1]);
		View button = page.get().findViewById(R.id.lay_btn);
		assertEquals(View.VISIBLE, button.getVisibility());
		WebView view = page.get().findViewById(R.id.webview1);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ngcore:///hideButton");
		assertEquals(View.GONE, button.getVisibility());

		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ngcore:///closeApp");
		assertTrue(page.get().isFinishing());
		assertTrue(GlobalVAR.gameActivity.isFinishing());
	}
}
