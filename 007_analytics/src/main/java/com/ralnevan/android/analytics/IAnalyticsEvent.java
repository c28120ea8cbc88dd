/*
 * Contract for every analytics event: an id, a payload, an event class and a source type, each
 * getter tagged with the JSON key it maps to.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

@JsonModel
@PublicAPI
public interface IAnalyticsEvent
{
    @JsonField(key = "evid")
    public abstract String getEventId();

    @JsonField(key = "evpl")
    public abstract Payload getEventPayload();

    @JsonField(key = "evcl")
    public abstract String getEventClass();

    @JsonField(key = "srcty")
    public abstract String getSourceType();

    @JsonModel
    public static interface Payload
    {
    }

    /**
     * Subtype of Payload that adds no members.
     */
    public static interface EventPayload extends Payload
    {
    }
}
