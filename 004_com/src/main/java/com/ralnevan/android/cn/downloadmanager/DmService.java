/*
 * Runs an Android service that queues app downloads and then starts, pauses, resumes, deletes,
 * installs or launches them. Commands come from startService intents and from broadcasts on the
 * SERVICE_NAME action, and both go to handleCommand, which finds or builds a DownloadInfo by URL
 * and acts on the "action" extra. The stored queue lives in DmDataOperator and is written to file
 * after inserts and deletes and on destroy. mDownloadThreadsMap holds the downloads that are
 * running, keyed by URL and capped at MAX_DOWNLOADING_NUM. init must run before any command,
 * because it sets the preferences, the operator, the handler and that map.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;
import com.ralnevan.android.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DmService extends Service {
	public static final String TAG = "DmService";

	/**
	 * Cap on the size of mDownloadThreadsMap: startDownload and refreshDownloadList start nothing
	 * once it is reached, and resumeDownload pauses the running task to free the single slot.
	 */
	public static final int MAX_DOWNLOADING_NUM = 1;
	public static final String SERVICE_NAME = "com.ralnevan.android.cn.downloadmanager.DmService";
	public static final String DM_UPDATELIST_RECEIVER = "mbga_DmActivity_updateReceiverFilter";
	public static final String KEY_ACTION = "action";
	public static final String KEY_MOBILE_DOWNLOAD = "mobile_download";
	public static final String NOTIFICATION_TYPE = "notification_type";
	
	public static final int TYPE_FRONTUI = 1;  
	public static final int TYPE_BACKGROUND = 2;
	
	/**
	 * Action codes carried in the KEY_ACTION extra; getAction only ever yields NEW_ACTION,
	 * FRESH_ACTION or INSTALL_ACTION, the others must be sent explicitly.
	 */
	public static final int NEW_ACTION = 0;
	public static final int PAUSE_ACTION = 2;
	public static final int RESUME_ACTION = 3;
	public static final int FRESH_ACTION = 5;
	public static final int DELETE_ACTION = 6;
	public static final int INSTALL_ACTION = 7;
	public static final int RUN_ACTION = 8;
	public static final int SAVE_ACTION = 9;
	
	/**
	 * Status codes are compared by range elsewhere (for example WAITING <= status < FINISH counts
	 * as in progress), so new values must keep this ordering.
	 */
	public static final int UNKNOWN = 0; // by default
	public static final int WAITING = 2; // waiting download
	public static final int INIT_FAILED = 4;
	public static final int DOWNLOADING = 5;
	public static final int PAUSE = 6;
	public static final int FAILED = 7; // download failed
	public static final int FINISH = 8; // download finished
	public static final int STOP = 9;
	public static final int DELETED = 10;
	public static final int INSTALLED = 11; // already installed

	/**
	 * Message codes for mHandler: MSG_NETWORK_INFO carries a String network name, and
	 * MSG_REFRESH_DOWNLOAD carries a Bundle with "url" and "status".
	 */
	public static final int MSG_NETWORK_INFO = 1001;
	public static final int MSG_REFRESH_DOWNLOAD = 1002;
	public static final int MSG_CONNECT_FAILED = 1003;

	/**
	 * init only sets this to true when Wi-Fi is up; isNetworkConnected reads it instead of
	 * querying the live network state.
	 */
	public static boolean bWifiConnected = false;
	public static boolean bAutoDownloadUnderWifi = true;
	/**
	 * Reloaded from the "download_under_3g" preference at the start of every handleCommand call.
	 */
	public static boolean bDownloadUnder3G = false;

	private DmDataOperator downloadOperator;
	// url + download thread
	private static Map<String, DownloadInfo> mDownloadThreadsMap;

	// receivers
	private BroadcastReceiver mWifiReceiver;
	private BroadcastReceiver mDownloadNfReceiver;
	private BroadcastReceiver mCommandReceiver;

	/**
	 * Set to the service in init and used by the static helpers, so showToastOnUI and
	 * isNetworkConnected only work after the service has been created.
	 */
	private static Context mContext;
	/**
	 * Created in initHandler on the thread running onCreate; showToastOnUI posts to it, so it is
	 * null until init has run.
	 */
	protected static Handler mHandler;

	private PreferencesUtils mPref;

	// notifications
	private static DmNotification mDownloadingNf;
	private static DmNotification mFinishedNf;

	/**
	 * Keeps init from running twice in one process until onDestroy resets the flag.
	 */
	private static boolean mDmServiceStarted = false;

	/**
	 * Default WebView user agent string, read once in init.
	 */
	protected static String mUserAgentString = "";

	@Override
	public void onCreate() {
		super.onCreate();
		MLog.e(TAG, "create service");

		if (!mDmServiceStarted) {
			mDmServiceStarted = true;
			init();
		}
	}

	private void init() {
		mContext = this;
		mPref = new PreferencesUtils(mContext);
		// Only raises the flag; a false result leaves the existing static value unchanged.
		if (isWifiConnected()) {
			bWifiConnected = true;
		}
		initNetworkSettings();
		// A WebView is built only to read the default user agent; onCreate runs on the main
		// thread, which WebView construction requires.
		WebView webView = new WebView(mContext);
		WebSettings ws = webView.getSettings();
		mUserAgentString = ws.getUserAgentString();

		// The handler must exist before anything below can post a toast.
		initHandler();

		DownloadInfo.initialize(mContext);
		downloadOperator = DmDataOperator.getInstance(mContext);
		downloadOperator.resetDownloading();

		DmNotification.init(mContext);

		mDownloadThreadsMap = new HashMap<String, DownloadInfo>();

		// The receivers are registered last, so no broadcast reaches handleCommand before mPref,
		// downloadOperator and the thread map are set.
		registerWifiReceiver();
		registerDownloadChangedReceiver();
		registerServiceCommandReceiver();
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the handler's thread, so toasts and refreshDownload requested from other
				// threads run here; a MSG_REFRESH_DOWNLOAD with a null Bundle is ignored.
				switch (msg.what) {
				case MSG_NETWORK_INFO: {
					String networkTypeName = (String) msg.obj;
					showToastOnUI(mContext, RalnevanResource.getInstance().getString(
							"mbga_DmService_network_state")
							+ networkTypeName);
					break;
				}
				case MSG_CONNECT_FAILED: {
					showToastOnUI(mContext, RalnevanResource.getInstance().getString(
							"mbga_DownloadInfo_connect_failed"));
					break;
				}
				case MSG_REFRESH_DOWNLOAD: {
					Bundle mBundle = (Bundle) msg.obj;
					if (mBundle != null) {
						String url = mBundle.getString("url");
						int status = mBundle.getInt("status");
						refreshDownload(url, status);
					}
					break;
				}
				default:
					break;
				}
				 super.handleMessage(msg);
			 }
		};
	}

	private void registerServiceCommandReceiver() {
		IntentFilter filter = new IntentFilter(SERVICE_NAME);
		mCommandReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				MLog.e(TAG, "Receive service broad:  " + intent.getAction());
				handleCommand(intent);
			}
		};
		// From API 33 the receiver is registered as not exported, so other apps' broadcasts on
		// SERVICE_NAME are not delivered to it; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mCommandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mCommandReceiver, filter);
		}
	}

	private void initNetworkSettings() {
		// Auto download under Wi-Fi is forced on both in the preference and in the flag, while the
		// mobile-data flag is only ever lowered here, never raised.
		mPref.setCommonBoolean("auto_download_under_wifi", true);
		bAutoDownloadUnderWifi = true;
		if (!mPref.getCommonBoolean("download_under_3g")) {
			bDownloadUnder3G = false;
		}
	}

	private void registerWifiReceiver() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		mWifiReceiver = new ConnectionChangeReceiver();
		registerReceiver(mWifiReceiver, filter);
	}

	private void registerDownloadChangedReceiver() {
		// Builds a partial DownloadInfo from the extras only to drive notifications; missing ints
		// default to 0, the name may be null and no URL is set.
		IntentFilter filter = new IntentFilter(
				"com.ralnevan.android.cn.downloadmanager.nf_changed");
		mDownloadNfReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int appId = intent.getIntExtra("app_id", 0);
				String appName = intent
						.getStringExtra("app_name");
				int completeSize = intent.getIntExtra(
						"complete_size", 0);
				int length = intent.getIntExtra("length", 0);
				int percentage = intent.getIntExtra(
						"percentage", 0);
				int status = intent.getIntExtra("status", 0);

				DownloadInfo di = new DownloadInfo();
				di.setAppId(appId);
				di.setAppName(appName);
				di.setCompleteSize(completeSize);
				di.setLength(length);
				di.setPercentage(percentage);
				di.setStatus(status);
				updateDownloadNotification(di);
			}
		};
		registerReceiver(mDownloadNfReceiver, filter);
	}

	/**
	 * Chooses the package whose copy of the service should be used: the running service's package
	 * if there is one, otherwise the newest version in the map returned by Utils. It returns cxt
	 * when the map is null, when the chosen package is empty or the caller's own, or when package
	 * lookup fails.
	 */
	public static Context getServiceContext(Context cxt) {
		Context context = cxt;
		String packageName = cxt.getPackageName();
		String servicePkgName = "";

		if (Utils.isServiceRunning(cxt, SERVICE_NAME)) {
			// new version already running
			servicePkgName = Utils.getServicePackageName(cxt, SERVICE_NAME);

		} else {
			Map<String, String> sortedMap = Utils.getSortedVersionMap(cxt);
			if (sortedMap == null) {
				return context;
			}
			String newestVersion = Utils.getNewestVersion(sortedMap);
			servicePkgName = sortedMap.get(newestVersion);

			MLog.i(TAG, "newest version: " + newestVersion + ", pkg: " + servicePkgName);
		}

		// An empty name or the caller's own package means the caller's context is already the
		// right one.
		if (!servicePkgName.equals("") && !servicePkgName.equals(packageName)) {
			try {
				context = cxt.createPackageContext(servicePkgName,
						Context.CONTEXT_IGNORE_SECURITY);

			} catch (PackageManager.NameNotFoundException e) {
				MLog.e(TAG, e.toString());
			}
		}
		return context;
	}

	/**
	 * Works like getServiceContext, but switches package only when the named activity is running;
	 * otherwise cxt is returned.
	 */
	public static Context getActivityContext(Context cxt, String activityName) {
		Context context = cxt;
		String packageName = cxt.getPackageName();
		String activityPkgName = "";

		if (Utils.isActivityRunning(context, activityName)) {
			activityPkgName = Utils.getActivityPackageName(context,
					activityName);
			MLog.i(TAG, "activity: " + activityName + " is running in "
					+ activityPkgName);
		}

		if (!activityPkgName.equals("")
				&& !activityPkgName.equals(packageName)) {
			try {
				context = cxt.createPackageContext(activityPkgName,
						Context.CONTEXT_IGNORE_SECURITY);

			} catch (PackageManager.NameNotFoundException e) {
				MLog.e(TAG, e.toString());
			}

		}
		return context;
	}
	
	public static void startDmActivity(Context context, DownloadInfo di) {
		Intent intent = new Intent(context, DmActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("app_id", di.getAppId());
		intent.putExtra("app_name", di.getAppName());
		intent.putExtra("url", di.getUrl());
		intent.putExtra("icon_url", di.getIconUrl());
		intent.putExtra("status", di.getStatus());

		context.startActivity(intent);
	}
	
	/**
	 * The action is derived from the download's status. In mobileDownloadStatus, a positive value
	 * enables mobile-data downloads, a negative one disables them and 0 leaves the preference as
	 * it is.
	 */
	public static void startDmService(Context context, DownloadInfo di,
			int mobileDownloadStatus) {
		
		Intent service = new Intent(context, DmService.class);
		int action = getAction(di.getStatus());
		MLog.i(TAG, "start dm service action: " + action);
		service.putExtra(KEY_ACTION, action);
		service.putExtra("app_id", di.getAppId());
		service.putExtra("app_name", di.getAppName());
		service.putExtra("url", di.getUrl());
		service.putExtra("icon_url", di.getIconUrl());
		service.putExtra("status", di.getStatus());
		service.putExtra(KEY_MOBILE_DOWNLOAD, mobileDownloadStatus);
		context.startService(service);
	}

	/**
	 * Maps status to action: 0 gives NEW_ACTION, 2 to 7 give FRESH_ACTION, 8 gives INSTALL_ACTION,
	 * and any other value (such as 1, 9 or 11) falls through to NEW_ACTION. For example, PAUSE (6)
	 * gives FRESH_ACTION.
	 */
	private static int getAction(int status) {
		int action = NEW_ACTION;
		if (status == 0) {
			action = NEW_ACTION;

		} else if (WAITING <= status && status < FINISH) {
			action = FRESH_ACTION;

		} else if (FINISH == status) {
			MLog.e(TAG, " can be installed now!");
			action = INSTALL_ACTION;
		}
		return action;
	}
	
	/**
	 * Returns the "in download task" text for statuses 0 to 7, and the "downloaded" text for
	 * FINISH only when the file at path exists. Any other case, such as FINISH with the file gone,
	 * returns "".
	 */
	public static String getDownloadStatusString(int status, String path) {
		String msg = "";
		if (UNKNOWN <= status && status < FINISH) {
			msg = RalnevanResource.getInstance().getString("mbga_DmService_isInDownloadTask");

		} else if (FINISH == status) {
			File f = new File(path);
			if (f.exists()) {
				msg = RalnevanResource.getInstance().getString("mbga_DmService_hasBeenDownloaded");
			}
		} 
		return msg;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Android's default onStartCommand calls onStart, so startService intents end up here, in
		// the same handler the command broadcast uses.
		handleCommand(intent);
	}

	public void handleCommand(Intent intent) {
		bDownloadUnder3G = mPref.getCommonBoolean("download_under_3g");
		MLog.i(TAG, "DM SERVICE start ... download in 3G: " + bDownloadUnder3G);
		if (intent != null) {

			// An intent without an action gets -1, which matches no case, so only the preference
			// reload happens.
			int action = intent.getIntExtra(KEY_ACTION, -1);

			int mobileDownloadStatus;
			int appId;
			String appName;
			String iconUrl;
			int status = 0;
			DownloadInfo di = null;
			String packageName = "";

			String url = intent.getStringExtra("url");
			// Only a non-empty URL fills in di; without one, di stays null and status stays 0, and
			// only the NEW_ACTION branch checks di for null.
			if (url != null && !url.equals("")) {
				mobileDownloadStatus = intent.getIntExtra(KEY_MOBILE_DOWNLOAD,
						0);

				if (mobileDownloadStatus > 0) {
					setMobileDownloadStatus(true);
					mPref.setCommonBoolean("download_under_3g", true);
				} else if (mobileDownloadStatus < 0) {
					setMobileDownloadStatus(false);
					mPref.setCommonBoolean("download_under_3g", false);

				}

				appId = intent.getIntExtra("app_id", -1);
				appName = intent.getStringExtra("app_name");
				iconUrl = intent.getStringExtra("icon_url");
				status = intent.getIntExtra("status", 0);
				packageName = intent.getStringExtra("package_name");

				// A stored entry for this URL takes precedence over the intent extras; only an
				// unknown URL gets a new record, forced to WAITING whatever status was sent.
				di = downloadOperator.getDownloadInfo(url);

				if (di == null) {
					// add need download info
					di = new DownloadInfo(appId, appName, iconUrl, url, status);
					di.setStatus(WAITING);
					di.setDescription(RalnevanResource.getInstance().getString(
							"mbga_DownloadInfo_waiting"));
				}

			}

			// handleCommand also runs for broadcasts, so these branches run on the receiver's
			// thread as well as for startService calls.
			switch (action) {
			case NEW_ACTION:
			   MLog.i(TAG, "start new task " + url);
			   if (di != null) {
				   insertNewTask(di);
				   initNewTask(di);
			   }
			   break;
			case SAVE_ACTION:
			   saveDownloadInfo();
			   break;
			case PAUSE_ACTION:
				pauseDownload(url);
				break;
			case RESUME_ACTION:
				resumeDownload(url);
				break;
			case FRESH_ACTION:
				// Passes the status from the intent, which decides in refreshDownload whether this
				// URL's slot is released.
				refreshDownload(url, status);
				break;
			case DELETE_ACTION:
				// The slot is freed first; the entry is then marked DELETED, uploaded and
				// reflected in the notifications before its stored data is removed and the queue
				// is written to file.
				releaseDownloadThread(url);
				
				di.setStatus(DELETED);
				di.uploadDownloadInfo();
				updateDownloadNotification(di);
				deleteDownloadData(url);
				saveDownloadInfo();
				break;
			case INSTALL_ACTION:
				if (!installApplication(url)) {
					showToastOnUI(mContext, RalnevanResource.getInstance().getString("mbga_DmService_parseFileError"));
				}
				break;
			case RUN_ACTION:
				runApplication(packageName);
				break;
			}
		}

	}

	private void insertNewTask(DownloadInfo di) {
		// Statistics are sent and the queue saved only when the operator reports that the insert
		// succeeded.
		if (downloadOperator.insertNewTask(di)) {
			di.sendStatisticsInfo("/_downloadmanager_start?", di);
			saveDownloadInfo();
		}
	}

	// initialize next waiting task.
	public void initTaskInQueue() {
		// Which waiting item comes next is decided by DmDataOperator.getDownloadItem; if there is
		// none, nothing happens.
		DownloadInfo di = downloadOperator.getDownloadItem(WAITING);
		if (di != null) { // initialize a new task
			initNewTask(di);
		}
	}

	private void initNewTask(DownloadInfo di) {
		// Only WAITING tasks are started, and startDownload may still decline when the slot is
		// taken, leaving the task queued.
		if (WAITING == di.getStatus()) {
			startDownload(di);
		}
	}

	private void saveDownloadInfo() {
		downloadOperator.saveToFile();
	}

	private void startDownload(DownloadInfo di) {
		MLog.i(TAG, "start download   map size: " + mDownloadThreadsMap.size());
		// With a cap of 1, this starts a task only when nothing is being tracked. A task whose
		// start() returns false is not tracked and gets no notification update.
		if (mDownloadThreadsMap.size() < MAX_DOWNLOADING_NUM) {
			if (di.start()) {
				if (!mDownloadThreadsMap.containsKey(di.getUrl())) {
					mDownloadThreadsMap.put(di.getUrl(), di);
				}

				// Type 10009001 selects the downloading notification in getDownloadNf; 10009002
				// selects the finished one.
				int type = 10009001;
				int waitingNum = DmDataOperator.getInstance(mContext)
						.getWaitingQueueNum();
				getDownloadNf(type).update(type, di, waitingNum);
			} 
		}
	}

	/**
	 * A task with INIT_FAILED goes back to WAITING and is queued normally. Any other status frees
	 * the slot before starting. For example, with A running and B resumed: the map size 1 reaches
	 * the cap, A is paused and released, and B is set to WAITING and started.
	 */
	private void resumeDownload(String url) {
		MLog.i(TAG, "resume  url: " + url);
		DownloadInfo di = downloadOperator.getDownloadInfo(url);
		if (di == null) {
			MLog.i(TAG, "download app " + url + " not exists.");
			return;
		}

		MLog.i(TAG, "--- start download " + url + ", origin status: "
				+ di.getStatus());
		if (di.getStatus() == INIT_FAILED) {
			// restart this task
			di.setStatus(WAITING);
			initNewTask(di);

		} else {
			// pause current task and start this task
			if (mDownloadThreadsMap.size() >= MAX_DOWNLOADING_NUM) {
				DownloadInfo downloadingItem = downloadOperator
						.getDownloadItem(DOWNLOADING);
				if (downloadingItem != null) {
					pauseDownload(downloadingItem.getUrl());
				} else {
					MLog.i(TAG, "thread map: " + mDownloadThreadsMap.toString());
					// The operator reports no DOWNLOADING item while the map is full, so the map
					// holds stale entries and is emptied to free the slot.
					mDownloadThreadsMap.clear();
				}
			}

			di.setStatus(WAITING);
			startDownload(di);
		}
	}

	private void pauseDownload(String url) {
		MLog.i(TAG, "pause  url : " + url);
		// A tracked task is paused and its slot freed; an untracked but stored task is only
		// paused; an unknown URL changes nothing.
		if (mDownloadThreadsMap.containsKey(url)) {
			DownloadInfo di = mDownloadThreadsMap.get(url);
			di.pause();
			releaseDownloadThread(url);
		} else {
			MLog.i(TAG, "---mDownloadThreadsMap does not contain " + url);
			DownloadInfo di = downloadOperator.getDownloadInfo(url);
			if (di != null) {
				di.pause();
			}
		}
	}

	// refresh download queue when user clicked FRESH_ACTION or connected wifi
	// manually.
	public void refreshDownload(String url, int status) {
		MLog.i(TAG, "refresh  status: " + status);
		// Without a URL, the current DOWNLOADING item is used with status DOWNLOADING, which is
		// not in the release set below, so its slot is kept.
		if (url == null || url.equals("")) {
			DownloadInfo di = downloadOperator.getDownloadItem(DOWNLOADING);
			if (di != null) {
				url = di.getUrl();
				status = DOWNLOADING;
			}
		}

		// Only finished, waiting or paused tasks give up their slot; other statuses keep it.
		if (FINISH == status || WAITING == status || PAUSE == status) {
			releaseDownloadThread(url);
		}

		// check each task status and refresh UI
		downloadOperator.refreshDataMap();

		// When auto download is on, the next waiting task is started and then any free slots are
		// filled.
		if (bAutoDownloadUnderWifi) { // auto download
			initTaskInQueue();
			refreshDownloadList();
		}
	}

	public void refreshDownloadList() {
		// Fills free slots until the cap is reached, no waiting item is left, or a start fails;
		// breaking on failure keeps a failing item that is returned again from being retried in a
		// loop.
		while (mDownloadThreadsMap.size() < MAX_DOWNLOADING_NUM) {
			// add next task
			DownloadInfo di = downloadOperator.getDownloadItem(WAITING);
			if (di == null) {
				break;
			}

			if (di.start()) {
				if (!mDownloadThreadsMap.containsKey(di.getUrl())) {
					mDownloadThreadsMap.put(di.getUrl(), di);
				}
			} else {
				break;
			}
		}
	}

	public void releaseDownloadThread(String url) {
		// Releases this URL's slot. For an empty or untracked URL, the whole map is cleared only
		// when the operator has no DOWNLOADING item, which drops stale entries.
		if (url != null
				&& !url.equals("")
				&& mDownloadThreadsMap.containsKey(url)) {
			mDownloadThreadsMap.remove(url);
			MLog.i(TAG, "released thread app : " + url);
		} else {
			DownloadInfo di = downloadOperator
					.getDownloadItem(DOWNLOADING);
			if (di == null && mDownloadThreadsMap.size() > 0) {
				MLog.e(TAG, "clear thread map!");
				mDownloadThreadsMap.clear();
			}
		}
	}

	public void deleteDownloadData(String url) {
		downloadOperator.deleteData(url);
	}

	/**
	 * launch installed application
	 * 
	 * @param packageName
	 */
	public void runApplication(String packageName) {
		try {
			// A package with no launch intent is ignored, and any exception is only logged.
			Intent it = getPackageManager().getLaunchIntentForPackage(
					packageName);
			if (it != null) {
				startActivity(it);
			}
		} catch (Exception e) {
			MLog.e(TAG, e.toString());
		}
	}

	public boolean installApplication(String url) {
		// Returns false for an empty URL, an archive that PackageManager cannot parse, or an
		// exception; the DELETE-free INSTALL_ACTION caller then shows the parse-error toast.
		if (url == null || url.equals("")) {
			return false;
		}
		try {
			String filepath = downloadOperator.getFilePath(url);

			PackageManager pm = getPackageManager();
			// Parsing the archive first keeps an incomplete or corrupt file from being handed to
			// the installer.
			PackageInfo pi = pm.getPackageArchiveInfo(filepath, 0);
			if (pi != null) {
				Intent it = new Intent();
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setAction(android.content.Intent.ACTION_VIEW);
				it.setDataAndType(Uri.fromFile(new File(filepath)),
						"application/vnd.android.package-archive");
				startActivity(it);
				return true;
			} else {
				MLog.w(TAG, "the file is not OK!");
			}
		} catch (Exception e) {
			MLog.e(TAG, e.toString());
		}
		return false;
	}

	public boolean isWifiConnected() {
		// Returns true only when the TYPE_WIFI network's state is CONNECTED; connecting and other
		// states count as not connected.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		if (NetworkInfo.State.CONNECTED == state) {
			MLog.i(TAG, "wifi connected.");
			return true;
		}
		return false;
	}

	public static boolean isMobileConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE).getState();

		if (NetworkInfo.State.CONNECTED == state) {
			MLog.i(TAG, "mobile connected.");
			return true;
		}
		return false;
	}

	public static boolean isNetworkConnected() {
		// Returns true when the Wi-Fi flag is set or mobile downloads are allowed; otherwise it
		// shows a toast and returns false. It reads only the static flags.
		if (!bWifiConnected) {
			if (!bDownloadUnder3G) {
				showToastOnUI(mContext, RalnevanResource.getInstance().getString("mbga_DmService_network_not_available"));
				return false;
			}
		}
		return true;
	}

	public static void setMobileDownloadStatus(boolean enable) {
		bDownloadUnder3G = enable;
	}

	/**
	 * update download notification
	 */
	private void updateDownloadNotification(DownloadInfo di) {
		// For FINISH or DELETED, the finished notification shows the finished count or is removed
		// at zero. The waiting notification is then redrawn as a blank paused entry, which changes
		// the caller's di, or removed when nothing waits. Statuses 2 to 7 refresh the downloading
		// notification; 0, STOP and INSTALLED change nothing.
		int type = 0;
		int num = 0;
		int status = di.getStatus();

		if (FINISH == status || DELETED == status) {
			// finished
			type = 10009002;
			num = downloadOperator.getFinishedQueueNum();
			if (num > 0) {
				getDownloadNf(type).update(type, di, num);
			} else {
				getDownloadNf(type).delete(type);
			}
			
			// waiting
			type = 10009001;
			num = downloadOperator.getWaitingQueueNum();
			if (num > 0) {
				di.setAppName("");
				di.setPercentage(0);
				di.setStatus(PAUSE);
				getDownloadNf(type).update(type, di, num);
			} else {
				getDownloadNf(type).delete(type);
			}
			

		} else if (UNKNOWN < status && status < FINISH) {
			// waiting
			type = 10009001;
			num = downloadOperator.getWaitingQueueNum();
			getDownloadNf(type).update(type, di, num);
		}
	}

	private DmNotification getDownloadNf(int type) {
		// Creates one shared notification per type on first use; any type other than the two known
		// ones returns null.
		if (10009001 == type) {
			if (mDownloadingNf == null) {
				mDownloadingNf = new DmNotification(type);
			}
			return mDownloadingNf;

		} else if (10009002 == type) {
			if (mFinishedNf == null) {
				mFinishedNf = new DmNotification(type);
			}
			return mFinishedNf;
		}
		return null;
	}

	public static void showToastOnUI(final Context context, final String msg) {
		// Posting through mHandler lets callers on any thread show a toast on the handler's
		// thread; this needs init to have created the handler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MLog.i(TAG,"service destoryed");
		// Clearing the flag lets the next onCreate run init again; the queue is saved before the
		// receivers registered in init are unregistered.
		mDmServiceStarted = false;
		downloadOperator.saveToFile();
		
		unregisterReceiver(mWifiReceiver);
		unregisterReceiver(mDownloadNfReceiver);
		unregisterReceiver(mCommandReceiver);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		MLog.e(TAG,"OnUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only by start intents and broadcasts.
		return null;
	}

}
