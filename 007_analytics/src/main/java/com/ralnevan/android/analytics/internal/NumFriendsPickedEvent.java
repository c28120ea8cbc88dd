/*
 * Event with a caller-chosen id and a friend count, serialized under the evid and
 * evpl.numFriendsPicked keys.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JSONField;

public final class NumFriendsPickedEvent extends PlusUiAnalyticsEvent {
	/**
	 * The count defaults to 0 when only the event id is given.
	 */
	public NumFriendsPickedEvent(String eventId) {
		this.eventId = eventId;
		this.numFriendsPicked = 0;
	}

    public NumFriendsPickedEvent(String eventId, int numFriendsPicked) {
        this.eventId = eventId;
        this.numFriendsPicked = numFriendsPicked;
    }

    @JSONField(key = "evid")
    public final String eventId;
    
    @JSONField(key = "evpl.numFriendsPicked")
    public final int numFriendsPicked;

    public final IAnalyticsEvent.EventPayload getEventPayload() {
        return new IAnalyticsEvent.EventPayload() { };
    }

	@Override
	public final String getEventId() {
		return this.eventId;
	}
}
