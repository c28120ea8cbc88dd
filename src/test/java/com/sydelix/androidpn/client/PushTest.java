/*
 * Robolectric tests that follow a push message from the server to the user. setUp logs the sample
 * host in for the CN region and sets the login cookie; the login starts NotificationService, and
 * runStartedService takes that start from the application's started-service queue and builds the
 * service through a ServiceController. Tests post a message or a timeout with PushServer, let the
 * service poll, then check the poll request, the popup or notification, and the statistic requests
 * that StandInServer recorded. PushServer and the StandInServer record are static, so setUp resets
 * both before each test.
 */
package com.sydelix.androidpn.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.utils.PreferencesUtils;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.PushServer;
import com.ralnevan.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Push for CN: the polling service that the login starts, the popup, the notification, statistics and boot start. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Application id that messages are posted under; the poll request must carry it as app_id.
	 */
	private static final String APP_ID = "12000001";

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<SampleHostActivity> host;
	private ServiceController<NotificationService> service;

	@Before
	public void setUp() throws Exception {
		PushServer.reset();
		StandInServer.clearReceived();
		host = SampleHostStart.start("CN", "login complete");
		// The login session that the portal sets (the stand-in login answer sets no cookie).
		CookieManager.getInstance().setCookie(GlobalVAR.COOKIE_DOMAIN, "SP_LOGIN=session-" + Platform.getInstance().getUserId());
	}

	@After
	public void tearDown() {
		// service is set only once a test has called runStartedService; destroying it here stops
		// its polling thread so it cannot poll during the next test.
		if (service != null) service.destroy();
		CookieManager.getInstance().removeAllCookie();
	}

	@Test
	public void aMessagePostedToTheServerShowsAsAPopupWhileTheGameRuns() throws Exception {
		// As a game does: its listener hands the message it receives in game to the popup queue.
		RemoteNotification.setListener((context, intent) -> RemoteNotification.displayStatusBarNotification(context, intent));
		PushServer.post(APP_ID, message("77", "Hello from the server", "/_pn_page?id=77"), null);
		runStartedService();
		// Waits up to 30 seconds for the push popup to show the posted text.
		until(() -> popupButton() != null && popupButton().getText().toString().equals("Hello from the server"), 30);

		// The first poll request must go over HTTPS to the CN polling host and carry the app id,
		// active=1 and the session value from the login cookie.
		StandInServer.Request poll = StandInServer.received("/_push_polling").get(0);
		assertEquals("poll.sandbox-ralnevan-cn.example", poll.host);
		assertTrue(poll.secure);
		assertEquals(APP_ID, poll.param("app_id"));
		assertEquals("1", poll.param("active"));
		assertEquals("session-" + Platform.getInstance().getUserId(), poll.param("sp_login"));
		Button button = popupButton();
		assertEquals("Hello from the server", button.getText().toString());

		// Clicking the message starts an activity whose bundle extra carries the url from the
		// message's extras.
		button.performClick();
		Intent page = shadowOf(host.get()).getNextStartedActivity();
		assertEquals("/_pn_page?id=77", page.getBundleExtra(LaunchDashBoardItem.EXTRA_KEY).getString(LaunchDashBoardItem.LAUNCH_URL));
		// Each action must reach the statistic path with a pn_id, checked in the order given.
		awaitStatistics("pn_received", "pn_showed", "pn_clicked");
	}

	@Test
	public void aMessageShowsAsANotificationWhileTheGameDoesNotRun() throws Exception {
		// Finishing and stopping the host means the game no longer runs, so the message must
		// arrive as a status bar notification instead of a popup.
		host.get().finish();
		host.pause().stop();
		PushServer.post(APP_ID, message("78", "Come back", "/_pn_page?id=78"), null);
		runStartedService();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 30);

		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Come back", notification.tickerText.toString());
		awaitStatistics("pn_received");
		// At least one statistic request must reach the portal host.
		assertTrue(StandInServer.received("/_statistic").stream().anyMatch(r -> r.host.equals("gameportal.example")));

		// A message that is not JSON posts no notification.
		new com.ralnevan.android.C2DMBaseReceiver().onReceive(app, new Intent().putExtra("NOTIFICATION_MESSAGE", "not json"));
		// Still exactly one notification, so the non-JSON intent added none.
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void bootStartsTheServiceForCnButNotForAnUnknownOrUnsetRegion() throws Exception {
		// Removes the start made by the login, so the next queued start can only come from the
		// boot broadcast.
		clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast to its receivers.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Neither an unknown region nor a cleared one may start any service at boot.
		for (String region : new String[] {"XX", null}) {
			new PreferencesUtils(app).setCommonString("XMPP_REGION", region);
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(app).getNextStartedService());
		}
	}

	@Test
	public void timeoutMinusOneFromTheServerStopsTheService() throws Exception {
		// No message and a timeout of -1 in the next poll answer.
		PushServer.post(APP_ID, null, -1);
		pollOnce();
		assertEquals(1, StandInServer.received("/_push_polling").size());
		// After the -1 timeout the service has stopped itself.
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aSecondStartKeepsOnePollingThreadAndDestroyEndsIt() throws Exception {
		runStartedService();
		// Reads the private mPollingThread by name, so renaming that field breaks this test.
		java.lang.reflect.Field field = NotificationService.class.getDeclaredField("mPollingThread");
		field.setAccessible(true);
		Thread polling = (Thread) field.get(service.get());
		// A second start command, with start id 2, must reuse the thread created by the first.
		service.startCommand(0, 2);
		assertSame(polling, field.get(service.get()));

		while (shadowOf(app).getNextStartedService() != null) ;
		// Set to null so tearDown does not destroy the service a second time.
		service.destroy();
		service = null;
		// Waits up to 5 seconds for the polling thread to end; after that the thread must not have
		// asked for a new service start.
		polling.join(5000);
		assertNull(nextPushServiceStart());
	}

	@Test
	public void withAnEmptyAppIdTheServiceDoesNotPoll() throws Exception {
		// With an empty app id the poll returns null and sends no request at all.
		new PreferencesUtils(app).setCommonString("XMPP_APPID", "");
		assertNull(pollOnce());
		assertTrue(StandInServer.received("/_push_polling").isEmpty());
	}

	/** The message button of the latest popup, when it is the push popup. */
	private Button popupButton() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// Null when no popup has been shown; otherwise the view with the message id, cast to
		// Button.
		return popup == null ? null : (Button) popup.getContentView().findViewById(com.ralnevan.android.R.id.message);
	}

	/** One "msg" of the polling answer, as the push server sends it: a remote message with its payload. */
	private static String message(String id, String text, String url) throws Exception {
		// extras is itself a JSON string inside the payload; for id "77" the sender becomes
		// "pn-77".
		JSONObject payload = new JSONObject().put("id", id).put("pn_id", id).put("message", text)
				.put("extras", new JSONObject().put("_mUrl", url).toString());
		return new JSONObject().put("remote", 1).put("senderId", "pn-" + id).put("payload", payload.toString()).toString();
	}

	/** Creates the service that the login started (ServiceManager starts it from a thread of its own). */
	private void runStartedService() throws Exception {
		// A one-element array lets the lambda hand the found intent back.
		Intent[] started = new Intent[1];
		until(() -> (started[0] = nextPushServiceStart()) != null, 5);
		// Flags 0 and start id 1, as the first start of the service.
		service = Robolectric.buildService(NotificationService.class, started[0]).create().startCommand(0, 1);
	}

	private Intent nextPushServiceStart() {
		// Discards queued starts of other services until one for NotificationService is found.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(NotificationService.class.getName())) return intent;
		}
		return null;
	}

	private void clearStartedServices() throws Exception {
		runStartedService();
		while (shadowOf(app).getNextStartedService() != null) ;
	}

	/** One poll of the service's thread, after the service has read its state (the login cookie) on the main thread. */
	private String pollOnce() throws Exception {
		runStartedService();
		NotificationService s = service.get();
		// Lets the service read the login cookie on the test thread before polling.
		s.mHandler.handleMessage(Message.obtain(null, NotificationService.COOKIE_STATUS));
		// Runs one poll directly on the test thread instead of on the service's own polling
		// thread.
		String msgList = s.new NotifiThread(s.mHandler).checkNotificationFromServer();
		// Runs whatever the poll posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return msgList;
	}

	private static void awaitStatistics(String... actions) throws Exception {
		for (String action : actions) {
			// Waits up to 5 seconds for the action, then checks it again on a fresh copy of the
			// requests, which must also carry a pn_id.
			until(() -> StandInServer.received("/_statistic").stream().anyMatch(r -> action.equals(r.param("_action"))), 5);
			List<StandInServer.Request> sent = StandInServer.received("/_statistic");
			assertTrue(action, sent.stream().anyMatch(r -> action.equals(r.param("_action")) && r.param("pn_id") != null));
		}
	}

	private static void until(BooleanSupplier done, int seconds) throws InterruptedException {
		SampleHostStart.runUntil(done, Duration.ofSeconds(seconds));
	}
}
