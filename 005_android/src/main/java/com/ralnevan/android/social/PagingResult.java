/*
 * Holds the start, count and total of a paged list response, read from and written back to a
 * JSONObject under those same three keys.
 */
package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The PagingResult defines the paging result of a list request.
 * 
 */
public final class PagingResult {

    public int start = 0;
    public int count = 0;
    public int total = 0;

    public static PagingResult createFromJson(JSONObject json) {
        PagingResult ret = new PagingResult();
        ret.setFromJson(json);
        return ret;
    }

    /**
     * Overwrites all three fields, because optInt yields 0 for a missing or non-numeric key, so a
     * partial object resets the absent values to 0.
     */
    public void setFromJson(JSONObject json) {
        this.start = json.optInt("start");
        this.count = json.optInt("count");
        this.total = json.optInt("total");
    }

    public JSONObject toJsonObject() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("start", start);
            ret.put("count", count);
            ret.put("total", total);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

}
