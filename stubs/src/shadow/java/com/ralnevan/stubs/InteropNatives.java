/*
 * Stand-in for the game's native code behind the interop proxies (the natives of 008/009, which the
 * game's own library implements): Robolectric shadows of the proxy classes whose natives record
 * each call, its native method's name first, in calls.
 */
package com.ralnevan.stubs;

import com.ralnevan.android.ndk.interop.AppdataProxies;
import com.ralnevan.android.ndk.interop.AuthProxies;
import com.ralnevan.android.ndk.interop.BankDebitProxies;
import com.ralnevan.android.ndk.interop.BankInventoryProxies;
import com.ralnevan.android.ndk.interop.BankPurchaseProxies;
import com.ralnevan.android.ndk.interop.GameLeaderboardProxies;
import com.ralnevan.android.ndk.interop.PeopleProxies;
import com.ralnevan.android.ndk.interop.ProfanityProxies;
import com.ralnevan.android.ndk.interop.RalnevanProxies;
import com.ralnevan.android.ndk.interop.RemoteNotificationProxies;
import com.ralnevan.android.ndk.interop.SocialServiceProxies;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class InteropNatives {
	public static final List<List<Object>> calls = new ArrayList<List<Object>>();

	static void record(Object... call) {
		synchronized (calls) {
			calls.add(Arrays.asList(call));
		}
	}


	@Implements(AuthProxies.class)
	public static class Auth {
		@Implementation
		protected static void authorizeTokenCallback(long pCallback, long pResult, SimpleAPIStatus status, Error error, String token) {
			record("authorizeTokenCallback", pCallback, pResult, status, error, token);
		}

		@Implementation
		protected static void MBUserLoginNotification_Post(long cbPtr, long id, Object payload) {
			record("MBUserLoginNotification_Post", cbPtr, id, payload);
		}
	}

	@Implements(SocialServiceProxies.class)
	public static class Social {
		@Implementation
		protected static void getCurrentBalanceCallback(long pCallback, long pResult, SimpleAPIStatus status, Error error, String balance, String currency, int amount) {
			record("getCurrentBalanceCallback", pCallback, pResult, status, error, balance, currency, amount);
		}
	}

	@Implements(BankDebitProxies.class)
	public static class Debit {
		@Implementation
		protected static void createTransactionForItemCallback(long pCallback, long pResult, CancelableAPIStatus status, Error error, Transaction transaction) {
			record("createTransactionForItemCallback", pCallback, pResult, status, error, transaction);
		}
	}

	@Implements(BankPurchaseProxies.class)
	public static class Purchase {
		@Implementation
		protected static void getUnfinishedItemTransactionsCallback(long pCallback, long pResult, SimpleAPIStatus status, Error error, List<Transaction> transactions) {
			record("getUnfinishedItemTransactionsCallback", pCallback, pResult, status, error, transactions);
		}
	}

	@Implements(BankInventoryProxies.class)
	public static class Inventory {
		@Implementation
		protected static void getItemForIdCallback(long pCallback, long pResult, SimpleAPIStatus status, Error error, ItemData item) {
			record("getItemForIdCallback", pCallback, pResult, status, error, item);
		}
	}

	@Implements(PeopleProxies.class)
	public static class People {
		@Implementation
		protected static void getUserForIdCallback(long pCallback, long pResult, SimpleAPIStatus status, Error error, User user) {
			record("getUserForIdCallback", pCallback, pResult, status, error, user);
		}
	}

	@Implements(AppdataProxies.class)
	public static class Appdata {
		@Implementation
		protected static void getEntriesForKeysCallback(long pCallback, long pResult, SimpleAPIStatus status, Error error, List<String> keys, List<String> values) {
			record("getEntriesForKeysCallback", pCallback, pResult, status, error, keys, values);
		}
	}

	@Implements(GameLeaderboardProxies.class)
	public static class Leaderboard {
		@Implementation
		protected static void getScoreForLeaderboardCallback(long pCallback, long pResult, SimpleAPIStatus status, Error error, Score score) {
			record("getScoreForLeaderboardCallback", pCallback, pResult, status, error, score);
		}
	}

	@Implements(ProfanityProxies.class)
	public static class Profanity {
		@Implementation
		protected static void checkProfanityCallback(long pCallback, long pResult, SimpleAPIStatus status, Error error, boolean profane) {
			record("checkProfanityCallback", pCallback, pResult, status, error, profane);
		}
	}

	@Implements(RemoteNotificationProxies.class)
	public static class Notification {
		@Implementation
		protected static void sendToUserCallback(long pCallback, long pResult, SimpleAPIStatus status, Error error, RemoteNotificationResponse response) {
			record("sendToUserCallback", pCallback, pResult, status, error, response);
		}
	}

	@Implements(RalnevanProxies.class)
	public static class Ralnevan {
		@Implementation
		protected static void getRalnevanVendorIdCallback(long pCallback, long pResult, SimpleAPIStatus status, Error error, String vendorId) {
			record("getRalnevanVendorIdCallback", pCallback, pResult, status, error, vendorId);
		}

		@Implementation
		protected static void MBRalnevanUIVisibleNotification_Post(long cbPtr, long id, Object payload) {
			record("MBRalnevanUIVisibleNotification_Post", cbPtr, id, payload);
		}
	}
}
