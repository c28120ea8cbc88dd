package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.downloadmanager.DmService;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.ShadowJNIProxy;
import com.ralnevan.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The CN dashboard: RalnevanActivity opened on the page an entry names, its buttons, its close and its page commands. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/**
	 * Base of the CN sandbox pages; every expected page URL below is built from it.
	 */
	private static final String WEB = "http://sandbox-ralnevan-cn.example";

	private SampleHostActivity host;
	private RalnevanActivity dashboard;
	private WebView web;

	/** Starts the CN host and opens the dashboard on the user page. */
	private void openUserPage() throws Exception {
		host = SampleHostStart.start("CN", "login complete").get();
		dashboard = openUserPage(host);
		// The dashboard's WebView, which command drives and every URL assertion inspects.
		web = dashboard.findViewById(R.id.web_view);
	}

	/** Opens the user page from the host as a game does, and builds the dashboard from the intent. */
	public static RalnevanActivity openUserPage(SampleHostActivity host) throws Exception {
		// The launch only records the dashboard intent on the host's shadow. buildActivity then
		// creates, starts and resumes RalnevanActivity from that intent through setup().
		LaunchDashBoardItem.launchDashboardWithUserPage(host, host, "777");
		return Robolectric.buildActivity(RalnevanActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	/** The page asks for an ngcore command, as a link on it would. */
	private boolean command(String url) {
		// Calls the client's shouldOverrideUrlLoading directly. A true result means the client
		// took the URL instead of letting the WebView load it.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	@Test
	public void opensThePageTheEntryNamesAndItsButtonsNavigate() throws Exception {
		openUserPage();
		// The user id 777 from the entry and the _from=api marker show the page came from the API
		// launch.
		assertEquals(WEB + "/_u?u=777&_from=api", shadowOf(web).getLastLoadedUrl());
		dashboard.findViewById(R.id.mypage_button).performClick();
		// My page uses the logged-in user's id, not the 777 the dashboard opened on.
		assertEquals(WEB + "/_u?u=" + Platform.getInstance().getUserId(), shadowOf(web).getLastLoadedUrl());
		dashboard.findViewById(R.id.game_button).performClick();
		assertEquals(WEB + "/_game_top?_from=globalfooter_sdk", shadowOf(web).getLastLoadedUrl());
		dashboard.findViewById(R.id.home_button).performClick();
		assertEquals(WEB + "/?_from=globalheader_sdk", shadowOf(web).getLastLoadedUrl());
		dashboard.findViewById(R.id.close_button).performClick();
		// Close both finishes the dashboard and reports "dashboard closed" to the host.
		assertTrue(dashboard.isFinishing());
		assertTrue(host.reported.contains("dashboard closed"));
	}

	@Test
	public void pageCommandsOpenBrowsersAppsAndPagesAndReachTheNativeSide() throws Exception {
		openUserPage();
		// out_browser decodes the url parameter and starts a view activity from the dashboard,
		// outside the WebView.
		assertTrue(command("ngcore:///out_browser?url=http%3A%2F%2Fnews.example%2Fa"));
		assertEquals("http://news.example/a", shadowOf(dashboard).getNextStartedActivity().getDataString());

		// This command carries its parameters after '#' rather than '?', and the page opens in the
		// same WebView.
		command("ngcore:///open_with_new_view#url=http%3A%2F%2Fsandbox-ralnevan-cn.example%2F_event");
		assertEquals(WEB + "/_event", shadowOf(web).getLastLoadedUrl());

		command("ngcore:///can_launch?url=otherapp%3A%2F%2Fopen&packages=com.other.app");
		// The answer goes back into the page as a JavaScript call. 0 here means none of the listed
		// packages handles the link, since com.other.app is not installed in the test.
		assertEquals("javascript:can_launch(0);", shadowOf(web).getLastLoadedUrl());

		command("ngcore:///game_launch?action=com.example.game.START");
		// game_launch starts the named action from the host activity, not from the dashboard.
		assertEquals("com.example.game.START", shadowOf(host).getNextStartedActivity().getAction());

		command("ngcore:///invite_channel");
		Intent chooser = shadowOf(host).getNextStartedActivity();
		// invite_channel starts a chooser, and the share text sits on the intent it wraps.
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The share link carries the device id first and the user id last.
		assertTrue(shared, shared.startsWith(WEB + "/_share_analyse?device_id="));
		assertTrue(shared, shared.endsWith("&user_id=" + Platform.getInstance().getUserId()));

		command("ngcore:///users_picked#users=10002");
		// users_picked is forwarded to the native side as the last JNI call, and the dashboard
		// then closes.
		assertEquals("CN_PORTAL_ON_NG_COMMAND", ShadowJNIProxy.calls.get(ShadowJNIProxy.calls.size() - 1));
		assertTrue(dashboard.isFinishing());
	}

	@Test
	public void switchAccountStoresTheNewUsersTokenAndTellsTheGame() throws Exception {
		openUserPage();
		// With switch_complete=1, a confirmation dialog appears first, and nothing changes until
		// its positive button is clicked.
		command("ngcore:///switchAccount?switch_complete=1&user_id=20001&token=tok-20001&nickname=second");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted after the click before the results are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dashboard.isFinishing());
		assertTrue(host.reported.contains("account switched"));
		// The new user's token is stored where the account library's Utility reads it.
		assertEquals("tok-20001", com.sydelix.account.utils.Utility.readToken().getToken());
	}

	@Test
	public void dataUploaderUploadsThePickedPictureWithThePagesParameters() throws Exception {
		openUserPage();
		// Clears old requests so only this test's upload can match below.
		StandInServer.clearReceived();
		command("ngcore:///data_uploader?type=1&url=http%3A%2F%2Fsandbox-ralnevan-cn.example%2F_album_upload&album=3");
		// data_uploader with type=1 asks for an image through GET_CONTENT, started for a result.
		Intent pick = shadowOf(dashboard).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Returns an 8x8 bitmap in the "data" extra as the picked picture.
		shadowOf(dashboard).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		long end = System.currentTimeMillis() + 5000;
		while (StandInServer.received("/_album_upload").isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// get(0) throws if nothing arrived within the wait.
		StandInServer.Request upload = StandInServer.received("/_album_upload").get(0);
		assertEquals("POST", upload.method);
		// The multipart body carries the page's album parameter as a field and the picture as
		// picture.jpg.
		assertTrue(upload.body.contains("name=\"album\""));
		assertTrue(upload.body.contains("filename=\"picture.jpg\""));
	}

	@Test
	public void downloadManagerCommandHandsTheAppToTheDownloadService() throws Exception {
		openUserPage();
		command("ngcore:///download_manager?appId=31&appName=Other&iconUrl=http%3A%2F%2Fportal.example%2Fi.png&url=http%3A%2F%2Fportal.example%2Fother.apk");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation may not appear, so the button is clicked only when a dialog is showing.
		if (confirm != null && confirm.isShowing()) {
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(dashboard.getApplication()).getNextStartedService();
		// Skips any other started services until it reaches DmService's intent.
		while (service != null && (service.getComponent() == null || !service.getComponent().getClassName().equals(DmService.class.getName()))) {
			service = shadowOf(dashboard.getApplication()).getNextStartedService();
		}
		assertEquals("http://portal.example/other.apk", service.getStringExtra("url"));
		// The appId URL parameter arrives as the int extra "app_id".
		assertEquals(31, service.getIntExtra("app_id", 0));
	}

	@Test
	public void anUnknownCommandIsTakenFromTheWebViewAndDoesNothing() throws Exception {
		openUserPage();
		// Baseline for the native call count, so the check below can prove no call was added.
		int nativeCalls = ShadowJNIProxy.calls.size();
		// An unknown command is still consumed (true), but it starts nothing, calls nothing native
		// and leaves the dashboard open.
		assertTrue(command("ngcore:///no_such_command?x=1"));
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		assertNull(shadowOf(host).getNextStartedActivity());
		assertEquals(nativeCalls, ShadowJNIProxy.calls.size());
		assertFalse(dashboard.isFinishing());
	}
}
