package com.ralnevan.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralnevan.stubs.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingReceiverTest {
	private static final String CCSERVER = "/conversion", KOCHAVA = "/v1/cpi/startup", MDOTM = "/ads/receiver.php";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> callbacks = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		StandInServer.clearReceived();
		// Every path starts with no handler, so a ping to a path a test has not routed fails;
		// failedPingIsRetriedOnNextLaunch relies on this.
		for (String path : new String[] {CCSERVER, KOCHAVA, MDOTM}) StandInServer.route(path, null);
		GameActivity.values.clear();
		// Static state is reset before the callback is installed, so callbacks hold only this
		// test's events.
		newProcess();
		TrackingReceiver.setCallback(new TrackingReceiver.ICallback() {
			public void onConfigured(int installIntents, boolean atlLogging, boolean advertiserLogging) {
				callbacks.add("configured " + installIntents + " " + atlLogging + " " + advertiserLogging);
			}

			public void onInstallIntent(int installIntents) {
				callbacks.add("install intent " + installIntents);
			}
		});
	}

	@Test
	public void referrerBroadcastIsStoredAndReported() throws Exception {
		GameActivity.values.put("_ads_conf_enableMdotmUSDK", true);
		StandInServer.route(MDOTM, r -> StandInServer.Response.text(200, "OK"));

		// The referrer arrives URL-encoded. It is stored in that raw form, but getInstallReferrer
		// returns it decoded, as the two assertions below show.
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(context.getPackageName()).putExtra("referrer", "utm_source%3Dgame%26utm_medium%3Dbanner"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("utm_source=game&utm_medium=banner", TrackingReceiver.getInstallReferrer(context));
		assertEquals("utm_source%3Dgame%26utm_medium%3Dbanner", prefs().getString("install_referrer", null));
		assertEquals(1, prefs().getInt("install_intents_received", 0));
		// The callback order: configured with 0 install intents and both logging switches off,
		// then the install intent count rising to 1.
		assertEquals("[configured 0 false false, install intent 1]", callbacks.toString());

		// The game starts later, in a process of its own.
		newProcess();
		launch();
		// The reporter reads the stored referrer at this later launch and sends it decoded.
		await(() -> stored("MdotMUSDKReporter").optBoolean("ping-successfully-sent"));
		assertEquals("utm_source=game&utm_medium=banner", StandInServer.received(MDOTM).get(0).param("referrer"));
	}

	@Test
	public void aReferrerWithABrokenEscapeIsKeptAsReceived() throws Exception {
		// "%of" is not a valid percent escape, because 'o' is not a hex digit, so decoding cannot
		// apply and the text stays as received.
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(context.getPackageName()).putExtra("referrer", "utm_source=50%off"));
		shadowOf(Looper.getMainLooper()).idle();

		// The receiver class in com.ralnevan.android and the one in this package return the same
		// stored referrer.
		assertEquals("utm_source=50%off", com.ralnevan.android.TrackingReceiver.getInstallReferrer(context));
		assertEquals("utm_source=50%off", prefs().getString("install_referrer", null));
		assertEquals("utm_source=50%off", TrackingReceiver.getInstallReferrer(context));
	}

	@Test
	public void firstLaunchPingsEachEnabledReporterOnce() throws Exception {
		GameActivity.values.put("_ad_CCServerAppKey", "cc-key");
		GameActivity.values.put("_ad_KochavaCampaignId", "kochava-campaign");
		GameActivity.values.put("_ads_conf_enableMdotmUSDK", true);
		GameActivity.values.put("_ad_ChartBoostAppId", "cb-id");
		GameActivity.values.put("_ad_ChartBoostAppSignature", "cb-signature");
		for (String path : new String[] {CCSERVER, KOCHAVA, MDOTM}) StandInServer.route(path, r -> StandInServer.Response.text(200, "OK"));

		GameActivity activity = launch();
		// The lifecycle calls after onCreate must not send more pings; the count of one request
		// per path below checks this.
		TrackingReceiver.onStart(activity);
		TrackingReceiver.onResume(activity);
		TrackingReceiver.onPause(activity);
		TrackingReceiver.onStop(activity);
		TrackingReceiver.onDestroy(activity);
		await(() -> stored("CCServerReporter").optBoolean("ping-successfully-sent")
				&& stored("KochavaReporter").optBoolean("ping-successfully-sent")
				&& stored("MdotMUSDKReporter").optBoolean("ping-successfully-sent"));

		assertEquals("ad.ralnevan.com", StandInServer.received(CCSERVER).get(0).host);
		assertEquals("cc-key", StandInServer.received(CCSERVER).get(0).param("app_key"));
		assertEquals("kochava-campaign", StandInServer.received(KOCHAVA).get(0).param("campaign_id"));
		assertEquals(context.getPackageName(), StandInServer.received(MDOTM).get(0).param("package"));
		// All three pings must be made over TLS.
		for (String path : new String[] {CCSERVER, KOCHAVA, MDOTM}) assertTrue(path, StandInServer.received(path).get(0).secure);
		assertFalse(TrackingReceiver.isFirstLaunch(context));

		// The next launch finds every ping sent and sends none again.
		newProcess();
		launch();
		// The log counts include both launches, so 2 means the second launch logged its tracking;
		// the request counts below show it sent nothing.
		await(() -> launchesTracked("CCServer") == 2 && launchesTracked("Kochava") == 2 && launchesTracked("MdotM Universal SDK") == 2);
		for (String path : new String[] {CCSERVER, KOCHAVA, MDOTM}) assertEquals(path, 1, StandInServer.received(path).size());
	}

	@Test
	public void failedPingIsRetriedOnNextLaunch() throws Exception {
		GameActivity.values.put("_ads_conf_enableMdotmUSDK", true);

		launch();
		// No route for this path, so the first ping fails and the failure count becomes 1.
		await(() -> stored("MdotMUSDKReporter").optInt("total-failed-pings") == 1);

		newProcess();
		StandInServer.route(MDOTM, r -> StandInServer.Response.text(200, "OK"));
		launch();
		await(() -> stored("MdotMUSDKReporter").optBoolean("ping-successfully-sent"));
		// Two requests in total: the failed one and the retry at the second launch.
		assertEquals(2, StandInServer.received(MDOTM).size());
	}

	@Test
	public void queriesAnswerFromConfigurationAndLaunches() throws Exception {
		TrackingReceiver.enableAdsLibLogging(true);
		assertTrue(TrackingReceiver.adsLibLoggingEnabled());
		assertTrue(TrackingReceiver.isFirstLaunch(context));

		launch();

		// The configuration read at the first launch replaces the switch set before it.
		assertFalse(TrackingReceiver.adsLibLoggingEnabled());
		assertFalse(TrackingReceiver.isFirstLaunch(context));
		assertEquals(1, prefs().getInt("num_app_launches", 0));
		// Only the configured event appears, because no referrer broadcast was sent.
		assertEquals("[configured 0 false false]", callbacks.toString());
	}

	@Test
	public void mixingIntegrationsThrows() {
		GameActivity activity = launch();

		// The activity was already reported through onCreate, so this second entry point throws
		// and the launch count stays at 1.
		assertThrows(RuntimeException.class, () -> TrackingReceiver.sendTrackingOnLaunch(activity, activity.getIntent()));
		assertEquals(1, prefs().getInt("num_app_launches", 0));
	}

	@Test
	public void reporterWithoutItsKeyIsSkipped() throws Exception {
		GameActivity.values.put("_ad_CCServerAppKey", "cc-key");
		StandInServer.route(CCSERVER, r -> StandInServer.Response.text(200, "OK"));

		launch();
		await(() -> stored("CCServerReporter").optBoolean("ping-successfully-sent"));

		// Only the first reporter's key is set, so configuring the second one fails with a logged
		// general error; it tracks no launch and sends no request.
		assertTrue(ShadowLog.getLogsForTag("ATL TrackingReceiver GeneralError").toString().contains("Failed to configure Kochava"));
		assertEquals(0, launchesTracked("Kochava"));
		assertEquals(0, StandInServer.received(KOCHAVA).size());
	}

	/** A launch of the game: its main activity is created and tells the library. */
	private GameActivity launch() {
		// Robolectric creates the activity, but the library's onCreate hook still has to be called
		// by hand, as the game would call it.
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
		TrackingReceiver.onCreate(activity);
		return activity;
	}

	private android.content.SharedPreferences prefs() {
		// The library's preference file, named after the package, so the test reads what the
		// library wrote.
		return context.getSharedPreferences("com.ralnevan.ads." + context.getPackageName(), Context.MODE_PRIVATE);
	}

	/** A reporter's saved custom data. */
	private JSONObject stored(String reporter) throws Exception {
		// custom_data is one JSON object keyed by reporter class name. A missing entry gives an
		// empty object, whose optBoolean and optInt return false and 0.
		JSONObject all = new JSONObject(prefs().getString("custom_data", "{}"));
		return all.has(reporter) ? all.getJSONObject(reporter) : new JSONObject();
	}

	private static int launchesTracked(String reporter) {
		int n = 0;
		// Counts exact messages under the event tag across the whole test, earlier launches
		// included.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ATL TrackingReceiver Event")) {
			if (item.msg.equals("Sending launch tracking for " + reporter)) n++;
		}
		return n;
	}

	/** Runs the main looper until the condition holds (the pings go out on their own threads). */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Checks every 20 ms for up to 10 s and fails the test on timeout. The main looper is
		// idled between checks, so results posted back from the ping threads are processed.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** What a new process of the game starts from: the library's state as loaded, the saved data kept. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void newProcess() throws Exception {
		// Private static fields are set back to their load-time values: not configured,
		// integration method Undetected, and every cache empty.
		field(TrackingReceiver.class, "mConfigured").set(null, false);
		Field method = field(TrackingReceiver.class, "mIntegrationMethod");
		// A raw Enum.valueOf, because the enum's type is only reachable through the field.
		method.set(null, Enum.valueOf((Class) method.getType(), "Undetected"));
		((Map<?, ?>) field(TrackingReceiver.class, "sAdvertiserStates").get(null)).clear();
		((Map<?, ?>) field(TrackingReceiver.class, "mCachedAdvertisers").get(null)).clear();
		((Map<?, ?>) field(AtlData.class, "mAtlDataCache").get(null)).clear();
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		// setAccessible is needed because these fields are private.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
