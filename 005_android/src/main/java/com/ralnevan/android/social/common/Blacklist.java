/*
 * Sends a blacklist check for a user against a target user, with paging, as one JSON request
 * through JNIProxy. The callback is pushed to CallbackRegistry first. Null inputs are replaced
 * with defaults so the payload always has user_id, target_user_id and options.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Blacklist provides an api to check a user's blacklist
 */
public final class Blacklist {
    private static final String NAMESPACE = "Social.Common.Blacklist";
    private static final String TAG = "Blacklist";

    public static void checkBlacklist(String userId, String targetUserId, PagingOption options, OnCheckBlacklistComplete onCheckBlacklistComplete) {
        int requestId = CallbackRegistry.getInstance().push(onCheckBlacklistComplete);
        // Null user ids become empty strings rather than being dropped from the JSON.
        if (userId == null) {
            userId = "";
        }
        if (targetUserId == null) {
            targetUserId = "";
        }
        // A null paging option becomes a fresh PagingOption, whose toJsonObject result is nested
        // under options.
        if (options == null) {
            options = new PagingOption();
        }
        try {
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(requestId));
            json.put("namespace", NAMESPACE);
            json.put("method", JNIProxy.SocialAPIs.COMMON_BLACKLIST_CHECK_BLACKLIST.ordinal());
            json.put("user_id", userId);
            json.put("target_user_id", targetUserId);
            json.put("options", options.toJsonObject());
            MLog.v(TAG, "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            android.util.Log.e(TAG, "json serialize error:", e);
        }
    }

    public interface OnCheckBlacklistComplete {
        /**
         * A success delivers the matching user ids together with a PagingResult for fetching
         * further pages.
         */
        public void onSuccess(ArrayList<String> userIds, PagingResult pagingResult);

        public void onError(com.ralnevan.android.Error error);
    }
}
