/*
 * Invite event with the fixed id PLAYINVINVITE. Its channel, campaign id and reward code go under
 * the evpl.channel, evpl.campaignId and evpl.rewardCode keys, and getEventPayload returns an empty
 * payload.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JSONField;
import com.ralnevan.global.android.models.JSONModel;

@JSONModel
public final class PlayInviteEvent extends PlusAnalyticsEvent {
    public PlayInviteEvent(String channel, String campaignId, String rewardCode) {
        this.channel = channel;
        this.campaignId = campaignId;
        this.rewardCode = rewardCode;
    }

    @JSONField(key = "evpl.channel")
    public final String channel;

    @JSONField(key = "evpl.campaignId")
    public final String campaignId;

    @JSONField(key = "evpl.rewardCode")
    public final String rewardCode;

    @Override
    public final String getEventId() {
        return "PLAYINVINVITE";
    }

    public final IAnalyticsEvent.EventPayload getEventPayload() {
        return new IAnalyticsEvent.EventPayload() { };
    }
}
