/*
 * Single-method interface for sending an analytics event; failures surface as the checked
 * EventReportException, which carries an explanation and the underlying cause.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;

@PublicAPI
public interface IEventReporter
{
    public abstract void report(IAnalyticsEvent event)
        throws IEventReporter.EventReportException;

    public class EventReportException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public EventReportException(String explanation, Exception cause)
        {
            super(explanation, cause);
        }
    }
}
