/*
 * Holds one download task's stored fields and downloads it on a new thread, resuming a partial
 * .tmp file with an HTTP Range request. start and pause set the volatile paused flag and push
 * their status through uploadDownloadInfo, which updates the stored task with the same url. While
 * running, the worker pushes progress the same way each time the percentage changes, and it stops
 * if the stored task is gone. On completion, finish renames the file to its apk name, reads its
 * package info and posts MSG_REFRESH_DOWNLOAD to DmService's handler.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Message;
import android.webkit.CookieManager;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One download task of the download manager: the fields DmDataOperator stores, and the worker
 * thread that downloads the apk into "<region apk dir><file name>.tmp", renamed when complete.
 */
public class DownloadInfo {
	private static final String TAG = "DownloadInfo";
	private static final int DOWNLOAD_BUFFER_SIZE = 4096;
	private static final String TMP_SUFFIX = ".tmp";

	/**
	 * Application context set by initialize. setUrl, the DmDataOperator lookup and the AppManager
	 * lookup all need it, so initialize must run first.
	 */
	private static Context mContext;

	private int appId;
	private String appName = "";
	private String iconUrl = "";
	private String url = "";
	private int status;
	private int completeSize;
	private int length;
	private int percentage;
	private String percentageText;
	private String filePath = "";
	private String fileName = "";
	private String location = "";
	private String packageName = "";
	private int versionCode;
	private String versionName = "";
	private String description = "";

	// set by pause(), read by the worker thread
	private volatile boolean paused = false;

	public static void initialize(Context context) {
		// Keeps the application context rather than the given context, so this static field never
		// holds an activity.
		mContext = context.getApplicationContext();
	}

	public DownloadInfo() {
	}

	public DownloadInfo(int appId, String appName, String iconUrl, String url, int status) {
		this.appId = appId;
		this.appName = appName;
		this.iconUrl = iconUrl;
		this.status = status;
		// setUrl runs last because it derives fileName, location and filePath. If initialize has
		// not run yet, they stay empty.
		setUrl(url);
	}

	/**
	 * Starts the worker thread.
	 * @return false when the network settings don't allow downloading now; the task keeps waiting
	 */
	public boolean start() {
		if (!DmService.isNetworkConnected()) {
			return false;
		}
		// Clears an earlier pause before the thread starts; otherwise the read loop would end at
		// once.
		paused = false;
		setStatus(DmService.DOWNLOADING);
		setDescription("");
		uploadDownloadInfo();
		new Thread() {
			@Override
			public void run() {
				download();
			}
		}.start();
		return true;
	}

	public void pause() {
		// The worker checks this flag before each read, so it stops after at most one more buffer
		// and keeps the .tmp file for resuming.
		paused = true;
		setStatus(DmService.PAUSE);
		uploadDownloadInfo();
	}

	/**
	 * Writes this task's fields into the stored task of the same url.
	 * @return 0 when the task is no longer stored
	 */
	public int uploadDownloadInfo() {
		return DmDataOperator.getInstance(mContext).updateDownload(this);
	}

	/**
	 * Reports the task to the server: path is one of the "/_downloadmanager_*?" statistics paths.
	 */
	public void sendStatisticsInfo(String path, DownloadInfo di) {
		// The path must end with '?' because no separator is added. Example: "/p?" for app 12
		// gives API_SERVER + "/p?app_id=12&gid=" + gameId + "&uid=" + userid. The ids come from
		// di, not from this task.
		String statUrl = GlobalVAR.API_SERVER + path + "app_id=" + di.getAppId() + "&gid="
				+ GlobalVAR.gameId + "&uid=" + GlobalVAR.userid;
		HttpConfig config = new HttpConfig(statUrl, HttpConfig.NetMethod.ASYNC, HttpConfig.HttpMethod.GET,
				HttpConfig.ResponseMethod.RP_STRING);
		String cookie = CookieManager.getInstance().getCookie(GlobalVAR.COOKIE_DOMAIN);
		config.addCookie(HttpConfig.CookieMethod.COOKIE_STRING, null, cookie);
		new HttpUtils().startAsync(config, null);
	}

