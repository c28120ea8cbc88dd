package com.ralnevan.android.cn.resumingad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The resume ad: shown when the game comes back from a pause, at most once in 30 minutes. */
@RunWith(RobolectricTestRunner.class)
public class ResumeAdTest {

	private static void await(SampleHostActivity host, String path, int count) throws Exception {
		SampleHostStart.runUntil(() -> StandInServer.received(path).size() >= count, Duration.ofSeconds(5));
		SampleHostStart.runFor(host, Duration.ofMillis(300), "never");
	}

	@Test
	public void aResumeAfterAPauseShowsTheAdWhichOpensItsPageAndOnlyOnceIn30Minutes() throws Exception {
		// The SDK's ad controller (and its dialog on the first activity) outlives a test in the same sandbox.
		java.lang.reflect.Field controller = CNAdController.class.getDeclaredField("mAdController");
		// The field is private static, so it is opened by reflection and set to null on a null
		// receiver.
		controller.setAccessible(true);
		controller.set(null, null);
		PortalServer.reset();
		// Registers an ad with its image, its target page and the id "401"; the impression below
		// must carry that id as advid.
		PortalServer.ad("http://ralnevan.cn/ads/summer.png", "http://sandbox-ralnevan-cn.example/_event?e=summer", "401");
		ActivityController<SampleHostActivity> lifecycle = SampleHostStart.start("CN", "login complete");
		SampleHostActivity host = lifecycle.get();
		// Drops the requests made during start, so index 0 below refers to the first request
		// caused by the resume.
		StandInServer.clearReceived();
		lifecycle.pause().resume();
		await(host, "/_statistic", 1);
		StandInServer.Request adRequest = StandInServer.received("/_api_get_advertise").get(0);
		assertEquals("ralnevan.cn", adRequest.host);
		// The ad request must ask for position 43 on the ralnevan.cn host.
		assertEquals("43", adRequest.param("position_id"));
		StandInServer.Request impression = StandInServer.received("/_statistic").get(0);
		assertEquals("401", impression.param("advid"));
		assertEquals(Platform.getInstance().getUserId(), impression.param("user_id"));
		assertEquals(Platform.getInstance().getDeviceId(), impression.param("device_id"));

		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad instanceof CNAdDialog);
		assertTrue(ad.isShowing());
		ad.findViewById(R.id.mbga_resume_ad).performClick();
		Intent page = shadowOf(host).getNextStartedActivity();
		assertEquals("http://sandbox-ralnevan-cn.example/_event?e=summer",
				page.getBundleExtra(LaunchDashBoardItem.EXTRA_KEY).getString(LaunchDashBoardItem.LAUNCH_URL));

		// A second pause and resume within the interval must not fetch again: after 500 ms the ad
		// request count stays at 1.
		lifecycle.pause().resume();
		SampleHostStart.runFor(host, Duration.ofMillis(500), "never");
		assertEquals(1, StandInServer.received("/_api_get_advertise").size());

		// 30 minutes later the next ad shows with its own picture
		host.getSharedPreferences("RalnevanPrefs", 0).edit().putLong("ResumeAdMillis", 1).commit();
		// The first image is kept so the test can show that the reused dialog receives a different
		// drawable object for the second ad.
		Drawable first = ((ImageView) ad.findViewById(R.id.mbga_resume_ad)).getDrawable();
		PortalServer.ad("http://ralnevan.cn/ads/autumn.png", "http://sandbox-ralnevan-cn.example/_event?e=autumn", "402");
		lifecycle.pause().resume();
		// Waits for the second impression, since the count includes the first one.
		await(host, "/_statistic", 2);
		assertTrue(ad.isShowing());
		assertNotSame(first, ((ImageView) ad.findViewById(R.id.mbga_resume_ad)).getDrawable());
	}
}
