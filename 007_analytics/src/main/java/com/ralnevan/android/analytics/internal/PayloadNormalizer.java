package com.ralnevan.android.analytics.internal;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Normalize the set properties for the analytics server.
 * Normalization method is to uppercase and to trim whitespace and non alpha-numeric characters.
 */
public final class PayloadNormalizer implements PayloadDecorator {
	/**
	 * Only these keys are rewritten, and only when they are present.
	 */
	final Set<String> keysToNormalize = new HashSet<String>();
	
	public PayloadNormalizer() {
		keysToNormalize.add("afam");
        keysToNormalize.add("asku");
        keysToNormalize.add("srcty");
        keysToNormalize.add("evcl");
        keysToNormalize.add("evid");
        keysToNormalize.add("pltfmsku");
        keysToNormalize.add("carr");
        keysToNormalize.add("srv");
	}
	     	
	public final void fillPayload(JSONObject payload) throws JSONException {
		for (String key : keysToNormalize) {
			if (payload.has(key)) {
				// getString throws if the value cannot be read as a string, which stops
				// normalization of the remaining keys.
				payload.put(key, normalize(payload.getString(key)));
			}
		}
	}
	
	/**
	 * Example: "my-app_v2" becomes "MYAPPV2".
	 */
	static String normalize(String original) {
		String result = original.toUpperCase(Locale.US);
		result = result.replaceAll("[\\W_]+", "");   // '_' is not covered by the \\W regex for non alphanumeric, so handle it explicitly
		return result;
	}
}
