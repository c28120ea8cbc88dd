/*
 * Tests the interop layer between Java and native code. Shadows replace each proxy family's native
 * methods, and every native call is recorded in order in InteropNatives.calls as its name and
 * arguments. The tests build callback proxies with two numbers, fire them, and compare the
 * recorded calls, check that notification observers added by name get posts until they are removed
 * by id, and check that the Unity proxy passes its message to UnityPlayer.
 */
package com.ralnevan.android.ndk.interop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.stubs.InteropNatives;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.ralnevan.global.android.lang.SimpleAPIStatus.ERROR;
import static com.ralnevan.global.android.lang.SimpleAPIStatus.SUCCESS;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InteropNatives.Auth.class, InteropNatives.Social.class, InteropNatives.Debit.class,
		InteropNatives.Purchase.class, InteropNatives.Inventory.class, InteropNatives.People.class,
		InteropNatives.Appdata.class, InteropNatives.Leaderboard.class, InteropNatives.Profanity.class,
		InteropNatives.Notification.class, InteropNatives.Ralnevan.class})
public class InteropTest {
	@Before
	public void setUp() {
		// The call list is static and shared by all tests, so it is emptied before each one.
		InteropNatives.calls.clear();
	}

	private static List<Object> call(Object... call) {
		// Arrays.asList gives a List, and List equality compares element by element, so an
		// expected call matches a recorded call of any List type.
		return Arrays.asList(call);
	}

	@Test
	public void eachProxyFamilyForwardsStatusErrorAndResultWithItsPointers() {
		Error error = new Error(ErrorMap.BAD_REQUEST);
		Transaction transaction = new Transaction();
		ItemData item = new ItemData();
		User user = new User();
		Score score = new Score();
		RemoteNotificationResponse response = new RemoteNotificationResponse();
		List<String> keys = Arrays.asList("level"), values = Arrays.asList("3");

		// The two numbers given to each proxy are passed to its native callback as longs: 1 and 2
		// arrive as 1L and 2L. The expected values use long literals, because Integer 1 does not
		// equal Long 1L.
		new AuthProxies.authorizeTokenCallback_Proxy(1, 2).onComplete(SUCCESS, null, "token");
		new SocialServiceProxies.getCurrentBalanceCallback_Proxy(3, 4).onComplete(SUCCESS, null, "120", "coin", 120);
		// The status passes through unchanged, including CANCELED, and the error is passed along
		// with it when the status is ERROR.
		new BankDebitProxies.createTransactionForItemCallback_Proxy(5, 6).onComplete(CancelableAPIStatus.CANCELED, null, transaction);
		new BankPurchaseProxies.getUnfinishedItemTransactionsCallback_Proxy(7, 8).a(SUCCESS, null, Arrays.asList(transaction));
		new BankInventoryProxies.getItemForIdCallback_Proxy(9, 10).onComplete(SUCCESS, null, item);
		new PeopleProxies.getUserForIdCallback_Proxy(11, 12).onComplete(ERROR, error, user);
		new AppdataProxies.getEntriesForKeysCallback_Proxy(13, 14).onComplete(SUCCESS, null, keys, values);
		new GameLeaderboardProxies.getScoreForLeaderboardCallback_Proxy(15, 16).onComplete(SUCCESS, null, score);
		new ProfanityProxies.checkProfanityCallback_Proxy(17, 18).onComplete(SUCCESS, null, true);
		new RemoteNotificationProxies.sendToUserCallback_Proxy(19, 20).a(SUCCESS, null, response);
		new RalnevanProxies.getRalnevanVendorIdCallback_Proxy(21, 22).a(ERROR, error, "");

		assertEquals(Arrays.asList(
				call("authorizeTokenCallback", 1L, 2L, SUCCESS, null, "token"),
				call("getCurrentBalanceCallback", 3L, 4L, SUCCESS, null, "120", "coin", 120),
				call("createTransactionForItemCallback", 5L, 6L, CancelableAPIStatus.CANCELED, null, transaction),
				call("getUnfinishedItemTransactionsCallback", 7L, 8L, SUCCESS, null, Arrays.asList(transaction)),
				call("getItemForIdCallback", 9L, 10L, SUCCESS, null, item),
				call("getUserForIdCallback", 11L, 12L, ERROR, error, user),
				call("getEntriesForKeysCallback", 13L, 14L, SUCCESS, null, keys, values),
				call("getScoreForLeaderboardCallback", 15L, 16L, SUCCESS, null, score),
				call("checkProfanityCallback", 17L, 18L, SUCCESS, null, true),
				call("sendToUserCallback", 19L, 20L, SUCCESS, null, response),
				call("getRalnevanVendorIdCallback", 21L, 22L, ERROR, error, "")), InteropNatives.calls);
	}

	@Test
	public void observerAddedByNameGetsItsNotificationUntilRemovedById() {
		// The first number is passed to the native side with each post, and the second is the id
		// the observer is removed by.
		AuthProxies.MBUserLoginNotification_AddObserver(100, 7, "MBUserLogin");
		RalnevanProxies.MBRalnevanUIVisibleNotification_AddObserver(200, 8, "MBRalnevanUIVisible");
		NotificationCenter.post("MBUserLogin", "player-1");
		AuthProxies.MBUserLoginNotification_RemoveObserver(7);
		// Posted after the observer was removed, so it must not reach the native side.
		NotificationCenter.post("MBUserLogin", "player-2");
		RalnevanProxies.MBRalnevanUIVisibleNotification_RemoveObserver(8);

		// Only the first post is expected, carried with the pointer 100L, the id 7L and its
		// payload. The UI-visible observer gets no call because nothing posted its notification.
		assertEquals(Arrays.asList(call("MBUserLoginNotification_Post", 100L, 7L, "player-1")), InteropNatives.calls);
	}

	@Test
	public void unityProxyHandsItsMessageOn() {
		// The message list is static, so it is cleared first.
		UnityPlayer.messages.clear();
		RalnevanUnity.UnitySendMessageProxy("Ralnevan", "OnLogin", "{\"user\":1}");
		assertEquals(1, UnityPlayer.messages.size());
		assertArrayEquals(new String[] {"Ralnevan", "OnLogin", "{\"user\":1}"}, UnityPlayer.messages.get(0));
	}
}
