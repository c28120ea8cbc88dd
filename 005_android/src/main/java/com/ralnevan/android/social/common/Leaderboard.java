/*
 * Builds leaderboard and score requests as JSON and hands each to JNIProxy.sendSocialAPIRequest,
 * registering the caller's callback with CallbackRegistry before sending. Every request carries
 * request_id, the namespace and the method's ordinal, plus per-call parameters: leaderboard id or
 * ids, the requested fields, paging options or a score value. The Field enum supplies the JSON key
 * names that fieldsToJsonArray puts in the fields list, and LeaderboardResponse and
 * LeaderboardTopScore read the same keys back. Null arguments are not replaced here; where one
 * makes serialization throw, the catch logs it and no request is sent.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/// Leaderboard service provides ways for a game to manage score data in a
/// pre-defined leaderboard.
///
public class Leaderboard {
    private static final String NAMESPACE = "Social.Common.Leaderboard";
    private static final String TAG = "Leaderboard";

    public interface OnGetLeaderboardComplete {
        public void onSuccess(LeaderboardResponse result);

        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetLeaderboardsComplete {
        public void onSuccess(ArrayList<LeaderboardResponse> result);

        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetAllLeaderboardsComplete {
        public void onSuccess(ArrayList<LeaderboardResponse> result);

        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetTopScoresListComplete {
        public void onSuccess(ArrayList<LeaderboardTopScore> result);

        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetFriendsScoresListComplete {
        public void onSuccess(ArrayList<LeaderboardTopScore> result);

        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnGetScoreComplete {
        public void onSuccess(LeaderboardTopScore result);

        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnUpdateCurrentUserScoreComplete {
        public void onSuccess(LeaderboardTopScore result);

        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnDeleteCurrentUserScoreComplete {
        public void onSuccess();

        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Each constant carries its wire key. The first twelve keys are the ones
     * LeaderboardResponse.fromJsonObject reads; USER_ID, VALUE, DISPLAY_VALUE and RANK are the
     * ones LeaderboardTopScore reads. Renaming a key breaks that match.
     */
    public enum Field {
        ID("id"),
        APP_ID("appId"),
        TITLE("title"),
        FORMAT("scoreFormat"),
        PRECISION("scorePrecision"),
        ICON_URL("iconUrl"),
        ALLOW_LOWER_SCORE("allowLowerScore"),
        REVERSE("reverse"),
        DEFAULT_SCORE("defaultScore"),
        ARCHIVED("archived"),
        PUBLISHED("published"),
        UPDATED("updated"),
        USER_ID("userId"),
        VALUE("value"),
        DISPLAY_VALUE("displayValue"),
        RANK("rank");

        public String getKey() {
            return _key;
        }

        private String _key;

        private Field(String key) {
            _key = key;
        }
    }

    /**
     * Static helper function for serializing the fields
     */
    public static JSONArray fieldsToJsonArray(Field[] fields) {
        JSONArray fieldsJsonArray = new JSONArray();
        // When null, the default list below is built but an empty array is returned
        if (fields != null) {
            // Keys are appended in array order, duplicates included, so {TITLE, RANK} gives
            // ["title","rank"].
            for (Field f : fields) {
                fieldsJsonArray.put(f.getKey());
            }
        } else {
            fields = new Field[] {
                    Field.ID,
                    Field.APP_ID,
                    Field.TITLE,
                    Field.FORMAT,
                    Field.PRECISION,
                    Field.ICON_URL,
                    Field.ALLOW_LOWER_SCORE,
                    Field.REVERSE,
                    Field.DEFAULT_SCORE,
                    Field.ARCHIVED,
                    Field.PUBLISHED,
                    Field.UPDATED};
        }
        return fieldsJsonArray;

    }

    /**
     * Static helper function for turning string array into json array
     * @param stringArray strings to serialize into json
     * @return resulting json array
     */
    public static JSONArray arrayListOfStringsToJsonArray(ArrayList<String> stringArray) {
        JSONArray jsonArray = new JSONArray();
        // A null list makes this loop throw NullPointerException. Element order is kept, so
        // ["lb1","lb2"] stays ["lb1","lb2"].
        for (String val : stringArray) {
            jsonArray.put(val);
        }
        return jsonArray;
    }

    /**
     * The single id is sent under leaderboardId. The callback is registered before the JSON is
     * built, so it is registered even if building fails.
     */
    public static void getLeaderboard(String id, Field[] fields, OnGetLeaderboardComplete onComplete) {
        int requestId = CallbackRegistry.getInstance().push(onComplete);

        try {
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(requestId));
            json.put("namespace", NAMESPACE);
            json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARD.ordinal());
            json.put("leaderboardId", id);
            json.put("fields", fieldsToJsonArray(fields));

            MLog.v(TAG, "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            android.util.Log.e(TAG, "json serialize error:", e);
        }
    }

    public static void getLeaderboards(ArrayList<String> ids, Field[] fields, OnGetLeaderboardsComplete onComplete) {
        int requestId = CallbackRegistry.getInstance().push(onComplete);

        try {
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(requestId));
            json.put("namespace", NAMESPACE);
            json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARDS.ordinal());
            // Several ids go under the same leaderboardId key as getLeaderboard uses, but as a
            // JSON array instead of a string.
            json.put("leaderboardId", arrayListOfStringsToJsonArray(ids));
            json.put("fields", fieldsToJsonArray(fields));

            MLog.v(TAG, "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            android.util.Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * This request has no id at all; only the fields list narrows what comes back.
     */
    public static void getAllLeaderboards(Field[] fields, OnGetAllLeaderboardsComplete onComplete) {
        int requestId = CallbackRegistry.getInstance().push(onComplete);

        try {
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(requestId));
            json.put("namespace", NAMESPACE);
            json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS.ordinal());
            json.put("fields", fieldsToJsonArray(fields));

            MLog.v(TAG, "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            android.util.Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Paging options are nested under options. A null pagingOpts throws inside the try, so the
     * request is only logged and not sent.
     */
    public static void getTopScoresList(String leaderboardId, Field[] fields, PagingOption pagingOpts, OnGetTopScoresListComplete onComplete) {
        int requestId = CallbackRegistry.getInstance().push(onComplete);

        try {
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(requestId));
            json.put("namespace", NAMESPACE);
            json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_TOP_SCORES_LIST.ordinal());
            json.put("leaderboardId", leaderboardId);
            json.put("fields", fieldsToJsonArray(fields));
            json.put("options", pagingOpts.toJsonObject());

            MLog.v(TAG, "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            android.util.Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Same payload shape as getTopScoresList; only the method constant differs.
     */
    public static void getFriendsScoresList(String leaderboardId, Field[] fields, PagingOption pagingOpts, OnGetFriendsScoresListComplete onComplete) {
        int requestId = CallbackRegistry.getInstance().push(onComplete);

        try {
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(requestId));
            json.put("namespace", NAMESPACE);
            json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST.ordinal());
            json.put("leaderboardId", leaderboardId);
            json.put("fields", fieldsToJsonArray(fields));
            json.put("options", pagingOpts.toJsonObject());

            MLog.v(TAG, "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            android.util.Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * This is the only request that also names a userId alongside the leaderboard id and fields.
     */
    public static void getScore(String leaderboardId, String userId, Field[] fields, OnGetScoreComplete onComplete) {
        int requestId = CallbackRegistry.getInstance().push(onComplete);

        try {
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(requestId));
            json.put("namespace", NAMESPACE);
            json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_SCORE.ordinal());
            json.put("leaderboardId", leaderboardId);
            json.put("userId", userId);
            json.put("fields", fieldsToJsonArray(fields));

            MLog.v(TAG, "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            android.util.Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * The score is sent as a JSON number. JSONObject.put rejects NaN or infinite doubles with a
     * JSONException, which the catch below logs, and no request is sent.
     */
    public static void updateCurrentUserScore(String leaderboardId, double value, OnUpdateCurrentUserScoreComplete onComplete) {
        int requestId = CallbackRegistry.getInstance().push(onComplete);

        try {
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(requestId));
            json.put("namespace", NAMESPACE);
            json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE.ordinal());
            json.put("leaderboardId", leaderboardId);
            json.put("value", value);

            MLog.v(TAG, "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            android.util.Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Only the leaderboard id is sent; a success carries no data, as
     * OnDeleteCurrentUserScoreComplete.onSuccess takes no arguments.
     */
    public static void deleteCurrentUserScore(String leaderboardId, OnDeleteCurrentUserScoreComplete onComplete) {
        int requestId = CallbackRegistry.getInstance().push(onComplete);

        try {
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(requestId));
            json.put("namespace", NAMESPACE);
            json.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE.ordinal());
            json.put("leaderboardId", leaderboardId);

            MLog.v(TAG, "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            android.util.Log.e(TAG, "json serialize error:", e);
        }
    }

}
