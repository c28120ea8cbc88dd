/*
 * Event with the fixed id PLAYINVOPEN that records the given default page under evpl.defaultpage;
 * getEventPayload returns an empty payload.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JSONField;
import com.ralnevan.global.android.models.JSONModel;

@JSONModel
public final class PlayInviteOpenEvent extends PlusAnalyticsEvent {
    public PlayInviteOpenEvent(String defaultPage) {
        this.defaultPage = defaultPage;
    }

    @JSONField(key = "evpl.defaultpage")
    public final String defaultPage;

    @Override
    public final String getEventId() {
        return "PLAYINVOPEN";
    }

    public final IAnalyticsEvent.EventPayload getEventPayload() {
        return new IAnalyticsEvent.EventPayload() { };
    }
}
