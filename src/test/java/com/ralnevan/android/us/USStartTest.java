/*
 * Starts the sample host for US and checks that the region-specific parts are absent: no splash,
 * no balance button and no login controller, while the callers of each cope with that.
 */
package com.ralnevan.android.us;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** US: the platform starts without region controllers, and the callers that need them find none. */
@RunWith(RobolectricTestRunner.class)
public class USStartTest {

	@Test
	public void usStartsWithoutControllersAndTheirCallersCatchIt() throws Exception {
		SampleHostActivity host = SampleHostStart.start("US").get();
		// The first report says the platform is ready, even without region controllers.
		assertTrue(host.reported.get(0).startsWith("platform ready: true"));
		assertFalse(host.reported.contains("splash shown"));
		assertNull(Service.getBalanceButton(new Rect(0, 0, 200, 60)));
		// Hiding the splash must not throw when no splash was made.
		Ralnevan.hideSplashScreen();
		try {
			// getInstance throws SDKException when no controller exists for the region.
			LoginController.getInstance();
			throw new AssertionError("a login controller for US");
		} catch (SDKException expected) {
		}
	}
}
