/*
 * Sends a token for authorization as one JSON request through JNIProxy.sendSocialAPIRequest. The
 * callback is pushed to CallbackRegistry before sending, and the outcome arrives through
 * OnAuthorizeTokenComplete.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * Auth provides an api to authorize a token
 */
public final class Auth {
    private static final String NAMESPACE = "Social.Common.Auth";
    private static final String TAG = "Auth";


    public static void authorizeToken(String token, OnAuthorizeTokenComplete onAuthorizeTokenComplete) {
        int requestId = CallbackRegistry.getInstance().push(onAuthorizeTokenComplete);
        // A null token is sent as an empty string, so the token key is always present in the
        // payload.
        if (token == null) {
            token = "";
        }
        try {
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(requestId));
            json.put("namespace", NAMESPACE);
            json.put("method", JNIProxy.SocialAPIs.COMMON_AUTH_AUTHORIZE_TOKEN.ordinal());
            json.put("token", token);
            MLog.v(TAG, "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            android.util.Log.e(TAG, "json serialize error:", e);
        }
    }

    public interface OnAuthorizeTokenComplete {
        public void onSuccess(String token);

        public void onError(com.ralnevan.android.Error error);
    }
}
