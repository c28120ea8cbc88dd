package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The CN dashboard: RalnevanActivity opened on the page an entry names, its buttons, its close. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	private static final String WEB = "http://sandbox-ralnevan-cn.example";

	@Test
	public void opensThePageTheEntryNamesAndItsButtonsNavigate() throws Exception {
		SampleHostActivity host = SampleHostStart.start("CN", "login complete").get();
		String userId = Platform.getInstance().getUserId();
		LaunchDashBoardItem.launchDashboardWithUserPage(host, host, "777");
		Intent started = shadowOf(host).getNextStartedActivity();
		RalnevanActivity dashboard = Robolectric.buildActivity(RalnevanActivity.class, started).setup().get();
		WebView web = dashboard.findViewById(R.id.web_view);
		assertEquals(WEB + "/_u?u=777&_from=api", shadowOf(web).getLastLoadedUrl());

		dashboard.findViewById(R.id.mypage_button).performClick();
		assertEquals(WEB + "/_u?u=" + userId, shadowOf(web).getLastLoadedUrl());
		dashboard.findViewById(R.id.game_button).performClick();
		assertEquals(WEB + "/_game_top?_from=globalfooter_sdk", shadowOf(web).getLastLoadedUrl());
		dashboard.findViewById(R.id.home_button).performClick();
		assertEquals(WEB + "/?_from=globalheader_sdk", shadowOf(web).getLastLoadedUrl());
		dashboard.findViewById(R.id.close_button).performClick();
		assertTrue(dashboard.isFinishing());
		assertTrue(host.reported.contains("dashboard closed"));
	}
}
