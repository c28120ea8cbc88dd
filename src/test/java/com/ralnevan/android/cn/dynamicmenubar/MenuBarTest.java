package com.ralnevan.android.cn.dynamicmenubar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.view.WindowManagerGlobal;

import com.ralnevan.android.Platform;
import com.ralnevan.android.R;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.userfreeze.UserFreezeActivity;
import com.ralnevan.android.cn.widget.CNAutoScrollTextView;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.notification.NotifyHandler;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.PortalServer;
import com.ralnevan.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The floating menu bar in a host layout, fed after login by the button list and the message poll. */
@RunWith(RobolectricTestRunner.class)
public class MenuBarTest {

	/**
	 * Base URL for the button images the portal returns.
	 */
	private static final String POLL = "http://poll.sandbox-ralnevan-cn.example";

	@Before
	public void portal() throws Exception {
		// Portal data and recorded requests from earlier tests are cleared.
		PortalServer.reset();
		StandInServer.clearReceived();
		// The SDK's static menu list outlives a test in the same sandbox.
		DynamicMenuBarController.releaseMenuList();
	}

	/**
	 * Starts the CN host, waits for the SDK's calls on the path given, then shows a screen with a menu
	 * bar in its layout (the list is read whole: it is filled after it is published).
	 */
	private static SampleHostActivity startWithMenuBar(String awaitedPath) throws Exception {
		SampleHostActivity host = SampleHostStart.start("CN", "login complete").get();
		awaitRequest(host, awaitedPath);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
		host.addContentView(new DynamicMenuBar(host), new LinearLayout.LayoutParams(-1, -2));
		shadowOf(Looper.getMainLooper()).idle();
		return host;
	}

