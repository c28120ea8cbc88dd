/*
 * Returns a new, empty OnlineUserResponse for any input; the JSON is never read, so nothing from
 * the reply is kept.
 */
package com.sydelix.account.parsers;

import com.sydelix.account.model.OnlineUserResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineUserParser implements Parser<OnlineUserResponse>{

	@Override
	public OnlineUserResponse parse(JSONObject json) throws JSONException {
		OnlineUserResponse obj = new OnlineUserResponse();
		return obj;
	}

}
