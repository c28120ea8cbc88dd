package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

/**
 * Device-info event reported with the fixed event id SEN when a session is closed.
 */
@JsonModel
public final class SessionEndEvent
    extends DeviceInfoEvent
{
    /**
     * JSONBuilder writes this getter under "evid", and the value is the same for every instance.
     */
    @JsonField(key = "evid")
    public final String getEventId()
    {
        return "SEN";
    }
}
