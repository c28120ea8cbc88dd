/*
 * Session wrapper that remembers the latest login so that the wrapped EventReporterSession can be
 * rebuilt. Reports, close, isOpen, getSessionId and setUserId pass straight to whichever inner
 * session is current. login records the session time and id and then forwards them. logout clears
 * both values and replaces the inner session with a fresh one that is not logged in, built from
 * the same executor, transport, plugins and initial id.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;

import java.util.concurrent.ExecutorService;

public final class DeferredReporterSession
    implements IEventReporterSession
{
    private RequestSender transport;
    private ExecutorService executor;
    private Iterable<PayloadDecorator> plugins;
    private EventReporterSession session;
    private String initialSessionId;
    private long sessionTime;
    private String sessionId;

    public DeferredReporterSession(ExecutorService executor, RequestSender transport, Iterable<PayloadDecorator> plugins, String sessionId)
            throws IEventReporter.EventReportException
    {
        this.executor = executor;
        this.transport = transport;
        this.plugins = plugins;
        this.sessionTime = 0L;
        // The session starts logged out, so the rebuild in the constructor uses the plain form.
        this.sessionId = null;
        this.initialSessionId = sessionId;
        rebuildSession();
    }

    // Recreates the wrapped session, logged in only when login data is present
    private synchronized void rebuildSession()
            throws IEventReporter.EventReportException
    {
        // The logged-in form needs both a nonzero time and a non-null id. logout resets both, so
        // the next rebuild takes the plain branch.
        if ((this.sessionTime == 0L) || (this.sessionId == null))
            this.session = new EventReporterSession(this.executor, this.transport, this.plugins, this.initialSessionId);
        else
            this.session = new EventReporterSession(this.executor, this.transport, this.plugins, this.sessionTime, this.sessionId, this.initialSessionId);
    }

    public final void report(IAnalyticsEvent event)
            throws IEventReporter.EventReportException
    {
        this.session.report(event);
    }

    public final void close()
            throws Exception
    {
        this.session.close();
    }

    public final boolean isOpen()
    {
        return this.session.isOpen();
    }


    public final synchronized void login(long sessionTime, String sessionId)
            throws IEventReporterSession.AlreadyLoggedInException
    {
        // The values are stored before they are forwarded, so they stay recorded even if the inner
        // session throws AlreadyLoggedInException.
        this.sessionTime = sessionTime;
        this.sessionId = sessionId;

        session.login(sessionTime, sessionId);
    }

    public final synchronized void logout()
            throws IEventReporter.EventReportException
    {
        this.sessionTime = 0L;
        this.sessionId = null;
        rebuildSession();
    }

    public final String getSessionId()
    {
        return this.session.getSessionId();
    }

    public final void setUserId(String userId)
            throws IEventReporter.EventReportException
    {
        this.session.setUserId(userId);
    }
}
