/*
 * Builds a session id once per instance from at most 8 normalized characters of the client id,
 * followed by a 512-bit random number in base 32, and writes it under sid.
 */
package com.ralnevan.android.analytics.internal;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionIdGenerator implements PayloadDecorator {
    private String sessionId;
    
    private static SecureRandom random = new SecureRandom();

    public SessionIdGenerator(String clientId) {
    	if (clientId == null) clientId = "";

    	// Example: the client id my_app-01 normalizes to MYAPP01, seven characters, so it is kept
    	// whole; a null id contributes nothing.
    	String normalizedId = PayloadNormalizer.normalize(clientId);
        if (normalizedId.length() > 8) {
        	normalizedId = normalizedId.substring(0, 8);
        }

        this.sessionId = normalizedId + new BigInteger(512, random).toString(32);
    }

    public final String getSessionId() {
        return this.sessionId;
    }
    
    public final void fillPayload(JSONObject payload) throws JSONException {
    	payload.put("sid", this.sessionId);
    }
}
