package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.Model;
import com.ralnevan.global.android.models.ModelProperty;

/**
 * Base class for analytics events of class PLUS with source type PC.
 */
@Model
public abstract class PlusAnalyticsEvent implements IAnalyticsEvent {

    /**
     * These fixed values mark every subclass as class PLUS with source PC under keys evcl and
     * srcty.
     */
    @ModelProperty(name = "evcl")
    public String getEventClass() {
        return "PLUS";
    }

    @ModelProperty(name = "srcty")
    public String getSourceType() {
        return "PC";
    }
}
