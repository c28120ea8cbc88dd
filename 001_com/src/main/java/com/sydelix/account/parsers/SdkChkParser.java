/*
 * Turns an SDK check JSON reply into an SdkChkResponse, copying up to eleven string keys covering
 * account identity, change flag, view and button URLs, and SMS number and content.
 */
package com.sydelix.account.parsers;

import com.sydelix.account.model.SdkChkResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkChkParser implements Parser<SdkChkResponse> {

	@Override
	public SdkChkResponse parse(JSONObject json) throws JSONException {
		SdkChkResponse obj = new SdkChkResponse();
		// Each key is copied only when present, so a partial reply fills only those fields;
		// SdkChkAndAuthParser repeats the first nine of these checks.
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

		if (json.has("sms_sp")) {
			obj.setSMSPhoneNumber(json.getString("sms_sp"));
		}
		
		if (json.has("sms_cnt")) {
			obj.setSMSContent(json.getString("sms_cnt"));
		}

		return obj;
	}

}
