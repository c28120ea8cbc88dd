package com.ralnevan.android.bank;

import org.json.JSONObject;

/**
 * An item of the bank, as the server describes it. The SDK passes the item's JSON on unchanged.
 */
public class ItemData {

	private JSONObject mJson;

	/** The item of a JSON object; null for null, as Debit hands on a missing "item". */
	public static ItemData createFromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		ItemData item = new ItemData();
		// Keeps the given object itself, not a copy, so later changes to it show in toJsonObject.
		item.mJson = json;
		return item;
	}

	public JSONObject toJsonObject() {
		return mJson;
	}
}
