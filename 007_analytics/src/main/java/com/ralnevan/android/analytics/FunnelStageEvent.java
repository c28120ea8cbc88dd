/*
 * Event that marks one stage of a named funnel. The funnel name becomes the event id, and the
 * stage number and stage name are kept as final fields whose keys share the evpl prefix.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.FunnelEventBase;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

@JsonModel
@PublicAPI
public class FunnelStageEvent
    extends FunnelEventBase
{
    @JsonField(key = "evpl.stage")
    public final int stage;
    @JsonField(key = "evpl.stageName")
    public final String stageName;
    @JsonField(key = "evid")
    public final String evid;

    public FunnelStageEvent(String funnelName, int funnelStage, String funnelStageName)
    {
        // The funnel name doubles as the event id, so getEventId returns it unchanged.
        evid = funnelName;
        stage = funnelStage;
        stageName = funnelStageName;
    }

    public Payload getEventPayload()
    {
        return new Payload() {};
    }

    public String getEventId()
    {
        return evid;
    }
}
