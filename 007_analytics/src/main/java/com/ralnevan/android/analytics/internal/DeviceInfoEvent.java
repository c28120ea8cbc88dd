/*
 * Base for events that carry device details: the model, the OS release prefixed with Android, and
 * the default locale's language. Each value is read when the event is built.
 */
package com.ralnevan.android.analytics.internal;

import android.os.Build;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.global.android.models.JsonModel;

import java.util.Locale;

@JsonModel
public abstract class DeviceInfoEvent extends PlusAnalyticsEvent
{
    @JsonField(key = "hwty")
    public final String hardwareModel = Build.MODEL;
    @JsonField(key = "hwrev")
    public final String hardwareRevision = "";
    @JsonField(key = "osrev")
    public final String osRevision = "Android " + Build.VERSION.RELEASE;
    /**
     * The language is read from the default locale at construction, so later locale changes do not
     * alter an existing event.
     */
    @JsonField(key = "lang")
    public final String language = Locale.getDefault().getLanguage();

    public IAnalyticsEvent.Payload getEventPayload()
    {
        return new IAnalyticsEvent.Payload() {};
    }
}
