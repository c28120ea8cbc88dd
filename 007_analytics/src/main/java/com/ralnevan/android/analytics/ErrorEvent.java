/*
 * Analytics event that records an error message: the text passed to the constructor is its only
 * field, and the event id is the constant ERR.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.PlusUiAnalyticsEvent;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

@JsonModel
@PublicAPI
public class ErrorEvent
    extends PlusUiAnalyticsEvent
{
    @JsonField(key = "evpl.err")
    public final String err;

    public ErrorEvent(String err)
    {
        this.err = err;
    }

    @JsonField(key = "evid")
    public String getEventId()
    {
        return "ERR";
    }

    public Payload getEventPayload()
    {
        // Returns a new Payload with no members on each call; the error text is held only in err.
        return new Payload() {};
    }
}
