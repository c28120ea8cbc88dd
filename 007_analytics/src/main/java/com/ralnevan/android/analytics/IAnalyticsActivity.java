/*
 * Adds start, stop, pause and resume callbacks to an event reporter, so reporting can follow a
 * lifecycle.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;

@PublicAPI
public interface IAnalyticsActivity
    extends IEventReporter
{
    public abstract void onStart();

    public abstract void onStop();

    public abstract void onPause();

    public abstract void onResume();
}
