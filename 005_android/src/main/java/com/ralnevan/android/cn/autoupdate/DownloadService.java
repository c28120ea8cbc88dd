/*
 * Queues downloads requested by start intents and runs one DownloaderThread at a time.
 * onStartCommand builds a thread from the intent's URL and path extras, adds it to taskThreads and
 * posts DOWNLOAD_NEXT_WORK to a ServiceHandler on a background looper, which starts the next
 * queued thread only when no other is running. Each thread reports through activityHandler, which
 * turns its messages into DS_ACTION_* broadcasts, optional notifications and toasts; on
 * completion, cancel or error it stops that start id and requests the next task. downloaderThread,
 * the running task, is shared by both handlers, and preferences hold cached UI strings plus a
 * record of a failed download.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.File;
import java.util.LinkedList;

/**
 * DownloadService manages DownloaderThread to download or update the specified files. 
 * It can handle multiple requests.
 *
 */
public class DownloadService extends Service {
	private static final String TAG = "DownloadService";
	
	 /**
     * Indicates the request to the service
     */
	public static final String KEY_DOWNLOAD_URL = "KeyDownloadURL";
	/**
	 * Extra holding the save path, read with KEY_DOWNLOAD_URL in onStartCommand to build the
	 * DownloaderThread.
	 */
	public static final String KEY_DOWNLOAD_PATH = "KeyDownloadPATH";
	public static final String KEY_DOWNLOADSIZE = "DownloadSize";
	public static final String KEY_ACTIVITY_NAME = "ActivityName";
	public static final String KEY_TOTALSIZE = "TotalSize";
	public static final String KEY_TITTLE = "Tittle";
	public static final String KEY_MSG = "Message";
	public static final String KEY_MSG_HIDE = "Message_hide";
	public static final String KEY_TASK_ID= "key_id";
	/**
	 * Boolean extra read into isHideNotice on each start request; when the extra is absent
	 * getBoolean yields false, so notifications are shown.
	 */
	public static final String KEY_HIDE_NOTICE= "key_hide_notice";
	
	public static final int DOWNLOAD_NEXT_WORK= 967;
	public static final int START_ONLINE_CHECK= 968;
	public static final int LOOP_ONLINE_CHECK= 969;
	public static final int STOP_ONLINE_CHECK= 970;
	public static final int CONTINUE_DOWNLOAD = 971;
	
	public static final int LOOP_ONLINE_CHECK_DELAY_TIME = 6000;
	
	/**
	 * FIFO of downloads not yet started; a thread is removed by poll() when it starts, so the
	 * running task is never in this list.
	 */
	private LinkedList<DownloaderThread> taskThreads;
	private NotificationHelper notificationHelper;
	
	// Hide the notification if the value is true. Otherwise, the system will show the notification.
	private boolean isHideNotice=true;
	
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	/**
	 * Class name of the activity the download notification opens, taken from
	 * GlobalVAR.gameActivity or the copy cached in preferences.
	 */
	private String mActivityName;
	/**
	 * These UI strings are filled once in onCreate, either from resources or from preferences, and
	 * reused by activityHandler for broadcasts, toasts and notifications.
	 */
	private String pdTitle;
    private String pdTitle2;
    private String pdMsg;
    private String pdCancel;
    private String pdError;
    private String dText;
    private String nText;
    private String nStatus;
    private String appName;
    private String nDone;
    private String nInstall;
    private String md5Error;
    
    DownloaderThread unCompleteTask;
    /**
     * Preferences store for the cached version code, activity name and strings, and for the URL,
     * save path and hide flag of a download that ended in error.
     */
    PreferencesUtils pUtils;
    
