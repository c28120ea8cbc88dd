/*
 * Game event built from caller-supplied values: an event name, a JSON payload and a JSON player
 * state. The event class is fixed at GAME and the source type at GC.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

import org.json.JSONObject;

@JsonModel
@PublicAPI
public class GameEvent
    implements IAnalyticsEvent
{
    @JsonField(key = "evid")
    public final String evid;
    @JsonField(key = "evpl")
    public final JSONObject evpl;
    /**
     * The player state has its own key under the evpl prefix, separate from the evpl payload
     * object itself.
     */
    @JsonField(key = "evpl.plst")
    public final JSONObject plst;

    public GameEvent(String eventName, JSONObject payload, JSONObject playerState)
    {
        evid = eventName;
        evpl = payload;
        plst = playerState;
    }

    public Payload getEventPayload()
    {
        // Returns a fresh empty Payload; the caller's JSON payload is held in evpl instead.
        return new Payload() {};
    }

    @JsonField(key = "evcl")
    public String getEventClass()
    {
        return "GAME";
    }

    @JsonField(key = "srcty")
    public String getSourceType()
    {
        return "GC";
    }

    public String getEventId()
    {
        return evid;
    }
}
