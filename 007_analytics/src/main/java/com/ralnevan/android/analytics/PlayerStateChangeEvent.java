/*
 * Event for a change in player state. The caller supplies an action, a JSON description of the
 * change and the resulting player state, and all three are kept as final fields.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.PlayListEventBase;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

import org.json.JSONObject;

@JsonModel
@PublicAPI
public class PlayerStateChangeEvent
    extends PlayListEventBase
{
    @JsonField(key = "evid")
    public final String evid;
    @JsonField(key = "change")
    public final JSONObject change;
    @JsonField(key = "evpl.plst")
    public final JSONObject plst;

    public PlayerStateChangeEvent(String action, JSONObject change, JSONObject playerState)
    {
        this.change = change;
        // The action is stored in evid, but getEventId returns the constant PLSTCHANGE whatever
        // the action is.
        evid = action;
        plst = playerState;
    }

    @JsonField(key = "evcl")
    public String getEventId()
    {
        return "PLSTCHANGE";
    }

    public Payload getEventPayload()
    {
        return new Payload() {};
    }
}
