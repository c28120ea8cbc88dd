package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.ralnevan.android.jp.JPLoginTest;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.SocialStandIn;
import com.ralnevan.stubs.StandInBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** JP push: the C2DM registration id reaches the server at the next login; messages reach the game or the status bar. */
@RunWith(RobolectricTestRunner.class)
public class C2DMBaseReceiverTest {

	@Test
	public void registrationIdIsUploadedAtLoginAndMessagesReachTheGameOrTheStatusBar() throws Exception {
		// With no cookies, the first start has no session, and the login below begins as on a
		// fresh device.
		CookieManager.getInstance().removeAllCookie();
		SampleHostActivity first = SampleHostStart.start("JP", "splash complete").get();
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1");
		// Checks that the manifest declares exactly one receiver for the registration action in
		// this package. The test then calls the receiver directly instead of broadcasting.
		assertEquals(1, first.getPackageManager().queryBroadcastReceivers(registration.setPackage(first.getPackageName()), 0).size());
		new C2DMBaseReceiver().onReceive(first, registration);
		// The receiver keeps the id statically, which is how the login on the next start can find
		// it.
		assertEquals("reg-1", C2DMBaseReceiver.getRegistrationId());
		String userId = JPLoginTest.loginThroughPages(first, "jiro");

		// The next start finds the session; the server asks for the push token, which goes up with the new access token.
		ActivityController<SampleHostActivity> host = SampleHostStart.start("JP", "splash complete");
		// checkLoginStatus starts the session check. StandInBrowser then runs the pages it loads,
		// and runFor waits up to two seconds for the "login complete" report.
		Ralnevan.checkLoginStatus();
		StandInBrowser.run(JPLoginTest.loginView());
		SampleHostStart.runFor(host.get(), Duration.ofSeconds(2), "login complete");
		// Runs work posted to the main looper so the token upload has happened before the
		// assertion.
		ShadowLooper.idleMainLooper();
		assertEquals("reg-1", SocialStandIn.notificationToken(userId).getString("value"));

		final List<String> received = new ArrayList<String>();
		// The listener records only each payload's message text, so the list shows which receives
		// reached the game.
		RemoteNotification.setListener((Context context, Intent intent) ->
				received.add(RemoteNotification.extractPayloadFromIntent(intent).getMessage()));
		new C2DMBaseReceiver().onReceive(host.get(), new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hello"));
		// "[hello]" is the toString of a one-element list, so the listener got exactly one
		// message.
		assertEquals("[hello]", received.toString());

		// The game is gone: the message shows in the status bar, in the large-icon layout it asks for.
		host.pause();
		host.get().finish();
		new C2DMBaseReceiver().onReceive(host.get(), new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", "later").putExtra("style", "largeIcon").putExtra("collapseKey", "k1"));
		NotificationManager manager = (NotificationManager) host.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the tag given as the collapseKey extra and by the
		// receiver's fixed notification id.
		Notification shown = shadowOf(manager).getNotification("k1", C2DMBaseReceiver.C2DM_BASE_RECEIVER_NOTIFICATION_ID);
		assertEquals(R.layout.notification_largeicon, shown.contentView.getLayoutId());
		// The list is unchanged, so "later" went only to the status bar and not to the listener.
		assertEquals("[hello]", received.toString());
	}
}
