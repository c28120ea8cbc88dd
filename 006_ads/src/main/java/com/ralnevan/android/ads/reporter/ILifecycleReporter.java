/*
 * Declares one hook per Activity lifecycle callback, each given the activity and AtlData.
 * Implementers forward the hooks they need and leave the rest as empty methods.
 */
package com.ralnevan.android.ads.reporter;

import android.app.Activity;

import com.ralnevan.android.ads.AtlData;

/**
 * Hook into activity lifecycle.
 */
public interface ILifecycleReporter {
    abstract public void onCreate(Activity activity, AtlData data);
    abstract public void onStart(Activity activity, AtlData data);
    abstract public void onResume(Activity activity, AtlData data);
    abstract public void onPause(Activity activity, AtlData data);
    abstract public void onStop(Activity activity, AtlData data);
    abstract public void onDestroy(Activity activity, AtlData data);
    abstract public void onRestart(Activity activity, AtlData data);
}
