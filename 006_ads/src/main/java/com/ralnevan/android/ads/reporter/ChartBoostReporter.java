/*
 * Adapts the Chartboost SDK to the reporter interfaces. configure reads an app ID and signature
 * from resources and reports success only when both are found. The lifecycle hooks then pass those
 * values and each activity to the shared Chartboost instance: onCreate sets it up and starts a
 * session, and onStart, onStop and onDestroy forward to it. Restart, resume and pause do nothing.
 * configure should run before onCreate, and onCreate before the other hooks.
 */
package com.ralnevan.android.ads.reporter;

import android.app.Activity;
import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.ralnevan.android.ads.AtlData;
import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger;
import com.ralnevan.android.ads.util.Util;

import java.util.Locale;

/**
 * ChartBoost reporter.
 */
public final class ChartBoostReporter implements IAdvertiser, ILifecycleReporter {

    private static final String TAG = "ChartBoostReporter";

    /**
     * Stays null until onCreate; onStart, onStop and onDestroy dereference it, so calling any of
     * them first throws NullPointerException.
     */
    private Chartboost mChartboost = null;
    private String mAppId = null;
    private String mAppSignature = null;

    //---- IMPLEMENTED INTERFACE: IAdvertiser ----\\

    /**
     * {@inheritDoc}
     */
    public boolean configure(Context context, boolean autodetect, boolean shouldUseVerboseLogging) {
        mAppId = Util.getString(context, "_ad_ChartBoostAppId");
        mAppSignature = Util.getString(context, "_ad_ChartBoostAppSignature");

        // A missing ID or signature makes configure return false, but the fields keep whatever was
        // read, including null.
        boolean success = (mAppId != null && mAppSignature != null);

        if (success) {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigData, TAG, String.format(Locale.getDefault(), "App ID: %s", mAppId));
            // Only the signature's presence is logged, never its value.
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigData, TAG, "App Signature: (hidden)");
        } else {
            // Each missing value is logged on its own, so when both are absent two problems are
            // reported.
            if (mAppId == null) {
                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigProblem, TAG, "App ID is missing from resources");
            }
            if (mAppSignature == null) {
                AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigProblem, TAG, "App signature is missing from resources");
            }
        }

        return success;
    }

    /**
     * {@inheritDoc}
     * ChartBoost logging is disabled.
     */
    @Override
    public boolean isLoggingEnabled() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInfoString(boolean shouldIncludePluginVersion) {
        // The version in the info string is a fixed literal, not read from the SDK.
        return shouldIncludePluginVersion ? "ChartBoost (3.1.5)" : "ChartBoost";
    }

    //---- END IMPLEMENTED INTERFACE: IAdvertiser ----\\

    //---- IMPLEMENTED INTERFACE: ILifecycleReporter ----\\

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Activity activity, AtlData data) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event, TAG, "Create and start session.");
        mChartboost = Chartboost.sharedChartboost();
        // Passes the values stored by configure; if configure was never called, both arguments are
        // null.
        mChartboost.onCreate(activity, mAppId, mAppSignature, null);
        mChartboost.startSession();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart(Activity activity, AtlData data) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralDebug, TAG, "Call onStart()");
        // Throws NullPointerException if onCreate has not yet set mChartboost.
        mChartboost.onStart(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRestart(Activity activity, AtlData data) { }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume(Activity activity, AtlData data) { }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause(Activity activity, AtlData data) { }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop(Activity activity, AtlData data) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralDebug, TAG, "Call onStop()");
        mChartboost.onStop(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy(Activity activity, AtlData data) {
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralDebug, TAG, "Call onDestroy()");
        mChartboost.onDestroy(activity);
    }

    //---- END IMPLEMENTED INTERFACE: ILifecycleReporter ----\\

}
