/*
 * Turns a password-change JSON reply into a PasswordChangeResponse, copying sdk_chk_type and
 * err_msg only when present; an empty object yields a response with both left unset.
 */
package com.sydelix.account.parsers;

import com.sydelix.account.model.PasswordChangeResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordChangeParser implements Parser<PasswordChangeResponse>{

	@Override
	public PasswordChangeResponse parse(JSONObject json) throws JSONException {
		PasswordChangeResponse obj = new PasswordChangeResponse();
		if (json.has("sdk_chk_type")) {
			obj.setSdkChkType(json.getString("sdk_chk_type"));
		}

		if (json.has("err_msg")) {
			obj.setErrorMsg(json.getString("err_msg"));
		}
		
		
		return obj;
	}

}
