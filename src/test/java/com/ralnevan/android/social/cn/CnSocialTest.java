package com.ralnevan.android.social.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ralnevan.android.Platform;
import com.ralnevan.android.social.Feed;
import com.ralnevan.android.social.LBSUser;
import com.ralnevan.android.social.Replies;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.SocialServer;
import com.ralnevan.stubs.SocialStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/** The CN-only APIs, from a logged-in CN start: documents and LBS through the native library's stand-in, feeds and scores over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class CnSocialTest {

	private SampleHostActivity host;
	/**
	 * JUnit creates a new instance for each test, so the recorded calls start empty in every test.
	 */
	private final Replies replies = new Replies();

	@Before
	public void logIn() throws Exception {
		host = SampleHostStart.start("CN", "login complete").get();
	}

	/** The URL or bundle the dashboard was started with, as text. */
	private String dashboard() {
		Intent started = shadowOf(host).getNextStartedActivity();
		// Takes the value of the first extra of the started intent. Reading it consumes that
		// activity from the shadow's queue, so each call sees the next start.
		return String.valueOf(started.getExtras().get(started.getExtras().keySet().iterator().next()));
	}

	@Test
	public void openDocumentReportsTheDocumentClosed() {
		Service.openDocument(Service.DocumentType.LEGAL, replies.as(Service.OnDialogComplete.class));
		// Index 0 is the method name, so this only checks that the last call was onDismiss.
		replies.last("onDismiss", 0);
	}

	@Test
	public void lbsSharesTheLocationAndFindsWhoIsNear() {
		LBS.updateLocation(replies.as(LBS.OnUpdateLocationComplete.class));
		// An update with no known location yet fails with the error code -1.
		assertEquals(-1, replies.error());

		LocationManager locations = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		LBS.getLocation(replies.as(LBS.OnGetLocationComplete.class));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2310);
		here.setLongitude(121.4740);
		shadowOf(locations).simulateLocation(here);
		// The latitude must match exactly, as the delta is 0, so the simulated fix is passed on
		// unchanged.
		assertEquals(here.getLatitude(), replies.<Location>last("onSuccess").getLatitude(), 0);

		LBS.updateLocation(replies.as(LBS.OnUpdateLocationComplete.class));
		assertTrue(replies.<ArrayList<String>>last("onSuccess").contains("latitude"));
		LBS.getNearbyUsers(5, null, replies.as(LBS.OnGetNearbyUsersComplete.class));
		ArrayList<LBSUser> near = replies.last("onSuccess");
		assertEquals("20001", near.get(0).getId());
		// Nearby users within 5 give three results, led by user 20001, and nearby friends give
		// two.
		assertEquals(3, near.size());
		LBS.getNearbyFriends(5, null, replies.as(LBS.OnGetNearbyUsersComplete.class));
		assertEquals(2, replies.<ArrayList<LBSUser>>last("onSuccess").size());

		// Location sharing turned off: the places settings open in the dashboard instead of an error.
		SocialStandIn.setLocationShared(Platform.getInstance().getUserId(), false);
		int answered = replies.calls.size();
		LBS.updateLocation(replies.as(LBS.OnUpdateLocationComplete.class));
		shadowOf(Looper.getMainLooper()).idle();
		// With sharing off, no callback is made, and the call count is the same as before the
		// update.
		assertEquals(answered, replies.calls.size());
		String settings = dashboard();
		assertTrue(settings, settings.contains("/_places_settings?_sdk_api=1,"));
	}

	@Test
	public void feedsArePostedThroughTheDashboardOrDirectly() {
		Feeds.openActivityFeeds(new Feed("Big win", "I won", "http://img.example/w.png", "Play"));
		// The title and content are percent-encoded in the dashboard URL, with spaces written as
		// %20.
		assertTrue(dashboard().contains("/_new_feed?app_id=12000001&title=Big%20win&content=I%20won"));

		Feeds.openActivityFeedsWithoutUi(new Feed("Level up", "Level 9", "http://img.example/l.png?s=2&t=1", "Play now"), replies.as(Feeds.OnActivityFeedsComplete.class));
		replies.last("onSuccess", 0);
		assertEquals("Level 9", SocialServer.feeds.get(SocialServer.feeds.size() - 1).get("content"));
		// The query of the image URL, "?s=2&t=1", reaches the server intact.
		assertEquals("http://img.example/l.png?s=2&t=1", SocialServer.feeds.get(SocialServer.feeds.size() - 1).get("image_url"));
		assertEquals("Play now", SocialServer.feeds.get(SocialServer.feeds.size() - 1).get("link_text"));
		Feeds.openActivityFeedsWithoutUi(new Feed("", "no title", "", ""), replies.as(Feeds.OnActivityFeedsComplete.class));
		// A feed with an empty title is refused, and the error description carries the HTTP 400.
		assertTrue(replies.<com.ralnevan.android.Error>last("onError").getDescription().contains("400"));
	}

	@Test
	public void rankingSavesAScoreTheServerCanCheck() throws Exception {
		HashMap<String, String> finish = new HashMap<String, String>();
		finish.put("score", "1200");
		finish.put("score_str", "1,200 points");
		new RankingApi().saveFinishData(host, host, finish, replies.as(RankingApi.SaveFinishDataListner.class));
		// A numeric score of 1200 is saved, so the callback's second argument is true and the
		// server records the logged-in user.
		assertTrue(this.<Boolean>saved(1));
		assertEquals(Platform.getInstance().getUserId(), SocialServer.scores.get(SocialServer.scores.size() - 1).get("user_id"));

		finish.put("score", "lots");
		new RankingApi().saveFinishData(host, host, finish, replies.as(RankingApi.SaveFinishDataListner.class));
		// The non-numeric score "lots" is not saved, so the second answer is false.
		assertFalse(this.<Boolean>saved(2));

		RankingApi.showFinishDataPage(host, host, finish);
		// The finish page shows score_str, the text form of the score, not the number.
		assertTrue(dashboard().contains("1,200 points"));
	}

	/** Waits for the saving thread's answer, the one given. */
	private <A> A saved(int answers) throws InterruptedException {
		// Polls at most 200 times at 50 ms, about 10 seconds, until the callback count reaches the
		// number of answers given, because saving runs on its own thread.
		for (int i = 0; i < 200 && replies.calls.size() < answers; i++) {
			Thread.sleep(50);
		}
		return replies.last("ralnevanDidSaveFinishData", 2);
	}
}
