package com.ralnevan.android.cn.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.CnServicesServer;
import com.ralnevan.stubs.StandInServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The home-screen shortcut after the sample host's start: asked of the server, added, reported. */
@RunWith(RobolectricTestRunner.class)
public class ShortCutUtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Collects the broadcasts the application has sent with the launcher's install-shortcut
	 * action, keeping the order in which they were sent.
	 */
	private List<Intent> shortcutBroadcasts() {
		List<Intent> found = new java.util.ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) found.add(i);
		}
		return found;
	}

	/**
	 * An openFlag of 1 makes the server allow the shortcut. In that case the loop waits for the
	 * /_statistic creation report; otherwise it waits only for /_returnShortResult. Either wait
	 * gives up after 5 seconds.
	 */
	private void run(int openFlag) throws Exception {
		ActivityController<SampleHostActivity> host = SampleHostStart.start("CN");
		StandInServer.clearReceived();
		CnServicesServer.shortcut(openFlag == 1, null);
		StandInServer.route("/_statistic", r -> StandInServer.Response.text(200, "OK"));
		new ShortCutUtils(host.get()).createShortCut();
		long end = System.currentTimeMillis() + 5000;
		while (StandInServer.received(openFlag == 1 ? "/_statistic" : "/_returnShortResult").isEmpty()
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		host.pause().stop().destroy();
	}

	@Test
	public void shortcutAllowedByTheServerIsAddedAndReported() throws Exception {
		run(1);
		// The result report carries the app id 12000001.
		assertEquals("12000001", StandInServer.received("/_returnShortResult").get(0).param("app_id"));
		Intent add = shortcutBroadcasts().get(0);
		assertEquals(app.getString(com.ralnevan.android.R.string.mbga_content_description),
				add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut's target must be RalnevanActivity.
		assertEquals("com.ralnevan.android.RalnevanActivity", target.getComponent().getClassName());
		// The creation report uses the action name shortcut_created.
		assertEquals("shortcut_created", StandInServer.received("/_statistic").get(0).param("_action"));
	}

	@Test
	public void shortcutNotAllowedByTheServerIsNotAdded() throws Exception {
		run(0);
		// When the server refuses, no install broadcast is sent at all.
		assertTrue(shortcutBroadcasts().isEmpty());
	}
}
