package com.ralnevan.android.social;

import org.json.JSONObject;

/**
 * A user found near the current user's location.
 */
public class LBSUser extends User {

	/**
	 * Every field is read by User's setFromJson, because this class adds none of its own.
	 */
	public static LBSUser createFromJson(JSONObject json) {
		LBSUser user = new LBSUser();
		user.setFromJson(json);
		return user;
	}
}
