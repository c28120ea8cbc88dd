/*
 * Drives the common social classes (People, Leaderboard, Appdata, Auth, Blacklist, Profanity,
 * RemoteNotification, Service) from a CN host that is already logged in. Each call reports through
 * a listener from the Replies recorder, and the test reads that listener back right after the
 * call. Success paths check the data held for the current user and for the users 20001 to 20004.
 * The refusal tests count ShadowJNIProxy.calls before and after, which proves that bad input is
 * answered without any native request.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Platform;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.Replies;
import com.ralnevan.android.social.User;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.ShadowJNIProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The common social APIs, from a logged-in CN start, answered by the native library's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommonApisTest {

	/**
	 * The sample host after a CN start that reported "login complete", kept for the tests that
	 * inspect the activities it starts.
	 */
	private SampleHostActivity host;
	/**
	 * Id of the logged-in user, read after the start so assertions can compare ids, and the
	 * "guest" plus id display name, against it.
	 */
	private String me;
	/**
	 * Records the callbacks the API classes make; as(...) hands out a listener of the given
	 * interface, and the test reads it back with last(...) and error().
	 */
	private final Replies replies = new Replies();

	/**
	 * Runs before every test, so each one starts from its own CN start that reported "login
	 * complete".
	 */
	@Before
	public void logIn() throws Exception {
		host = SampleHostStart.start("CN", "login complete").get();
		me = Platform.getInstance().getUserId();
	}

	/**
	 * Mutable list of the given values, since the APIs take an ArrayList rather than any List.
	 */
	private static ArrayList<String> list(String... values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	/**
	 * Paging option with its public start and count set; getFriends writes the next start back
	 * into the same object, as the first friends call shows.
	 */
	private static PagingOption paging(int start, int count) {
		PagingOption paging = new PagingOption();
		paging.start = start;
		paging.count = count;
		return paging;
	}

	@Test
	public void peopleGivesUsersAndFriendsWithTheFieldsAskedForPageByPage() {
		// A null field list gives the default fields, which include the id and a display name of
		// "guest" followed by the id.
		People.getCurrentUser(null, replies.as(People.OnGetUserComplete.class));
		User user = replies.last("onSuccess");
		assertEquals(me, user.getId());
		assertEquals("guest" + me, user.getDisplayName());

		// Asking only for NICKNAME leaves the other fields empty, so the id comes back as "" and
		// not as 20002.
		People.getUser("20002", new User.Field[] {User.Field.NICKNAME}, replies.as(People.OnGetUserComplete.class));
		user = replies.last("onSuccess");
		assertEquals("bo", user.getNickname());
		assertEquals("", user.getId());

		// The unknown id 99999 is left out instead of failing the call, so two ids give one user.
		People.getUsers(list("20003", "99999"), null, replies.as(People.OnGetUsersComplete.class));
		ArrayList<User> users = replies.last("onSuccess");
		assertEquals(1, users.size());
		assertEquals("Chen", users.get(0).getDisplayName());

		// A page of one friend from start 0 returns 20001, reports a total of 2 as the callback's
		// second value, and moves paging.start on to 1.
		PagingOption paging = paging(0, 1);
		People.getFriends(me, null, paging, replies.as(People.OnGetUsersComplete.class));
		users = replies.last("onSuccess");
		PagingResult result = replies.last("onSuccess", 2);
		assertEquals(1, paging.start);
		assertEquals("20001", users.get(0).getId());
		assertEquals(2, result.total);
		// With start 2 and count 1 the page holds 20003, the other of the two friends.
		People.getFriends(me, null, paging(2, 1), replies.as(People.OnGetUsersComplete.class));
		assertEquals("20003", replies.<ArrayList<User>>last("onSuccess").get(0).getId());

		// Only friends who have the app come back, each flagged by isHasApp.
		People.getFriendsWithGame(me, null, null, replies.as(People.OnGetUsersComplete.class));
		users = replies.last("onSuccess");
		assertEquals(1, users.size());
		assertTrue(users.get(0).isHasApp());
	}

	@Test
	public void peopleRefusesMissingIdsAtOnceAndPassesOnTheServersError() {
		// Native calls sent so far; the three refusals below must leave this count unchanged.
		int sent = ShadowJNIProxy.calls.size();
		// A null id, an empty id list and a null user id are each answered with error 400 before
		// any native request is made.
		People.getUser(null, null, replies.as(People.OnGetUserComplete.class));
		assertEquals(400, replies.error());
		People.getUsers(new ArrayList<String>(), null, replies.as(People.OnGetUsersComplete.class));
		assertEquals(400, replies.error());
		People.getFriendsWithGame(null, null, null, replies.as(People.OnGetUsersComplete.class));
		assertEquals(400, replies.error());
		assertEquals(sent, ShadowJNIProxy.calls.size());

		// An id the server does not know is sent, and the server's 404 is passed on.
		People.getFriends("99999", null, null, replies.as(People.OnGetUsersComplete.class));
		assertEquals(404, replies.error());
	}

	@Test
	public void leaderboardKeepsTheUsersBestScoreAndRanksIt() {
		Leaderboard.getAllLeaderboards(null, replies.as(Leaderboard.OnGetAllLeaderboardsComplete.class));
		assertEquals(2, replies.<ArrayList<?>>last("onSuccess").size());
		Leaderboard.getLeaderboards(list("2"), null, replies.as(Leaderboard.OnGetLeaderboardsComplete.class));
		assertEquals("Fastest lap", replies.<ArrayList<LeaderboardResponse>>last("onSuccess").get(0).getTitle());
		// Asking only for REVERSE fills that flag and leaves the title empty.
		Leaderboard.getLeaderboard("2", new Leaderboard.Field[] {Leaderboard.Field.REVERSE}, replies.as(Leaderboard.OnGetLeaderboardComplete.class));
		LeaderboardResponse board = replies.last("onSuccess");
		assertTrue(board.getReverse());
		assertEquals("", board.getTitle());

		// A score of 650 on board 1 ranks second, and a later 100 does not replace it because only
		// the better score is kept.
		Leaderboard.updateCurrentUserScore("1", 650, replies.as(Leaderboard.OnUpdateCurrentUserScoreComplete.class));
		assertEquals(2, replies.<LeaderboardTopScore>last("onSuccess").getRank());
		Leaderboard.updateCurrentUserScore("1", 100, replies.as(Leaderboard.OnUpdateCurrentUserScoreComplete.class));
		assertEquals(650, replies.<LeaderboardTopScore>last("onSuccess").getValue(), 0);
		// Board 2 shows scores with two decimals, so 60 displays as "60.00".
		Leaderboard.updateCurrentUserScore("2", 60, replies.as(Leaderboard.OnUpdateCurrentUserScoreComplete.class));
		assertEquals("60.00", replies.<LeaderboardTopScore>last("onSuccess").getDisplayValue());

		// A page from start 2 with count 2 lists the current user, whose 650 ranked second, and
		// then 20001.
		Leaderboard.getTopScoresList("1", null, paging(2, 2), replies.as(Leaderboard.OnGetTopScoresListComplete.class));
		ArrayList<LeaderboardTopScore> top = replies.last("onSuccess");
		assertEquals(Arrays.asList(me, "20001"), Arrays.asList(top.get(0).getUserId(), top.get(1).getUserId()));
		Leaderboard.getFriendsScoresList("2", null, paging(1, 10), replies.as(Leaderboard.OnGetFriendsScoresListComplete.class));
		top = replies.last("onSuccess");
		assertEquals(Arrays.asList("20003", me, "20001"),
				Arrays.asList(top.get(0).getUserId(), top.get(1).getUserId(), top.get(2).getUserId()));
		// 20002 ranks fourth on board 1.
		Leaderboard.getScore("1", "20002", null, replies.as(Leaderboard.OnGetScoreComplete.class));
		assertEquals(4, replies.<LeaderboardTopScore>last("onSuccess").getRank());

		// The delete callback carries no value; afterwards, reading the user's score on board 1
		// fails with 404.
		Leaderboard.deleteCurrentUserScore("1", replies.as(Leaderboard.OnDeleteCurrentUserScoreComplete.class));
		replies.last("onSuccess", 0);
		Leaderboard.getScore("1", me, null, replies.as(Leaderboard.OnGetScoreComplete.class));
		assertEquals(404, replies.error());
	}

	@Test
	public void leaderboardListsSendNothingWithoutPaging() {
		// Without a PagingOption, neither list call sends a native request or calls back, even
		// after the main looper has run its queued work.
		int sent = ShadowJNIProxy.calls.size();
		Leaderboard.getTopScoresList("1", null, null, replies.as(Leaderboard.OnGetTopScoresListComplete.class));
		Leaderboard.getFriendsScoresList("1", null, null, replies.as(Leaderboard.OnGetFriendsScoresListComplete.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sent, ShadowJNIProxy.calls.size());
		assertTrue(replies.calls.isEmpty());
	}

	@Test
	public void appdataKeepsTheUsersEntries() {
		HashMap<String, String> entries = new HashMap<String, String>();
		entries.put("level", "7");
		entries.put("stage", "forest");
		// The update reports the two keys it wrote.
		Appdata.updateEntries(entries, replies.as(Appdata.OnUpdateEntriesComplete.class));
		assertEquals(2, replies.<ArrayList<String>>last("onSuccess").size());
		// Deleting a stored key and an unknown key reports only the key that existed, which leaves
		// level as the one entry read back.
		Appdata.deleteEntries(list("stage", "unknown"), replies.as(Appdata.OnDeleteEntriesComplete.class));
		assertEquals(list("stage"), replies.last("onSuccess"));
		Appdata.getEntries(null, replies.as(Appdata.OnGetEntriesComplete.class));
		HashMap<String, String> read = replies.last("onSuccess");
		assertEquals(1, read.size());
		assertEquals("7", read.get("level"));
	}

	@Test
	public void appdataAnswersEmptyChangesAtOnce() {
		// An empty map and a null key list each succeed with a null result and send nothing
		// native.
		int sent = ShadowJNIProxy.calls.size();
		Appdata.updateEntries(new HashMap<String, String>(), replies.as(Appdata.OnUpdateEntriesComplete.class));
		assertNull(replies.last("onSuccess"));
		Appdata.deleteEntries(null, replies.as(Appdata.OnDeleteEntriesComplete.class));
		assertNull(replies.last("onSuccess"));
		assertEquals(sent, ShadowJNIProxy.calls.size());
	}

	@Test
	public void authBlacklistAndProfanityAreAnsweredFromTheServersData() {
		// The same request token gives the same verifier on a second call, and a null token is
		// refused with 400.
		Auth.authorizeToken("request-token", replies.as(Auth.OnAuthorizeTokenComplete.class));
		String verifier = replies.last("onSuccess");
		Auth.authorizeToken("request-token", replies.as(Auth.OnAuthorizeTokenComplete.class));
		assertEquals(verifier, replies.last("onSuccess"));
		Auth.authorizeToken(null, replies.as(Auth.OnAuthorizeTokenComplete.class));
		assertEquals(400, replies.error());

		// Only 20004 is reported for 20002, and a check that finds no one gives an empty list, not
		// null.
		Blacklist.checkBlacklist("20002", "20004", null, replies.as(Blacklist.OnCheckBlacklistComplete.class));
		assertEquals(list("20004"), replies.last("onSuccess"));
		Blacklist.checkBlacklist("20002", "20001", null, replies.as(Blacklist.OnCheckBlacklistComplete.class));
		assertEquals(list(), replies.last("onSuccess"));

		Profanity.checkProfanity("What the heck!", replies.as(Profanity.OnCheckProfanityComplete.class));
		assertTrue(replies.<Boolean>last("onSuccess"));
		Profanity.checkProfanity("Check this out", replies.as(Profanity.OnCheckProfanityComplete.class));
		assertFalse(replies.<Boolean>last("onSuccess"));
	}

	@Test
	public void remoteNotificationsReachOnlyRecipientsWhoTakeThem() {
		// The send response carries the sender's id, the current user, not the recipient's.
		RemoteNotification.send("20001", new RemoteNotificationPayload("Your turn"), replies.as(RemoteNotification.OnSendComplete.class));
		RemoteNotificationResponse sent = replies.last("onSuccess");
		assertEquals(me, sent.getId());
		assertEquals("Your turn", sent.getPayload().getMessage());

		// Once the current user turns notifications off, a send addressed to that user is refused
		// with 403.
		RemoteNotification.setRemoteNotificationsEnabled(false, replies.as(RemoteNotification.OnSetRemoteNotificationsEnabledComplete.class));
		replies.last("onSuccess", 0);
		RemoteNotification.getRemoteNotificationsEnabled(replies.as(RemoteNotification.OnGetRemoteNotificationsEnabledComplete.class));
		assertFalse(replies.<Boolean>last("onSuccess"));
		RemoteNotification.send(me, new RemoteNotificationPayload("to myself"), replies.as(RemoteNotification.OnSendComplete.class));
		assertEquals(403, replies.error());
	}

	@Test
	public void aReceivedNotificationReachesTheListenerWithItsPayload() {
		// The listener must be set before the push arrives; the receiver passes it the same Intent
		// object as the second value.
		RemoteNotification.setListener(replies.as(RemoteNotification.RemoteNotificationListener.class));
		Intent push = new Intent().putExtra("NOTIFICATION_ID", "n-1")
				.putExtra("NOTIFICATION_MESSAGE", "{\"message\":\"Gift for you\",\"id\":\"7\",\"extras\":{\"gift\":\"sword\"}}");
		new C2DMBaseReceiver().onReceive(host, push);
		assertEquals(push, replies.last("handleReceive", 2));

		// Parsing the intent gives the message from the JSON, the collapse key from
		// NOTIFICATION_ID and the extras map.
		RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(push);
		assertEquals("Gift for you", payload.getMessage());
		assertEquals("n-1", payload.getCollapseKey());
		assertEquals("sword", payload.getExtras().get("gift"));
	}

	@Test
	public void serviceDialogsReportWhatTheUserDid() {
		// The picker with a limit of 5 records two calls carrying lists before it closes: first
		// 20001 and 20003, then 20003 alone.
		Service.openFriendPicker(5, replies.as(Service.OnFriendPickerComplete.class));
		replies.last("onDismiss", 0);
		assertEquals(list("20001", "20003"), replies.calls.get(0)[1]);
		assertEquals(list("20003"), replies.calls.get(1)[1]);

		Service.showBankUi(replies.as(Service.OnDialogComplete.class));
		replies.last("onDismiss", 0);

		// launchPortalApp asks for confirmation first, so nothing is recorded until the dialog's
		// negative button is clicked, which adds exactly one call.
		int dismissed = replies.calls.size();
		Service.launchPortalApp(replies.as(Service.OnDialogComplete.class));
		replies.last("onDismiss", 0);
		assertEquals(dismissed, replies.calls.size());
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Open the portal app?", shadowOf(asked).getMessage().toString());
		asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		replies.last("onDismiss", 0);
		assertEquals(dismissed + 1, replies.calls.size());

		// The profile opens in a RalnevanActivity, and the value of its first extra contains the
		// user id 20002.
		Service.openUserProfile("20002", replies.as(Service.OnDialogComplete.class));
		Intent profile = shadowOf(host).getNextStartedActivity();
		assertEquals(RalnevanActivity.class.getName(), profile.getComponent().getClassName());
		Bundle extras = profile.getExtras();
		assertTrue(extras.toString(), String.valueOf(extras.get(extras.keySet().iterator().next())).contains("20002"));
	}
}
