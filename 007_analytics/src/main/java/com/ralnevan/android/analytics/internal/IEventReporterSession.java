/*
 * Reporter session that can be closed and can be logged in or out with a session time and id. It
 * also exposes its session id and accepts a user id.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IEventReporter;

public abstract interface IEventReporterSession
    extends IEventReporter, ClosableSender
{
    public abstract void login(long sessionTime, String sessionId)
        throws IEventReporterSession.AlreadyLoggedInException;

    public abstract void logout()
        throws IEventReporter.EventReportException;

    public abstract String getSessionId();

    public abstract void setUserId(String userId)
        throws IEventReporter.EventReportException;

    /**
     * Checked exception for a login attempt on a session that is already logged in; it carries
     * only a message.
     */
    public class AlreadyLoggedInException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public AlreadyLoggedInException(String explanation)
        {
            super(explanation);
        }
    }
}
