/*
 * Turns an SDK check reply that also carries OAuth data into an SdkChkAndAuthResponse. It reads
 * the same nine keys as SdkChkParser, then the OAuth token, secret and expiry, app_info,
 * credentialsInfo and advertise, each only when present.
 */
package com.sydelix.account.parsers;

import com.sydelix.account.model.SdkChkAndAuthResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkChkAndAuthParser extends SdkChkParser {
	/**
	 * parse uses matching string literals rather than these constants, so changing a constant
	 * alone does not change which keys are read.
	 */
	public static final String OAUTH_TOKEN = "oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	public static final String OAUTH_EXPIRES_IN = "oauth_expires_in";
	public static final String APP_INFO = "app_info";
	
	@Override
	public SdkChkAndAuthResponse parse(JSONObject json) throws JSONException {
		SdkChkAndAuthResponse obj = new SdkChkAndAuthResponse();
		if (json.has("sdk_chk_type")) {
			obj.setSdkChkType(json.getString("sdk_chk_type"));
		}

		if (json.has("token")) {
			obj.setToken(json.getString("token"));
		}

		if (json.has("user_id")) {
			obj.setUserId(json.getString("user_id"));
		}

		if (json.has("user_name")) {
			obj.setUsername(json.getString("user_name"));
		}

		if (json.has("login_id")) {
			obj.setLoginId(json.getString("login_id"));
		}

		if (json.has("login_pw")) {
			obj.setLoginPassword(json.getString("login_pw"));
		}

		if (json.has("chg_flg")) {
			obj.setChangeFlag(json.getString("chg_flg"));
		}

		if (json.has("view_url")) {
			obj.setViewURL(json.getString("view_url"));
		}

		if (json.has("btn_url")) {
			obj.setBtnURL(json.getString("btn_url"));
		}
		
		if (json.has("oauth_token")) {
			obj.setAuthToken(json.getString("oauth_token"));
		}
		if (json.has("oauth_token_secret")) {
			obj.setAuthTokenSecret(json.getString("oauth_token_secret"));
		}
		if (json.has("oauth_expires_in")) {
			obj.setExpires(json.getString("oauth_expires_in"));
		}
		if (json.has("app_info")) {
			obj.setAppInfo(json.getString("app_info"));
		}
		if (json.has("credentialsInfo")) {
			obj.setCredentialsInfo(json.getString("credentialsInfo"));
		}
		if (json.has("advertise")) {
			obj.setAdvertiseInfo(json.getString("advertise"));
		}
		return obj;
	}

}
