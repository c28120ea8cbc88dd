package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The PagingOption defines the paging option of a list request.
 * 
 */
public final class PagingOption {

    /** Start position, starting from 0. */
    public int start = 0;
    /** The page size. */
    public int count = 10;

    /**
     * Serializes the paging request as {"start":…, "count":…}. A JSONException is only printed, so
     * the object may come back with fewer keys.
     */
    public JSONObject toJsonObject() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("start", start);
            ret.put("count", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
