/*
 * Builds analytics reporter sessions. All of them share one single-threaded executor, one network
 * helper, and base plugins for app and device info. When login data is stored, a logged-in
 * EventReporterSession is created directly. Otherwise a DeferredReporterSession is created and
 * registered, so that later login and logout calls reach it. Each session gets its own transport
 * and its own plugin list.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.util.NetworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpHost;

public final class EventReporterSessionFactory
{
    private List<PayloadDecorator> plugins;
    private TargetServer targetServer;
    private Context context;
    private NetworkHelper networkHelper;
    private ExecutorService executor;
    /**
     * Keys are held weakly. A session that nothing else references can drop out of the map, and it
     * then stops receiving login and logout calls.
     */
    private WeakHashMap<IEventReporterSession, Void> sessions;
    String sessionId;
    long sessionTime;

    public EventReporterSessionFactory(TargetServer targetServer, String regionId, String appId, String appVersion, String ndkVersion,
                                       Context context)
        throws IEventReporter.EventReportException
    {
        this.plugins = new ArrayList<PayloadDecorator>();
        this.sessions = new WeakHashMap<IEventReporterSession, Void>();
        this.targetServer = targetServer;
        this.plugins.add(new AppInfoPayload(regionId, appId, appVersion, ndkVersion));
        this.plugins.add(new DeviceInfoPayload(context));
        this.context = context;
        this.networkHelper = new NetworkHelper(context);
        this.networkHelper.init("analytics");
        // A single worker thread means that tasks submitted by all sessions run one after another.
        this.executor = Executors.newFixedThreadPool(1);
    }

    public final IEventReporterSession createSession(String userId)
        throws IEventReporter.EventReportException
    {
        // With a stored login id, the session is built already logged in and is not added to
        // sessions, so factory logout does not reach it.
        if (this.sessionId != null)
            return new EventReporterSession(this.executor, createTransport(), buildPlugins(), this.sessionTime, this.sessionId, userId);

        IEventReporterSession session
            = new DeferredReporterSession(this.executor, createTransport(), buildPlugins(), userId);

        // Sessions created before login are kept so that a later login reaches them
        synchronized (this)
        {
            sessions.put(session, null);
        }

        return session;
    }

    private List<PayloadDecorator> buildPlugins()
    {
        // Each call builds a fresh list. Every session gets its own counter, timing, normalizer
        // and validator instances, while the app and device plugins are shared objects.
        List<PayloadDecorator> plugins = new ArrayList<PayloadDecorator>();
        plugins.addAll(this.plugins);
        plugins.add(new SequenceCounter());
        plugins.add(new TimingPayload());
        plugins.add(new PayloadNormalizer());
        plugins.add(new PayloadSizeValidator());
        return plugins;
    }

    public final BatchingSender createTransport()
            throws IEventReporter.EventReportException
    {
        HttpHost ngHost;
        try
        {
            // Every target maps to an HTTPS host on port 443. A null targetServer makes the switch
            // throw NullPointerException, which the catch below also wraps as
            // EventReportException.
            switch (targetServer)
            {
                case sandbox:
                    ngHost = new HttpHost("events-sandbox.analytics.example", 443, "https"); break;
                case staging:
                    ngHost = new HttpHost("events-sandbox.analytics.example", 443, "https"); break;
                case production:
                    ngHost = new HttpHost("events.analytics.example", 443, "https"); break;
                default:
                    throw new Exception("Unsupport target server value:" + targetServer.toString());
            }
        }
        catch (Exception e)
        {
            throw new IEventReporter.EventReportException("Error getting http host", e);
        }

        return new BatchSender(new NgPipesSender(ngHost, this.context), this.networkHelper);
    }

    public final void login(long sessionTime, String sessionId)
    {
        synchronized (this)
        {
            // These values are stored first, so sessions created after this call are built logged
            // in.
            this.sessionTime = sessionTime;
            this.sessionId = sessionId;

            for (IEventReporterSession sess : sessions.keySet())
            {
                try
                {
                    sess.login(sessionTime, sessionId);
                }
                catch (IEventReporterSession.AlreadyLoggedInException e)
                {
                    // An AlreadyLoggedInException from one session is logged, and the loop goes on
                    // to the remaining sessions.
                    e.printStackTrace();
                    Logger.error("EventReporterSessionFactory", "Already logged in for a analytics session.", e);
                }

            }
        }
    }

    public final void logout()
    {
        synchronized (this)
        {
            // Clearing these values makes later createSession calls build deferred sessions again.
            this.sessionTime = 0L;
            this.sessionId = null;

            for (IEventReporterSession sess : sessions.keySet())
            {
                try
                {
                    // Each registered session rebuilds itself in a logged-out state; an error from
                    // one is logged and the rest still run.
                    sess.logout();
                }
                catch (IEventReporter.EventReportException e)
                {
                    Logger.error("EventReporterSessionFactory", "EventReportException", e);
                }
            }
        }
    }

    public static enum TargetServer
    {
        sandbox, staging, production;
    }
}
