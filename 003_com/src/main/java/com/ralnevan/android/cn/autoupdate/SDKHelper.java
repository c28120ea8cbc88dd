/*
 * Checks a remote endpoint for a newer app build and offers it, either through an optional
 * AlertDialog or through the shared forced-upgrade dialog, then installs an already downloaded APK
 * or starts DownloadService to fetch it. doUpdate() binds DownloadService, and onServiceConnected
 * posts message 1 to mHandler. mHandler calls doRealUpdate(), which runs checkVersionTask unless a
 * download thread is alive and then unbinds. The task fetches and parses the version JSON off the
 * UI thread, and onPostExecute builds the dialog. Progress and completion come back through the
 * receivers registered in the constructor, so destroy() must be called to unregister them.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.CNServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKHelper {
	
	
	
	
	/**
	 * Endpoint used when the server config is in production mode, and in non-production mode for
	 * the TW region; the choice between the two URLs is made in checkVersion().
	 */
	private final String SDK_VERSION_CHECK = GlobalVAR.REGION == Ralnevan.Region.CN ? "https://app-common.cn.example/_chk_app_update" : "https://app-common.tw.example/_chk_app_update"  ;
	
	private final String SDK_VERSION_CHECK_SB = GlobalVAR.REGION == Ralnevan.Region.CN ?"https://app-common.cn.example/_chk_app_update" : "https://app-common.tw.example/_chk_app_update" ;
	
	/**
	 * Hidden directory name under external storage that every download path starts with.
	 */
	private final String SDK_SDCARD_PATH = GlobalVAR.REGION == Ralnevan.Region.CN ? ".ralnevan-cn" :".ralnevan-tw";
	
	private Activity mActivity;
	private static final String TAG = "SDKHelper";
	private DownloadService mService;
	// Whether we are bound to the download service
	boolean mBound = false;
	boolean doUpdate = false;
	Handler mHandler;
	/**
	 * Grows in the constructor to "<dir>/<package>/", for example "<dir>/com.example.game/".
	 * Version folders and APK names are appended after it.
	 */
	private String SAVEPATH = SDK_SDCARD_PATH + "/" ;
	
	private String mAffcode;
	private boolean mStartedFlag;
	
	
	/**
	 * 
	 * @param mActivity the activity that owns this helper
	 */
	public SDKHelper(Activity mActivity,String mAffcode){
		this.mActivity = mActivity;
		this.mAffcode= mAffcode;
		// Appends the package so that apps sharing the same SD card directory keep separate
		// download folders.
		this.SAVEPATH = SAVEPATH + mActivity.getPackageName() + "/";
		MLog.i(TAG, "save path without version :"+ SAVEPATH);
		
		// Both receivers must be set up before any download can report back, because the dialogs
		// and the forced-upgrade state are driven only through these callbacks.
		mDownloadServiceReceiver.setIDownload(mActivity, iDownload);
		ConnectionChangeReceiver.registerNetWorkChangeReceiver(mActivity, mConnectionChangeReceiver);
		mConnectionChangeReceiver.setIWifiConnected(iWifiConnected);
		
		// The handler is created in the constructor, so it binds to the constructing thread's
		// Looper, normally the UI thread; handleMessage therefore runs there.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					if (doUpdate) {
						doRealUpdate();
						doUpdate = false;
					}
				}
				super.handleMessage(msg);
			}

		};
		// Marks the receivers as registered so that destroy() unregisters them only once; a second
		// call would otherwise unregister an unknown receiver.
		mStartedFlag = true;
	}
	
	/**
	 * Must be called when the owning activity goes away. It unbinds the service, closes any open
	 * optional dialog and releases both receivers.
	 */
	public void destroy(){
		unbindUpdateService();
		if(alertdialog !=null && alertdialog.isShowing()){
			alertdialog.dismiss();
		}
		
		if(mStartedFlag){
			mActivity.unregisterReceiver(mDownloadServiceReceiver);
			mActivity.unregisterReceiver(mConnectionChangeReceiver);
		
		}
		mStartedFlag = false;
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to DownloadService, cast the IBinder and get
			// the service instance
			DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			// Checking is deferred through the handler instead of being run here, and the doUpdate
			// flag guards the work, so the check starts only if doUpdate() asked for it.
			mHandler.sendEmptyMessage(1);
		}

		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	private void doRealUpdate() {
		// Skips a new version check while DownloadService's thread is still downloading, so a
		// repeat request cannot start a second download.
		if (mService.downloaderThread != null && mService.downloaderThread.isAlive()) {
			// already download do nothing 
			MLog.i(TAG, "alreadly download do nothing");
		} else {

			checkVersionTask task = new checkVersionTask();
			task.execute();
		}
		// The binding is only needed to inspect the download thread, so it is released at once;
		// the task and later downloads use startService instead.
		unbindUpdateService();
	}

	public void unbindUpdateService() {
		// Unbind from the service
		if (mActivity != null && mConnection != null) {
			if (mBound) {
				mActivity.unbindService(mConnection);
				mBound = false;
			}
		}
	}
	
	
	/**
	 * Returns true only if the versioned APK path exists as a regular file and its MD5 checksum
	 * equals the md5 reported by the server.
	 */
	private boolean checkFileExist(UpdateInfo resultinfo) {
		
		
		String apkName = resultinfo.dl_url.substring(resultinfo.dl_url.lastIndexOf("/"), resultinfo.dl_url.length());
		MLog.d(TAG, "apk name:" + apkName);
		String tmpPath = Environment.getExternalStorageDirectory() + "/" + SAVEPATH + resultinfo.version + apkName  ;
		MLog.i(TAG, "check path with version :"+ tmpPath);
		File file = new File(tmpPath);
		if (file.exists() && file.isFile()) {
			if (resultinfo.md5.equals(MD5.fileCheckSum(tmpPath))) {
				return true;
			}else{
				return false;
			}
	
		} else {
			return false;
		}
	}
	
	public static int newFileSize;
	/**
	 * Reads only the Content-Length header of dl_url. This returns -1 when the server gives no
	 * length and 0 when any exception occurs; the result is stored in the static newFileSize.
	 */
	public int getFileSize(UpdateInfo resultinfo){

		int size = 0;
		try {
			URL url = new URL(resultinfo.dl_url);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5 * 1000);
			connection.setRequestMethod("GET");
			
			size = connection.getContentLength();
		} catch (Exception e) {
		}
		return size;	

	}
	
	/**
	 * Treats the APK as already downloaded when the file on the versioned path has exactly
	 * newfileSize bytes. Because a failed size lookup gives 0 or -1, a real file will not match
	 * then.
	 */
	public boolean isFileExist(UpdateInfo resultinfo,int newfileSize) {
		String apkName = resultinfo.dl_url.substring(resultinfo.dl_url.lastIndexOf("/"), resultinfo.dl_url.length());
		MLog.d(TAG, "apk name:" + apkName);
		String tmpPath = Environment.getExternalStorageDirectory() + "/" + SAVEPATH + resultinfo.version + apkName  ;
		MLog.i(TAG, "check path with version :"+ tmpPath);
		File file = new File(tmpPath);
		if (file.exists() && file.isFile()) {
			if (newfileSize == file.length()) {
				return true;
			}else{
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Entry point for a version check. If the service is already bound it posts the message
	 * directly; otherwise binding is asynchronous and onServiceConnected posts it.
	 */
	public void doUpdate() {
		// check for an update once the service is bound
		doUpdate = true;
		if (mBound) {
			mHandler.sendEmptyMessage(1);
		} else {
			// Bind to DownloadService
			Intent intent = new Intent(mActivity, DownloadService.class);
			boolean connected = mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			MLog.d(TAG, "connected:" + connected);
		}
	}


	/**
	 * check version from server.
	 * @return the parsed update info, or null on failure
	 */
	private UpdateInfo checkVersion(){
		URL url = null;
		HttpURLConnection conn;
		UpdateInfo resultinfo = null;
		try {
			String version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
			String checkUrl ;
			CNServerConfig cnServerConfig = (CNServerConfig) (CNServerConfig.getInstance());
			// Production mode uses SDK_VERSION_CHECK. Other modes use SDK_VERSION_CHECK_SB, except
			// the TW region, which falls back to SDK_VERSION_CHECK. Both query strings carry
			// affcode and the installed versionName.
			if(cnServerConfig.getServerMode() == Ralnevan.ServerMode.PRODUCTION){
				checkUrl = SDK_VERSION_CHECK +"?affcode="+mAffcode+"&version="+version;
			}else{
				checkUrl = SDK_VERSION_CHECK_SB +"?affcode="+mAffcode+"&version="+version;
				if (GlobalVAR.REGION == Ralnevan.Region.TW) {
					checkUrl = SDK_VERSION_CHECK +"?affcode="+mAffcode+"&version="+version;
				}
			}
			MLog.i(TAG, "check url:" + checkUrl);
			url = new URL(checkUrl);
			conn = (HttpURLConnection) url.openConnection();
			// Sends the WebView cookies stored for GlobalVAR.COOKIE_DOMAIN with the request.
			CookieManager cookieManager = CookieManager.getInstance();
			String cookieString = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
			conn.setRequestProperty("Cookie", cookieString);
			InputStream is = conn.getInputStream();
			conn.connect(); 

			// A status of 400 or above leaves resultinfo null, which the task treats as failure.
			if (conn.getResponseCode() >= 400) {
				MLog.e(TAG, "get sdk url：connect failed");
			} else {
				String response = new String(readStream(is), "UTF-8");

				MLog.i(TAG, "return data:" + response);

				resultinfo =getURLFromURL(response);
				//save info to shared preference.
				PreferencesUtils pUtils = new PreferencesUtils(mActivity);
				// Stores the md5 in shared preferences under the download URL as its key.
				pUtils.setCommonString(resultinfo.dl_url,resultinfo.md5);
			}

			conn.disconnect();

			is.close();

		} catch (PackageManager.NameNotFoundException e) {
			resultinfo = null;
			MLog.e(TAG, "can't get version name");
			e.printStackTrace();
		} catch (MalformedURLException e) {
			resultinfo = null;
			e.printStackTrace();
		} catch (IOException e) {
			resultinfo = null;
			e.printStackTrace();
		}catch (JSONException e) {
			resultinfo = null;
			e.printStackTrace();
		}catch (SDKException e) {
			e.printStackTrace();
		}
		return resultinfo;

	}
	

	/**
	 * Network work runs in doInBackground on a worker thread. The dialog is built in onPostExecute
	 * on the UI thread.
	 */
	class checkVersionTask extends AsyncTask<String, Void, UpdateInfo> {

		@Override
		protected UpdateInfo doInBackground(String... url) {
			
			UpdateInfo resultinfo = checkVersion();
			
			// Tries once more when the first response is missing, or when dl_url or version is
			// null or empty. A reply saying no update is needed keeps both empty, so it also
			// triggers this second request.
			if (resultinfo == null || resultinfo.dl_url == null || resultinfo.version == null ||
					resultinfo.dl_url.equals("") || resultinfo.version.equals("")) {
				resultinfo = checkVersion();
			}
			if (resultinfo == null || resultinfo.dl_url == null || resultinfo.version == null ||
					resultinfo.dl_url.equals("") || resultinfo.version.equals("")) {
				// Two failed attempts end the check silently, because onPostExecute returns early
				// on null.
				return null;
			}else{
				
				if (resultinfo.release_note == null || resultinfo.release_note.equals("")) {
					// Fills in a localized default text when the server sends no release note.
					resultinfo.release_note = RalnevanResource.getInstance().getString("mbga_SDKHelper_update");
				}
				if (resultinfo != null && resultinfo.update ==  1) {
					// The size is looked up here, in the background, because isFileExist later
					// compares the file on disk against it from the dialog's click handlers on the
					// UI thread.
					SDKHelper.newFileSize = getFileSize(resultinfo);
				}
				
				return resultinfo;
			}
		}

		// onPostExecute显示结果
		@Override
		protected void onPostExecute(final UpdateInfo resultinfo) {
			
			if(resultinfo == null) 
				return;
			
			if (resultinfo != null && resultinfo.update == 1) {						
				
				
				/**
				 * force update case
				 */
				ForceUpgradeModel.isForced = resultinfo.force_flag == 0?false:true;
				
				// Skips showing a dialog on an activity that is finishing.
				if(!mActivity.isFinishing()){
					if(!ForceUpgradeModel.isForced){
	
						 alertdialog = new AlertDialog.Builder(mActivity).setTitle(RalnevanResource.getInstance().getString("mbga_SDKHelper_title"))
								.setPositiveButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {

										if (isFileExist(resultinfo,newFileSize)) {
											// file already downloaded, install it
											String checkPath = Environment.getExternalStorageDirectory() + "/" + SAVEPATH + resultinfo.version
													+ resultinfo.dl_url.substring(resultinfo.dl_url.lastIndexOf("/"), resultinfo.dl_url.length());
											// When the download is complete, the file is installed
											// through a broadcast that carries the absolute path
											// instead of being downloaded again.
											Intent i = new Intent("com.sydelix.nativesdk.install.sdk");
											i.putExtra("filePath", checkPath);
											mActivity.sendBroadcast(i);
											MLog.i(TAG, "file exist do install");
										} else {
											// The folder passed is relative (SAVEPATH plus
											// version), unlike the absolute path used for the
											// install broadcast.
											doDownload(resultinfo.dl_url, SAVEPATH + resultinfo.version, false);
										}	
										
									}
								}).setNegativeButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"), new DialogInterface.OnClickListener() {

									// Cancel only closes the dialog and leaves no state behind.
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).setMessage(resultinfo.release_note).create();
						alertdialog.show();
					}else{
						
					
						// The forced path reuses a singleton dialog whose progress bar and message
						// the iDownload callbacks update later.
						ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
						updateDialog.setMessage(resultinfo.release_note);
						updateDialog.getModel().setPositiveListener(new ForceUpgradeModel.OnClickListener() {

							@Override
							public void onClick() {
								if (isFileExist(resultinfo,newFileSize)) {
									// file already downloaded, install it
									ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.COMPLETED);
									String checkPath = Environment.getExternalStorageDirectory() + "/" + SAVEPATH + resultinfo.version
											+ resultinfo.dl_url.substring(resultinfo.dl_url.lastIndexOf("/"), resultinfo.dl_url.length());
									Intent i = new Intent("com.sydelix.nativesdk.install.sdk");
									i.putExtra("filePath", checkPath);
									mActivity.sendBroadcast(i);
									MLog.i(TAG, "file exist do install");
								} else {
									// Repeated taps while status is DOWNLOADING start no second
									// download; status is set right after the service is started.
									if (ForceUpgradeModel.getStatus() != ForceUpgradeModel.DownloadStatus.DOWNLOADING) {
										doDownload(resultinfo.dl_url, SAVEPATH + resultinfo.version, false);
										ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
									}
								}
							}
						});
						
						// The dialog is shown only on the activity currently tracked by
						// ActivityStorage, and only if that activity is still alive.
						if (ActivityStorage.getInstance().getCurrent() != null && !ActivityStorage.getInstance().getCurrent().isFinishing()) {
							updateDialog.show();
						}
					}
				}		
			}
		}

	}

	/**
	 * Does nothing when offline or when url is empty. Otherwise DownloadService is started with
	 * the URL, the relative target folder, the notification flag and the full activity class name,
	 * for example "com.example.game.MainActivity".
	 */
	private void doDownload(String url, String path, boolean hidenotification) {
		MLog.i(TAG, "save path with version before download:" + path);

		if (NetworkUtils.isOnline(mActivity)) {
			if (url.equals("")) {
				MLog.e(TAG, "sdkurl is null");
			} else {
				Intent intent = new Intent(mActivity, DownloadService.class);
				intent.putExtra("key_hide_notice", hidenotification);
				intent.putExtra("KeyDownloadURL", url);
				intent.putExtra("KeyDownloadPATH", path);
				String activityName = mActivity.getPackageName() + "." + mActivity.getLocalClassName();
				MLog.d(TAG, "ActivityName:" + activityName);
				MLog.d(TAG, "PackageName:" + mActivity.getPackageName());
				intent.putExtra("ActivityName", activityName);
				mActivity.startService(intent);
			}
		}
	}

	/**
	 * parse update info from a json string
	 * 
	 * @param source   json string
	 * @return a UpdateInfo instance
	 * @throws JSONException
	 */
	private UpdateInfo getURLFromURL(String source) throws JSONException {
		UpdateInfo info = new UpdateInfo();
		// parse json
		JSONObject jsonObject = new JSONObject(source);
		info.update = jsonObject.getInt("update");
		info.force_flag = jsonObject.getInt("force_flag");
		// The update_infor object is read only when update is 1, so other replies keep the empty
		// defaults for note, version, URL and md5.
		if (info.update == 1) {
			JSONObject jsonObj = jsonObject.getJSONObject("update_infor");
			info.release_note = jsonObj.getString("release_note");
			info.version = jsonObj.getString("version");
			info.dl_url = jsonObj.getString("dl_url");
			info.md5 = jsonObj.getString("md5");
			MLog.d(TAG, "download apk url :" + info.dl_url);
		}
		return info;
	}

	/**
	 * UpdateInfor
	 */
	class UpdateInfo {
		/**
		 * Empty-string defaults let callers use equals("") checks without null tests when the
		 * server omits the fields.
		 */
		String release_note = "";
		String version = "";
		String dl_url = "";
		int update = 0;
		int force_flag = 0;
		String md5 = "";
	}

	/**
	 * Reads the stream in 1024-byte chunks until read() returns -1, then closes both the buffer
	 * and the input stream.
	 */
	private byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		out.close();
		in.close();
		return out.toByteArray();
	}
	
	

	DownloadServiceReceiver mDownloadServiceReceiver = new DownloadServiceReceiver();
	ConnectionChangeReceiver mConnectionChangeReceiver = new ConnectionChangeReceiver();
	UpdateInfo updateInfo;
	boolean cancelClick = false;
	
	AlertDialog alertdialog;

	ConnectionChangeReceiver.IWifiConnected iWifiConnected = new  ConnectionChangeReceiver.IWifiConnected() {
		@Override
		public void wifiConnected() {
			//hide download
			if (cancelClick  && updateInfo !=null && updateInfo.update ==  1) {
				if (checkFileExist(updateInfo)) {
					MLog.d(TAG, "wifi conntected file exist do nothing" );
				}else{
					MLog.d(TAG, "wifi connected :do hide download" );
					doDownload(updateInfo.dl_url, SAVEPATH + updateInfo.version, true);
					if (ForceUpgradeModel.isForced) {
						ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
					}
					
				}
				// Clears the stored info so that a later Wi-Fi event does not start the same
				// download again.
				updateInfo = null;
				cancelClick = true;
			} 
		}
	};

	
	
	/**
	 * Receives download progress from DownloadServiceReceiver. Every callback body shown here acts
	 * only when the current update is forced, apart from logging in onDownloadComplete, because
	 * only the forced dialog shows progress.
	 */
	DownloadServiceReceiver.IDownload iDownload = new DownloadServiceReceiver.IDownload() {

		@Override
		public void onUpdateProgressBar(int size, int totalsize) {
			if (ForceUpgradeModel.isForced) {
				ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
				// Progress values are raw amounts against the maximum set in onDownloadStarted,
				// not percentages.
				updateDialog.pb.setProgress(size);
			}
		}
	
		

		@Override
		public void onDownloadCanceled() {
			if (ForceUpgradeModel.isForced) {
				// Resets the status so that the forced dialog's positive button can start a new
				// download.
				ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.NOT_STARTED);
			}
		}

		@Override
		public void onConnectingStarted(String url,String app_name) {
			
		}

		@Override
		public void onEncounteredError(String msg) {
			if (ForceUpgradeModel.isForced) {
				// The dialog's message text is taken from ForceUpgradeModel after the status
				// change.
				ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.ERROR);
				ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
				updateDialog.setMessage(ForceUpgradeModel.getMessage());
			}
		}

		@Override
		public void onDownloadStarted(String url,String app_name, int current, int total) {
			if (ForceUpgradeModel.isForced) {
				ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
				updateDialog.pb.setVisibility(View.VISIBLE);
				// Sets the progress bar's maximum to the total reported by the service before
				// showing the current amount.
				updateDialog.pb.setMax(total);
				updateDialog.pb.setProgress(current);
				ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
				updateDialog.setMessage(ForceUpgradeModel.getMessage());
			}
		}

		@Override
		public void onDownloadComplete(String filepath) {
			MLog.i(TAG, "receive file path:"+filepath);
			if (ForceUpgradeModel.isForced) {
				ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
				updateDialog.OnCompleteDownloading();
			}
		}

	};

}
