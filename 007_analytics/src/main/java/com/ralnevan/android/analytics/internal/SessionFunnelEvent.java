/*
 * Device-info event with the fixed event id SFN; it adds no fields.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.models.JsonField;

public final class SessionFunnelEvent
  extends DeviceInfoEvent
{
  @JsonField(key="evid")
  public final String getEventId()
  {
    return "SFN";
  }
}
