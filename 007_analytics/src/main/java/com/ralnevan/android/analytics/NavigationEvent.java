/*
 * Event that records a navigation through from and to values plus a button id. The event id is
 * always NAV, and the payload object is empty.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.PlusUiAnalyticsEvent;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

@JsonModel
@PublicAPI
public class NavigationEvent
    extends PlusUiAnalyticsEvent
{
    @JsonField(key = "evpl.fro")
    public final String from;
    @JsonField(key = "evpl.to")
    public final String to;
    @JsonField(key = "evpl.btnid")
    public final String btnid;

    /**
     * All three values are stored as given, and none is checked for null.
     */
    public NavigationEvent(String from, String to, String btnid)
    {
        this.from = from;
        this.to = to;
        this.btnid = btnid;
    }

    @JsonField(key = "evid")
    public String getEventId()
    {
        return "NAV";
    }

    public Payload getEventPayload()
    {
        return new Payload() {};
    }
}
