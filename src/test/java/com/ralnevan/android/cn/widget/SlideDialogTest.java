/*
 * Tests the CN cross-promotion slide dialog and the share popup. In the first test, ngcore
 * commands go through the dialog WebView's client. bind opens the dashboard at the decoded url.
 * out downloads the file to external storage and starts the package installer. out_browser starts
 * a view of the url without fetching it. The close button reports to /_cross_api_close_page and
 * hides the dialog. The second test sets up the portal's button list and share data, then checks
 * that the share JSON is stored in SharedUtil and that a CNSharePopUpDialog loads the invite page.
 */
package com.ralnevan.android.cn.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;

import com.ralnevan.android.Platform;
import com.ralnevan.android.R;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.PortalServer;
import com.ralnevan.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The cross-promotion slide dialog: its page commands, the APK download, and its close report. */
@RunWith(RobolectricTestRunner.class)
public class SlideDialogTest {

	private static final String WEB = "http://sandbox-ralnevan-cn.example";

	/**
	 * Waits up to 5 seconds for any request on path, then runs the host 300 ms longer.
	 */
	private static void await(SampleHostActivity host, String path) throws Exception {
		SampleHostStart.runUntil(() -> !StandInServer.received(path).isEmpty(), Duration.ofSeconds(5));
		SampleHostStart.runFor(host, Duration.ofMillis(300), "never");
	}

	@Test
	public void pageCommandsOpenTheDashboardAndDownloadTheOfferedApp() throws Exception {
		SampleHostActivity host = SampleHostStart.start("CN", "login complete").get();
		StandInServer.clearReceived();
		// Serves a 4-byte body with the APK MIME type; the saved file's length is checked against
		// 4 below.
		PortalServer.serve("http://portal.example/apps/other-game.apk", "application/vnd.android.package-archive", new byte[] {'P', 'K', 3, 4});
		CNSlideDialog slide = new CNSlideDialog(host);
		slide.setGravity(Gravity.BOTTOM);
		slide.setTimeout(30000);
		slide.loadUrl(WEB + "/_cross_top?u=1");
		slide.showDialog();
		// The WebView is taken as the child at index 1 of the mbga_cp_title group, so any change
		// to that group's children breaks this lookup.
		WebView web = (WebView) ((android.view.ViewGroup) slide.findViewById(R.id.mbga_cp_title)).getChildAt(1);
		assertEquals(WEB + "/_cross_top?u=1", shadowOf(web).getLastLoadedUrl());

		// The target URL is Uri-encoded so that its own ? and = survive inside the fragment. The
		// dashboard extra is expected to hold the plain, decoded URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ngcore:///bind#url=" + android.net.Uri.encode(WEB + "/_game_top?g=31"));
		Intent dashboard = shadowOf(host).getNextStartedActivity();
		assertEquals(WEB + "/_game_top?g=31", dashboard.getBundleExtra(LaunchDashBoardItem.EXTRA_KEY).getString(LaunchDashBoardItem.LAUNCH_URL));

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ngcore:///out#url=" + android.net.Uri.encode("http://portal.example/apps/other-game.apk"));
		await(host, "/apps/other-game.apk");
		// The file is expected under .ralnevan-cn/downloads in external storage, named after the
		// URL's last path segment.
		File apk = new File(Environment.getExternalStorageDirectory(), ".ralnevan-cn/downloads/other-game.apk");
		assertEquals(4, Files.readAllBytes(apk.toPath()).length);
		// The installer intent is read from the application's shadow rather than the activity's,
		// so it is started through the application context.
		Intent installer = shadowOf(host.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk.getPath(), installer.getData().getPath());

		// out_browser only opens the browser: the page is not downloaded as an APK
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ngcore:///out_browser#url=" + android.net.Uri.encode("http://portal.example/news.html"));
		assertEquals("http://portal.example/news.html", shadowOf(host).getNextStartedActivity().getDataString());
		// Gives a download up to 2 seconds to happen; the next line requires that none did.
		SampleHostStart.runUntil(() -> !StandInServer.received("/news.html").isEmpty(), Duration.ofSeconds(2));
		assertTrue(StandInServer.received("/news.html").isEmpty());

		slide.findViewById(R.id.mbga_cp_title_close).performClick();
		await(host, "/_cross_api_close_page");
		assertFalse(slide.isShowing());
		StandInServer.Request close = StandInServer.received("/_cross_api_close_page").get(0);
		assertEquals(Platform.getInstance().getUserId(), close.param("user_id"));
		// The close report names crossPromoExit as its source.
		assertEquals("crossPromoExit", close.param("from"));
	}

	@Test
	public void theMenuListsInvitePageOpensTheSharePopup() throws Exception {
		PortalServer.reset();
		// Sets up one menu button, with its page, image and color, for the button list fetched at
		// start.
		PortalServer.addButton("1", WEB + "/_game_top?frm=game&", 0, "http://poll.sandbox-ralnevan-cn.example/img/btn_games.png", 0x16A34A);
		PortalServer.share("[\"weixin\",\"weibo\"]", WEB + "/_invite_pop");
		StandInServer.clearReceived();
		SampleHostActivity host = SampleHostStart.start("CN", "login complete").get();
		await(host, "/_api_get_button_list");
		// The share list is stored exactly as the server sent it, in a static field.
		assertEquals("[\"weixin\",\"weibo\"]", SharedUtil.ShareJSONStr);
		// Polls for up to 5 seconds, because the share popup appears some time after the button
		// list arrives.
		long end = System.currentTimeMillis() + 5000;
		while (!(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof CNSharePopUpDialog) && System.currentTimeMillis() < end) {
			SampleHostStart.runFor(host, Duration.ofMillis(100), "never");
		}
		CNSharePopUpDialog share = (CNSharePopUpDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		WebView web = share.findViewById(R.id.webview_share);
		assertEquals(WEB + "/_invite_pop", shadowOf(web).getLastLoadedUrl());
		assertTrue(share.isShowing());
	}
}
