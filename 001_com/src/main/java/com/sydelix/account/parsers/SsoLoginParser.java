/*
 * Turns an SSO login JSON reply into an SsoLoginResponse, copying sdk_chk_type, err_msg, token,
 * user_id, user_name, login_id and login_pw only when present.
 */
package com.sydelix.account.parsers;

import com.sydelix.account.model.SsoLoginResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoLoginParser implements Parser<SsoLoginResponse> {

	@Override
	public SsoLoginResponse parse(JSONObject json) throws JSONException {
		SsoLoginResponse obj = new SsoLoginResponse();
		// A reply may carry both err_msg and token; each is set independently, with no check
		// between them.
		if (json.has("sdk_chk_type")) {
			obj.setSdkChkType(json.getString("sdk_chk_type"));
		}
		
		if (json.has("err_msg")) {
			obj.setErrorMsg(json.getString("err_msg"));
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

		return obj;
	}

}
