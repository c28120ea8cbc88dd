/*
 * Bridges download-service broadcasts to one callback object. setIDownload stores an IDownload and
 * registers this receiver on an activity for six action strings. onReceive then matches each
 * incoming action, reads its extras and calls the matching callback method. The callback field is
 * the only state, and while it is null every broadcast is logged and dropped. Extras are read
 * under the keys "Tittle", "Message", "Message_hide", "DownloadSize" and "TotalSize".
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralnevan.android.utils.MLog;

public class DownloadServiceReceiver extends BroadcastReceiver
{
    private static final String TAG = "DownloadServiceReceiver";
    /**
     * Callbacks that onReceive forwards to, one per handled action; titles and messages come
     * straight from the intent extras, and progress and total are whatever ints the sender put
     * there, 0 when the key is absent.
     */
    public interface IDownload
    {
        public void onConnectingStarted(String pdTitle, String pdMessage);

        public void onDownloadCanceled();

        public void onDownloadComplete(String message);

        public void onDownloadStarted(String pdTitle, String pdMessage,
                int progress, int total);

        public void onEncounteredError(String message);

        public void onUpdateProgressBar(int progress, int total);
    }

    /**
     * Set only through setIDownload; every branch of onReceive checks it for null before calling
     * it, so broadcasts arriving before it is set are logged and ignored.
     */
    private IDownload iDownload;

    /**
     * Actions are matched by exact string equality; an action outside the six handled ones falls
     * through every branch and does nothing.
     */
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (action.equals("com.sydelix.downloadservice.action.connecting.started"))
        {
            MLog.d(TAG, "DS_ACTION_CONNECTING_STARTED");
            String pdTitle = intent.getExtras().getString("Tittle");
            String pdMsg = intent.getExtras().getString("Message");
            if(iDownload != null)
                iDownload.onConnectingStarted(pdTitle, pdMsg);
        } else if (action.equals("com.sydelix.downloadservice.action.download.canceled"))
        {
            MLog.d(TAG, "DS_ACTION_DOWNLOAD_CANCELED");
            if(iDownload != null)
            {
                iDownload.onDownloadCanceled();
            }
        } else if (action.equals("com.sydelix.downloadservice.action.download.complete"))
        {
            MLog.d(TAG, "DS_ACTION_DOWNLOAD_COMPLETE");
            String pdMsg = intent.getExtras().getString("Message");
            // getBoolean returns false when the key is missing, so the completion message is
            // passed on unless the sender sets "Message_hide" to true.
            boolean isHide = intent.getExtras().getBoolean("Message_hide");
            if(iDownload != null)
            {
                if(!isHide)
                    iDownload.onDownloadComplete(pdMsg);
            }
        } else if (action.equals("com.sydelix.downloadservice.action.download.started"))
        {
            MLog.d(TAG, "DS_ACTION_DOWNLOAD_STARTED");
            String pdTitle = intent.getExtras().getString("Tittle");
            String pdMsg = intent.getExtras().getString("Message");
            // getInt with default 0: a started broadcast without size extras reports progress 0 of
            // total 0.
            int progress = intent.getExtras().getInt("DownloadSize", 0);
			int total = intent.getExtras().getInt("TotalSize", 0);
            if(iDownload != null)
            {
                iDownload.onDownloadStarted(pdTitle, pdMsg, progress, total);
            }
        } else if (action.equals("com.sydelix.downloadservice.action.encountered.error"))
        {
            MLog.d(TAG, "DS_ACTION_ENCOUNTERED_ERROR");
            String errorMessage = intent.getExtras().getString("Message");
            if(iDownload != null)
            {
                iDownload.onEncounteredError(errorMessage);
            }
        } else if (action.equals("com.sydelix.downloadservice.action.update.progressbar"))
        {
            MLog.d(TAG, "DS_ACTION_UPDATE_PROGRESS_BAR");
            int progress = intent.getExtras().getInt("DownloadSize", 0);
            int total = intent.getExtras().getInt("TotalSize", 0);
            if(iDownload != null)
            {
                iDownload.onUpdateProgressBar(progress, total);
            }
        }
    }
    
    /**
     * Stores the callback before registering, so any broadcast delivered after registration
     * already finds it; each call registers this receiver with the given activity again.
     */
    public void setIDownload(Activity activity, IDownload iDownload)
    {
        this.iDownload = iDownload;
        registerDownloadReceiver(activity, this);
    }

    /**
     * The filter lists the same six action strings onReceive compares against; an action added in
     * one place but not the other is either never delivered or delivered and ignored.
     */
    private void registerDownloadReceiver(Activity activity, BroadcastReceiver receiver)
    {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.sydelix.downloadservice.action.connecting.started");

        intentFilter.addAction("com.sydelix.downloadservice.action.download.canceled");

        intentFilter.addAction("com.sydelix.downloadservice.action.download.complete");

        intentFilter.addAction("com.sydelix.downloadservice.action.download.started");

        intentFilter.addAction("com.sydelix.downloadservice.action.encountered.error");

        intentFilter.addAction("com.sydelix.downloadservice.action.update.progressbar");

        activity.registerReceiver(receiver, intentFilter);
    }
}
