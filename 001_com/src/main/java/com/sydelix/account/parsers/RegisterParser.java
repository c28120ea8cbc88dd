/*
 * Turns a registration JSON reply into a RegisterResponse, copying sdk_chk_type, token, user_id,
 * user_name, err_msg and login_id, each only when present.
 */
package com.sydelix.account.parsers;

import com.sydelix.account.model.RegisterResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterParser implements Parser<RegisterResponse> {

	@Override
	public RegisterResponse parse(JSONObject json) throws JSONException {
		RegisterResponse obj = new RegisterResponse();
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

		if (json.has("err_msg")) {
			obj.setErrorMsg(json.getString("err_msg"));
		}

		// Unlike the login parsers, login_pw is not read here, so a password in the reply is
		// dropped.
		if (json.has("login_id")) {
			obj.setLoginId(json.getString("login_id"));
		}

		return obj;
	}

}
