/*
 * Checks that the interop initialize, called from a thread other than the UI thread, runs its work
 * on the main looper and blocks its caller until that work has finished.
 */
package com.ralnevan.android.ndk.interop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RalnevanInteropTest {
	@Test
	public void initializeFromAnotherThreadReturnsAfterTheUiThreadInitialized() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Thread game = new Thread(() -> RalnevanInterop.Ralnevan_initialize(activity, ServerMode.SANDBOX, "app", "1.0", "key", "secret"));
		game.start();
		while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
		game.join(200);
		// After 200 ms the game thread must still be blocked, and the current activity must not be
		// set yet, as the UI thread has not run.
		assertTrue("returned before the UI thread ran initialize", game.isAlive());
		assertNotEquals(activity, com.ralnevan.android.Ralnevan.getCurrentActivity());

		// Running the posted work releases the game thread, which then finishes within five
		// seconds.
		shadowOf(Looper.getMainLooper()).idle();
		game.join(5000);
		assertFalse(game.isAlive());
		assertEquals(activity, com.ralnevan.android.Ralnevan.getCurrentActivity());
		// After initialize, the vendor id is 40 characters long.
		assertEquals(40, Ralnevan.getRalnevanVendorId().length());
	}
}