	/**
	 * Runs on the background looper created in onCreate; its only job is to pull the next
	 * DownloaderThread off the queue and start it.
	 */
	private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) { 
            MLog.d(TAG, "handleMessage");
            switch (msg.what) {
            	case DOWNLOAD_NEXT_WORK:
            		// Starts a new task only when nothing has run yet, the current thread has
            		// ended, or the message carries the current thread (as doNextTask sends).
            		// Example: requests A and B arrive; A's message starts A, B's message finds A
            		// alive with msg.obj null and does nothing, so B waits until A's completion
            		// posts a message whose obj is A.
            		if(downloaderThread == null || !downloaderThread.isAlive()
            				|| downloaderThread == msg.obj){
            			// poll() returns null on an empty queue, leaving downloaderThread null so
            			// the next request starts immediately.
            			downloaderThread = taskThreads.poll();//remove the thread from the list
               			if(downloaderThread != null){
            				downloaderThread.start();
            			}
            		}
            		break;
            }
        }
     }
 
     @Override
    public void onCreate() {
        MLog.d(TAG, "onCreate");
        // A dedicated background looper keeps the queue bookkeeping off the thread that calls
        // onStartCommand.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        
        downloaderThread = null;
        
        taskThreads = new LinkedList<DownloaderThread>();
        notificationHelper = NotificationHelper.getIntance(DownloadService.this);
        
        pUtils = new PreferencesUtils(DownloadService.this);
        
        //get the resources string from application
        //only reloaded when the version code changes, otherwise read from preferences
        int versionCode = -1;
        // If the package lookup fails, versionCode stays -1 and is compared with the stored value
        // as is.
        try {
        	PackageInfo info = this.getPackageManager().getPackageInfo(this.getApplication().getPackageName(), 0);
        	versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        // Strings are reloaded from resources only when the game activity is available and the
        // stored version code differs from the installed one; otherwise the copies saved in
        // preferences are used.
        if(GlobalVAR.gameActivity != null && (pUtils.getVersionCode() != versionCode)){
        	pUtils.setVersionCode(versionCode);
        	// The class name is saved so later service starts can open the same activity without
        	// GlobalVAR.gameActivity.
        	mActivityName = GlobalVAR.gameActivity.getComponentName().getClassName();
    		pUtils.setActivityName(mActivityName);
    		MLog.d(TAG, "Get Activity Name:" + mActivityName);
    		pdTitle = this.getResources().getString(RalnevanResource.getInstance().string.get("mbga_DownloadService_pdTitle"));
            pUtils.setCommonString("pdTitle", pdTitle);
            
            pdMsg = this.getResources().getString(RalnevanResource.getInstance().string.get("mbga_DownloadService_pdMsg"));
            pUtils.setCommonString("pdMsg", pdMsg);
            
            pdTitle2 = this.getResources().getString(RalnevanResource.getInstance().string.get("mbga_DownloadService_pdTitle2"));
            pUtils.setCommonString("pdTitle2", pdTitle2);
            
            pdCancel = this.getResources().getString(RalnevanResource.getInstance().string.get("mbga_DownloadService_cancel"));
            pUtils.setCommonString("pdCancel", pdCancel);
            
            pdError = this.getResources().getString(RalnevanResource.getInstance().string.get("mbga_DownloadService_error"));
            pUtils.setCommonString("pdError", pdError);
            
            dText = this.getResources().getString(RalnevanResource.getInstance().string.get("mbga_NotificationHelper_downloading"));
            pUtils.setCommonString("dText", dText);
    		
    		nText = this.getResources().getString(RalnevanResource.getInstance().string.get("mbga_NotificationHelper_text"));
            pUtils.setCommonString("nText", nText);
    		
    		nStatus = this.getResources().getString(RalnevanResource.getInstance().string.get("mbga_NotificationHelper_status"));
            pUtils.setCommonString("nStatus", nStatus);
    		
    		nDone = this.getResources().getString(RalnevanResource.getInstance().string.get("mbga_NotificationHelper_done"));
            pUtils.setCommonString("nDone", nDone);
    		
    		nInstall = this.getResources().getString(RalnevanResource.getInstance().string.get("mbga_NotificationHelper_install"));
            pUtils.setCommonString("nInstall", nInstall);
            
            md5Error = this.getResources().getString(RalnevanResource.getInstance().string.get("mbga_DownloadService_md5error"));
            pUtils.setCommonString("md5Error", md5Error);
        }else{
        	// Cached branch: values come from preferences as they were written by an earlier run
        	// of the branch above.
        	mActivityName = pUtils.getActivityName();
        	pdTitle = pUtils.getCommonString("pdTitle");
        	pdMsg = pUtils.getCommonString("pdMsg");
        	pdTitle2 = pUtils.getCommonString("pdTitle2");
        	pdCancel = pUtils.getCommonString("pdCancel");
        	pdError = pUtils.getCommonString("pdError");
        	dText = pUtils.getCommonString("dText");
        	nText = pUtils.getCommonString("nText");
        	nStatus = pUtils.getCommonString("nStatus");
        	nDone = pUtils.getCommonString("nDone");
        	nInstall = pUtils.getCommonString("nInstall");
        	md5Error = pUtils.getCommonString("md5Error");
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MLog.e(TAG, "onStartCommand");
		
        // startId travels in arg1 and becomes the thread's id, which later goes to stopSelf(int).
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.what = DOWNLOAD_NEXT_WORK;
        // Extras are copied into the message so the URL, path and hide flag are read from one
        // Bundle.
        Bundle bundle = intent.getExtras();
        if(bundle != null){
        	msg.setData(intent.getExtras());
        }
        
        //get task message
        String url = msg.getData().getString(KEY_DOWNLOAD_URL);
        String path = msg.getData().getString(KEY_DOWNLOAD_PATH);
        // The flag is a single field, so the latest request's value also governs notices for
        // whichever download is running now.
        isHideNotice = msg.getData().getBoolean(KEY_HIDE_NOTICE);
        
        // Each request gets its own thread bound to activityHandler for reporting; the last
        // argument is whatever string preferences hold under the URL as key.
        DownloaderThread task = new DownloaderThread(msg.arg1, activityHandler, url, path, pUtils.getCommonString(url));
        // The task is only queued here; starting it is left to ServiceHandler so at most one
        // download runs.
        taskThreads.add(task);
        MLog.e(TAG, "New Task,Task url is" + url);
        MLog.e(TAG, "Add Task,Task size is" +taskThreads.size());
        //do this job
        mServiceHandler.sendMessage(msg);
        
        // Handles the failed-download record: a request for the same URL just clears the flag,
        // while a request for a different URL deletes the partial file at the saved path and wipes
        // the whole record.
        if (pUtils.getUTaskUrl()!=null && url.equals(pUtils.getUTaskUrl())){
        	pUtils.setUnfinishedTaskFlag(false);
        }else if (pUtils.getUTaskUrl()!=null && pUtils.getUTaskSPath()!=null){
        	// clean uncomplete file
        	pUtils.setUnfinishedTaskFlag(false);
        	File file = new File(pUtils.getUTaskSPath());
        	file.delete();
        	pUtils.setUTaskUrl(null);
        	pUtils.setUTaskSPath(null);
        	pUtils.setUTaskHideFlag(false);
        }
        
        // If we get killed, after returning from here, restart
        return START_REDELIVER_INTENT;
    }
	
	@Override
    public void onDestroy() {
        MLog.e(TAG, "Download service onDestroy");
    }
	
	/**
	 * Posts DOWNLOAD_NEXT_WORK with the current thread as obj, which makes ServiceHandler's
	 * identity check pass even if that thread has not yet finished running; nothing is posted when
	 * the queue is empty.
	 */
	private void doNextTask(){
		if(taskThreads.size()>0){
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(
					DOWNLOAD_NEXT_WORK, downloaderThread));
		}
	}
	
	/**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
	public class LocalBinder extends Binder {
		public DownloadService getService() {
            return DownloadService.this;
        }
    }
    
    /**
     * LocalBinder returns this instance directly, so bound clients call service methods in the
     * same process.
     */
    private final IBinder mBinder = new LocalBinder();
	
    @Override
    public IBinder onBind(Intent intent) {
        MLog.d(TAG, "onBind");
        // Binding returns the same binder for every client.
        return mBinder;
    }
	
	/**
     * This is how the downloader notifies the UI if an activity is attached to the Service.
     * This will let the Service run without having to bind it.
     */
    public Handler activityHandler = new Handler() {
                // Receives status messages from DownloaderThread. Most cases rebroadcast them as
                // DS_ACTION_* intents; the complete, canceled and error cases also end the current
                // start id and advance the queue.
                public void handleMessage(Message msg) {
                switch (msg.what) {
                        case MESSAGE_DOWNLOAD_STARTED:
                                if (msg.obj != null && msg.obj instanceof String) {
                                        String fileName = (String) msg.obj;
                                        
                                        // The file name is appended to the pdMsg field itself, so
                                        // the appended text stays in pdMsg for later broadcasts.
                                        pdMsg += " " + fileName;
                                        Intent intent = new Intent(DS_ACTION_DOWNLOAD_STARTED);
                                        intent.putExtra(KEY_TITTLE, pdTitle);
                                        intent.putExtra(KEY_MSG, pdMsg);
                                        // arg1 is the downloaded size and arg2 the total size,
                                        // forwarded under KEY_DOWNLOADSIZE and KEY_TOTALSIZE.
                                        intent.putExtra(KEY_DOWNLOADSIZE, msg.arg1);
                                        intent.putExtra(KEY_TOTALSIZE, msg.arg2);
                                        sendBroadcast(intent);
                                        
                                        if(!isHideNotice){
                                        	try {
                                                MLog.d(TAG, "Start Download get ActivityName:" + mActivityName);
                                                // The activity class is resolved by name at run
                                                // time; if it cannot be found, the notification is
                                                // skipped and only the broadcast goes out.
                                                Class<?> cls = Class.forName(mActivityName);
                                                try {
                                                	PackageInfo info = getPackageManager().getPackageInfo(getApplication()
                                                			.getPackageName(), 0);
                                                	appName = info.applicationInfo.loadLabel(getPackageManager()).toString();
                                                } catch (PackageManager.NameNotFoundException e) {
                                                	e.printStackTrace();
                                                }
                                                // appName keeps its earlier value if the package
                                                // lookup above fails.
                                                notificationHelper.createNotification(cls, dText, nText, nStatus, appName);
                                                
                                            } catch (ClassNotFoundException e) {
                                                MLog.e(TAG, "class not find");
                                                e.printStackTrace();
                                            }
                                        }
                                        
                                }
                                break;
                        case MESSAGE_DOWNLOAD_COMPLETE:
                        	MLog.d(TAG, "DownLoad complete");
                                if (msg.obj != null && msg.obj instanceof String) {
                                        String filePath = (String) msg.obj;
                                        // An empty or null path suppresses the completion
                                        // notification but the broadcast below is still sent.
                                        if(filePath!=null && !filePath.equals("")){
                                        	MLog.d(TAG, "on Download completed :file path saved:" + filePath);
                                        	if(!isHideNotice){
                                        		notificationHelper.completed(filePath,nDone,nInstall);
                                        	}
                                        }
                                        Intent intent = new Intent(DS_ACTION_DOWNLOAD_COMPLETE);
                                        intent.putExtra(KEY_MSG, filePath);
                                        // The hide flag lets receivers skip their own completion
                                        // handling when notices are hidden.
                                        intent.putExtra(KEY_MSG_HIDE, isHideNotice);
                                        sendBroadcast(intent);
                                }
                               
                                // Clears the failed-download flag when the task that just finished
                                // has the URL recorded as unfinished.
                                if (pUtils.getUnfinishedTaskFlag() && 
                                		pUtils.getUTaskUrl().equals(downloaderThread.getDownloadUrl())){
                                	pUtils.setUnfinishedTaskFlag(false);
                                }
                                // stopSelf(int) stops the service only if the id matches the most
                                // recent start id, so later queued requests keep it alive.
                                stopSelf(downloaderThread.threadID);
                                // Starts the next queued download, if any.
                                doNextTask();
                                break;
                        case MESSAGE_UPDATE_PROGRESS_BAR:
                        	Intent intent = new Intent(DS_ACTION_UPDATE_PROGRESS_BAR);
                        	intent.putExtra(KEY_DOWNLOADSIZE, msg.arg1);
                        	intent.putExtra(KEY_TOTALSIZE, msg.arg2);
                        	sendBroadcast(intent);
                        	if(!isHideNotice){
                        		// Notification progress uses the same arg1/arg2 pair as the
                        		// broadcast.
                        		notificationHelper.progressUpdate(msg.arg1, msg.arg2);
                        	}
                                break;
                        case MESSAGE_DOWNLOAD_CANCELED:
                        	MLog.e(TAG, "download canceled");
                        	Toast.makeText(DownloadService.this,pdCancel, Toast.LENGTH_LONG).show();
                        	if(!isHideNotice){
                        		notificationHelper.dismiss();
                        	}
                        	if(downloaderThread != null){
                        		// Interrupting asks the running download thread to stop; the queue
                        		// then moves on.
                        		downloaderThread.interrupt();
                           }
                        	Intent intent1 = new Intent(DS_ACTION_DOWNLOAD_CANCELED);
                            sendBroadcast(intent1);
        					stopSelf(downloaderThread.threadID); 
                            doNextTask();
                                break;
                        case MESSAGE_CONNECTING_STARTED :
                                if (msg.obj != null && msg.obj instanceof String) {
                                        String url = (String) msg.obj;
                                        
                                        // truncate url to show
                                        if(url.length()>16){
                                                // URLs longer than 16 characters are cut to their
                                                // first 15 plus "..."; a 30-character URL becomes 18
                                                // characters, a 16-character one is kept whole.
                                                String tUrl = url.substring(0, 15);
                                                tUrl = tUrl + "...";
                                                url=tUrl;
                                        }
                                        
                                        pdMsg += " " + url;
                                        
                                        Intent intent2 = new Intent(DS_ACTION_CONNECTING_STARTED);
                                        intent2.putExtra(KEY_TITTLE, pdTitle);
                                        intent2.putExtra(KEY_MSG, pdMsg);
                                        sendBroadcast(intent2);
                                }
                                break;
                        case MESSAGE_ENCOUNTERED_ERROR:
                        		MLog.e(TAG, "download eroor");
                        		Toast.makeText(DownloadService.this,pdError, Toast.LENGTH_LONG).show();
                        		if(!isHideNotice){
                        			notificationHelper.dismiss();
                    			}
                        		if (msg.obj != null && msg.obj instanceof String) {
                                    String errorMessage = (String) msg.obj;
                                    Intent intent3 = new Intent(DS_ACTION_ENCOUNTERED_ERROR);
                                    intent3.putExtra(KEY_MSG, errorMessage);
                                    sendBroadcast(intent3);
                                }
                        		// Records the failed URL, save path and hide flag so the next
                        		// onStartCommand can either keep the partial file for the same URL
                        		// or delete it.
                        		pUtils.setUnfinishedTaskFlag(true);
                        		pUtils.setUTaskUrl(downloaderThread.getDownloadUrl());
                        		pUtils.setUTaskSPath(downloaderThread.getsPath());
                        		pUtils.setUTaskHideFlag(isHideNotice);
                        		stopSelf(downloaderThread.threadID); 
                        		doNextTask();
                                break;
                        // An MD5 failure only toasts and broadcasts an error; it does not stop the
                        // start id or advance the queue.
                        case MESSAGE_MD5_CHECK_FAILED :
                        	Toast.makeText(DownloadService.this,md5Error, Toast.LENGTH_LONG).show();
                        	sendBroadcast(new Intent(DS_ACTION_ENCOUNTERED_ERROR).putExtra(KEY_MSG, md5Error));
                        	break;
                }
                }
    };
    
    /**
     * what codes DownloaderThread sends to activityHandler.
     */
    public static final int MESSAGE_DOWNLOAD_STARTED = 1000;
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;
	public static final int MESSAGE_UPDATE_PROGRESS_BAR = 1002;
	public static final int MESSAGE_DOWNLOAD_CANCELED = 1003;
	public static final int MESSAGE_CONNECTING_STARTED = 1004;
	public static final int MESSAGE_ENCOUNTERED_ERROR =1005;
	public static final int MESSAGE_MD5_CHECK_FAILED =1006;

	/**
	 * Broadcast actions sent by activityHandler and handled by DownloadServiceReceiver.
	 */
	public static final String DS_ACTION_DOWNLOAD_STARTED = "com.sydelix.downloadservice.action.download.started";
	public static final String DS_ACTION_DOWNLOAD_COMPLETE = "com.sydelix.downloadservice.action.download.complete";
	public static final String DS_ACTION_UPDATE_PROGRESS_BAR = "com.sydelix.downloadservice.action.update.progressbar";
	public static final String DS_ACTION_DOWNLOAD_CANCELED = "com.sydelix.downloadservice.action.download.canceled";
	public static final String DS_ACTION_CONNECTING_STARTED = "com.sydelix.downloadservice.action.connecting.started";
	public static final String DS_ACTION_ENCOUNTERED_ERROR = "com.sydelix.downloadservice.action.encountered.error";
	/**
	 * Sent by DownloadServiceReceiver, not by this service, to ask for installing a downloaded
	 * .apk during a forced upgrade.
	 */
	public static final String DS_ACTION_INSTALL_SDK = "com.sydelix.nativesdk.install.sdk";
	
	/**
	 * The task started most recently; written by ServiceHandler and read by activityHandler to
	 * decide queue progress, stop ids and the unfinished-task record.
	 */
	public DownloaderThread downloaderThread;

}
