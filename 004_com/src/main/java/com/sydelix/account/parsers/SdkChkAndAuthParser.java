/*
 * Turns a JSON reply into a new SdkChkAndAuthResponse. Each known key is copied only when
 * response.has reports it, so absent keys leave the response's defaults.
 */
package com.sydelix.account.parsers;

import com.sydelix.account.model.SdkChkAndAuthResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkChkAndAuthParser extends SdkChkParser {
	
	public static final String OAUTH_TOKEN = "oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	public static final String OAUTH_EXPIRES_IN = "oauth_expires_in";
	public static final String APP_INFO = "app_info";
	
	public SdkChkAndAuthParser() {
		super();
	}
	
	/**
	 * Each call builds a fresh result and keeps no state. A JSONException from getString goes to
	 * the caller, and no partly filled response is returned.
	 */
	@Override
    public SdkChkAndAuthResponse parse(final JSONObject response) throws JSONException{
		final SdkChkAndAuthResponse result = new SdkChkAndAuthResponse();
		// The first nine keys fill fields inherited from SdkChkResponse through its setters, and
		// the keys after them fill the auth-specific fields.
		if (response.has("sdk_chk_type")) {
			result.setSdkChkType(response.getString("sdk_chk_type"));
		}
		if (response.has("token")) {
			result.setToken(response.getString("token"));
		}
		if (response.has("user_id")) {
			result.setUserId(response.getString("user_id"));
		}
		if (response.has("user_name")) {
			result.setUsername(response.getString("user_name"));
		}
		if (response.has("login_id")) {
			result.setLoginId(response.getString("login_id"));
		}
		if (response.has("login_pw")) {
			result.setLoginPassword(response.getString("login_pw"));
		}
		if (response.has("chg_flg")) {
			result.setChangeFlag(response.getString("chg_flg"));
		}
		if (response.has("view_url")) {
			result.setViewURL(response.getString("view_url"));
		}
		if (response.has("btn_url")) {
			result.setBtnURL(response.getString("btn_url"));
		}
		// These keys use the parser's own constants, whose strings match the constants in
		// SdkChkAndAuthResponse.
		if (response.has(OAUTH_TOKEN)) {
			result.setAuthToken(response.getString(OAUTH_TOKEN));
		}
		if (response.has(OAUTH_TOKEN_SECRET)) {
			result.setAuthTokenSecret(response.getString(OAUTH_TOKEN_SECRET));
		}
		if (response.has(OAUTH_EXPIRES_IN)) {
			result.setExpires(response.getString(OAUTH_EXPIRES_IN));
		}
		if (response.has(APP_INFO)) {
			result.setAppInfo(response.getString(APP_INFO));
		}
		// The JSON key names differ from the setter names: "resume_pop_flag" feeds
		// setResumeAdFlag, and "credentialsInfo" is camelCase, unlike the other keys.
		if(response.has("resume_pop_flag")){
			result.setResumeAdFlag(response.getString("resume_pop_flag"));
		}
		if(response.has("credentialsInfo")){
			result.setCredentialsInfo(response.getString("credentialsInfo"));
		}
		if(response.has("advertise")){
			result.setAdvertiseInfo(response.getString("advertise"));
		}
		// When "advertise" was absent, getAdvertiseInfo on the returned object is null, while the
		// other auth fields default to "".
		return result;
	}
		
}
