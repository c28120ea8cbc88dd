/*
 * Carries the result of a check-and-auth call: the OAuth token, its secret, the expiry, app info
 * and credential info, on top of what SdkChkResponse holds. Each value is a plain string set by
 * the parser and returned unchanged by its getter, with no validation or conversion. A field stays
 * null when the parser found no matching key.
 */
package com.sydelix.account.model;

public class SdkChkAndAuthResponse extends SdkChkResponse {
    public static final String OAUTH_TOKEN = "oauth_token";
    public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
    public static final String OAUTH_EXPIRES_IN = "oauth_expires_in";
    public static final String APP_INFO = "app_info";

    public static final String TYPE_LOGGED_IN = "logged_in";
    public static final String TYPE_AlREADY_LOGIN = "already_login";

    private String oauthToken;
    private String tokenSecret;
    private String expires;
    private String token;
    private String mAppInfo;
    private String mCredentialsInfo;

    /**
     * Holds the raw text of the credentialsInfo JSON value; nothing here parses it further.
     */
    public void setCredentialsInfo(String credentialsInfo) {
        mCredentialsInfo = credentialsInfo;
    }

    public String getCredentialsInfo() {
        return mCredentialsInfo;
    }

    public void setAppInfo(String appInfo) {
        mAppInfo = appInfo;
    }

    public String getAppInfo() {
        return mAppInfo;
    }

    public void setAuthToken(String authToken) {
        this.oauthToken = authToken;
    }

    public String getAuthToken() {
        return this.oauthToken;
    }

    public void setAuthTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public String getAuthTokenSecret() {
        return this.tokenSecret;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public String getExpires() {
        return this.expires;
    }
}
