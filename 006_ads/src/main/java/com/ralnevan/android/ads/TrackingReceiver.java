package com.ralnevan.android.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger;
import com.ralnevan.android.ads.reporter.CCServerReporter;
import com.ralnevan.android.ads.reporter.ChartBoostReporter;
import com.ralnevan.android.ads.reporter.IAdvertiser;
import com.ralnevan.android.ads.reporter.IEventReporter;
import com.ralnevan.android.ads.reporter.IInstallReporter;
import com.ralnevan.android.ads.reporter.ILaunchReporter;
import com.ralnevan.android.ads.reporter.ILifecycleReporter;
import com.ralnevan.android.ads.reporter.ISessionReporter;
import com.ralnevan.android.ads.reporter.KochavaReporter;
import com.ralnevan.android.ads.reporter.MdotmUSDKReporter;
import com.ralnevan.android.ads.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * This is the main class of ATL. All integrations go through this class. It knows how to call the
 * various interfaces in {@link com.ralnevan.android.ads.reporter} and does so, as necessary.<br/>
 * <br/>
 * You'll be using this class by including one or some of the following calls:</br>
 * <ul>
 *      <li>{@link #trackEvent(android.app.Activity, String, java.util.HashMap, com.ralnevan.android.ads.reporter.IEventReporter.ITrackEventCallback)}</li>
 *      <li>{@link #onCreate(android.app.Activity)}</li>
 *      <li>{@link #onStart(android.app.Activity)}</li>
 *      <li>{@link #onRestart(android.app.Activity)}</li>
 *      <li>{@link #onResume(android.app.Activity)}</li>
 *      <li>{@link #onPause(android.app.Activity)}</li>
 *      <li>{@link #onStop(android.app.Activity)}</li>
 *      <li>{@link #onDestroy(android.app.Activity)}</li>
 *      <li>{@link #getInstallReferrer(android.content.Context)}</li>
 *      <li>{@link #isFirstLaunch(android.content.Context)}</li>
 * </ul>
 */
public final class TrackingReceiver extends BroadcastReceiver implements AdsVersion, Observer {
    public static final String TAG = "TrackingReceiver";

    // ---- Singleton and access utilities ---------------------------------------------------------

    /**
     * Singleton instance of TrackingReceiver
     */
    private static TrackingReceiver mTrackingReceiver = null;

    /**
     * The most recently created instance becomes the singleton instance.
     */
    public TrackingReceiver() {
        // Android creates a new receiver object for each manifest-declared broadcast, so each
        // delivery replaces the stored instance. Observers that were already registered keep
        // whichever instance they were given.
        mTrackingReceiver = this;
    }

    /**
     * This method returns a singleton instance of the TrackingReceiver class. It's used to register
     * this class as observer of observable advertisers.
     * @return An instance of TrackingReceiver
     */
    protected static TrackingReceiver getInstance() {
        // This is lazy creation for the case where no broadcast has created an instance yet. It is
        // only reached from getAdvertisers when registering observers.
        if (mTrackingReceiver == null) {
            mTrackingReceiver = new TrackingReceiver();
        }

        return mTrackingReceiver;
    }

    // ---- Core ATL functions ---------------------------------------------------------------------

    /**
     * Enumeration of how the ATL library is integrated. This is to prevent accidental
     * mixing of integration methods.
     */
    private enum IntegrationMethod {
        /** The game is not integrated, yet */
        Undetected,
        /** The game uses a obsolete integration */
        Obsolete,
        /** The game uses the lifecycle integration based on this class */
        Lifecycle
    }

    /**
     * The detected integration method for this instance
     */
    private static IntegrationMethod mIntegrationMethod = IntegrationMethod.Undetected;

    /**
     * This method is called from all other integration functions to validate against and check
     * for mixing of integration methods. The first integration method seen is remembered; seeing
     * a different one afterwards throws a RuntimeException.
     * @param integrationMethod The integration method that was just detected
     */
    private static void integrationWaypoint(IntegrationMethod integrationMethod) {
        // Undetected is never recorded. Only Lifecycle or Obsolete can fix the method for the rest
        // of the process.
        if (integrationMethod != IntegrationMethod.Undetected) {
            if (mIntegrationMethod == IntegrationMethod.Undetected) {
                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationStatus, TAG, "ATL Integration method detected as " + integrationMethod);
                mIntegrationMethod = integrationMethod;
            } else if (integrationMethod != mIntegrationMethod) {
                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationProblem, TAG, "Found mix of ATL integration methods. Please choose only one, preferably the lifecycle-based one.");
                // This throws before the caller's own work runs. Mixing, for example, onCreate
                // with startSession fails on the second call instead of reporting lifecycle events
                // twice.
                throw new RuntimeException("Found mix of ATL integration methods. Please choose only one, preferably the lifecycle-based one.");
            }
        }
    }

    /**
     * This should be called by the main activity of your game, called after calling the
     * onCreate() function of the super class.
     *
     * @param mainActivity A reference to the main activity that called onCreate()
     */
    public static void onCreate(Activity mainActivity) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationPoint, TAG, "onCreate()");

        // This is checked before configureATL, so a mixed integration throws before any
        // configuration or reporting happens.
        integrationWaypoint(IntegrationMethod.Lifecycle);

        configureATL(mainActivity);

        // Launch reporting runs before the launch counter is incremented below. The reports
        // themselves are queued on the main thread, though.
        onAppLaunch(mainActivity, mainActivity.getIntent());
        onLifecycleEvents(mainActivity, LifecycleEvent.onCreate);

        // Only onCreate and sendTrackingOnLaunch increment the launch count. onStart or onRestart
        // alone do not count as a launch.
        AtlData.load(mainActivity).incNumberOfAppLaunches(1).save(mainActivity);
    }

    /**
     * This should be called by the main activity of your game, called after calling the
     * onStart() function of the super class.
     *
     * @param mainActivity A reference to the main activity that called onStart()
     */
    public static void onStart(Activity mainActivity) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationPoint, TAG, "onStart()");

        integrationWaypoint(IntegrationMethod.Lifecycle);

        // A session starts on every onStart, not only the first one. It is paired with
        // onStopSession in onStop.
        onStartSession(mainActivity, mainActivity.getIntent());
        onLifecycleEvents(mainActivity, LifecycleEvent.onStart);
    }

    /**
     * This should be called by the main activity of your game, called after calling the
     * onRestart() function of the super class.
     *
     * @param mainActivity A reference to the main activity that called onRestart()
     */
    public static void onRestart(Activity mainActivity) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationPoint, TAG, "onRestart()");

        integrationWaypoint(IntegrationMethod.Lifecycle);

        onLifecycleEvents(mainActivity, LifecycleEvent.onRestart);
    }

    /**
     * This should be called by the main activity of your game, called after calling the
     * onResume() function of the super class.
     *
     * @param mainActivity A reference to the main activity that called onResume()
     */
    public static void onResume(Activity mainActivity) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationPoint, TAG, "onResume()");

        integrationWaypoint(IntegrationMethod.Lifecycle);

        onLifecycleEvents(mainActivity, LifecycleEvent.onResume);
    }

    /**
     * This should be called by the main activity of your game, called BEFORE calling the
     * onPause() function of the super class.
     *
     * @param mainActivity A reference to the main activity that called onPause()
     */
    public static void onPause(Activity mainActivity) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationPoint, TAG, "onPause()");

        integrationWaypoint(IntegrationMethod.Lifecycle);

        onLifecycleEvents(mainActivity, LifecycleEvent.onPause);
    }

    /**
     * This should be called by the main activity of your game, called BEFORE calling the
     * onStop() function of the super class. It also stops the session of session reporters.
     *
     * @param mainActivity A reference to the main activity that called onStop()
     */
    public static void onStop(Activity mainActivity) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationPoint, TAG, "onStop()");

        integrationWaypoint(IntegrationMethod.Lifecycle);

        // The session is stopped before the lifecycle reporters see onStop, which mirrors the
        // start order in onStart.
        onStopSession(mainActivity);
        onLifecycleEvents(mainActivity, LifecycleEvent.onStop);
    }

    /**
     * This should be called by the main activity of your game, called BEFORE calling the
     * onDestroy() function of the super class.
     *
     * @param mainActivity A reference to the main activity that called onDestroy()
     */
    public static void onDestroy(Activity mainActivity) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationPoint, TAG, "onDestroy()");

        integrationWaypoint(IntegrationMethod.Lifecycle);

        onLifecycleEvents(mainActivity, LifecycleEvent.onDestroy);
    }

    // ---- Event tracking -------------------------------------------------------------------------

    /**
     * This function can be called to track custom events.
     * @param mainActivity A reference to the main activity from which this is called
     * @param eventName A string that uniquely identifies the event
     * @param eventProperties A set of string-to-string key/value pairs containing event attributes
     * @param callback A callback to a class that implements ITrackEventCallback.
     */
    protected static void trackEvent(Activity mainActivity, String eventName, HashMap<String, String> eventProperties, IEventReporter.ITrackEventCallback callback) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.APIEntryPoint, TAG, "trackEvent()");

        // This returns nothing before configureATL has run, because the advertiser map is still
        // empty. Events sent earlier are dropped.
        for (IAdvertiser adMonitor : getAdvertisers(mainActivity, IEventReporter.class)) {
            if (adMonitor instanceof IEventReporter) {
                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event, TAG, String.format(Locale.getDefault(), "Sending event %s for %s", eventName, adMonitor.getInfoString(false)));
                // Each reporter is isolated. One reporter throwing does not stop the event from
                // reaching the others.
                try {
                    ((IEventReporter) adMonitor).onTrackEvent(eventName, eventProperties, callback, AtlData.load(mainActivity));
                } catch (Throwable th) {
                    AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralError, TAG, String.format(Locale.getDefault(), "%s threw an exception: %s", adMonitor.getInfoString(false), th.toString()));
                }
            }
        }
    }

    // ---- Obsolete legacy functions --------------------------------------------------------------

    /**
     * <b>NOTE:</b> This call is obsolete and it is instead recommended to call
     * all of: {@link #onCreate(android.app.Activity)},
     * {@link #onStart(android.app.Activity)}, {@link #onResume(android.app.Activity)},
     * {@link #onPause(android.app.Activity)}, {@link #onStop(android.app.Activity)} and
     * {@link #onDestroy(android.app.Activity)} in their respective lifecycle functions of
     * the main activity.
     * <p/>
     * This should be called by the main activity of your game, normally from the onCreate()
     * entry function.
     * @param mainActivity A reference to the main activity that called onCreate()
     * @param launchIntent The intent that was used to launch the main activity
     */
    public static void sendTrackingOnLaunch(Context mainActivity, Intent launchIntent) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationPoint, TAG, "sendTrackingOnLaunch() [obsolete]");

        integrationWaypoint(IntegrationMethod.Obsolete);

        // No lifecycle events are sent here. The obsolete flow sends them from startSession and
        // stopSession instead.
        onAppLaunch(mainActivity, launchIntent);

        AtlData.load(mainActivity).incNumberOfAppLaunches(1).save(mainActivity);
    }

    /**
     * <b>NOTE:</b> This call is obsolete and it is instead recommended to call
     * {@link #onStart(android.app.Activity)} and {@link #onResume(android.app.Activity)} functions
     * in their respective lifecycle functions of the main activity.
     * <p/>
     * Starts a session for session reporters and simulates the onCreate, onStart and onResume
     * lifecycle events.
     * @param mainActivity The main activity for your game, normally containing the onCreate()
     *                     function you're calling this function in.
     * @param launchIntent The intent that was used to launch the main activity
     */
    public static void startSession(Context mainActivity, Intent launchIntent) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationPoint, TAG, "startSession() [obsolete]");

        integrationWaypoint(IntegrationMethod.Obsolete);

        onStartSession(mainActivity, launchIntent);

        // Simulate the lifecycle events of the recommended integration
        onLifecycleEvents(mainActivity,
            LifecycleEvent.onCreate,
            LifecycleEvent.onStart,
            LifecycleEvent.onResume
        );
    }

    /**
     * <b>NOTE:</b> This call is obsolete and it is instead recommended to call
     * {@link #onPause(android.app.Activity)} and {@link #onStop(android.app.Activity)} functions
     * in their respective lifecycle functions of the main activity.
     * <p/>
     * This function is called to close your open session
     * @param mainActivity The main activity for your game, that is: the same main activity
     *                     for which you called startSession().
     */
    public static void stopSession(Context mainActivity) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationPoint, TAG, "stopSession() [obsolete]");

        integrationWaypoint(IntegrationMethod.Obsolete);

        onStopSession(mainActivity);

        // Simulate the lifecycle events of the recommended integration
        onLifecycleEvents(mainActivity,
            LifecycleEvent.onPause,
            LifecycleEvent.onStop,
            LifecycleEvent.onDestroy
        );
    }

    // ---- Legacy configure function --------------------------------------------------------------

    /**
     * This should simply be called once, usually from onCreate() or somewhere within the main
     * activity's lifecycle. It initializes the configuration for this instance of TrackingReceiver
     * from the AndroidManifest.
     * @param context Something that allows access to system functions (GetSystemService, etc), such
     *                as the main activity from which you're typically calling this.
     * @param advertiserLoggingEnabled Ignored; the setting is read from the AndroidManifest.
     * @param debugModeEnabled Ignored; the setting is read from the AndroidManifest.
     */
    public static void configure(Context context, boolean advertiserLoggingEnabled, boolean debugModeEnabled) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationPoint, TAG, "configure() (deprecated) [obsolete]");

        integrationWaypoint(IntegrationMethod.Obsolete);

        configureATL(context);
    }

    /**
     * This should simply be called once, usually from onCreate() or being in the main
     * activity. It initializes the configuration for this instance of TrackingReceiver
     * from the AndroidManifest settings for it.
     * @param context Something that allows access to system functions (GetSystemService, etc),
     *                such as the main activity from which you're typically calling this.
     */
    public static void configure(Context context) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationPoint, TAG, "configure() [obsolete]");

        integrationWaypoint(IntegrationMethod.Obsolete);

        configureATL(context);
    }

    // ---- Configuration functions and data -------------------------------------------------------

    /**
     * This bool is set to "true" when the ATL has been configured, so that it isn't attempted to
     * be configured again.
     */
    private static boolean mConfigured = false;

    /**
     * This method is called by the various integration functions of the TrackingReceiver class.
     * It ensures that configuration happens once only, on-the-fly.
     * @param context Something that allows access to system functions (GetSystemService, etc), such
     *                as the main activity from which you're typically calling this.
     */
    private static void configureATL(Context context) {
        // Configuration runs at most once per process. The flag is set before any manifest value
        // is read, so an exception partway through is never retried.
        if (mConfigured == true)
            return;

        mConfigured = true;

        // The manifest value replaces anything set earlier through enableAdsLibLogging.
        boolean atlLoggingEnabled              = Util.getBool(context, "_ads_conf_enableAdsLibLogging", false);
        AtlLogImpl.getInstance().setAtlLoggingEnabled(atlLoggingEnabled);

        mAdvertiserLoggingEnabled = Util.getBool(context, "_ads_conf_enableAdvertiserLoggingIfAvailable", false);

        mDebugModeEnabled         = Util.getBool(context, "_ads_conf_debugMode", false);

        boolean defaultState = true;

        // A missing manifest key means the network is enabled. A class that was never put in this
        // map counts as disabled in adNetworkIsEnabled.
        sAdvertiserStates.put(ChartBoostReporter.class, Util.getBool(context, "_ads_conf_enableChartBoost", true));
        sAdvertiserStates.put(MdotmUSDKReporter.class,  Util.getBool(context, "_ads_conf_enableMdotmUSDK", true));
        sAdvertiserStates.put(KochavaReporter.class,  Util.getBool(context, "_ads_conf_enableKochava", true));
        sAdvertiserStates.put(CCServerReporter.class,  Util.getBool(context, "_ads_conf_enableCCServer", true));

        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Header, TAG, String.format(Locale.getDefault(), "Ad Tracking Library %s (%s)", "2.4.1", "20130905-1159"));

        if (mDebugModeEnabled)             AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralWarning, TAG, "Debug mode is enabled!");
        if (atlLoggingEnabled)             AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralWarning, TAG, "ATL extended logging/ads lib logging is enabled!");
        if (mAdvertiserLoggingEnabled)     AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralWarning, TAG, "Advertiser logging is enabled!");
        if (mDebugModeEnabled || atlLoggingEnabled || mAdvertiserLoggingEnabled) AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralWarning, TAG, "Be sure to disable the above for production builds!");

        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event, TAG, String.format(Locale.getDefault(), "Configuring for package %s", context.getPackageName()));
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigData, TAG, "Advertisers:");
        // The map is a HashMap, so the order of this listing, and the order in which advertisers
        // are called, is unspecified.
        for (Class<? extends IAdvertiser> adMonitorClass : sAdvertiserStates.keySet()) {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigData, TAG, String.format(Locale.getDefault(), "   %c %s", adNetworkIsEnabled(adMonitorClass) ? '>' : ' ', adMonitorClass.getSimpleName().replace("Reporter", "")));
        }

        // This only logs. A missing or extra INSTALL_REFERRER receiver does not stop
        // configuration.
        checkIntentReceiverSetup(context);

        // This fires only on the first configuration. A callback set after configureATL has run
        // never receives onConfigured.
        if (mCallback != null) {
            mCallback.onConfigured(AtlData.load(context).getNumberOfInstallIntentsReceived(), adsLibLoggingEnabled(), mAdvertiserLoggingEnabled);
        }
    }

    // ---- Forwarding calls of the class to the interfaces in the package -------------------------

    /**
     * This method is called when an app has been launched.
     * @param context Something that allows access to system functions (GetSystemService, etc), such
     *                as the main activity from which you're typically calling this.
     * @param launchIntent The intent that was used to launch the app's main activity
     */
    private static void onAppLaunch(final Context context, final Intent launchIntent) {
        // The advertisers are looked up, and created and configured if needed, on the calling
        // thread before the task starts. Only the reporting is deferred.
        final ArrayList<IAdvertiser> launchReporters = getAdvertisers(context, ILaunchReporter.class);

        // The background task posts each launch report back onto the main thread
        new AsyncTask<Object,Object,Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // The reports are posted to the main looper, so launch reporters always run on the
                // main thread. When called from onCreate, they cannot run before that callback
                // returns. By then the launch count in onCreate has already been saved.
                Handler handler = new Handler(Looper.getMainLooper());

                for (final IAdvertiser advertiser : launchReporters) {
                    if (advertiser instanceof ILaunchReporter) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event, TAG, String.format(Locale.getDefault(), "Sending launch tracking for %s", advertiser.getInfoString(false)));
                                ILaunchReporter launchReporter = (ILaunchReporter) advertiser;
                                // A reporter that throws is logged with its stack trace and does
                                // not prevent the other queued reports.
                                try {
                                    launchReporter.onAppLaunch(context, AtlData.load(context));
                                } catch (Throwable th) {
                                    AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralError, TAG, String.format(Locale.getDefault(), "%s threw an exception.", advertiser.getInfoString(false)), th);
                                }
                            }
                        });
                    }
                }

                // The task's result is unused. The work is the posting done above.
                return null;
            }
        }.execute();
    }

    /**
     * Called whenever an activity starts a new session.
     *
     * @param context              Context of calling activity.
     * @param mainActivityIntent   The intent that was used to launch the main activity
     */
    private static void onStartSession(Context context, Intent mainActivityIntent) {
        // An advertiser whose configure() failed is not returned, so it never gets a start
        // session. It may be created again on a later call.
        for (IAdvertiser adMonitor : getAdvertisers(context, ISessionReporter.class)) {
            if (adMonitor instanceof ISessionReporter) {
                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event, TAG, String.format(Locale.getDefault(), "Start session for %s", adMonitor.getInfoString(false)));
                ISessionReporter session = (ISessionReporter) adMonitor;
                try {
                    session.onStartSession(context, AtlData.load(context));
                } catch (Throwable th) {
                    AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralError, TAG, String.format(Locale.getDefault(), "%s threw an exception: %s", adMonitor.getInfoString(false), th.toString()));
                }
            }
        }
    }

    /**
     * Called whenever an activity ends a session.
     *
     * @param context              Context of calling activity.
     */
    private static void onStopSession(Context context) {
        // This has the same reporter set and isolation as onStartSession. Each reporter is given
        // the current saved AtlData.
        for (IAdvertiser adMonitor : getAdvertisers(context, ISessionReporter.class)) {
            if (adMonitor instanceof ISessionReporter) {
                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event, TAG, String.format(Locale.getDefault(), "Stop session for %s", adMonitor.getInfoString(false)));
                ISessionReporter session = (ISessionReporter) adMonitor;
                try {
                    session.onStopSession(context, AtlData.load(context));
                } catch (Throwable th) {
                    AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralError, TAG, String.format(Locale.getDefault(), "%s threw an exception: %s", adMonitor.getInfoString(false), th.toString()));
                }
            }
        }
    }

    /**
     * Enumeration types of the lifecycle events
     */
    private enum LifecycleEvent {
        onCreate,
        onStart,
        onRestart,
        onResume,
        onPause,
        onStop,
        onDestroy;
    }

    /**
     * This function is called to notify the ATL library about lifecycle events.
     *
     * @param context Context of calling activity.
     * @param lifecycleEvents All lifecycle events the owning activity went through
     */
    private static void onLifecycleEvents(Context context, LifecycleEvent... lifecycleEvents) {
        // A Context is accepted because the obsolete integration functions only have a Context;
        // the events are only forwarded when it is actually an Activity.
        if (context instanceof Activity) {
            // Lifecycle reporters need an Activity. A plain Context, such as one from the obsolete
            // functions, skips them entirely and only logs an integration problem.
            Activity activity = (Activity)context;
            for (IAdvertiser adMonitor : getAdvertisers(activity, ILifecycleReporter.class)) {
                if (adMonitor instanceof ILifecycleReporter) {
                    ILifecycleReporter lifecycle = (ILifecycleReporter) adMonitor;
                    try {
                        // The try wraps the whole event loop. An exception on one event skips the
                        // remaining events for that reporter only, and the other reporters still
                        // get all events.
                        for (int i = 0; i < lifecycleEvents.length; i++) {
                            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event, TAG, "Call " + lifecycleEvents[i] + " lifecycle event for " + adMonitor.getInfoString(false));
                            switch (lifecycleEvents[i]) {
                                // AtlData is reloaded for each event, so each call sees whatever
                                // the previous one saved.
                                case onCreate:   lifecycle.onCreate(activity, AtlData.load(activity));   break;
                                case onStart:    lifecycle.onStart(activity, AtlData.load(activity));    break;
                                case onRestart:  lifecycle.onRestart(activity, AtlData.load(activity));  break;
                                case onResume:   lifecycle.onResume(activity, AtlData.load(activity));   break;
                                case onPause:    lifecycle.onPause(activity, AtlData.load(activity));    break;
                                case onStop:     lifecycle.onStop(activity, AtlData.load(activity));     break;
                                case onDestroy:  lifecycle.onDestroy(activity, AtlData.load(activity));  break;
                            }
                        }
                    } catch (Throwable th) {
                        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralError, TAG, String.format(Locale.getDefault(), "%s threw an exception: %s", adMonitor.getInfoString(false), th.toString()));
                    }
                }
            }
        } else {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationProblem, TAG, "Context to pass to lifecycle event is not an activity.");
        }
    }

    // ---- Broadcast receiver integration ---------------------------------------------------------

    /**
     * This is the main BroadcastReceiver function used by the standard "install intent" mechanism to
     * notify about a game install.
     *
     * @param context       The context of the receiver.
     * @param intent        Install intent for the receiver package.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A broadcast can arrive before any activity has run, so configuration may happen here
        // first. The application context is used rather than the receiver's context.
        configureATL(context.getApplicationContext());
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationPoint, TAG, "onReceive()");

        // Any other action is ignored without counting it or calling reporters and callbacks.
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralDebug, TAG, "Intent received but wasn't INSTALL_REFERRER. Ignoring.");
        } else {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event, TAG, String.format(Locale.getDefault(), "Install intent was received by %s", context.getApplicationContext().getPackageName()));
            AtlData atlData = AtlData.load(context);
            // The count increases even when the intent carries no referrer extra.
            atlData.incNumberOfInstallIntentsReceived(1);

            String installReferrer = intent.getStringExtra("referrer");
            // Without a referrer extra, the previously stored raw referrer is left unchanged.
            if (installReferrer == null) {
                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralWarning, TAG, "Referrer not found in install intent!");
            } else {
                atlData.setRawInstallReferrer(installReferrer);
            }

            // The data is saved before the reporters are called, so they and any later
            // AtlData.load see the new count and referrer.
            atlData.save(context);

            for (IAdvertiser advertiser : getAdvertisers(context, IInstallReporter.class)) {
                if (advertiser instanceof IInstallReporter) {
                    AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event, TAG, String.format(Locale.getDefault(), "Passing install intent on to %s", advertiser.getInfoString(false)));
                    IInstallReporter installReporter = (IInstallReporter)advertiser;
                    // The same AtlData instance is passed to every install reporter. This call is
                    // not wrapped in a try, unlike the other forwarding loops.
                    installReporter.onReceiveInstallIntent(context, intent, atlData);
                }
            }

            // The callback receives the count including this intent. For example, the first
            // install intent received reports 1.
            if (mCallback != null)
                mCallback.onInstallIntent(atlData.getNumberOfInstallIntentsReceived());
        }
    }

    // ---- Helper functions -----------------------------------------------------------------------

    private static final HashMap<Class<? extends IAdvertiser>, Boolean> sAdvertiserStates = new HashMap<Class<? extends IAdvertiser>, Boolean>();

    /**
     * Checks whether this is a known ad network and whether it is enabled or disabled in the
     * AndroidManifest.
     * @param reporter The reporter class that needs to be enabled or disabled
     * @return Whether this network is enabled on this SDK
     */
    private static boolean adNetworkIsEnabled(Class<? extends IAdvertiser> reporter) {
        // Checking containsKey first avoids unboxing a null for a class that has no entry. Unknown
        // classes report false.
        return sAdvertiserStates.containsKey(reporter) ? sAdvertiserStates.get(reporter) : false;
    }

    /**
     * This holds at most one instance per advertiser class for the process. Instances are only
     * added after a successful configure().
     */
    private static HashMap<Class<? extends IAdvertiser>, IAdvertiser> mCachedAdvertisers = new HashMap<Class<? extends IAdvertiser>, IAdvertiser>();
    /**
     * Returns the enabled advertisers that implement interfaceClass, creating them on first use.
     * The list is empty when nothing matches or before configuration.
     */
    private static ArrayList<IAdvertiser> getAdvertisers(Context ctx, Class<?> interfaceClass) {
        ArrayList<IAdvertiser> advertisers = new ArrayList<IAdvertiser>();

        // Here, the class type filter is used more like an interface class filter
        //
        for (Class<? extends IAdvertiser> advertiserClass : sAdvertiserStates.keySet()) {
            // This tests whether the advertiser class implements the requested interface, not the
            // reverse. Passing IAdvertiser.class would match every known advertiser.
            if (interfaceClass.isAssignableFrom(advertiserClass)) {
                try {
                    if (adNetworkIsEnabled(advertiserClass)) {
                        if (mCachedAdvertisers.containsKey(advertiserClass)) {
                            advertisers.add(mCachedAdvertisers.get(advertiserClass));
                        } else {
                            // This needs a public no-argument constructor. Failures are caught
                            // below and logged, and that advertiser is skipped.
                            IAdvertiser adMonitor = advertiserClass.newInstance();
                            // A failed configure() is not cached, so creation and configuration
                            // are retried on every later lookup.
                            if (adMonitor.configure(ctx, mAdvertiserLoggingEnabled, mDebugModeEnabled)) {
                                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event, TAG, "Configured " + adMonitor.getInfoString(true) + (adMonitor.isLoggingEnabled() ? " with logging enabled." : "."));
                                advertisers.add(adMonitor);
                                mCachedAdvertisers.put(advertiserClass, adMonitor);

                                // Observers are registered only once per advertiser, when it is
                                // first cached. That avoids duplicate log lines from update().
                                if (Observable.class.isAssignableFrom(advertiserClass))
                                    ((Observable)adMonitor).addObserver(getInstance());
                            } else {
                                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralError, TAG, "Failed to configure " + adMonitor.getInfoString(true));
                            }
                        }
                    }
                } catch (Throwable t) {
                    AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationProblem, TAG, String.format(Locale.getDefault(), "Error creating instance of %s: %s", advertiserClass.getSimpleName(), t.getMessage()), t);
                }
            }
        }

        return advertisers;
    }

    // ---- Advertiser logging allow/disallow ------------------------------------------------------

    /**
     * Whether logging calls by advertiser SDKs are enabled. Disabled by default.
     */
    private static boolean mAdvertiserLoggingEnabled = false;

    /**
     * Whether debug mode is enabled, as read from the AndroidManifest.
     */
    private static boolean mDebugModeEnabled = false;

    /**
     * This function returns whether or not ads library logging is enabled. If you call this before
     * the configuration has been read from the AndroidManifest, then this will return false unless
     * logging was enabled through {@link #enableAdsLibLogging(boolean)}.
     * @return Whether ads library logging is enabled or not
     */
    public static boolean adsLibLoggingEnabled() {
        // Before configuration this reflects only enableAdsLibLogging. The first configuration
        // overwrites it with the manifest value.
        return AtlLogImpl.getInstance().getAtlLoggingEnabled();
    }

    /**
     * This method allows you to enable or disable logging by the ads library. Disabling it does
     * not affect logging done by the advertising SDKs themselves.
     * @param enable whether logging should be enabled or not
     */
    public static void enableAdsLibLogging(boolean enable) {
        // This setting is replaced if configureATL runs afterwards, because it reads the manifest
        // flag.
        AtlLogImpl.getInstance().setAtlLoggingEnabled(enable);
    }

    // ---- Observing events within this library ---------------------------------------------------

    /**
     * Logs the allowed attributes of notifications sent by observable advertisers.
     *
     * @param observable The Observable object.
     * @param data A map of attribute names to values.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Observable advertisers must pass a HashMap<String, Object> as data. Anything else throws
        // a ClassCastException here, and null data throws when iterated.
        HashMap<String, Object> statusList = (HashMap<String, Object>) data;
        // Only these keys are logged, and all others are dropped. For example, an entry for
        // "error" is logged as a response error, and one for "status" as a response status.
        List<String> allowedLogStatus = Arrays.asList("status", "url", "name", "error");
        String observableName = observable.getClass().getSimpleName();

        // For example, an observable of class KochavaReporter logs under the tag "KochavaReporter
        // Observable".
        observableName += " Observable";

        for (Map.Entry<String, Object> entry : statusList.entrySet()) {
            String key = entry.getKey();
            if (allowedLogStatus.contains(key)) {

                IAtlLogger.MessageType messageType = IAtlLogger.MessageType.RequestResponseData;
                if ("error".equals(key)) {
                    messageType = IAtlLogger.MessageType.RequestResponseError;
                } else if ("status".equals(key)) {
                    messageType = IAtlLogger.MessageType.RequestResponseStatus;
                }

                AtlLogImpl.getInstance().log(
                    messageType,
                    observableName, String.format(
                        Locale.getDefault(),
                        "%s: %s",
                        key,
                        entry.getValue()
                    )
                );
            }
        }
    }

    // ---- Public interface functions like callbacks, etc -----------------------------------------

    /**
     * A callback class that passes some basic information about configuration and intent handling
     * to third parties.
     */
    public interface ICallback {
        /**
         * This callback method is fired when the configuration has been executed.
         * @param numberOfInstallIntentsReceived Number of times an install intent was received
         *                                       prior to this configuration.
         * @param atlLoggingEnabled Whether logging in the ads lib is enabled or not
         * @param advertiserLoggingEnabled Whether logging in the advertiser libs is enabled or not
         */
        void onConfigured(int numberOfInstallIntentsReceived, boolean atlLoggingEnabled, boolean advertiserLoggingEnabled);

        /**
         * This callback method is fired when an install intent has been handled by onReceive().
         * @param numberOfInstallIntentsReceived The number of install intents received so far
         */
        void onInstallIntent(int numberOfInstallIntentsReceived);
    }

    /**
     * A reference to the static class' current callback. This is used to notify external code.
     */
    private static ICallback mCallback = null;

    /**
     * Set the callback this class is supposed to call at
     *  - the end of the configuration
     *  - the end of the onReceive() call for an install intent.
     * @param callback The callback interface implemented
     */
    public static void setCallback(ICallback callback) {
        // A null callback disables notifications. Only one callback is held, and a new one
        // replaces the old.
        mCallback = callback;
    }

    /**
     * Returns the decoded install referrer stored in AtlData.
     * @param context The context we're calling this from
     * @return The decoded install referrer
     */
    public static String getInstallReferrer(Context context) {
        // This reads the stored referrer, so it only has a value once onReceive has saved one.
        return AtlData.load(context).getDecodedInstallReferrer();
    }

    /**
     * Returns whether or not this is the first launch of the app according to AtlData.
     * @param context The context we're calling this from
     * @return Whether this is the first app launch or not
     */
    public static boolean isFirstLaunch(Context context) {
        // The answer comes from saved AtlData. Whether it changes after onCreate increments the
        // launch count depends on AtlData.
        return AtlData.load(context).isFirstAppLaunch();
    }

    // ---- Receiver forwarding check --------------------------------------------------------------

    /**
     * Checks the INSTALL_REFERRER receivers registered in the AndroidManifest. The ATL receiver
     * must either be the primary receiver, or another receiver must forward to it through a
     * "forward.to." meta data entry. Problems found are logged.
     *
     * @param mainActivity The activity calling this function
     */
    private static void checkIntentReceiverSetup(Context mainActivity) {
        PackageManager packageManager = mainActivity.getPackageManager();
        if (packageManager != null) {
            Intent broadcastCheckIntent = new Intent("com.android.vending.INSTALL_REFERRER");
            // Limiting the query to this app's package means only this app's own manifest
            // receivers are inspected.
            broadcastCheckIntent.setPackage(mainActivity.getPackageName());

            List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(
                broadcastCheckIntent,
                PackageManager.GET_META_DATA
            );

            final String ADS_RECEIVER = "com.ralnevan.android.ads.TrackingReceiver";
            boolean foundOurReceiverAsPrimary = false;
            boolean foundOurReceiverAsSecondary = false;
            int primaryReceiversFound = 0;

            // A null or empty result leaves all flags false. That is reported below as a missing
            // receiver.
            if (receivers != null && receivers.size() > 0) {
                for (ResolveInfo receiver : receivers) {
                    if (receiver != null && receiver.activityInfo != null && receiver.activityInfo.name != null) {
                        // Every named receiver is counted, including this one. More than one means
                        // another receiver competes with ours for the broadcast.
                        primaryReceiversFound++;
                        if (receiver.activityInfo.name.equals(ADS_RECEIVER)) {
                            foundOurReceiverAsPrimary = true;
                        } else {
                            Bundle metaData = receiver.activityInfo.metaData;
                            if (metaData != null) {
                                ArrayList<String> keys = new ArrayList<String>(metaData.keySet());
                                // Sorting gives a stable scan order. The outcome is the same
                                // either way, since any matching key sets the flag.
                                Collections.sort(keys);

                                for (String key : keys) {
                                    // Only meta data keys with this prefix are examined. Each one
                                    // is matched against the full class name of this receiver.
                                    if (key.startsWith("forward.to.")) {
                                        String value = metaData.getString(key);
                                        if (value != null && value.equals(ADS_RECEIVER))
                                            foundOurReceiverAsSecondary = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (foundOurReceiverAsPrimary) AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationStatus, TAG, "Found ATL receiver as primary.");
            if (foundOurReceiverAsSecondary) AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationStatus, TAG, "Found ATL receiver as secondary.");

            // Finding the receiver both as primary and as secondary passes this check. Only the
            // multiple-receiver warning below may then fire.
            if (!foundOurReceiverAsPrimary && !foundOurReceiverAsSecondary) {
                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationProblem, TAG, "Error: INSTALL_REFERRER receiver has not been set in AndroidManifest.xml. Please refer to the documentation to resolve this.");
            }

            if (primaryReceiversFound > 1) {
                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.IntegrationProblem, TAG, "Warning: More than one INSTALL_REFERRER receiver set in AndroidManifest.xml. Only the one can be present and should be for TrackingReceiver. Please refer to the documentation to resolve this.");
            }
        }
    }
}
