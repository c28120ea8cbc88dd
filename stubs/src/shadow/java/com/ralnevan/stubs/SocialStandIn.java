/*
 * Stand-in for the social and bank half of the native library "ralnevan" and the servers behind it
 * (not in this repository). ShadowJNIProxy hands it each JNIProxy.sendSocialAPIRequest; it answers
 * later on the main looper through JNIProxy.onCompleteSocialAPIRequest, as the library does, with
 * results computed from the request and the data it holds: users and friends, blacklists, a word
 * list, leaderboards and scores, appdata, remote notification settings, textdata, locations, the
 * item catalogue, balances and transactions. What a call writes, a later call reads back.
 * A user who logs in joins with two friends (20001 with the app, 20003 without) and 1000 coins.
 * Calls made for the current user answer 401 while nobody is logged in; the JP documents and
 * textdata groups are the app's and need no login.
 */
package com.ralnevan.stubs;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.JNIProxy.NativeToJavaFunctions;
import com.ralnevan.android.JNIProxy.SocialAPIs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public final class SocialStandIn {

	/** A request the servers refuse: the code and description of the error reply. */
	private static final class Refusal extends Exception {
		final int code;
		final String reason;

		Refusal(int code, String description) {
			this(code, description, null);
		}

		Refusal(int code, String description, String reason) {
			super(description);
			this.code = code;
			this.reason = reason;
		}
	}

	private static final Map<String, JSONObject> users = new TreeMap<String, JSONObject>();
	private static final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	private static final Map<String, Set<String>> blacklists = new HashMap<String, Set<String>>();
	private static final Set<String> profaneWords = new TreeSet<String>();
	private static final Map<String, JSONObject> leaderboards = new LinkedHashMap<String, JSONObject>();
	/** Scores by leaderboard, then by user. */
	private static final Map<String, Map<String, Double>> scores = new HashMap<String, Map<String, Double>>();
	private static final Map<String, Map<String, String>> appdata = new HashMap<String, Map<String, String>>();
	private static final Map<String, Boolean> notificationsEnabled = new HashMap<String, Boolean>();
	private static final Map<String, JSONObject> notificationTokens = new HashMap<String, JSONObject>();
	/** The notifications each user was sent, oldest first. */
	private static final Map<String, List<JSONObject>> inboxes = new HashMap<String, List<JSONObject>>();
	private static final Map<String, Map<String, JSONObject>> textdata = new HashMap<String, Map<String, JSONObject>>();
	private static final Map<String, JSONObject> locations = new HashMap<String, JSONObject>();
	private static final Set<String> locationHidden = new TreeSet<String>();
	private static final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, Integer> balances = new HashMap<String, Integer>();
	private static final Map<String, JSONObject> transactions = new LinkedHashMap<String, JSONObject>();
	/** Open dialogs that Java reports dismissed: the callback id handed to callJava, and its request. */
	private static final Map<String, JSONObject> dialogs = new HashMap<String, JSONObject>();
	private static int lastId;

	private SocialStandIn() {
	}

	/** Forgets all data and lays out the starting data again. */
	static void reset() {
		for (Map<?, ?> map : new Map<?, ?>[] {users, friends, blacklists, leaderboards, scores, appdata, notificationsEnabled,
				notificationTokens, inboxes, textdata, locations, items, balances, transactions, dialogs}) {
			map.clear();
		}
		profaneWords.clear();
		locationHidden.clear();
		lastId = 0;
		try {
			seed();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void seed() throws JSONException {
		addUser("20001", "Aiko", true, 24, "female", 31.2304, 121.4737);
		addUser("20002", "Bo", true, 31, "male", 31.2400, 121.4900);
		addUser("20003", "Chen", false, 27, "male", 31.2200, 121.4600);
		addUser("20004", "Dara", false, 19, "female", 39.9042, 116.4074);
		befriend("20001", "20002");
		befriend("20002", "20003");
		befriend("20003", "20004");
		set(blacklists, "20002").add("20004");
		profaneWords.add("darn");
		profaneWords.add("heck");
		leaderboards.put("1", new JSONObject().put("id", "1").put("appId", "12000001").put("title", "High score")
				.put("scoreFormat", "NUMBER").put("scorePrecision", 0).put("allowLowerScore", false).put("reverse", false)
				.put("defaultScore", 0).put("archived", false).put("published", "2012-04-01T00:00:00Z").put("updated", "2012-04-01T00:00:00Z"));
		leaderboards.put("2", new JSONObject().put("id", "2").put("appId", "12000001").put("title", "Fastest lap")
				.put("scoreFormat", "TIME").put("scorePrecision", 2).put("allowLowerScore", false).put("reverse", true)
				.put("defaultScore", 120).put("archived", false).put("published", "2012-04-01T00:00:00Z").put("updated", "2012-05-01T00:00:00Z"));
		scores("1").put("20001", 500.0);
		scores("1").put("20002", 300.0);
		scores("1").put("20004", 800.0);
		scores("2").put("20001", 61.25);
		scores("2").put("20003", 58.5);
		items.put("101", new JSONObject().put("id", "101").put("name", "Healing potion").put("price", 30).put("description", "Restores health"));
		items.put("102", new JSONObject().put("id", "102").put("name", "Gold sword").put("price", 450).put("description", "A heavy sword"));
	}

	private static void addUser(String id, String name, boolean hasApp, int age, String gender, double latitude, double longitude)
			throws JSONException {
		users.put(id, new JSONObject().put("id", id).put("displayName", name).put("nickname", name.toLowerCase(Locale.ROOT))
				.put("hasApp", hasApp).put("age", age).put("gender", gender));
		locations.put(id, new JSONObject().put("latitude", latitude).put("longitude", longitude));
	}

	private static void befriend(String a, String b) {
		set(friends, a).add(b);
		set(friends, b).add(a);
	}

	private static Set<String> set(Map<String, Set<String>> map, String key) {
		if (!map.containsKey(key)) {
			map.put(key, new TreeSet<String>());
		}
		return map.get(key);
	}

	private static Map<String, Double> scores(String leaderboardId) {
		if (!scores.containsKey(leaderboardId)) {
			scores.put(leaderboardId, new HashMap<String, Double>());
		}
		return scores.get(leaderboardId);
	}

	/** The balance of a user in coins, as the bank holds it; a test's own call may set it. */
	public static void setBalance(String userId, int coins) {
		balances.put(userId, coins);
	}

	/** The remote notification token a user's device uploaded, or null. */
	public static JSONObject notificationToken(String userId) {
		return notificationTokens.get(userId);
	}

	/** Whether a user lets the servers keep their location (the places settings); a test's own call may set it. */
	public static void setLocationShared(String userId, boolean shared) {
		if (shared) {
			locationHidden.remove(userId);
		} else {
			locationHidden.add(userId);
		}
	}

	/** Takes a request from JNIProxy.sendSocialAPIRequest and answers it on the main looper. */
	static void request(final String str) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					JSONObject request = new JSONObject(str);
					try {
						JSONObject answer = answer(request, SocialAPIs.values()[request.getInt("method")]);
						if (answer != null) {
							reply(request, true, answer);
						}
					} catch (Refusal refusal) {
						reply(request, false, new JSONObject().put("code", refusal.code).put("description", refusal.getMessage())
								.putOpt("case", refusal.reason));
					}
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	private static void reply(JSONObject request, boolean result, JSONObject answer) throws JSONException {
		answer.put("request_id", request.getString("request_id"));
		answer.put("method", request.getInt("method"));
		answer.put("result", result);
		JNIProxy.onCompleteSocialAPIRequest(answer.toString());
	}

	/** Java reports a dialog that the library opened through callJava dismissed: its request is answered. */
	static void dismissed(String callback) throws JSONException {
		JSONObject request = dialogs.remove(callback);
		if (request != null) {
			reply(request, true, new JSONObject());
		}
	}

	/** The logged-in user, who joins the data when first seen; 401 while nobody is logged in. */
	private static String me() throws Refusal, JSONException {
		String id = ShadowJNIProxy.userId();
		if (id == null) {
			throw new Refusal(401, "not logged in");
		}
		joined(id);
		return id;
	}

	private static void joined(String id) throws JSONException {
		if (id != null && !users.containsKey(id)) {
			users.put(id, new JSONObject().put("id", id).put("displayName", SdkServer.userName(id)).put("hasApp", true));
			befriend(id, "20001");
			befriend(id, "20003");
			balances.put(id, 1000);
		}
	}

	/** The answer of a request (null when it is answered later), or the servers' refusal. */
	private static JSONObject answer(JSONObject q, SocialAPIs api) throws Refusal, JSONException {
		joined(ShadowJNIProxy.userId());
		switch (api) {
		case COMMON_PEOPLE_GET_CURRENT_USER:
			return user(me(), q.optJSONArray("fields"));
		case COMMON_PEOPLE_GET_USER:
			return user(q.getString("user_id"), q.optJSONArray("fields"));
		case COMMON_PEOPLE_GET_USERS: {
			JSONArray found = new JSONArray();
			JSONArray ids = q.getJSONArray("user_ids");
			for (int i = 0; i < ids.length(); i++) {
				if (users.containsKey(ids.getString(i))) {
					found.put(user(ids.getString(i), q.optJSONArray("fields")));
				}
			}
			return page("users", found, null);
		}
		case COMMON_PEOPLE_GET_FRIENDS:
		case COMMON_PEOPLE_GET_FRIENDS_WITH_GAME: {
			user(q.getString("user_id"), null);
			JSONArray found = new JSONArray();
			for (String id : set(friends, q.getString("user_id"))) {
				if (api == SocialAPIs.COMMON_PEOPLE_GET_FRIENDS || users.get(id).optBoolean("hasApp")) {
					found.put(user(id, q.optJSONArray("fields")));
				}
			}
			return page("users", found, q.optJSONObject("options"));
		}
		case COMMON_BLACKLIST_CHECK_BLACKLIST: {
			JSONArray listed = new JSONArray();
			String target = q.optString("target_user_id");
			for (String id : set(blacklists, q.optString("user_id"))) {
				if (target.length() == 0 || target.equals(id)) {
					listed.put(id);
				}
			}
			return page("listed_users", listed, q.optJSONObject("options"));
		}
		case COMMON_PROFANITY_CHECK_PROFANITY: {
			boolean profane = false;
			for (String word : q.getString("text").toLowerCase(Locale.ROOT).split("[^\\p{L}]+")) {
				profane |= profaneWords.contains(word);
			}
			return new JSONObject().put("profane", profane);
		}
		case COMMON_AUTH_AUTHORIZE_TOKEN:
			if (q.getString("token").length() == 0) {
				throw new Refusal(400, "no token to authorize");
			}
			// The verifier ties the request token to the user who authorized it.
			return new JSONObject().put("verifier", UUID.nameUUIDFromBytes((q.getString("token") + ":" + me()).getBytes()).toString());
		case COMMON_APPDATA_GET_ENTRIES:
		case COMMON_APPDATA_UPDATE_ENTRIES:
		case COMMON_APPDATA_DELETE_ENTRIES:
			return appdata(q, api);
		case COMMON_LEADERBOARD_GET_LEADERBOARD:
			return fields(leaderboard(q.optString("leaderboardId")), q.optJSONArray("fields"));
		case COMMON_LEADERBOARD_GET_LEADERBOARDS:
		case COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS: {
			JSONArray entry = new JSONArray();
			JSONArray ids = q.optJSONArray("leaderboardId");
			for (String id : leaderboards.keySet()) {
				if (api == SocialAPIs.COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS || has(ids, id)) {
					entry.put(fields(leaderboards.get(id), q.optJSONArray("fields")));
				}
			}
			return new JSONObject().put("entry", entry);
		}
		case COMMON_LEADERBOARD_GET_TOP_SCORES_LIST:
		case COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST:
		case COMMON_LEADERBOARD_GET_SCORE:
		case COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE:
		case COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE:
			return scores(q, api);
		case COMMON_REMOTENOTIFICATION_UPDATE_TOKEN:
			notificationTokens.put(me(), q.getJSONObject("token"));
			return new JSONObject();
		case COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED:
			return new JSONObject().put("state", !Boolean.FALSE.equals(notificationsEnabled.get(me())));
		case COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED:
			notificationsEnabled.put(me(), q.getBoolean("enabled"));
			return new JSONObject();
		case COMMON_REMOTENOTIFICATION_SEND: {
			String sender = me();
			String recipient = q.optString("recipientId");
			user(recipient, null);
			if (Boolean.FALSE.equals(notificationsEnabled.get(recipient))) {
				throw new Refusal(403, "the recipient does not take remote notifications");
			}
			JSONObject sent = new JSONObject().put("senderId", sender).put("published", now()).put("payload", q.getJSONObject("payload"));
			if (!inboxes.containsKey(recipient)) {
				inboxes.put(recipient, new ArrayList<JSONObject>());
			}
			inboxes.get(recipient).add(sent);
			return new JSONObject(sent.toString());
		}
		case COMMON_SERVICE_OPEN_FRIEND_PICKER:
			friendPicker(q, me());
			return null;
		case COMMON_SERVICE_LAUNCH_PORTAL_APP:
		case COMMON_SERVICE_OPEN_USER_PROFILE: {
			// The library asks Java to open it; Java's dismissal (callNative ..._ON_DISMISS) answers the request.
			String callback = "dialog-" + q.getString("request_id");
			dialogs.put(callback, q);
			JSONObject call = new JSONObject().put("callback", callback).put("user_id", q.optString("user_id", me()));
			call.put("method", (api == SocialAPIs.COMMON_SERVICE_LAUNCH_PORTAL_APP ? NativeToJavaFunctions.LAUNCH_PORTAL_APP
					: NativeToJavaFunctions.OPEN_USER_PROFILE).ordinal());
			JNIProxy.callJava(call.toString());
			return null;
		}
		case COMMON_SERVICE_SHOW_BANK_UI:
		case COMMON_SERVICE_SHOW_BALANCE_DIALOG:
			me();
			return new JSONObject();
		case JP_SERVICE_OPEN_DOCUMENT:
		case CN_SERVICE_OPEN_DOCUMENT:
			if (q.optInt("document_type", -1) < 0 || q.getInt("document_type") > 2) {
				throw new Refusal(404, "no such document");
			}
			return new JSONObject();
		case JP_AVATAR_GET_AVATAR:
			return user(me(), null);
		case JP_TEXTDATA_GET_ENTRIES:
		case JP_TEXTDATA_CREATE_ENTRY:
		case JP_TEXTDATA_UPDATE_ENTRY:
		case JP_TEXTDATA_DELETE_ENTRY:
			return textdata(q, api);
		case UPDATE_LBS:
		case GET_NEARBY_FRIENDS:
		case GET_NEARBY_USERS:
			return lbs(q, api);
		case BANK_JP_BALANCE_GET_BALANCE:
		case BANK_CN_BALANCE_GET_BALANCE:
			return new JSONObject().put("state", "available").put("balance", balances.get(me()));
		case BANK_INVENTORY_GET_ITEM:
			return new JSONObject(item(q.optString("item_id")).toString());
		default:
			return debit(q, api);
		}
	}

	/** A user with the fields asked for (all when none are named); 404 for an unknown user. */
	private static JSONObject user(String id, JSONArray fields) throws Refusal, JSONException {
		if (!users.containsKey(id)) {
			throw new Refusal(404, "no such user: " + id);
		}
		return fields(users.get(id), fields);
	}

	private static boolean has(JSONArray array, String value) {
		return array.toString().contains(JSONObject.quote(value));
	}

	private static JSONObject fields(JSONObject data, JSONArray fields) throws JSONException {
		JSONObject result = new JSONObject(data.toString());
		if (fields != null && fields.length() > 0) {
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!has(fields, key)) {
					result.remove(key);
				}
			}
		}
		return result;
	}

	/** One page of a list: paging starts at 1 ("start" below 1 reads as 1), "count" entries at most. */
	private static JSONObject page(String key, JSONArray all, JSONObject options) throws JSONException {
		int start = options == null ? 1 : Math.max(1, options.optInt("start", 1));
		int count = options == null ? all.length() : options.optInt("count", 10);
		JSONArray page = new JSONArray();
		for (int i = start - 1; i < all.length() && page.length() < count; i++) {
			page.put(all.get(i));
		}
		JSONObject paging = new JSONObject().put("start", start).put("count", page.length()).put("total", all.length());
		return new JSONObject().put(key, page).put("paging_result", paging);
	}

	private static JSONObject appdata(JSONObject q, SocialAPIs api) throws Refusal, JSONException {
		String me = me();
		if (!appdata.containsKey(me)) {
			appdata.put(me, new TreeMap<String, String>());
		}
		Map<String, String> mine = appdata.get(me);
		JSONArray keys = new JSONArray();
		if (api == SocialAPIs.COMMON_APPDATA_UPDATE_ENTRIES) {
			JSONObject entries = q.getJSONObject("entries");
			for (Iterator<String> it = entries.keys(); it.hasNext();) {
				String key = it.next();
				mine.put(key, entries.getString(key));
				keys.put(key);
			}
			return new JSONObject().put("keys", keys);
		}
		JSONArray asked = q.getJSONArray("keys");
		if (api == SocialAPIs.COMMON_APPDATA_DELETE_ENTRIES) {
			for (int i = 0; i < asked.length(); i++) {
				if (mine.remove(asked.getString(i)) != null) {
					keys.put(asked.getString(i));
				}
			}
			return new JSONObject().put("keys", keys);
		}
		JSONObject entries = new JSONObject();
		for (Map.Entry<String, String> entry : mine.entrySet()) {
			if (asked.length() == 0 || has(asked, entry.getKey())) {
				entries.put(entry.getKey(), entry.getValue());
			}
		}
		return new JSONObject().put("entries", entries);
	}

	private static JSONObject leaderboard(String id) throws Refusal {
		if (!leaderboards.containsKey(id)) {
			throw new Refusal(404, "no such leaderboard: " + id);
		}
		return leaderboards.get(id);
	}

	private static JSONObject scores(JSONObject q, SocialAPIs api) throws Refusal, JSONException {
		String id = q.optString("leaderboardId");
		final JSONObject board = leaderboard(id);
		Map<String, Double> all = scores(id);
		if (api == SocialAPIs.COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE) {
			if (all.remove(me()) == null) {
				throw new Refusal(404, "no score to delete");
			}
			return new JSONObject();
		}
		if (api == SocialAPIs.COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE) {
			Double old = all.get(me());
			double value = q.getDouble("value");
			boolean better = old == null || (board.getBoolean("reverse") ? value < old : value > old);
			if (better || board.getBoolean("allowLowerScore")) {
				all.put(me(), value);
			}
		}
		// The ranking (of the user and their friends for the friends list): best first, lowest first on
		// a reverse board, ties in user order.
		List<String> ranked = new ArrayList<String>(new TreeSet<String>(all.keySet()));
		if (api == SocialAPIs.COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST) {
			Set<String> circle = new TreeSet<String>(set(friends, me()));
			circle.add(me());
			ranked.retainAll(circle);
		}
		final Map<String, Double> values = all;
		ranked.sort(Comparator.comparingDouble((String u) -> board.optBoolean("reverse") ? values.get(u) : -values.get(u)));
		JSONArray entry = new JSONArray();
		for (String user : ranked) {
			String display = String.format(Locale.ROOT, "%." + board.getInt("scorePrecision") + "f", values.get(user));
			entry.put(fields(new JSONObject().put("userId", user).put("value", values.get(user)).put("displayValue", display)
					.put("rank", entry.length() + 1), q.optJSONArray("fields")));
		}
		if (api == SocialAPIs.COMMON_LEADERBOARD_GET_TOP_SCORES_LIST || api == SocialAPIs.COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST) {
			return new JSONObject().put("entry", page("entry", entry, q.getJSONObject("options")).getJSONArray("entry"));
		}
		String user = api == SocialAPIs.COMMON_LEADERBOARD_GET_SCORE ? q.optString("userId") : me();
		if (!ranked.contains(user)) {
			throw new Refusal(404, "no score of user " + user);
		}
		return entry.getJSONObject(ranked.indexOf(user));
	}

	/** The friend picker: the user picks the first friends up to the maximum, invites those without the app, and closes it. */
	private static void friendPicker(JSONObject q, String me) throws JSONException {
		JSONArray picked = new JSONArray();
		JSONArray invited = new JSONArray();
		for (String id : set(friends, me)) {
			if (picked.length() < q.optInt("max_friends")) {
				picked.put(id);
				if (!users.get(id).optBoolean("hasApp")) {
					invited.put(id);
				}
			}
		}
		reply(q, true, new JSONObject().put("case", "on_picked").put("picked_user_ids", picked));
		if (invited.length() > 0) {
			reply(q, true, new JSONObject().put("case", "invite_sent").put("user_ids", invited));
		}
		reply(q, true, new JSONObject().put("case", "dismiss"));
	}

	private static JSONObject textdata(JSONObject q, SocialAPIs api) throws Refusal, JSONException {
		String groupName = q.optString("group_name");
		if (groupName.length() == 0) {
			throw new Refusal(400, "no group name");
		}
		if (!textdata.containsKey(groupName)) {
			textdata.put(groupName, new LinkedHashMap<String, JSONObject>());
		}
		Map<String, JSONObject> group = textdata.get(groupName);
		if (api == SocialAPIs.JP_TEXTDATA_GET_ENTRIES) {
			JSONArray entries = new JSONArray();
			JSONArray ids = q.getJSONArray("entry_ids");
			for (JSONObject entry : group.values()) {
				if (ids.length() == 0 || has(ids, entry.getString("id"))) {
					entries.put(entry);
				}
			}
			return new JSONObject().put("entries", entries);
		}
		String me = ShadowJNIProxy.userId() == null ? "" : ShadowJNIProxy.userId();
		if (api == SocialAPIs.JP_TEXTDATA_CREATE_ENTRY) {
			JSONObject given = q.getJSONObject("entry");
			String id = String.valueOf(++lastId);
			JSONObject entry = new JSONObject().put("id", id).put("groupName", groupName).put("parentId", given.optString("parentId"))
					.put("writerId", me).put("ownerId", given.optString("ownerId").length() > 0 ? given.optString("ownerId") : me)
					.put("data", given.optString("data")).put("status", given.optInt("status")).put("publish", now()).put("updated", now());
			group.put(id, entry);
			return new JSONObject().put("entry", entry);
		}
		JSONObject entry = group.get(q.optString("entry_id"));
		if (entry == null) {
			throw new Refusal(404, "no entry " + q.optString("entry_id") + " in " + groupName);
		}
		if (!entry.getString("writerId").equals(me)) {
			throw new Refusal(403, "only the writer may change an entry");
		}
		if (api == SocialAPIs.JP_TEXTDATA_DELETE_ENTRY) {
			group.remove(entry.getString("id"));
		} else {
			entry.put("data", q.getJSONObject("entry").optString("data")).put("status", q.getJSONObject("entry").optInt("status"))
					.put("updated", now());
		}
		return new JSONObject();
	}

	private static JSONObject lbs(JSONObject q, SocialAPIs api) throws Refusal, JSONException {
		String me = me();
		if (api == SocialAPIs.UPDATE_LBS) {
			if (locationHidden.contains(me)) {
				throw new Refusal(403, "location sharing is off in the places settings");
			}
			JSONObject entries = q.getJSONObject("entries");
			locations.put(me, entries);
			return new JSONObject().put("keys", entries.names());
		}
		final JSONObject here = locations.get(me);
		if (here == null || locationHidden.contains(me)) {
			throw new Refusal(400, "the user's location is not known");
		}
		List<String> near = new ArrayList<String>();
		final Map<String, Double> distances = new HashMap<String, Double>();
		for (String id : users.keySet()) {
			if (!id.equals(me) && locations.containsKey(id) && !locationHidden.contains(id)
					&& (api == SocialAPIs.GET_NEARBY_USERS || set(friends, me).contains(id))) {
				distances.put(id, kilometres(here, locations.get(id)));
				if (distances.get(id) <= q.getDouble("distance")) {
					near.add(id);
				}
			}
		}
		near.sort(Comparator.comparingDouble(distances::get));
		JSONArray found = new JSONArray();
		for (String id : near) {
			found.put(user(id, null).put("distance", distances.get(id)));
		}
		return page("users", found, q.optJSONObject("options"));
	}

	/** The great-circle distance between two locations. */
	private static double kilometres(JSONObject a, JSONObject b) throws JSONException {
		double la1 = Math.toRadians(a.getDouble("latitude")), la2 = Math.toRadians(b.getDouble("latitude"));
		double dLa = la2 - la1, dLo = Math.toRadians(b.getDouble("longitude") - a.getDouble("longitude"));
		double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static JSONObject item(String id) throws Refusal {
		if (!items.containsKey(id)) {
			throw new Refusal(404, "no such item: " + id);
		}
		return items.get(id);
	}

	/**
	 * Transactions move new -> authorized (the user paid in the purchase dialog) -> open (the game
	 * server took it up) -> closed (the bank debits the coins), or to canceled before closing. A
	 * dialog whose total the balance does not cover is closed by the user: the transaction stays new
	 * (pending, as are authorized and open ones) and the reply says "cancel"; continueTransaction
	 * shows it again.
	 */
	private static JSONObject debit(JSONObject q, SocialAPIs api) throws Refusal, JSONException {
		String me = me();
		if (api == SocialAPIs.BANK_DEBIT_CREATE_TRANSACTION) {
			JSONArray given = q.getJSONArray("items");
			if (given.length() == 0) {
				throw new Refusal(400, "no items to buy");
			}
			JSONArray billed = new JSONArray();
			for (int i = 0; i < given.length(); i++) {
				JSONObject billing = given.getJSONObject(i);
				if (billing.optInt("quantity") < 1) {
					throw new Refusal(400, "a quantity must be 1 or more");
				}
				billed.put(new JSONObject().put("item", item(billing.getJSONObject("item").optString("id")))
						.put("quantity", billing.getInt("quantity")));
			}
			String id = "t" + (++lastId);
			transactions.put(id, new JSONObject().put("id", id).put("user", me).put("items", billed).put("comment", q.optString("comment"))
					.put("state", "new").put("published", now()).put("updated", now()));
			return purchaseDialog(transactions.get(id), me);
		}
		if (api == SocialAPIs.BANK_DEBIT_GET_PENDING_TRANSACTIONS) {
			for (JSONObject t : transactions.values()) {
				if (t.getString("user").equals(me) && t.getString("state").matches("new|authorized|open")) {
					return new JSONObject(t.toString());
				}
			}
			throw new Refusal(404, "no pending transaction");
		}
		JSONObject t = transactions.get(q.optString("transaction_id"));
		if (t == null || !t.getString("user").equals(me)) {
			throw new Refusal(404, "no such transaction: " + q.optString("transaction_id"));
		}
		String state = t.getString("state");
		switch (api) {
		case BANK_DEBIT_CONTINUE_TRANSACTION:
			move(t, state, "new", null);
			return purchaseDialog(t, me);
		case BANK_DEBIT_OPEN_TRANSACTION:
			return move(t, state, "authorized", "open");
		case BANK_DEBIT_CLOSE_TRANSACTION: {
			JSONObject closed = move(t, state, "open", "closed");
			balances.put(me, balances.get(me) - total(t));
			return closed;
		}
		case BANK_DEBIT_CANCEL_TRANSACTION:
			return move(t, state, "new|authorized|open", "canceled");
		case BANK_DEBIT_GET_TRANSACTION:
			return new JSONObject(t.toString());
		default:
			throw new Refusal(400, "unknown method " + api);
		}
	}

	private static JSONObject move(JSONObject t, String state, String from, String to) throws Refusal, JSONException {
		if (!state.matches(from)) {
			throw new Refusal(409, "transaction " + t.getString("id") + " is " + state);
		}
		if (to != null) {
			t.put("state", to).put("updated", now());
		}
		return new JSONObject(t.toString());
	}

	private static int total(JSONObject t) throws JSONException {
		int total = 0;
		JSONArray billed = t.getJSONArray("items");
		for (int i = 0; i < billed.length(); i++) {
			total += billed.getJSONObject(i).getJSONObject("item").getInt("price") * billed.getJSONObject(i).getInt("quantity");
		}
		return total;
	}

	/** The purchase dialog: the user pays when the balance covers the total, else closes it (a "cancel" reply). */
	private static JSONObject purchaseDialog(JSONObject t, String me) throws Refusal, JSONException {
		if (total(t) > balances.get(me)) {
			throw new Refusal(402, "the user closed the purchase dialog", "cancel");
		}
		t.put("state", "authorized").put("updated", now());
		return new JSONObject(t.toString());
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
