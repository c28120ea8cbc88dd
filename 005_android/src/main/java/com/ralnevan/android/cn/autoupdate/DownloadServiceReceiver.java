package com.ralnevan.android.cn.autoupdate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ralnevan.android.utils.MLog;

/**
 * DownloadService receiver defines as the IDownload interface
 * The interface is used to implement the status updating from DownloadService.
 *
 */
public class DownloadServiceReceiver extends BroadcastReceiver {
	private static final  String TAG = "DownloadServiceReceiver";
	private IDownload iDownload;

    /**
     * Each branch checks iDownload, so broadcasts that arrive before setIDownload are dropped.
     * Every branch except cancel reads extras, which the service always attaches to those actions.
     */
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
    	if(action.equals(DownloadService.DS_ACTION_CONNECTING_STARTED)){
    		MLog.d(TAG, "DS_ACTION_CONNECTING_STARTED");
    		String pdTitle = intent.getExtras().getString(DownloadService.KEY_TITTLE);
    		String pdMsg = intent.getExtras().getString(DownloadService.KEY_MSG);
    		if(iDownload!=null){
    			iDownload.onConnectingStarted(pdTitle, pdMsg);
    		}
    	}else if(action.equals(DownloadService.DS_ACTION_DOWNLOAD_CANCELED)){
    		MLog.d(TAG, "DS_ACTION_DOWNLOAD_CANCELED");
    		if(iDownload!=null){
    			iDownload.onDownloadCanceled();
    		}
    		
    	}else if(action.equals(DownloadService.DS_ACTION_DOWNLOAD_COMPLETE)){
    		MLog.d(TAG, "DS_ACTION_DOWNLOAD_COMPLETE");
    		String pdMsg = intent.getExtras().getString(DownloadService.KEY_MSG);
    		boolean isHide = intent.getExtras().getBoolean(DownloadService.KEY_MSG_HIDE);
    		
    		// forced upgrade: ask for installing the downloaded apk
    		if(pdMsg.endsWith(".apk")&&ForceUpgradeModel.isForced){
				Intent i1 = new Intent(DownloadService.DS_ACTION_INSTALL_SDK);
				i1.putExtra("filePath", pdMsg);
				context.sendBroadcast(i1);
			}
    		
    		// Hidden downloads never reach onDownloadComplete.
    		if(iDownload!=null && !isHide){
    			iDownload.onDownloadComplete(pdMsg);
    		}
    		
    		
    	}else if(action.equals(DownloadService.DS_ACTION_DOWNLOAD_STARTED)){
    		MLog.d(TAG, "DS_ACTION_DOWNLOAD_STARTED");
    		String pdTitle = intent.getExtras().getString(DownloadService.KEY_TITTLE);
    		String pdMsg = intent.getExtras().getString(DownloadService.KEY_MSG);
    		// Missing sizes read as 0.
    		int downloadSize = intent.getExtras().getInt(DownloadService.KEY_DOWNLOADSIZE,0);
    		int totalSize = intent.getExtras().getInt(DownloadService.KEY_TOTALSIZE,0);
    		if(iDownload!=null){
    			iDownload.onDownloadStarted(pdTitle, pdMsg , downloadSize, totalSize);
    		}
    		
    	}else if(action.equals(DownloadService.DS_ACTION_ENCOUNTERED_ERROR)){
    		MLog.d(TAG, "DS_ACTION_ENCOUNTERED_ERROR");
    		String errorMessage = intent.getExtras().getString(DownloadService.KEY_MSG);
    		if(iDownload!=null){
    			iDownload.onEncounteredError(errorMessage);
    		}
    		
    	}else if(action.equals(DownloadService.DS_ACTION_UPDATE_PROGRESS_BAR)){
    		MLog.d(TAG, "DS_ACTION_UPDATE_PROGRESS_BAR");
    		int downloadSize = intent.getExtras().getInt(DownloadService.KEY_DOWNLOADSIZE,0);
    		int totalSize = intent.getExtras().getInt(DownloadService.KEY_TOTALSIZE,0);
    		if(iDownload!=null){
    			iDownload.onUpdateProgressBar(downloadSize, totalSize);
    		}
    	}
    }
    
    public interface IDownload{
    	
    	/**
    	 * Be called when a download is started.
    	 * @param pdTitle: progress title
    	 * @param pdMessage: progress message
    	 * @param downloadSize: downloaded size
    	 * @param totalSize: total size to download
    	 */
    	void onDownloadStarted(String pdTitle, String pdMessage, int downloadSize, int totalSize);
    	
    	/**
    	 * Be called after the download is complete.
    	 * @param message: the path of the downloaded file
    	 */
    	void onDownloadComplete(String message);
    	
    	/**
    	 * Be called when the download is canceled.
    	 */
    	void onDownloadCanceled();
    	
    	/**
    	 * Be called when server connecting is started.
    	 * @param title: progress title
    	 * @param message: progress message
    	 */
    	void onConnectingStarted(String title, String message);
    	
    	/**
    	 * Be called when error is encountered during downloading.
    	 * @param errorMessage
    	 */
    	void onEncounteredError(String errorMessage);
    	
    	/**
    	 * Be called when download progress is updated
    	 * @param updateSize
    	 * @param totalSize
    	 */
    	void onUpdateProgressBar(int updateSize, int totalSize);
    }
    
    /**
     * Set the IDownload from the client to implement the call backs and register this receiver.
     * @param activity
     * @param iDownload
     */
    public void setIDownload( Activity activity, IDownload iDownload){
    	// Set before registering, so the first delivered broadcast already finds the callback.
    	this.iDownload = iDownload;
    	registerDownloadReceiver(activity, this);
    }
    
    private void registerDownloadReceiver(Activity activity, BroadcastReceiver receiver){
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(DownloadService.DS_ACTION_CONNECTING_STARTED);
    	intentFilter.addAction(DownloadService.DS_ACTION_DOWNLOAD_CANCELED);
    	intentFilter.addAction(DownloadService.DS_ACTION_DOWNLOAD_COMPLETE);
    	intentFilter.addAction(DownloadService.DS_ACTION_DOWNLOAD_STARTED);
    	intentFilter.addAction(DownloadService.DS_ACTION_ENCOUNTERED_ERROR);
    	intentFilter.addAction(DownloadService.DS_ACTION_UPDATE_PROGRESS_BAR);
    	
    	// From API 33 the exported flag can be passed. RECEIVER_NOT_EXPORTED keeps broadcasts from
    	// other apps out, while this app's own ones still arrive. Older releases lack the
    	// three-argument overload.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		activity.registerReceiver(receiver, intentFilter);
    	}
    }
}
