/*
 * Adds the user id under uid and the plus id under plus to every payload it fills;
 * EventReporterSession installs at most one per session.
 */
package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginPayload implements PayloadDecorator {
	private long userId;
	private String plusId;

    public LoginPayload(long userId, String plusId) {
		super();
		this.userId = userId;
		this.plusId = plusId;
	}

	public final void fillPayload(JSONObject payload) throws JSONException {
        payload.put("uid", this.userId);
		payload.put("plus", this.plusId);
	}
}
