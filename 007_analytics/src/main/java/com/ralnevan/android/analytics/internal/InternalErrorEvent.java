/*
 * Internal event with a caller-chosen id and an error field that the constructor sets to null; its
 * payload object is empty.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonField;

public final class InternalErrorEvent
    extends PlusAnalyticsEvent
{
    String eventId;

    public InternalErrorEvent(String eventId)
    {
        this.eventId = eventId;
        // The final field must be assigned in the constructor, even though it is declared below.
        this.error = null;
    }

    @JsonField(key = "evpl.error")
    public final String error;

    @JsonField(key = "evid")
    public final String getEventId()
    {
        return this.eventId;
    }

    public final IAnalyticsEvent.Payload getEventPayload()
    {
        return new IAnalyticsEvent.Payload()
        {
        };
    }
}
