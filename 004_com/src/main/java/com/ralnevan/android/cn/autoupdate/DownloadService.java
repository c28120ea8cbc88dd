/*
 * Queues download requests as DownloaderThread instances and runs them one at a time, relaying
 * their progress as broadcasts and, unless hidden, as notifications. Each onStartCommand builds a
 * thread from the intent extras, appends it to taskThreads and posts DOWNLOAD_NEXT_WORK to a
 * background HandlerThread, whose ServiceHandler starts the next queued thread only when none is
 * running. Running threads report back through activityHandler, which broadcasts DS_ACTION_*
 * intents, records failed tasks in PreferencesUtils, calls stopSelf for that task's start id and
 * asks for the next task. Display strings are read from RalnevanResource and cached in preferences
 * when the installed version code changes, and are otherwise read back from preferences.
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

public class DownloadService extends Service {
	private static final String TAG = "DownloadService";
	public static final String KEY_DOWNLOAD_URL = "KeyDownloadURL";
	public static final String KEY_DOWNLOAD_PATH = "KeyDownloadPATH";
	public static final String KEY_DOWNLOADSIZE = "DownloadSize";
	public static final String KEY_ACTIVITY_NAME = "ActivityName";
	public static final String KEY_TOTALSIZE = "TotalSize";
	public static final String KEY_TITTLE = "Tittle";
	public static final String KEY_MSG = "Message";
	public static final String KEY_MSG_HIDE = "Message_hide";
	public static final String KEY_TASK_ID = "key_id";
	public static final String KEY_HIDE_NOTICE = "key_hide_notice";

	public static final int DOWNLOAD_NEXT_WORK = 967;
	public static final int START_ONLINE_CHECK = 968;
	public static final int LOOP_ONLINE_CHECK = 969;
	public static final int STOP_ONLINE_CHECK = 970;
	public static final int CONTINUE_DOWNLOAD = 971;

	public static final int LOOP_ONLINE_CHECK_DELAY_TIME = 6000;

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	/**
	 * FIFO of created but not yet started threads; onStartCommand appends and ServiceHandler
	 * polls, so tasks run in request order.
	 */
	private LinkedList<DownloaderThread> taskThreads;
	private NotificationHelper notificationHelper;

	// hide notification if true
	private boolean isHideNotice = true;

	private String mActivityName;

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

	PreferencesUtils pUtils;

	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			MLog.d(TAG, "handleMessage");

			switch (msg.what) {
			case DOWNLOAD_NEXT_WORK:
				// Starts a task when nothing is running, the current thread has died, or the
				// message carries the current thread (posted by doNextTask after it ended).
				// onStartCommand posts with a null obj, so with thread A alive a second request B
				// stays queued until doNextTask posts with A.
				if (downloaderThread == null || !downloaderThread.isAlive()
						|| downloaderThread == msg.obj) {
					// poll returns null on an empty queue, which also clears downloaderThread,
					// hence the null check.
					downloaderThread = taskThreads.poll();
					if (downloaderThread != null)
						downloaderThread.start();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate() {

		MLog.d(TAG, "onCreate");

		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		downloaderThread = null;
		taskThreads = new LinkedList<DownloaderThread>();

		notificationHelper = NotificationHelper.getIntance(this);
		pUtils = new PreferencesUtils(this);

		// If the package lookup fails this stays -1 and is compared against the stored code as is.
		int versionCode = -1;

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getApplication().getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		RalnevanResource R = RalnevanResource.getInstance();

		// Strings are re-read only when the game activity exists and the stored version code
		// differs from the installed one; otherwise values saved by an earlier run are used, which
		// also covers GlobalVAR.gameActivity being null.
		if (GlobalVAR.gameActivity != null
				&& pUtils.getVersionCode() != versionCode) {
			pUtils.setVersionCode(versionCode);
			
			// Saved so the completion path can open this activity from a notification via
			// Class.forName.
			mActivityName = GlobalVAR.gameActivity.getComponentName()
					.getClassName();
			pUtils.setActivityName(mActivityName);
			MLog.d(TAG, "Get Activity Name:" + mActivityName);

			pdTitle = R.getString("mbga_DownloadService_pdTitle");
			pUtils.setCommonString("pdTitle", pdTitle);

			pdMsg = R.getString("mbga_DownloadService_pdMsg");
			pUtils.setCommonString("pdMsg", pdMsg);

			pdTitle2 = R.getString("mbga_DownloadService_pdTitle2");
			pUtils.setCommonString("pdTitle2", pdTitle2);

			pdCancel = R.getString("mbga_DownloadService_cancel");
			pUtils.setCommonString("pdCancel", pdCancel);
			pdError = R.getString("mbga_DownloadService_error");
			pUtils.setCommonString("pdError", pdError);

			dText = R.getString("mbga_NotificationHelper_downloading");
			pUtils.setCommonString("dText", dText);
			nText = R.getString("mbga_NotificationHelper_text");
			pUtils.setCommonString("nText", nText);
			nStatus = R.getString("mbga_NotificationHelper_status");
			pUtils.setCommonString("nStatus", nStatus);
			nDone = R.getString("mbga_NotificationHelper_done");
			pUtils.setCommonString("nDone", nDone);
			nInstall = R.getString("mbga_NotificationHelper_install");
			pUtils.setCommonString("nInstall", nInstall);

			md5Error = R.getString("mbga_DownloadService_md5error");
			pUtils.setCommonString("md5Error", md5Error);

		} else {
		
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

		Message msg = mServiceHandler.obtainMessage();
		// The start id travels into the DownloaderThread as its threadID and is later passed to
		// stopSelf(int).
		msg.arg1 = startId;

		msg.what = DOWNLOAD_NEXT_WORK;

		Bundle myBundle = intent.getExtras();

		if (myBundle != null) {
			// Without extras getData() yields an empty Bundle, so the URL and path below are null.
			msg.setData(intent.getExtras());
		}

		String request_url = msg.getData().getString(KEY_DOWNLOAD_URL);
		String soPath = msg.getData().getString(KEY_DOWNLOAD_PATH);
		
		isHideNotice = msg.getData().getBoolean(KEY_HIDE_NOTICE);
		
		// The last argument is the preference string stored under the request URL itself as key.
		DownloaderThread task = new DownloaderThread(msg.arg1, activityHandler,
				request_url, soPath, pUtils.getCommonString(request_url));

		taskThreads.add(task);

		MLog.e(TAG, "New Task,Task url is" + request_url);
		MLog.e(TAG, "Add Task,Task size is" + taskThreads.size());

		// Posted after the add, so the queue already holds this task when ServiceHandler runs.
		mServiceHandler.sendMessage(msg);

		// A request for the URL recorded as unfinished just clears the flag and keeps its partial
		// file; a request for a different URL deletes the recorded partial file at the saved path
		// and wipes the whole record.
		if (pUtils.getUTaskUrl() != null
				&& request_url.equals(pUtils.getUTaskUrl())) {
			pUtils.setUnfinishedTaskFlag(false);
		} else {
			if (pUtils.getUTaskUrl() != null && pUtils.getUTaskSPath() != null) {
				pUtils.setUnfinishedTaskFlag(false);
				File file = new File(pUtils.getUTaskSPath());
				file.delete();

				// Clear the all the pUtils that we are saved last time
				pUtils.setUTaskUrl(null);
				pUtils.setUTaskSPath(null);
				pUtils.setUTaskHideFlag(false);
			}
		}
		// If the process is killed, the system restarts the service and redelivers this intent, so
		// the download is queued again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		MLog.e(TAG, "Download service onDestroy");
	}

	/**
	 * Created with the no-argument constructor while the service is constructed, so it binds to
	 * the main looper; Toasts and broadcasts below therefore run on the main thread, not on the
	 * ServiceHandler thread.
	 */
	public Handler activityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MESSAGE_DOWNLOAD_STARTED:
				if (msg.obj != null && msg.obj instanceof String) {
					String fileName = (String) msg.obj;

					pdMsg += " " + fileName;
					Intent intent = new Intent(DS_ACTION_DOWNLOAD_STARTED);
					intent.putExtra(KEY_TITTLE, pdTitle);
					intent.putExtra(KEY_MSG, pdMsg);
					// arg1 and arg2 carry the downloaded and total sizes, forwarded unchanged to
					// receivers.
					intent.putExtra(KEY_DOWNLOADSIZE, msg.arg1);
					intent.putExtra(KEY_TOTALSIZE, msg.arg2);
					sendBroadcast(intent);

					if (!isHideNotice) {
						try {
							MLog.d(TAG, "Start Download get ActivityName:"
									+ mActivityName);
							// A ClassNotFoundException skips the notification but the broadcast
							// above has already gone out.
							Class<?> cls = Class.forName(mActivityName);
							try {
								PackageInfo pi = getPackageManager()
										.getPackageInfo(
												getApplication()
														.getPackageName(), 0);
								// appName keeps its previous value if the package lookup fails.
								appName = pi.applicationInfo.loadLabel(
										getPackageManager()).toString();
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							notificationHelper.createNotification(cls, dText,
									nText, nStatus, appName);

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

					if (filePath != null && !filePath.equals("")) {

						MLog.d(TAG, "on Download completed :file path saved:"
								+ filePath);

						// notify to system to install sdk
						if (!isHideNotice)
							notificationHelper.completed(filePath, nDone,
									nInstall);
					}

					// Sent even for an empty path; KEY_MSG_HIDE tells receivers whether a
					// notification was shown.
					Intent intent = new Intent(DS_ACTION_DOWNLOAD_COMPLETE);
					intent.putExtra(KEY_MSG, filePath);
					intent.putExtra(KEY_MSG_HIDE, isHideNotice);
					sendBroadcast(intent);
				}

				// Finishing the task recorded as unfinished clears its flag.
				if (pUtils.getUnfinishedTaskFlag()
						&& pUtils.getUTaskUrl().equals(
								downloaderThread.getDownloadUrl())) {
					pUtils.setUnfinishedTaskFlag(false);
				}

				// stopSelf(int) stops the service only if this start id is the most recent one, so
				// later queued requests keep it alive; doNextTask then starts the next.
				stopSelf(downloaderThread.threadID);
				doNextTask();
				break;

			case MESSAGE_UPDATE_PROGRESS_BAR:
				Intent intent = new Intent(
						DS_ACTION_UPDATE_PROGRESS_BAR);
				intent.putExtra(KEY_DOWNLOADSIZE, msg.arg1);
				intent.putExtra(KEY_TOTALSIZE, msg.arg2);
				sendBroadcast(intent);

				if (!isHideNotice)
					notificationHelper.progressUpdate(msg.arg1, msg.arg2);
				break;

			case MESSAGE_DOWNLOAD_CANCELED:
				MLog.e(TAG, "download canceled");
				Toast.makeText(DownloadService.this, pdCancel, Toast.LENGTH_LONG)
						.show();

				if (!isHideNotice) {
					notificationHelper.dismiss();
				}

				// Interrupts the current thread before the canceled broadcast and stop.
				if (downloaderThread != null)
					downloaderThread.interrupt();

				intent = new Intent(DS_ACTION_DOWNLOAD_CANCELED);
				sendBroadcast(intent);

				// Stop the service
				stopSelf(downloaderThread.threadID);
				doNextTask();
				break;

			case MESSAGE_CONNECTING_STARTED:
				if (msg.obj != null && msg.obj instanceof String) {
					String url = (String) msg.obj;
					// Long URLs are shortened for display: a 30-character URL becomes its first 15
					// characters plus "...", 18 in all; one of 16 characters or fewer stays whole.
					if (url.length() > 16) {
						url = url.substring(0, 15);
						url += "...";
					}
					pdMsg += " " + url;

					intent = new Intent(DS_ACTION_CONNECTING_STARTED);
					intent.putExtra(KEY_TITTLE, pdTitle);
					intent.putExtra(KEY_MSG, pdMsg);
					sendBroadcast(intent);
				}
				break;

			case MESSAGE_ENCOUNTERED_ERROR:
				MLog.e(TAG, "download eroor");
				Toast.makeText(DownloadService.this, pdError, Toast.LENGTH_LONG)
						.show();

				if (!isHideNotice)
					notificationHelper.dismiss();

				if (msg.obj != null && msg.obj instanceof String) {
					String message = (String) msg.obj;

					intent = new Intent(DS_ACTION_ENCOUNTERED_ERROR);
					intent.putExtra(KEY_MSG, message);
					sendBroadcast(intent);
				}

				// Records the failed task so that onStartCommand can keep its partial file for a
				// retry of the same URL or delete it when another URL is requested.
				pUtils.setUnfinishedTaskFlag(true);
				pUtils.setUTaskUrl(downloaderThread.getDownloadUrl());
				pUtils.setUTaskSPath(downloaderThread.getsPath());
				pUtils.setUTaskHideFlag(isHideNotice);
				// Stop the service
				stopSelf(downloaderThread.threadID);
				doNextTask();
				break;

			// Only a Toast here: no stopSelf and no doNextTask for this code.
			case MESSAGE_MD5_CHECK_FAILED:
				Toast.makeText(DownloadService.this, md5Error, Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * what codes handled by activityHandler; the sender passes sizes in arg1/arg2 and strings in
	 * obj as each case expects.
	 */
	public static final int MESSAGE_DOWNLOAD_STARTED = 1000;
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;
	public static final int MESSAGE_UPDATE_PROGRESS_BAR = 1002;
	public static final int MESSAGE_DOWNLOAD_CANCELED = 1003;
	public static final int MESSAGE_CONNECTING_STARTED = 1004;
	public static final int MESSAGE_ENCOUNTERED_ERROR = 1005;
	public static final int MESSAGE_MD5_CHECK_FAILED = 1006;

	/**
	 * Broadcast actions sent for each activityHandler case; receivers read the KEY_* extras set
	 * alongside.
	 */
	public static final String DS_ACTION_DOWNLOAD_STARTED = "com.sydelix.downloadservice.action.download.started";
	public static final String DS_ACTION_DOWNLOAD_COMPLETE = "com.sydelix.downloadservice.action.download.complete";
	public static final String DS_ACTION_UPDATE_PROGRESS_BAR = "com.sydelix.downloadservice.action.update.progressbar";
	public static final String DS_ACTION_DOWNLOAD_CANCELED = "com.sydelix.downloadservice.action.download.canceled";
	public static final String DS_ACTION_CONNECTING_STARTED = "com.sydelix.downloadservice.action.connecting.started";
	public static final String DS_ACTION_ENCOUNTERED_ERROR = "com.sydelix.downloadservice.action.encountered.error";
	public static final String DS_ACTION_INSTALL_SDK = "com.sydelix.nativesdk.install.sdk";

	/**
	 * The task most recently started by ServiceHandler; assigned on the background thread and read
	 * by activityHandler on the main thread.
	 */
	public DownloaderThread downloaderThread;

	/**
	 * help function for download service
	 */
	private void doNextTask() {

		// Posts only when tasks wait; passing the finished thread as obj lets ServiceHandler start
		// the next one even if that thread is still alive.
		if (taskThreads.size() > 0) {
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(
					DOWNLOAD_NEXT_WORK, downloaderThread));
		}
	}

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public DownloadService getService() {
			// Return this instance so clients can call public methods
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		MLog.d(TAG, "onBind");

		// Clients in the same process cast this to LocalBinder and call getService() to reach the
		// service's public members.
		return mBinder;
	}

}