	private void download() {
		HttpURLConnection conn = null;
		InputStream inStream = null;
		RandomAccessFile out = null;
		boolean connected = false;
		try {
			File file = new File(filePath);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			// The bytes already in the .tmp file set the resume offset. For example, 1000000 bytes
			// on disk sends RANGE bytes=1000000-.
			long startPos = file.exists() ? file.length() : 0;

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (startPos > 0) {
				conn.setRequestProperty("RANGE", "bytes=" + startPos + "-");
			}
			int code = conn.getResponseCode();
			// Because connected is still false here, this error leads to INIT_FAILED.
			if (code >= 400) {
				throw new IOException("response code " + code);
			}
			// Any success code other than 206 means the server sent the whole file, so writing
			// restarts at offset 0.
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				startPos = 0;
			}
			inStream = conn.getInputStream();
			out = new RandomAccessFile(file, "rw");
			// Cuts the file to the resume point, which drops any stale tail; when restarting at 0,
			// it empties the file.
			out.setLength(startPos);
			out.seek(startPos);
			// From here on, an IOException means the transfer broke rather than the connection, so
			// the task gets FAILED instead of INIT_FAILED.
			connected = true;

			completeSize = (int) startPos;
			// getContentLength counts only the bytes still to come, so the offset is added:
			// 1000000 resumed plus 3000000 sent gives 4000000.
			length = (int) startPos + conn.getContentLength();
			byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
			int count;
			while (!paused && (count = inStream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				completeSize += count;
				// The product is computed as a long because completeSize * 100 overflows int above
				// about 21 MB. Example: 1500000 of 4000000 gives 37.
				int newPercentage = length > 0 ? (int) (completeSize * 100L / length) : 0;
				// Progress is stored only when the whole percentage changes, about one database
				// write per percent instead of one per 4 KB buffer.
				if (newPercentage != percentage) {
					setPercentage(newPercentage);
					// 0 updated rows means the task was deleted from storage, so the worker quits;
					// the finally block still closes the streams.
					if (uploadDownloadInfo() == 0) {
						MLog.i(TAG, "task removed: " + url);
						return;
					}
				}
			}
			// The file is closed here so its data is complete before finish renames it. Setting
			// out to null keeps the finally block from closing it a second time.
			out.close();
			out = null;
			// A paused task keeps its .tmp file and the PAUSE status set by pause(); the next
			// start resumes from the file's length.
			if (paused) {
				MLog.i(TAG, "paused at " + completeSize + ": " + url);
				return;
			}
			finish(file);
		} catch (IOException e) {
			MLog.e(TAG, "download failed: " + url + " " + e.toString());
			// Errors before the stream opened give INIT_FAILED, a message and MSG_CONNECT_FAILED
			// to DmService. Errors during the transfer give FAILED.
			if (connected) {
				setStatus(DmService.FAILED);
			} else {
				setStatus(DmService.INIT_FAILED);
				setDescription(RalnevanResource.getInstance().getString("mbga_DownloadInfo_connect_failed"));
				DmService.mHandler.sendEmptyMessage(DmService.MSG_CONNECT_FAILED);
			}
			uploadDownloadInfo();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				MLog.e(TAG, "Close failed!");
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void finish(File tmpFile) {
		File apk = new File(location + fileName);
		// Renames <name>.tmp to <name> in the same folder. A failed rename is only logged.
		if (!tmpFile.renameTo(apk)) {
			MLog.e(TAG, "rename failed: " + tmpFile);
		}
		filePath = apk.getAbsolutePath();
		PackageInfo pi = AppManager.getInstance(mContext).getApkPackageInfo(filePath);
		if (pi != null) {
			packageName = pi.packageName;
			versionCode = pi.versionCode;
			versionName = pi.versionName;
		}
		// Sets 100 even when the last loop step stored less, for example when the length was
		// unknown.
		setPercentage(100);
		setStatus(DmService.FINISH);
		uploadDownloadInfo();

		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putInt("status", DmService.FINISH);
		// The bundle carries the url and FINISH so the handler can tell which task to refresh.
		DmService.mHandler.sendMessage(Message.obtain(DmService.mHandler, DmService.MSG_REFRESH_DOWNLOAD, bundle));
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Also sets the file name, region folder and temporary file path of the download.
	 */
	public void setUrl(String url) {
		this.url = url;
		if (url == null || mContext == null) {
			return;
		}
		// The last path segment names the file, so ".../a/game.apk" gives game.apk. A url ending
		// in '/' falls back to file.apk.
		fileName = url.substring(url.lastIndexOf('/') + 1);
		if (fileName.equals("")) {
			fileName = "file.apk";
		}
		Ralnevan.Region region = new PreferencesUtils(mContext).getRegion(mContext);
		// The TW region keeps apks in APK_DIR_TW; every other region uses APK_DIR_CN.
		location = FileUtils.getInstance(mContext).getPath(region == Ralnevan.Region.TW
				? RalnevanSettings.APK_DIR_TW : RalnevanSettings.APK_DIR_CN);
		// The download is written under the .tmp name until finish renames it, so a partial file
		// never has the final apk name.
		filePath = location + fileName + TMP_SUFFIX;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	public void setCompleteSize(int completeSize) {
		this.completeSize = completeSize;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public void setPercentageText(String percentageText) {
		this.percentageText = percentageText;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
