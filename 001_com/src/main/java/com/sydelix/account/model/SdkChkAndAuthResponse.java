/*
 * Extends the login-check reply with the results of the combined check-and-auth call: the OAuth
 * token, token secret and expiry, plus app, credentials and advertising info. Each is kept as an
 * unparsed string with a plain get/set pair.
 */
package com.sydelix.account.model;

public class SdkChkAndAuthResponse extends SdkChkResponse {
	
	/**
	 * The constants hold the key names oauth_token, oauth_token_secret, oauth_expires_in and
	 * app_info, and the two TYPE_ values logged_in and already_login; this class itself does not
	 * read them.
	 */
	public static final String OAUTH_TOKEN = "oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	public static final String OAUTH_EXPIRES_IN = "oauth_expires_in";
	public static final String APP_INFO = "app_info";
	public static final String TYPE_LOGGED_IN = "logged_in";
	public static final String TYPE_AlREADY_LOGIN = "already_login";

	private String oauthToken;
	private String tokenSecret;
	/**
	 * Stored exactly as given; no unit or parsing is applied here.
	 */
	private String expires;
	private String token;
	private String mAppInfo;
	private String mCredentialsInfo;
	private String mAdvertiseInfo;

	public SdkChkAndAuthResponse() {
	}

	public void setCredentialsInfo(String credentialsInfo){
		this.mCredentialsInfo = credentialsInfo;
	}
	
	public String getCredentialsInfo(){
		return mCredentialsInfo;
	}
	
	public void setAppInfo(String appinfo){
		this.mAppInfo = appinfo;
	}
	
	public String getAppInfo(){
		return mAppInfo;
	}
	
	public void setAuthToken(String authToken){
		this.oauthToken= authToken;
	}
	
	public String getAuthToken(){
		return oauthToken;
	}
	
	public void setAuthTokenSecret(String tokenSecret){
		this.tokenSecret = tokenSecret;
	}
	
   public String getAuthTokenSecret() {
        return tokenSecret;
    }
   
   public void setExpires(String expires) {
       this.expires = expires;
    }

    public String getExpires() {
        return expires;
    }

    public void setAdvertiseInfo(String adInfo) {
        this.mAdvertiseInfo = adInfo;
    }
    
    /**
    * 获取广告信息
    */
   public String getAdvertiseInfo() {
       return mAdvertiseInfo;
   }
}
