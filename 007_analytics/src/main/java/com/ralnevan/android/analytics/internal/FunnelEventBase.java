/*
 * Base for funnel events; annotated getters supply evcl as FUNNEL and srcty as GC, and subclasses
 * may override them.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JSONField;
import com.ralnevan.global.android.models.JSONModel;

@JSONModel
public abstract class FunnelEventBase implements IAnalyticsEvent {
    @JSONField(key = "evcl")
    public String getEventClass() { return "FUNNEL"; }

    @JSONField(key = "srcty")
    public String getSourceType() { return "GC"; }
}
