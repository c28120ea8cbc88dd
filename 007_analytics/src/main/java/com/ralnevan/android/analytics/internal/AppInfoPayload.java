/*
 * Stores app identity strings given to the constructor and writes them into each payload under
 * asku, arel and srvc. It also writes a fixed API version of 5 under apiver and the SDK version,
 * prefixed with NDK-, under pver.
 */
package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfoPayload implements PayloadDecorator {
    private String service;
    private String sku;
    private String release;
    private String sdkVersion;

    public AppInfoPayload(String service, String sku, String release, String sdkVersion) {
        this.service = service;
        this.sku = sku;
        this.release = release;
        this.sdkVersion = sdkVersion;
    }

    public final void fillPayload(JSONObject payload) throws JSONException {
        payload.put("apiver", 5);
        payload.put("pver", "NDK-" + this.sdkVersion);
        payload.put("asku", this.sku);
        payload.put("arel", this.release);
        payload.put("srvc", this.service);
    }
}
