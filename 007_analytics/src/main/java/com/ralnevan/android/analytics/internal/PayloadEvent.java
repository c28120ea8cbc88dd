/*
 * Generic event that pairs a caller-chosen id under evid with an arbitrary JSON payload under
 * evpl; getEventPayload returns an empty payload.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.models.JSONField;
import com.ralnevan.global.android.models.JSONModel;

import org.json.JSONObject;

@JSONModel
public final class PayloadEvent extends PlusAnalyticsEvent {
    public PayloadEvent(String eventId, JSONObject payload) {
        // Every construction logs the id and the full payload at info level.
        Logger.info("GamesListEvent", "Reporting event " + eventId + " with payload " + payload);
        this.eventId = eventId;
        this.payload = payload;
    }

    @JSONField(key = "evpl")
    public final JSONObject payload;
    
    @JSONField(key = "evid")
    public final String eventId;

    public final String getEventId() {
        return this.eventId;
    }
    public final IAnalyticsEvent.EventPayload getEventPayload() {
        return new IAnalyticsEvent.EventPayload() { };
    }
}
