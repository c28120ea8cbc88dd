package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.JNIProxy.SocialAPIs;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.User.Field;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The People controller provides access to a user, or a list of users
 * representing current user’s friends.
 *
 */
public class People {
	/**
	 * Sent as "namespace" in every request from this class, together with the method number.
	 */
	private static final String NAMESPACE = "Social.Common.People";
	private static final String TAG = "People";

	/**
	 * Returns a User object for the current user.
	 *
	 * @param fields
	 *            Array of User fields that should be populated
	 */
	public static void getCurrentUser(Field[] fields, OnGetUserComplete onFinishedHandler) {

		// The handler is registered first because its id is what goes out as "request_id".
		// Requests that pass the argument checks always take an id, even when building or sending
		// then fails.
		int requestId = CallbackRegistry.getInstance().push(onFinishedHandler);
		try {
			JSONObject jsonObj = new JSONObject();
	    	jsonObj.put("request_id", Integer.toString(requestId));
	    	jsonObj.put("namespace", NAMESPACE);
			// The method is sent as the enum's ordinal, so reordering or inserting SocialAPIs
			// constants changes the number every request carries.
			jsonObj.put("method", SocialAPIs.COMMON_PEOPLE_GET_CURRENT_USER.ordinal());
			jsonObj.put("fields", User.fieldsToJsonArray(fields));
			MLog.v(TAG, "sending social api request:" + jsonObj.toString());

			// The request leaves as one JSON string. Any exception while building or sending is
			// only logged, and no error reaches the caller or the handler from this method.
			JNIProxy.sendSocialAPIRequest(jsonObj.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	public static void getUser(String userId, Field[] fields, OnGetUserComplete onFinishedHandler) {

		// Only null is rejected here. The handler's onError is called at once with code 400,
		// before any id is taken, and an empty string is sent as is.
		if (userId == null) {
			Error customError = new Error();
			customError.setCode(400);
			customError.setDescription("UserID are empty");
			onFinishedHandler.onError(customError);
			return;
		}
		int requestId = CallbackRegistry.getInstance().push(onFinishedHandler);
		try {
			JSONObject jsonObj = new JSONObject();
	    	jsonObj.put("request_id", Integer.toString(requestId));
	    	jsonObj.put("namespace", NAMESPACE);
			jsonObj.put("method", SocialAPIs.COMMON_PEOPLE_GET_USER.ordinal());
			jsonObj.put("user_id", userId);
			jsonObj.put("fields", User.fieldsToJsonArray(fields));
			MLog.v(TAG, "sending social api request:" + jsonObj.toString());

			JNIProxy.sendSocialAPIRequest(jsonObj.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	public static void getUsers(ArrayList<String> userIds, Field[] fields, OnGetUsersComplete onFinishedHandler) {

		// Both a null and an empty list are rejected with code 400 before any id is taken. Null or
		// empty entries inside a non-empty list are not checked.
		if (userIds == null || userIds.isEmpty()) {
			Error customError = new Error();
			customError.setCode(400);
			customError.setDescription("UserIDs are empty");
			onFinishedHandler.onError(customError);
			return;
		}
		int requestId = CallbackRegistry.getInstance().push(onFinishedHandler);
		try {
			JSONObject jsonObj = new JSONObject();
			JSONArray userIdsArr = new JSONArray();
			// Ids are copied in list order, and duplicates are kept.
			for (Iterator<String> ite = userIds.iterator(); ite.hasNext();) {
				userIdsArr.put(ite.next());
			}
	    	jsonObj.put("request_id", Integer.toString(requestId));
	    	jsonObj.put("namespace", NAMESPACE);
			jsonObj.put("method", SocialAPIs.COMMON_PEOPLE_GET_USERS.ordinal());
			jsonObj.put("user_ids", userIdsArr);
			jsonObj.put("fields", User.fieldsToJsonArray(fields));
			MLog.v(TAG, "sending social api request:" + jsonObj.toString());

			JNIProxy.sendSocialAPIRequest(jsonObj.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

	/**
	 * Returns a list of User objects for users who are friends with the
	 * specified user.
	 *
	 * @param userId
	 *            The ID of user whose friends to fetch.
	 * @param fields
	 *            An array of user profile fields to return for the friends.
	 * @param paging
	 *            Used to page the results.
	 */
	public static void getFriends(String userId, Field[] fields, PagingOption paging,
			OnGetUsersComplete onFinishedHandler) {
		// Same rule as getUser: only a null id fails early, with code 400 and no id taken.
		if (userId == null) {
			Error customError = new Error();
			customError.setCode(400);
			customError.setDescription("UserID are empty");
			onFinishedHandler.onError(customError);
			return;
		}
		int requestId = CallbackRegistry.getInstance().push(onFinishedHandler);
		// A caller-supplied PagingOption is changed in place: its start becomes 1 when it was 0,
		// and the caller sees that change afterwards.
		if (paging == null) {
			paging = new PagingOption();
		}
		if (paging.start == 0) {
			paging.start = 1; // paging starts at 1, so the unset value 0 is replaced
		}
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("request_id", Integer.toString(requestId));
			jsonObj.put("namespace", NAMESPACE);
			jsonObj.put("method", SocialAPIs.COMMON_PEOPLE_GET_FRIENDS.ordinal());
			jsonObj.put("user_id", userId);
			jsonObj.put("fields", User.fieldsToJsonArray(fields));
			jsonObj.put("options", paging.toJsonObject());
			MLog.v(TAG, "sending social api request:" + jsonObj.toString());

			JNIProxy.sendSocialAPIRequest(jsonObj.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

    /**
	 * Returns a list of User objects for users who are friends with the
	 * specified user who are also using the application.
	 *
	 * @param userId
	 *            The ID of user whose friends to fetch.
	 * @param fields
	 *            An array of user profile fields to return for the friends.
	 * @param paging
	 *            Used to page the results.
	 */
    public static void getFriendsWithGame(String userId, Field[] fields, PagingOption paging,
			OnGetUsersComplete onFinishedHandler) {

		// Same checks, paging defaults and mutation as getFriends; only the method number differs.
		if (userId == null) {
			Error customError = new Error();
			customError.setCode(400);
			customError.setDescription("UserID are empty");
			onFinishedHandler.onError(customError);
			return;
		}
		int requestId = CallbackRegistry.getInstance().push(onFinishedHandler);
		if (paging == null) {
			paging = new PagingOption();
		}
		if (paging.start == 0) {
			paging.start = 1; // paging starts at 1, so the unset value 0 is replaced
		}
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("request_id", Integer.toString(requestId));
			jsonObj.put("namespace", NAMESPACE);
			jsonObj.put("method", SocialAPIs.COMMON_PEOPLE_GET_FRIENDS_WITH_GAME.ordinal());
			jsonObj.put("user_id", userId);
			jsonObj.put("fields", User.fieldsToJsonArray(fields));
			jsonObj.put("options", paging.toJsonObject());
			MLog.v(TAG, "sending social api request:" + jsonObj.toString());

			JNIProxy.sendSocialAPIRequest(jsonObj.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}

    /**
     * Defines the callback interface for the getUser API. 
     */
	public static interface OnGetUserComplete {
		
		/**
		 * Invoked when the getUser API is successful.
		 * 
		 * @param user The user data for the specified user.
		 */
		public void onSuccess(User user);
		
		/**
		 * Invoked when the getUser API fails.
		 * 
		 * @param error the error object related to the exception.
		 */
		public void onError(Error error);
	}

    /**
     * Defines the callback interface for the getUsers and getFriends APIs. 
     */
	public static interface OnGetUsersComplete {
		
		/**
		 * Invoked when the request is successful.
		 * 
		 * @param users The user data for the requested users.
		 * @param paging The paging information of the result.
		 */
		public void onSuccess(ArrayList<User> users, PagingResult paging);

		/**
		 * Invoked when the request fails.
		 * 
		 * @param error the error object related to the exception.
		 */
		public void onError(Error error);
	}

}
