/*
 * Adds start and stop session hooks, each given a Context and AtlData, to the IAdvertiser
 * contract.
 */
package com.ralnevan.android.ads.reporter;

import android.content.Context;

import com.ralnevan.android.ads.AtlData;

/**
 * Developer-implemented interface for Sessions.
 */
public interface ISessionReporter extends IAdvertiser {

    public void onStartSession(Context context, AtlData data);
    public void onStopSession(Context context, AtlData data);

}
