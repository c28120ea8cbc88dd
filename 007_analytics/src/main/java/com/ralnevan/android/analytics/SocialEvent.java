/*
 * Social event tied to a friend. It holds a caller-chosen event id, a friend id and a JSON
 * payload, and reports class SOCL and source type GC.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

import org.json.JSONObject;

@JsonModel
@PublicAPI
public class SocialEvent
    implements IAnalyticsEvent
{
    @JsonField(key = "evid")
    public final String evid;
    @JsonField(key = "frid")
    public final String frid;
    @JsonField(key = "evpl")
    public final JSONObject evpl;

    /**
     * Values are stored as given; a null friend id or payload is not rejected.
     */
    public SocialEvent(String eventId, String friendId, JSONObject payload)
    {
        evid = eventId;
        frid = friendId;
        evpl = payload;
    }

    public Payload getEventPayload()
    {
        return new Payload() {};
    }

    @JsonField(key = "evcl")
    public String getEventClass()
    {
        return "SOCL";
    }

    @JsonField(key = "srcty")
    public String getSourceType()
    {
        return "GC";
    }

    /**
     * Returns the id given to the constructor rather than a fixed id.
     */
    public String getEventId()
    {
        return evid;
    }
}
