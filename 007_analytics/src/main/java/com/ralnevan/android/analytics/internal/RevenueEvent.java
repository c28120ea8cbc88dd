/*
 * Revenue event whose class REV and source type PC are constant fields returned by their getters.
 * It also carries a caller-chosen id and an optional JSON payload.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

import org.json.JSONObject;

@JsonModel
public class RevenueEvent
  implements IAnalyticsEvent
{
  @JsonField(key="evcl")
  public final String eventClass = "REV";
  @JsonField(key="srcty")
  public final String sourceType = "PC";
  @JsonField(key="evid")
  public String eventId;
  @JsonField(key="evpl")
  public JSONObject payload;

  public RevenueEvent(String eventId, JSONObject payload)
  {
    this.eventId = eventId;
    this.payload = payload;
  }

  /**
   * This form leaves payload null.
   */
  public RevenueEvent(String eventId)
  {
    this.eventId = eventId;
  }

  public IAnalyticsEvent.Payload getEventPayload()
  {
    return new IAnalyticsEvent.Payload()
    {
    };
  }

  public String getEventClass()
  {
    return this.eventClass;
  }

  public String getEventId()
  {
    return this.eventId;
  }

  public String getSourceType()
  {
    return this.sourceType;
  }
}
