package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.Model;
import com.ralnevan.global.android.models.ModelProperty;

/**
 * The internal abstract class represents PLUSUI Analytics events, reported with source type GC.
 */
@Model
public abstract class PlusUiAnalyticsEvent implements IAnalyticsEvent {

    /**
     * Differs from PlusAnalyticsEvent only in the values PLUSUI and GC; the keys evcl and srcty
     * stay the same.
     */
    @ModelProperty(name = "evcl")
    public String getEventClass() {
        return "PLUSUI";
    }

    @ModelProperty(name = "srcty")
    public String getSourceType() {
        return "GC";
    }
}
