/*
 * Converts an error code and description to and from a JSONObject with the keys "code" and
 * "description".
 */
package com.ralnevan.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reported by the SDK: a code and its description, carried as JSON between Java and native.
 */
public class Error {

	private int code;
	private String description;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
			// JSONObject.put with a null description removes the key, so the JSON then holds only
			// the code.
			json.put("description", description);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static Error createFromJson(JSONObject json) {
		Error error = new Error();
		// A missing code reads as 0 and a missing description as null, so absent keys never make
		// parsing throw.
		error.setCode(json.optInt("code"));
		error.setDescription(json.optString("description", null));
		return error;
	}

	@Override
	public String toString() {
		return "Error(" + code + "): " + description;
	}
}
