/*
 * Numbers payloads 1, 2, 3 in fill order under seq; the lock keeps concurrent fills from sharing a
 * number.
 */
package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills out the event sequence number.
 */
public final class SequenceCounter implements PayloadDecorator {
	long sequence = 1;
	public final void fillPayload(JSONObject payload) throws JSONException {		
		synchronized (this) {
			payload.put("seq", this.sequence++);
		}
	}
}
