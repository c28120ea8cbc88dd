package com.ralnevan.android.analytics.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ralnevan.android.analytics.GameEvent;
import com.ralnevan.android.analytics.NavigationEvent;
import com.ralnevan.android.analytics.SocialEvent;
import com.ralnevan.stubs.AnalyticsServer;
import com.ralnevan.stubs.SdkServer;
import com.ralnevan.stubs.StandInServer;
import com.ralnevan.ww.android.network.ResponseHandler;
import com.ralnevan.ww.android.network.util.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	/**
	 * The path the sender posts to; events and awaitEvent read only requests received here.
	 */
	private static final String PATH = "/pipes/r.2/bulk_record_stats";
	private Application app;
	private EventReporterSessionFactory factory;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		SdkServer.start();
		StandInServer.clearReceived();
		AnalyticsServer.down = false;
		// "my-app" and "3.4" reappear in each event as asku "MYAPP" and pver "NDK-3.4".
		factory = new EventReporterSessionFactory(EventReporterSessionFactory.TargetServer.production,
				"us-east", "my-app", "1.2", "3.4", app);
	}

	/** Waits for the endpoint to receive an event with this evid; returns it. */
	private static JSONObject awaitEvent(String evid) throws Exception {
		// Up to 100 polls, 100 ms apart (about ten seconds), rereading every received event on
		// each pass.
		for (int i = 0; i < 100; i++) {
			for (JSONObject event : events()) {
				if (evid.equals(event.optString("evid"))) return event;
			}
			Thread.sleep(100);
		}
		// fail throws, so the return below is never reached; the compiler still needs it.
		fail("no event " + evid + " in " + events());
		return null;
	}

	private static List<JSONObject> events() throws Exception {
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (StandInServer.Request r : StandInServer.received(PATH)) {
			// Skips empty lines, such as the one left after a trailing CRLF.
			for (String line : r.body.split("\r\n")) if (!line.isEmpty()) events.add(new JSONObject(line));
		}
		return events;
	}

	@Test
	public void reportedEventReachesEndpointDecorated() throws Exception {
		IEventReporterSession session = factory.createSession("player-1");
		session.report(new GameEvent("Level_Up", new JSONObject("{\"lvl\":3}"), new JSONObject("{\"hp\":5}")));
		// The evid is the event name normalized: "Level_Up" becomes "LEVELUP".
		JSONObject event = awaitEvent("LEVELUP");
		// Closing the session sends its end event SEN, which is awaited before the checks.
		session.close();
		awaitEvent("SEN");

		assertEquals("GAME", event.getString("evcl"));
		assertEquals("GC", event.getString("srcty"));
		assertEquals(3, event.getJSONObject("evpl").getInt("lvl"));
		// The player state passed to GameEvent is nested in the payload as evpl.plst.
		assertEquals(5, event.getJSONObject("evpl").getJSONObject("plst").getInt("hp"));
		assertEquals(5, event.getInt("apiver"));
		assertEquals("NDK-3.4", event.getString("pver"));
		assertEquals("MYAPP", event.getString("asku"));
		assertEquals("ANDROID", event.getString("pltfmsku"));
		// seq is 2 because the session start event SST took 1.
		assertEquals(2, event.getInt("seq"));
		// The session id begins with the normalized player id: "player-1" becomes "PLAYER1".
		assertTrue(event.getString("sid").startsWith("PLAYER1"));
		// No uid, because factory.login was never called.
		assertFalse(event.has("uid"));
		JSONObject start = awaitEvent("SST");
		assertEquals(1, start.getInt("seq"));
		assertEquals(event.getString("sid"), start.getString("sid"));
		assertEquals("1.0", StandInServer.received(PATH).get(0).headers.get("X-ngpipes-api").get(0));
	}

	@Test
	public void loginDataAppearsAfterFactoryLoginAndGoesOnLogout() throws Exception {
		IEventReporterSession session = factory.createSession("player-2");
		// A login made after the session was created still decorates that session's later events.
		factory.login(42L, "plus-7");
		session.report(new SocialEvent("Invite", "friend-1", null));
		JSONObject event = awaitEvent("INVITE");
		assertEquals(42L, event.getLong("uid"));
		assertEquals("plus-7", event.getString("plus"));
		assertEquals("friend-1", event.getString("frid"));

		String loggedInSid = session.getSessionId();
		factory.logout();
		session.report(new SocialEvent("Gift", "friend-1", null));
		JSONObject after = awaitEvent("GIFT");
		session.close();
		assertFalse(after.has("uid"));
		// After logout, the same session reports under a new session id.
		assertFalse(loggedInSid.equals(after.getString("sid")));
	}

	@Test
	public void sessionOpenedByOnResumeIsClosedByOnPause() throws Exception {
		AnalyticsActivityImpl activity = new AnalyticsActivityImpl("player-3", factory);
		// No session exists before onResume, so this event is dropped; the count of one NAV
		// request below proves it.
		activity.report(new NavigationEvent("home", "shop", "buy")); // dropped: no session yet
		activity.onResume();
		assertTrue(activity.session.isOpen());
		activity.report(new NavigationEvent("home", "shop", "buy"));
		assertEquals("shop", awaitEvent("NAV").getJSONObject("evpl").getString("to"));
		IEventReporterSession session = activity.session;
		activity.onPause();
		assertFalse(session.isOpen());
		// onPause both closes the session and clears the field.
		assertNull(activity.session);
		assertEquals(1, StandInServer.received(PATH).stream().filter(r -> r.body.contains("\"NAV\"")).count());
	}

	@Test
	public void normalizerUpperCasesAndStripsOnlyItsKeys() throws Exception {
		// Only asku and evid are upper-cased and stripped of non-alphanumerics; frid keeps its
		// hyphen.
		JSONObject payload = new JSONObject().put("asku", "my-app_v2").put("evid", "Level up!").put("frid", "a-b");
		new PayloadNormalizer().fillPayload(payload);
		assertEquals("MYAPPV2", payload.getString("asku"));
		assertEquals("LEVELUP", payload.getString("evid"));
		assertEquals("a-b", payload.getString("frid"));
	}

	@Test
	public void sizeValidatorRejectsLongValuesArraysAndBigEvents() throws Exception {
		PayloadSizeValidator validator = new PayloadSizeValidator();
		// new char[1000] is all '\0', so replacing that char gives 1000 x's.
		String s1000 = new String(new char[1000]).replace('\0', 'x');
		// Accepted: 1000-char values at the top level and nested.
		validator.fillPayload(new JSONObject().put("a", s1000).put("b", new JSONObject().put("c", s1000)));
		// Rejected: a 2000-char value in evpl, an array in evpl, and three 1000-char values
		// together.
		for (JSONObject bad : new JSONObject[] {
				new JSONObject().put("evpl", new JSONObject().put("a", s1000 + s1000)),
				new JSONObject().put("evpl", new JSONObject().put("a", new org.json.JSONArray())),
				new JSONObject().put("a", s1000).put("b", s1000).put("c", s1000) }) {
			try {
				validator.fillPayload(bad);
				// fail throws AssertionError, an Error and not an Exception, so the catch below
				// cannot swallow it.
				fail("accepted " + bad.toString().length() + " chars");
			} catch (Exception expected) {
			}
		}
	}

	/** Records what a BatchSender hands on. */
	private static final class RecordingSender implements RequestSender {
		final List<String> sent = new ArrayList<String>();

		public void send(String requestData, ResponseHandler callback) {
			sent.add(requestData);
		}

		public void close() {
		}

		/**
		 * Always reports open, so BatchSender never treats this sender as closed.
		 */
		public boolean isOpen() {
			return true;
		}
	}

	@Test
	public void batchIsSentWhenBufferReachesSizeLimit() throws Exception {
		NetworkHelper store = new NetworkHelper(app);
		store.init("batching");
		RecordingSender recorder = new RecordingSender();
		BatchSender sender = new BatchSender(recorder, store);
		String line = new String(new char[1000]).replace('\0', 'e');
		// 32 lines of 1000 chars, with their separators, stay buffered; the 33rd sends all 33 as
		// one batch.
		for (int i = 0; i < 32; i++) sender.send(line, new ResponseHandler());
		assertEquals(0, recorder.sent.size());
		sender.send(line, new ResponseHandler());
		// Stops the flush timer so it cannot send a second batch before the checks.
		sender.cancelTimer();
		assertEquals(1, recorder.sent.size());
		assertEquals(33, recorder.sent.get(0).split("\r\n").length);
		// The buffer is empty once the batch has gone.
		assertEquals(0, sender.pending.length());
	}

	@Test
	public void failedBatchIsStoredAndResentFirstAfterRestart() throws Exception {
		HttpHost host = new HttpHost("events.analytics.example", 443, "https");
		NetworkHelper store = new NetworkHelper(app);
		store.init("analytics");
		// With the endpoint down, the send fails and the batch goes to the store.
		AnalyticsServer.down = true;
		BatchSender first = new BatchSender(new NgPipesSender(host, app), store);
		first.send("{\"n\":1}", new ResponseHandler());
		first.close();
		// Closing flushes asynchronously, so this waits up to ten seconds for the stored failure.
		for (int i = 0; i < 100 && store.nextFailedRequest() == null; i++) Thread.sleep(100);
		// The stored body keeps its CRLF line terminator.
		assertEquals("{\"n\":1}\r\n", store.nextFailedRequest().getBody());

		AnalyticsServer.down = false;
		StandInServer.clearReceived();
		// A new NetworkHelper opened on the same "analytics" name acts as a restart and finds the
		// stored batch.
		NetworkHelper reopened = new NetworkHelper(app);
		reopened.init("analytics");
		BatchSender second = new BatchSender(new NgPipesSender(host, app), reopened);
		second.send("{\"n\":2}", new ResponseHandler());
		for (int i = 0; i < 100 && StandInServer.received(PATH).size() < 2; i++) Thread.sleep(100);
		second.close();
		// The stored batch is resent before the new one.
		assertEquals("{\"n\":1}\r\n", StandInServer.received(PATH).get(0).body);
		assertEquals("{\"n\":2}\r\n", StandInServer.received(PATH).get(1).body);
		// The store is empty once the resend succeeds.
		assertNull(reopened.nextFailedRequest());
	}
}
