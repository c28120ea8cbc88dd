/*
 * Checks a remote endpoint for a newer build of the host app and carries out the upgrade by
 * downloading the APK through DownloadService, broadcasting an install request for an
 * already-saved file, or opening the app's store page. A caller invokes doUpdate, which binds
 * DownloadService; once connected, a handler message runs doRealUpdate, which starts
 * checkVersionTask off the UI thread unless a download thread is already alive. The task fetches
 * and parses the JSON reply into UpdateInfo, and onPostExecute keeps it in info2 and shows either
 * an optional AlertDialog or the forced-upgrade dialog. Receivers registered in the constructor
 * feed download progress and Wi-Fi events into ForceUpgradeModel and ForceUpgradeDialog, and
 * destroy must be called to unregister them.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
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
	 * Chosen once per instance from the region: the CN region gets the CN host and every other
	 * region gets the TW host.
	 */
	private final String SDK_VERSION_CHECK = GlobalVAR.REGION == Ralnevan.Region.CN ? "https://app-common.cn-update.example/_chk_app_update"
			: "https://app-common.tw-update.example/_chk_app_update";
	/**
	 * Used by checkVersion only when the server mode is not PRODUCTION and the region is not TW.
	 */
	private final String SDK_VERSION_CHECK_SB = "https://app-common.sandbox-update.example/_chk_app_update";
	/**
	 * Folder under external storage that holds downloads, one per region; the leading dot keeps it
	 * hidden in most file browsers.
	 */
	private final String SDK_SDCARD_PATH = GlobalVAR.REGION == Ralnevan.Region.CN ? ".ralnevan-cn"
			: ".ralnevan-tw";
	/**
	 * Store links are completed with the package name; the market scheme is tried first and the
	 * web URL is the fallback when no activity handles it.
	 */
	private final String GOOGLE_PLAY_MARKET_SCHEMA = "market://details?id=";
	private final String GOOGLE_PLAY_WEB_SCHEMA = "http://play.google.com/store/apps/details?id=";

	private Activity mActivity;

	private static final String TAG = "SDKHelper";

	/**
	 * Assigned in onServiceConnected and read by doRealUpdate, which only runs after the service
	 * is bound.
	 */
	private DownloadService mService;
	boolean mBound = false;
	/**
	 * Marks a pending update request; the handler runs a check only while it is true and then
	 * clears it, so a second message 1 does not start another check.
	 */
	boolean doUpdate = false;
	Handler mHandler;

	/**
	 * Relative to external storage; the constructor appends the package name, e.g. ".ralnevan-cn/"
	 * becomes ".ralnevan-cn/com.example.game/", and the version and file name are added when a
	 * path is built.
	 */
	private String SAVEPATH = SDK_SDCARD_PATH + "/";

	/**
	 * cancelClick and updateInfo are read and reset only in wifiConnected; a hidden download there
	 * needs cancelClick true and updateInfo holding update == 1.
	 */
	boolean cancelClick = false;
	UpdateInfo updateInfo;

	private String mAffcode;
	/**
	 * Set at the end of the constructor and cleared by destroy, so a second destroy call does not
	 * unregister the receivers again.
	 */
	private boolean mStartedFlag;

	public SDKHelper(Activity activity, String affcode) {

	    this.mActivity = activity;
	    mAffcode = affcode;

	    SAVEPATH += activity.getPackageName() + "/";
        MLog.i(TAG, "save path without version :" + SAVEPATH);

	    /**
	     * register
	     */
	    mDownloadServiceReceiver.setIDownload(mActivity, iDownload);
	    // destroy unregisters both mDownloadServiceReceiver and this connectivity receiver while
	    // mStartedFlag is true.
	    ConnectionChangeReceiver.registerNetWorkChangeReceiver(mActivity,
	            mConnectionChangeReceiver);
	    mConnectionChangeReceiver.setIWifiConnected(iWifiConnected);

	    // Created on the constructing thread, so handleMessage, and with it doRealUpdate and the
	    // task launch, run on that thread's looper.
	    mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            // message 1: the download service is bound, run a pending update check
	            if (msg.what == 1 && doUpdate) {
	                doRealUpdate();
	                doUpdate = false;
	            }
	            super.handleMessage(msg);
	        }
	    };
	    mStartedFlag = true;
	}

	/**
	 * Unbinds first, then dismisses a showing dialog so it is not left attached to a closing
	 * activity, then unregisters the receivers.
	 */
	public void destroy() {
		unbindUpdateService();
		if (null != alertdialog && alertdialog.isShowing()) {
			alertdialog.dismiss();
		}
		if (mStartedFlag) {
			mActivity.unregisterReceiver(mDownloadServiceReceiver);
			mActivity.unregisterReceiver(mConnectionChangeReceiver);
		}
		mStartedFlag = false;
	}

	/**
	 * Binding is asynchronous: the callback records the binder's service and posts message 1 so
	 * the pending check runs through the handler.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			mHandler.sendEmptyMessage(1);
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; mService keeps its last reference.
			mBound = false;
		}
	};

	/**
	 * Skips the check while a previous download thread is alive, so a second request does not
	 * start a duplicate download. The binding is released right away; the check does not use
	 * mService, and doDownload starts the service with startService.
	 */
	private void doRealUpdate() {
		if (mService.downloaderThread != null
				&& mService.downloaderThread.isAlive()) {
			MLog.i(TAG, "alreadly download do nothing");
		} else {
			checkVersionTask task = new checkVersionTask();
			task.execute("");
		}
		unbindUpdateService();
	}

	/**
	 * Guarded by mBound so unbindService is never called for a connection that is not bound.
	 */
	public void unbindUpdateService() {
		if (mActivity != null && mConnection != null && mBound) {
			mActivity.unbindService(mConnection);
			mBound = false;
		}
	}

	/**
	 * Kept as a field so destroy can dismiss it.
	 */
	AlertDialog alertdialog;
    /**
     * Content length of the remote APK, set in doInBackground for update == 1 and compared with
     * the saved file's length in isFileExist before installing.
     */
    public static int newFileSize;

	/**
	 * Returns UpdateInfo for onPostExecute, or null when no usable reply arrives after one retry.
	 */
	class checkVersionTask extends AsyncTask<String, Void, UpdateInfo> {
		@Override
		protected UpdateInfo doInBackground(String... params) {
              UpdateInfo info = checkVersion();

              // No update available: returned at once, and onPostExecute ignores it because update
              // is not 1.
              if (info != null && info.update == 0) {
		          return info;
              } else if (info != null && info.market_flag == 2) { // market download
                  if (info.release_note == null || info.release_note.equals("")) {
                      info.release_note = RalnevanResource.getInstance().getString("mbga_SDKHelper_update");
                  }
                  return info;
              }


			// A failed request (null) or a reply missing dl_url or version is fetched exactly once
			// more.
			if (info == null || info.dl_url == null || info.version == null
					|| info.dl_url.equals("") || info.version.equals("")) {
				// check one more time
				info = checkVersion();
			}

          if ( info == null || info.dl_url == null || info.version == null
                  || info.dl_url.equals("") || info.version.equals("")) {
              return null;
          }   else {
              if (info.release_note == null || info.release_note.equals("")) {
                  info.release_note = RalnevanResource.getInstance().getString("mbga_SDKHelper_update");
              }
              // The size is fetched only for update == 1; a failed or unknown length leaves 0 or
              // -1.
              if (null != info && info.update == 1) {
                  newFileSize = getFileSize(info);
              }
          }

			return info;
		}

		@Override
		protected void onPostExecute(UpdateInfo info) {
               // Saved in a field because the dialog listeners read it after this method returns.
               info2 = info;
			if (null != info2 && info2.update == 1) {
				// Any non-zero force_flag makes the upgrade forced; the flag is static and also
				// steers the download callbacks below.
				ForceUpgradeModel.isForced = info2.force_flag == 0 ? false : true;
				// No dialog is built for a finishing activity.
				if (!mActivity.isFinishing()) {
					if(!ForceUpgradeModel.isForced){
						alertdialog = new AlertDialog.Builder(mActivity)
						.setTitle(
								RalnevanResource.getInstance()
										.getString("mbga_SDKHelper_title"))
						.setPositiveButton(
								RalnevanResource.getInstance().getString(
										"mbga_CNPlatform_Dialog_yes"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
                                        if (info2.market_flag == 2) {
                                            try {
                                                mActivity.startActivity(new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(GOOGLE_PLAY_MARKET_SCHEMA
                                                                + mActivity
                                                                .getPackageName())));
                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                mActivity.startActivity(new Intent(
                                                        Intent.ACTION_VIEW, Uri
                                                        .parse(GOOGLE_PLAY_WEB_SCHEMA
                                                                + mActivity
                                                                .getPackageName())));
                                            }
                                        } else if (isFileExist(info2, newFileSize)) {

                                            // Same path isFileExist checked: with dl_url
                                            // ".../files/app.apk" and version "1.2" it becomes
                                            // "<external>/.ralnevan-cn/com.example.game/1.2/app.apk",
                                            // since the substring keeps the leading slash.
                                            String filePath = Environment
                                                    .getExternalStorageDirectory()
                                                    + "/"
                                                    + SAVEPATH
                                                    + info2.version
                                                    + info2.dl_url.substring(info2.dl_url
                                                    .lastIndexOf("/"),
                                                    info2.dl_url.length());

                                            // The saved file is handed to whatever receiver
                                            // handles this install action instead of being
                                            // downloaded again.
                                            Intent intentDownComplete = new Intent(
                                                    "com.sydelix.nativesdk.install.sdk");
                                            intentDownComplete.putExtra("filePath",
                                                    filePath);
                                            mActivity
                                                    .sendBroadcast(intentDownComplete);

                                            MLog.i("SDKHelper", "file exist do install");
                                        } else {

                                            // isHide is false, so the download service gets
                                            // key_hide_notice false for a user-started download.
                                            doDownload(
                                                    info2.dl_url,
                                                    SAVEPATH + info2.version,
                                                    false);
                                        }
									}
								})
						.setNegativeButton(
								RalnevanResource.getInstance().getString(
										"mbga_CNPlatform_Dialog_cancel"),
								new DialogInterface.OnClickListener() {

									// Cancel does nothing beyond the dialog's own dismissal.
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								})
						.setMessage(info2.release_note).create();
						alertdialog.show();
					}else{
						popupForceUpgradeDialog();
					}
				}
			}
		}
	}

	private UpdateInfo info2 = null;

	/**
	 * Shows the shared non-cancelable dialog for a forced upgrade; its positive button follows the
	 * same three routes as the optional dialog and also records the download state in
	 * ForceUpgradeModel.
	 */
	private void popupForceUpgradeDialog(){
		ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
		updateDialog.setMessage(info2.release_note);
		updateDialog.setCancelable(false);
		updateDialog.getModel().setPositiveListener(new ForceUpgradeModel.OnClickListener() {
			@Override
			public void onClick() {
                if (info2.market_flag == 2) {
                    // Records that the user was sent to the store.
                    ForceUpgradeModel.isRedirectGooglePlay = true;
                    try {
                        mActivity.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(GOOGLE_PLAY_MARKET_SCHEMA
                                        + mActivity
                                        .getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        mActivity.startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri
                                .parse(GOOGLE_PLAY_WEB_SCHEMA
                                        + mActivity
                                        .getPackageName())));
                    }
                } else if (isFileExist(info2, newFileSize)) {
                    // Marked complete before the install broadcast because no download will run.
                    ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.COMPLETED);

                    String filePath = Environment
                            .getExternalStorageDirectory()
                            + "/"
                            + SAVEPATH
                            + info2.version
                            + info2.dl_url.substring(info2.dl_url
                            .lastIndexOf("/"),
                            info2.dl_url.length());

                    Intent intentDownComplete = new Intent(
                            "com.sydelix.nativesdk.install.sdk");
                    intentDownComplete.putExtra("filePath",
                            filePath);
                    mActivity
                            .sendBroadcast(intentDownComplete);

                    MLog.i("SDKHelper", "file exist do install");
                } else {
                    // A press while a download is already running does not start a second one.
                    if(ForceUpgradeModel.getStatus() != ForceUpgradeModel.DownloadStatus.DOWNLOADING){
                        doDownload(info2.dl_url, SAVEPATH + info2.version, false);
                        // doDownload starts nothing offline: the press then ends as a failed download
                        ForceUpgradeModel.setStatus(NetworkUtils.isOnline(mActivity)
                                ? ForceUpgradeModel.DownloadStatus.DOWNLOADING : ForceUpgradeModel.DownloadStatus.ERROR);
                    }
                }
			}
		});
		// Shown only when a current activity exists and is not finishing.
		if(ActivityStorage.getInstance().getCurrent() != null && !ActivityStorage.getInstance().getCurrent().isFinishing())
			 updateDialog.show();
	}

	/**
	 * Same path as isFileExist, but the saved file counts only when its MD5 checksum equals the
	 * md5 from the reply.
	 */
	private boolean checkFileExist(UpdateInfo info) {
		String apkName = info.dl_url.substring(info.dl_url.lastIndexOf("/"), info.dl_url.length());
		MLog.d(TAG, "apk name:" + apkName);

		String tmpPath = Environment.getExternalStorageDirectory() + "/"
				+ SAVEPATH + info.version + apkName;
		MLog.i(TAG, "check path with version :" + tmpPath);

		File file = new File(tmpPath);
		if (file.exists() && file.isFile()) {

			if (info.md5.equals(MD5.fileCheckSum(tmpPath))) {

				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 *
	 * @param info
	 * @return content length of the download, 0 on error
	 */
	public int getFileSize(UpdateInfo info) {
		// getContentLength sends the request and reads the header; it gives -1 when the length is
		// unknown, and any exception gives 0. The connect timeout is 30 s.
		int fileSize = 0;
		try {

			URL url = new URL(info.dl_url);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setRequestMethod("GET");

			fileSize = conn.getContentLength();


		} catch (Exception e) {
			return fileSize;
		}

		return fileSize;
	}

	/**
	 * Matches by size only: true when the file at SAVEPATH + version + APK name exists and its
	 * length equals fileSize. A 0 from a failed getFileSize matches only an empty file, and -1
	 * matches none.
	 */
	public boolean isFileExist(UpdateInfo info,int fileSize) {
		String apkName = info.dl_url.substring(info.dl_url.lastIndexOf("/"), info.dl_url.length());
		MLog.d(TAG, "apk name:" + apkName);

		String tmpPath = Environment.getExternalStorageDirectory() + "/"
				+ SAVEPATH + info.version + apkName;
		MLog.i(TAG, "check path with version :" + tmpPath);

		File file = new File(tmpPath);
		if (file.exists() && file.isFile()) {

			if (fileSize == file.length()) {

				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Public entry point. When already bound it posts message 1 directly; otherwise the bind below
	 * leads to onServiceConnected, which posts it.
	 */
	public void doUpdate() {
		doUpdate = true;
		if (mBound) {
			mHandler.sendEmptyMessage(1);
		} else {

			Intent service_intent = new Intent(mActivity, DownloadService.class);
			// bindService only starts the binding; its result is logged and not otherwise used.
			boolean connected = mActivity.bindService(service_intent,
					mConnection, Context.BIND_AUTO_CREATE);
			MLog.d(TAG, "connected:" + connected);

		}
	}

	/**
	 * Sends the installed versionName and affcode to the check endpoint and returns the parsed
	 * reply, or null on a lookup, URL, I/O or JSON error.
	 */
	private UpdateInfo checkVersion() {
		UpdateInfo info = null;

		try {

			String version = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), 0).versionName;

			String urlf = null;
			CNServerConfig cnServerConfig = (CNServerConfig) CNServerConfig.getInstance();
			if (cnServerConfig.getServerMode() == Ralnevan.ServerMode.PRODUCTION) {
				urlf = SDK_VERSION_CHECK + "?" + "affcode=" + mAffcode + "&"
						+ "version=" + version;
			} else {
				urlf = SDK_VERSION_CHECK_SB + "?" + "affcode=" + mAffcode + "&"
						+ "version=" + version;
				// In the TW region the production endpoint is used even outside production mode.
				if (GlobalVAR.REGION == Ralnevan.Region.TW) {
					urlf = SDK_VERSION_CHECK + "?" + "affcode=" + mAffcode + "&"
							+ "version=" + version;
				}
			}
			MLog.i(TAG, "check url:" + urlf);
			URL url = new URL(urlf);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// add Cookie to request
			CookieManager cookieManager = CookieManager.getInstance();
			// The cookie stored for GlobalVAR.COOKIE_DOMAIN in the WebView cookie store is sent
			// with the check request.
			String cookieString = cookieManager
					.getCookie(GlobalVAR.COOKIE_DOMAIN);
			conn.setRequestProperty("Cookie", cookieString);

			// getInputStream already performs the request; the connect call after it has no
			// further effect on a connected HttpURLConnection.
			InputStream is = conn.getInputStream();

			conn.connect();



			if (conn.getResponseCode() >= 400) {
				MLog.e(TAG, "get sdk url：connect failed");
			} else {
				String uuu = new String(readStream(is), "UTF-8");
				MLog.i(TAG, "return data:" + uuu);
				info = getURLFromURL(uuu);
				PreferencesUtils pUtils = new PreferencesUtils(mActivity);
				// Stores the reply's md5 in preferences keyed by the download URL.
				pUtils.setCommonString(info.dl_url, info.md5);
			}

			conn.disconnect();
			is.close();


		} catch (PackageManager.NameNotFoundException e) {
			info = null;
			MLog.e(TAG, "can't get version name");
			e.printStackTrace();
		} catch (MalformedURLException e) {
			info = null;
			e.printStackTrace();
		} catch (IOException e) {
			info = null;
			e.printStackTrace();
		} catch (JSONException e) {
			info = null;
			e.printStackTrace();
        } catch (SDKException e) {
            // Unlike the other handlers, this one leaves info as it was.
            e.printStackTrace();
        }
		return info;
	}

	/**
	 * Starts DownloadService with the URL, the relative save path and the hide flag; nothing
	 * happens offline, and an empty URL is only logged.
	 */
	private void doDownload(String url, String savePath, boolean isHide) {
		MLog.i(TAG, "save path with version before download:" + savePath);

		if (NetworkUtils.isOnline(mActivity)) {
			if (url.equals("")) {
				MLog.e(TAG, "sdkurl is null");
			} else {
				Intent downloadIntent = new Intent(mActivity, DownloadService.class);
				downloadIntent.putExtra("key_hide_notice", isHide);
				downloadIntent.putExtra("KeyDownloadURL", url);
				downloadIntent.putExtra("KeyDownloadPATH", savePath);

				// ActivityName is the package name joined to the activity's local class name with
				// a dot, e.g. "com.example.game.MainActivity".
				String str = new StringBuilder(mActivity.getPackageName())
						.append(".").append(mActivity.getLocalClassName())
						.toString();
                MLog.d(TAG, "ActivityName:" + str);
                MLog.d(TAG, "PackageName:" + mActivity.getPackageName());
                downloadIntent.putExtra("ActivityName", str);
				mActivity.startService(downloadIntent);
			}
		}
	}

	/**
	 * update and force_flag are required and a missing key throws JSONException; update_infor is
	 * read only when update is 1, and a missing market_flag keeps the default 1.
	 */
	private UpdateInfo getURLFromURL(String source) throws JSONException {
		UpdateInfo info = new UpdateInfo();
		JSONObject jsonObject = new JSONObject(source);
		info.update = jsonObject.getInt("update");
		info.force_flag = jsonObject.getInt("force_flag");
		if (info.update == 1) {
			JSONObject jsonObj = jsonObject.getJSONObject("update_infor");
			info.release_note = jsonObj.getString("release_note");
			info.version = jsonObj.getString("version");
			info.dl_url = jsonObj.getString("dl_url");
			info.md5 = jsonObj.getString("md5");
            if (jsonObj.has("market_flag")) {
                info.market_flag = jsonObj.getInt("market_flag");
            }
            MLog.d(TAG, "download apk url :" + info.dl_url);
		}

		return info;
	}

	/**
	 * Defaults describe "no update": empty strings, update 0, not forced, market_flag 1, the
	 * direct-download route.
	 */
	class UpdateInfo {
		String release_note = "";
		String version = "";
		String dl_url = "";
		int update = 0;
		int force_flag = 0;
        int market_flag = 1;
		String md5 = "";
	}

	/**
	 * Copies the stream to memory in 1024-byte reads until end of stream, then closes both
	 * streams, so callers must not reuse the input.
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

	/**
	 * On Wi-Fi, starts a hidden download if the pending update is not already saved with a
	 * matching MD5; updateInfo is then cleared so the same event does not fire twice.
	 */
	ConnectionChangeReceiver.IWifiConnected iWifiConnected = new ConnectionChangeReceiver.IWifiConnected() {

		@Override
		public void wifiConnected() {
			if (cancelClick && updateInfo != null
					&& updateInfo.update == 1) {

				if (checkFileExist(updateInfo)) {

					MLog.d(TAG, "wifi conntected file exist do nothing");
				} else {

					MLog.d(TAG, "wifi connected :do hide download");

					doDownload(updateInfo.dl_url, SAVEPATH + updateInfo.version, true);
					if(ForceUpgradeModel.isForced)
						ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
				}
				updateInfo = null;
				cancelClick = true;
			}
		}
	};

	/**
	 * Download callbacks change the UI only in forced mode; in optional mode every callback except
	 * onDownloadComplete's log line does nothing.
	 */
	DownloadServiceReceiver.IDownload iDownload = new DownloadServiceReceiver.IDownload() {

		@Override
		public void onUpdateProgressBar(int start, int download) {
			if(ForceUpgradeModel.isForced){
				ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
				// The progress bar takes the first argument; the second is not used.
				updateDialog.pb.setProgress(start);
			}
		}

		@Override
		public void onEncounteredError(String error) {
			if(ForceUpgradeModel.isForced){
				ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.ERROR);
				ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
				updateDialog.setMessage(ForceUpgradeModel.getMessage());
			}
		}

		@Override
		public void onDownloadStarted(String changeStr, String tag,
				int currentSize, int fileSize) {
			if(ForceUpgradeModel.isForced){
				ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
				updateDialog.pb.setVisibility(View.VISIBLE);
				// The bar's maximum is the total file size, so later progress values are in the
				// same units.
				updateDialog.pb.setMax(fileSize);
				updateDialog.pb.setProgress(currentSize);
				ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
				updateDialog.setMessage(ForceUpgradeModel.getMessage());
			}
		}

		@Override
		public void onConnectingStarted(String contentText, String tag) {

		}

		@Override
		public void onDownloadComplete(String path) {
            MLog.i(TAG, "receive file path:" + path);
			if(ForceUpgradeModel.isForced){
				// The singleton dialog handles completion itself.
				ForceUpgradeDialog.getInstance().OnCompleteDownloading();
			}
		}

		@Override
		public void onDownloadCanceled() {

			if(ForceUpgradeModel.isForced){
				// A canceled forced download returns to NOT_STARTED, so the positive button's
				// status guard lets the next press start a new download.
				ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.NOT_STARTED);
			}
		}
	};
}