	private static void awaitRequest(SampleHostActivity host, String path) throws Exception {
		// Waits up to 5 s for at least one request on the path, then runs the host a little longer
		// so the SDK can apply the response.
		SampleHostStart.runUntil(() -> !StandInServer.received(path).isEmpty(), Duration.ofSeconds(5));
		SampleHostStart.runFor(host, Duration.ofMillis(300), "never");
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static LinearLayout buttonRow(SampleHostActivity host) {
		return (LinearLayout) host.findViewById(R.id.linearLayout2);
	}

	@Test
	public void theServersButtonsOpenTheirPagesAndTheIconCountsItsClick() throws Exception {
		// The first argument, "1", is also the tag of the button's view in the row.
		PortalServer.addButton("1", "http://sandbox-ralnevan-cn.example/_game_top?frm=game&", 0, POLL + "/img/btn_games.png", 0x16A34A);
		PortalServer.addButton("2", "http://sandbox-ralnevan-cn.example/_cross_top?", 1, POLL + "/img/btn_cross.png", 0x7C3AED);
		SampleHostActivity host = startWithMenuBar("/_update_btn_info");
		String user = Platform.getInstance().getUserId();
		StandInServer.Request menuRequest = StandInServer.received("/_api_get_button_list").get(0);
		assertEquals(user, menuRequest.param("user_id"));
		assertEquals("12000001", menuRequest.param("app_id"));
		assertEquals(user, StandInServer.received("/_update_btn_info").get(0).param("user_id"));
		assertTrue(StandInServer.received("/_update_btn_info").get(0).secure);

		// Portrait: the two server buttons and three empty slots replace the default buttons.
		LinearLayout row = buttonRow(host);
		// 5 children: the two server buttons plus three empty slots, with the slot at index 2
		// invisible.
		assertEquals(5, row.getChildCount());
		assertEquals(View.INVISIBLE, row.getChildAt(2).getVisibility());

		// The icon click sends a statistic request and hides the icon.
		host.findViewById(R.id.btn_mobageicon).performClick();
		awaitRequest(host, "/_statistic");
		assertEquals("click_ralnevan_icon", StandInServer.received("/_statistic").get(0).param("_action"));
		assertEquals(View.GONE, host.findViewById(R.id.btn_mobageicon).getVisibility());

		row.findViewWithTag("1").performClick();
		Intent dashboard = shadowOf(host.getApplication()).getNextStartedActivity();
		assertEquals(RalnevanActivity.class.getName(), dashboard.getComponent().getClassName());
		// The user id is appended twice, as u and as user_id, to the button URL, which already
		// ends in "&".
		assertEquals("http://sandbox-ralnevan-cn.example/_game_top?frm=game&u=" + user + "&user_id=" + user,
				dashboard.getBundleExtra(LaunchDashBoardItem.EXTRA_KEY).getString(LaunchDashBoardItem.LAUNCH_URL));

		// The second button opens a slide dialog instead of starting an activity.
		row.findViewWithTag("2").performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof CNSlideDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void anEmptyButtonListKeepsTheDefaultButtonsAndStartsNoPoll() throws Exception {
		SampleHostActivity host = startWithMenuBar("/_api_get_button_list");
		// With no buttons the list stays null, the row keeps its 3 default children, and no update
		// poll starts.
		assertNull(DynamicMenuBarController.menuList);
		assertEquals(3, buttonRow(host).getChildCount());
		assertTrue(StandInServer.received("/_update_btn_info").isEmpty());

		// The second default button opens the message list on the API server.
		buttonRow(host).getChildAt(1).findViewById(R.id.menu_item_btn).performClick();
		Intent messages = shadowOf(host.getApplication()).getNextStartedActivity();
		assertTrue(messages.getBundleExtra(LaunchDashBoardItem.EXTRA_KEY).getString(LaunchDashBoardItem.LAUNCH_URL)
				.startsWith(GlobalVAR.API_SERVER + "/_mm_list?frm=game&u="));
	}
	@Test
	public void aPollWithANoticeShowsItAndAFreezeStatusEndsInOnUserFreeze() throws Exception {
		PortalServer.addButton("1", "http://sandbox-ralnevan-cn.example/_mm_list?frm=game&", 0, POLL + "/img/btn_mail.png", 0x2563EB);
		SampleHostActivity host = startWithMenuBar("/_update_btn_info");
		assertFalse(GlobalVAR.userFreeze);
		assertEquals(View.GONE, host.findViewById(R.id.img_new).getVisibility());

		// The notice gives button "1" a new image and colour, and the freeze applies to the
		// logged-in user.
		PortalServer.notice("1", POLL + "/img/btn_mail_new.png", 0xDC2626);
		PortalServer.freeze(Platform.getInstance().getUserId(), "frozen for a test");
		StandInServer.clearReceived();
		NotifyHandler.getInstance().startGetMessage();
		awaitRequest(host, "/_update_btn_info");
		// Status 2 is the state in which the bar shows the new-item badge, as the next assertion
		// checks.
		assertEquals(2, DynamicMenuBarController.menuList.get("1").getBtnStatus());
		assertEquals(View.VISIBLE, host.findViewById(R.id.img_new).getVisibility());
		assertTrue(GlobalVAR.userFreeze);

		// The freeze is handed to the host as a started activity that carries the message.
		Intent freeze = shadowOf(host).getNextStartedActivity();
		assertEquals("frozen for a test", freeze.getStringExtra("freeze_message"));
		UserFreezeActivity notice = Robolectric.buildActivity(UserFreezeActivity.class, freeze).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("frozen for a test", shadowOf(dialog).getMessage().toString());
		// Pressing back must not close the freeze dialog.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(notice.isFinishing());
		// Confirming the dialog finishes the freeze screen and reports the freeze to the host.
		assertTrue(host.reported.contains("user frozen"));
	}

	@Test
	public void announcementsOfThePollScrollWithTheirLink() throws Exception {
		PortalServer.addButton("1", "http://sandbox-ralnevan-cn.example/_game_top?frm=game&", 0, POLL + "/img/btn_games.png", 0x16A34A);
		PortalServer.announce("Server maintenance tonight", "http://sandbox-ralnevan-cn.example/_news");
		SampleHostActivity host = startWithMenuBar("/_update_btn_info");
		// Extra run time lets the announcement popup appear.
		SampleHostStart.runFor(host, Duration.ofMillis(500), "never");
		ViewGroup announcement = null;
		// Among the window roots, the shown PopupWindow's first child is the announcement row:
		// text at index 0, link at index 1.
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View root = WindowManagerGlobal.getInstance().getRootView(name);
			if (name.startsWith("PopupWindow") && root.isShown()) {
				announcement = (ViewGroup) ((ViewGroup) root).getChildAt(0);
			}
		}
		CNAutoScrollTextView text = (CNAutoScrollTextView) announcement.getChildAt(0);
		assertTrue(text.isStarting);
		// The announcement text reaches the view wrapped in the colour tags shown.
		assertEquals("<#FFFF00FF>Server maintenance tonight</#FFFF00FF>", text.getText().toString());
		announcement.getChildAt(1).performClick();
		Intent news = shadowOf(host.getApplication()).getNextStartedActivity();
		assertEquals("http://sandbox-ralnevan-cn.example/_news",
				news.getBundleExtra(LaunchDashBoardItem.EXTRA_KEY).getString(LaunchDashBoardItem.LAUNCH_URL));
	}
}
