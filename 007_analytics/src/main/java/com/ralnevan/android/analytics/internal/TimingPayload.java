/*
 * Writes the current time in milliseconds under evts and the time elapsed since construction under
 * seqdt; 1500 ms after construction, seqdt is 1500.
 */
package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills out event timing fields.
 */
public final class TimingPayload implements PayloadDecorator {
	private long startTime = System.currentTimeMillis();
	
	public final void fillPayload(JSONObject payload) throws JSONException {
        long now = System.currentTimeMillis();
		payload.put("evts", now);
        payload.put("seqdt", now - this.startTime);
	}
}
