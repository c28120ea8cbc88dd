/*
 * Device-info event with the fixed id SST, carrying the model, OS release and language set by its
 * base.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

@JsonModel
public final class SessionStartEvent
    extends DeviceInfoEvent
{
    @JsonField(key = "evid")
    public final String getEventId()
    {
        return "SST";
    }
}
