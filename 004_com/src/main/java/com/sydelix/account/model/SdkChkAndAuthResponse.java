/*
 * Holds the check-and-auth reply: the OAuth token, secret and expiry, app info, resume flag,
 * credentials info and advertise info, added to what SdkChkResponse holds. SdkChkAndAuthParser
 * fills it through the setters.
 */
package com.sydelix.account.model;

public class SdkChkAndAuthResponse extends SdkChkResponse {
	
	/**
	 * These are the same key strings that SdkChkAndAuthParser uses to read the JSON reply.
	 */
	public static final String OAUTH_TOKEN = "oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	public static final String OAUTH_EXPIRES_IN = "oauth_expires_in";
	public static final String APP_INFO = "app_info";
	
    public static final String TYPE_LOGGED_IN = "logged_in";
    public static final String TYPE_AlREADY_LOGIN = "already_login";
    
	/**
	 * The String fields start as "", so their getters return "" when the parser found no matching
	 * key.
	 */
	private String oauthToken = "";
	private String tokenSecret = "";
	private String expires = "";
	private String token = "";
	private String mAppInfo = "";
	private String resumeAdFlag = "";
	private String mCredentialsInfo = "";
	/**
	 * This field has no initial value, so getAdvertiseInfo returns null when the reply had no
	 * "advertise" key.
	 */
	private String mAdvertiseInfo ;
	public SdkChkAndAuthResponse() {
		super();
	}
	
	public void setCredentialsInfo(String credentialsInfo){
		mCredentialsInfo = credentialsInfo;
	}
	
	public String getCredentialsInfo(){
		return mCredentialsInfo;
	}
	
	public void setResumeAdFlag(String adFlag){
    	this.resumeAdFlag = adFlag;
    }
    
    public String getResumeAdFlag(){
    	return this.resumeAdFlag; 
    }
    public void setAppInfo(String _appInfo){
    	mAppInfo = _appInfo;
    }
    
    public String getAppInfo(){
    	return mAppInfo;
    }
	
	public void setAuthToken(String _authToken){
		oauthToken = _authToken;
	}
	
	public String getAuthToken(){
		return oauthToken;
	}
	
	public void setAuthTokenSecret(String _authTokenSecret){
		tokenSecret = _authTokenSecret;
	}
	
	public String getAuthTokenSecret(){
		return tokenSecret;
	}
	
    public void setExpires(String _expires){
    	expires = _expires;
    }
    
    public String getExpires(){
    	return expires;
    }
    
    public void setAdvertiseInfo(String _adInfo){
    	mAdvertiseInfo = _adInfo;
    }
    
    public String getAdvertiseInfo(){
    	return mAdvertiseInfo;                
    }
    
}
