package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.logging.Logger;

/**
 * Lifecycle adapter: a session exists from onResume and is closed on onPause. Events reported
 * before the first onResume are dropped with a warning.
 */
public final class AnalyticsActivityImpl
    implements IAnalyticsActivity
{
    final String logTag = "AnalyticsActivity";
    IEventReporterSession session;
    final String sessionId;
    EventReporterSessionFactory sessionFactory;

    public AnalyticsActivityImpl(String sessionId, EventReporterSessionFactory sessionFactory)
    {
        this.sessionId = sessionId;
        this.sessionFactory = sessionFactory;
    }

    /**
     * The lock keeps report from running while onPause closes the session or onResume replaces it.
     */
    public final void report(IAnalyticsEvent event)
        throws IEventReporter.EventReportException
    {
        synchronized (this)
        {
            if (session == null)
            {
                Logger.warn(logTag, "Dropping analytics event, because onStart has not been called.");
                return;
            }

            this.session.report(event);
        }

    }

    public final void onStart()
    {
    }

    public final void onStop()
    {
    }

    /**
     * Close errors are logged rather than thrown, so the callback never fails; the field is
     * cleared afterwards.
     */
    public final void onPause()
    {
        synchronized (this)
        {
            try
            {
                if (this.session != null)
                {
                    this.session.close();
                }

            }
            catch (Exception e)
            {
                Logger.error(logTag, "Error closing session", e);
            }
            this.session = null;
        }
    }

    /**
     * Each resume creates a new session and passes the sessionId field as its user id. If creation
     * fails, the field is left as it was.
     */
    public final void onResume()
    {
        synchronized (this)
        {
            try
            {
                this.session = this.sessionFactory.createSession(this.sessionId);
            }
            catch (IEventReporter.EventReportException e)
            {
                Logger.error(logTag, "Error creating session", e);
            }
        }
    }
}
