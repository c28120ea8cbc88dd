package com.ralnevan.android.ads.reporter;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.ads.AtlData;

/**
 * Developer-implemented interface for Install event handling.
 */
public interface IInstallReporter extends IAdvertiser {

    /**
     * Called when ad control receives a intent fired when app is installed on the device.
     */
    abstract public void onReceiveInstallIntent(Context context, Intent intent, AtlData data);

}
