/*
 * Rejects payloads by throwing instead of changing them. It rejects any string value longer than
 * 1024 characters, any array, and a serialized object over 2048 UTF-8 bytes. Nested objects are
 * checked recursively, and each nested object must also fit within 2048 bytes on its own.
 */
package com.ralnevan.android.analytics.internal;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PayloadSizeValidator implements PayloadDecorator {
	// Max total length of the entire payload in bytes
	final int maxEventBytes = 2048;
	// Max length of any individual string value
	final int maxValueLength = 1024;
	
	public final void fillPayload(JSONObject payload) throws Exception {
		for (Iterator<?> i = payload.keys(); i.hasNext(); ) {
			String key = (String)i.next();
			Object value = payload.get(key);
			if (value instanceof String) {
                String valueString = (String)value;
				if (valueString.length() > this.maxValueLength) {
					throw new Exception("Value of:" + key + " larger than " + this.maxValueLength);
				}
			} else if (value instanceof JSONObject) {
				this.fillPayload((JSONObject) value);
			}
			else if (value instanceof JSONArray) {
				throw new Exception("Arrays are not allowed ");
			}
		}

        String jsonString = payload.toString();
        if (jsonString.getBytes("UTF8").length > this.maxEventBytes) {
            // A payload over 2048 bytes has at least 512 characters, so the 20-character excerpt
            // is always available.
            throw new Exception("Object is ('" + jsonString.substring(0, 20) + " ... ')"  + " is bigger than " + this.maxEventBytes + " bytes");
        }
	}

}
