/*
 * Turns a raw HTTP response body into a model object by wrapping it in a JSONObject and handing
 * that to the given parser.
 */
package com.sydelix.account.http;

import com.sydelix.account.model.BaseType;
import com.sydelix.account.parsers.Parser;
import com.sydelix.account.utils.RalnevanException;
import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	private static final String TAG = "JSONUtils";

	public static BaseType consume(Parser<? extends BaseType> parser, String content) throws RalnevanException {
		MLog.d(TAG, "http response: " + content);

		try {
			JSONObject result;
			// A null or whitespace-only body, such as "  ", becomes an empty JSONObject, so the
			// parser still runs and decides how to treat the missing fields.
			if (content != null && !"".equals(content.trim())) {
				result = new JSONObject(content);
			} else {
				result = new JSONObject();
			}

			BaseType target = parser.parse(result);

			return target;
		} catch (JSONException ex) {
			// Malformed JSON surfaces to callers as RalnevanException carrying only the parser's
			// message.
			throw new RalnevanException("Error parsing JSON response: " + ex.getMessage());
		}
	}
}
