package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.cn.CNConfirmDialogController;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.CNServerConfig;
import com.ralnevan.android.cn.CNWebDialogController;
import com.ralnevan.android.jp.JPConfirmDialogController;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JPServerConfig;
import com.ralnevan.android.jp.JPWebDialogController;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.ShadowJNIProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The SDK's start as the sample host makes it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void initializeInstallsTheRegionsControllersAndShowsTheSplash() throws Exception {
		// The region is TW, yet every installed singleton is a CN class, as the checks below show.
		SampleHostActivity cn = SampleHostStart.start("TW", "splash complete", "login").get();
		assertEquals(Ralnevan.Region.TW, ServerConfig.getInstance().getRegion());
		assertTrue(ServerConfig.getInstance() instanceof CNServerConfig);
		assertTrue(LoginController.getInstance() instanceof CNLoginController);
		assertTrue(ConfirmDialogController.getInstance() instanceof CNConfirmDialogController);
		assertTrue(WebDialogController.getInstance() instanceof CNWebDialogController);
		assertTrue(cn.reported.contains("splash shown"));
		assertTrue(cn.reported.contains("splash complete"));

		// The JP start replaces all four singletons installed by the TW start.
		SampleHostActivity jp = SampleHostStart.start("JP", "splash complete").get();
		assertTrue(ServerConfig.getInstance() instanceof JPServerConfig);
		assertTrue(LoginController.getInstance() instanceof JPLoginController);
		assertTrue(ConfirmDialogController.getInstance() instanceof JPConfirmDialogController);
		assertTrue(WebDialogController.getInstance() instanceof JPWebDialogController);
		assertTrue(jp.reported.contains("splash complete"));
	}

	@Test
	public void lifecycleAndVersionReachTheNativeSide() throws Exception {
		ActivityController<SampleHostActivity> host = SampleHostStart.start("JP");
		assertEquals(ShadowJNIProxy.SDK_VERSION, Ralnevan.getSdkVersion());
		// Pausing and resuming the activity forwards ON_PAUSE and ON_RESUME to the native side.
		host.pause().resume();
		assertTrue(ShadowJNIProxy.calls.contains("ON_PAUSE"));
		assertTrue(ShadowJNIProxy.calls.contains("ON_RESUME"));
		// Reads the second report, index 1, which must begin with the platform-ready flag set to
		// true.
		assertTrue(host.get().reported.get(1).startsWith("platform ready: true"));
	}

	@Test
	public void loginCheckLogsANewDeviceInAndKnowsItsTokenOnTheNextStart() throws Exception {
		SampleHostActivity first = SampleHostStart.start("CN", "login complete").get();
		// The first start on a new device logs in, and the report carries the new numeric user id.
		String login = reportedLogin(first);
		assertTrue(login, login.matches("login complete: user \\d+"));

		SampleHostActivity second = SampleHostStart.start("CN", "login complete").get();
		// The second start reports the same user, so the login state from the first start was
		// kept.
		assertEquals(login, reportedLogin(second));
		// Stripping the fixed prefix leaves the id, which must match Platform's user id.
		assertEquals(login.substring("login complete: user ".length()), Platform.getInstance().getUserId());
	}

	private static String reportedLogin(SampleHostActivity host) throws InterruptedException {
		// Waits up to five seconds for "login complete", then returns the first report starting
		// with "login".
		SampleHostStart.runFor(host, Duration.ofSeconds(5), "login complete");
		for (String report : host.reported) {
			if (report.startsWith("login")) {
				return report;
			}
		}
		// A sentinel that makes the callers' assertions fail with a readable message.
		return "no login reported";
	}
}
