package com.ralnevan.android.analytics.internal;

import org.json.JSONObject;

/**
 * A class that knows how make modifications to outgoing network payloads
 */
public interface PayloadDecorator {
	/**
	 * This is an interface to use to fill analytics event payloads.
	 *
	 * @param payload Adds fields to the supplied payload object
	 */
	void fillPayload(JSONObject payload) throws Exception;
}
