package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ModelProperty;

/**
 * 
 * PayloadAnalyticsEvent is a PLUS analytics event that carries an event id and an empty event payload.
 * 
 */

public class PayloadAnalyticsEvent extends PlusAnalyticsEvent {

    final String                     eventId;

    IAnalyticsEvent.Payload          eventPayload;

    /**
     * Constructs a new PayloadAnalyticsEvent. Constructor to initialize event id and event payload
     * 
     * @param eventId the event id
     */
    public PayloadAnalyticsEvent(String eventId) {
        this.eventId = eventId;
        // An anonymous empty Payload is created per event, so getEventPayload never returns null
        // and carries no fields unless a subclass assigns another.
        this.eventPayload = new IAnalyticsEvent.Payload(){};
    }

    /**
     * Serialized under the short key evid; renaming the key changes the wire format.
     */
    @ModelProperty(name = "evid")
    public String getEventId() {
        return eventId;
    }

    @ModelProperty(name = "evpl")
    public IAnalyticsEvent.Payload getEventPayload() {
        return eventPayload;
    }

}
