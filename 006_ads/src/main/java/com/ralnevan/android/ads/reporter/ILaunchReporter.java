package com.ralnevan.android.ads.reporter;

import android.content.Context;

import com.ralnevan.android.ads.AtlData;

/**
 * Developer-implemented interface for Launch event handling.
 */
public interface ILaunchReporter extends IAdvertiser {

    /**
     * Called upon application launch.
     */
    abstract public void onAppLaunch(Context context, AtlData data);
}
