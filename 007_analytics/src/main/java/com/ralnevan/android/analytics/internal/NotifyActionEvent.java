/*
 * Notify-action event with the id NTFYACT that carries a caller-supplied JSON object under evpl;
 * getEventPayload returns an empty payload.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JSONField;
import com.ralnevan.global.android.models.JSONModel;

import org.json.JSONObject;

@JSONModel
public final class NotifyActionEvent extends PayloadAnalyticsEvent {
    public NotifyActionEvent(JSONObject eventPayload) {
        super("NTFYACT");
        this.payload = eventPayload;
    }

    @JSONField(key = "evpl")
    public final JSONObject payload;

    @Override
    public final IAnalyticsEvent.EventPayload getEventPayload() {
        return new IAnalyticsEvent.EventPayload() { };
    }
}
