/*
 * Turns an image URL into a local file path. getImage works on a new thread: it first checks the
 * url-to-path map through getLocalPath, then merges concurrent requests for the same URL, and only
 * then downloads through the pluggable HttpDownloader. requestList holds URLs with a download in
 * flight and syncList holds callbacks waiting on them; listLock guards both. A successful body is
 * written to a randomly named file under cacheDir and recorded in the cache manager. Then the
 * first caller and every waiter for that URL receive the same path or the same failure.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.ralnevan.android.utils.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageLoader implements ImageLoaderInterface {

	private static ImageLoader imageLoader;
	private List<RequestEntry> syncList = new ArrayList<RequestEntry>();
	private List<String> requestList = new ArrayList<String>();
	private byte[] listLock = new byte[0];
	private static final String TAG = "ImageLoader";

	/**
	 * One shared instance is built from the application context, so all callers share the same
	 * request lists, cache map and downloader.
	 */
	public static ImageLoader getInstance(Context context) {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(context.getApplicationContext());
		}
		return imageLoader;
	}

	private String cacheDir;
	private CacheManagerInterface cacheManager;
	private HttpDownloader httpDownloader;

	/**
	 * External storage picks the image folder under the FileUtils root, which also creates the
	 * FileUtils instance and sets its static context; otherwise images go under the app's files
	 * directory.
	 */
	ImageLoader(Context context) {
		String sdCardExist = Environment.getExternalStorageState();
		if (sdCardExist.equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = FileUtils.getInstance(context).getPath(
					RalnevanSettings.IMAGE_DIR);
		} else {
			cacheDir = context.getFilesDir() + "/ralnevan/images/";
		}
		cacheManager = new DefaultCacheManager(context);
		httpDownloader = new DefaultHttpLoader();
	}

	@Override
	public void getImage(final String url, final DownloadCallback callback) {
		// A callback is required: with a null callback the call returns without doing anything,
		// and an empty or null URL is reported as code 0.
		if (callback == null || url == null || "".equals(url)) {
			if (callback != null) {
				callback.onFailed(0, "\u56fe\u7247url\u4e3a\u7a7a\uff01");
			}
			return;
		}
		// All lookups and waits run off the caller's thread, so callbacks arrive on a background
		// thread.
		new Thread() {
			public void run() {
				String filePath = getLocalPath(url);
				if (filePath != null) {
					callback.onSuccess(filePath);
					return;
				}
				// True means another thread is already downloading this URL; this callback is
				// queued and is answered when that download finishes.
				if (checkSync(url, callback)) {
					return;
				}
				doRequest(callback, url);
			}
		}.start();
	}

	@Override
	public String getLocalPath(String url) {
		String filePath = cacheManager.getPath(url);
		if (filePath == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(filePath, options);
			if (options.outHeight == 0) {
				MLog.e(ImageLoader.class.getSimpleName(), "\u6587\u4ef6\u9ad8\u5ea6\u4e3a0!");
				throw new RuntimeException("\u6587\u4ef6\u9ad8\u5ea6\u4e3a0!");
			}

			// 图片高度过大时只记录警告
			if (options.outHeight >= 200) {
				MLog.w(ImageLoader.class.getSimpleName(),
						"\u6587\u4ef6\u9ad8\u5ea6\u5927\u4e8e200\u3002 " + filePath + ",  h: "
								+ options.outHeight);
			}
		} catch (Exception e) {
			MLog.e(ImageLoader.class.getSimpleName(), "getLocalPath  "
					+ e.toString());
			cacheManager.delete(url);
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			MLog.e(ImageLoader.class.getSimpleName(), "\u5220\u9664\u574f\u6587\u4ef6\u53ca\u7eaa\u5f55\u3002");
			return null;
		}
		return filePath;
	}

	/**
	 * Decodes a downscaled bitmap from disk. A file that fails to decode is deleted and null is
	 * returned, but no cache map entry is touched here.
	 */
	public Bitmap getLocalImage(String imagePath) {
		File file = new File(imagePath);
		if (!file.exists()) {
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		try {
			BitmapFactory.decodeFile(imagePath, options);
			if (options.outHeight == 0) {
				MLog.e(ImageLoader.class.getSimpleName(), "\u56fe\u7247\u9ad8\u5ea6\u4e3a0!");
				throw new RuntimeException("\u56fe\u7247\u9ad8\u5ea6\u4e3a0!");
			}

			// The scale factor comes from the height in steps of 200: 650 gives 3, while 150 gives
			// 0, which becomes 1 (full size).
			int inSampleSize = (int) (options.outHeight / 200.0F);
			if (inSampleSize <= 0) {
				inSampleSize = 1;
			}
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			// The stream opened here is closed once decoding finishes.
			FileInputStream fis = new FileInputStream(file);
			try {
				return BitmapFactory.decodeStream(fis, null, options);
			} finally {
				try {
					fis.close();
				} catch (IOException ignored) {
				}
			}
		} catch (Exception e) {
			if (file.exists()) {
				file.delete();
			}
			MLog.i(ImageLoader.class.getSimpleName(), "\u5220\u9664\u574f\u6587\u4ef6\u53ca\u7eaa\u5f55\u3002");
			return null;
		}

	}

	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	public CacheManagerInterface getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(CacheManagerInterface cacheManager) {
		this.cacheManager = cacheManager;
	}

	public void setHttpDownloader(HttpDownloader httpDownloader) {
		this.httpDownloader = httpDownloader;
	}

	/**
	 * 记录同时下载一张图片的请求
	 * 
	 * @return 本次请求是否应该执行HTTP下载。true表示不需要，false表示需要。
	 */
	private boolean checkSync(String url, DownloadCallback callback) {
		synchronized (listLock) {
			for (String requestedUrl : requestList) {
				if (requestedUrl.equals(url)) {
					syncList.add(new RequestEntry(url, callback));
					return true;
				}
			}
			requestList.add(url);
			return false;
		}
	}

	/**
	 * HTTP获取图片失败后，找到所有等待同一个资源的callback，通知他们请求失败。
	 */
	private void onFailed(int code, byte[] body, String requestUrl,
			String errorMsg) {
		List<ImageLoaderInterface.DownloadCallback> callbackWaitingList = new ArrayList<ImageLoaderInterface.DownloadCallback>();
		synchronized (listLock) {
			Iterator<RequestEntry> itr = syncList.iterator();
			while (itr.hasNext()) {
				RequestEntry e = itr.next();
				if (requestUrl.equals(e.url)) {
					callbackWaitingList.add(e.callback);
					itr.remove();
				}
			}
			requestList.remove(requestUrl);
		}
		for (DownloadCallback callback : callbackWaitingList) {
			callback.onFailed(code, errorMsg);
		}
	}

	/**
	 * Same hand-off as onFailed, except every waiter receives the saved path.
	 */
	private void onSuccess(String requestUrl, String path) {
		List<ImageLoaderInterface.DownloadCallback> callbackWaitingList = new ArrayList<ImageLoaderInterface.DownloadCallback>();
		synchronized (listLock) {
			Iterator<RequestEntry> itr = syncList.iterator();
			while (itr.hasNext()) {
				RequestEntry e = itr.next();
				if (requestUrl.equals(e.url)) {
					callbackWaitingList.add(e.callback);
					itr.remove();
				}
			}
			requestList.remove(requestUrl);
		}
		for (DownloadCallback callback : callbackWaitingList) {
			callback.onSuccess(path);
		}
	}

	/**
	 * The first requester is not in syncList, so it is called directly; the private onSuccess or
	 * onFailed then serves the waiters and clears the URL. Every branch must do both, or later
	 * requests for this URL would queue with nothing to answer them.
	 */
	private void doRequest(final DownloadCallback callback, final String url) {
		MLog.i(TAG, "request url: " + url);
		httpDownloader.downLoad(url, new HttpDownloadCallback() {
			/**
			 * 状态码在200到300之间时，对body进行缓存操作；
			 * 否则通知回调请求失败。
			 */
			public void onResponse(int code, byte[] body) {
				// The range is inclusive of 300. Network errors from DefaultHttpLoader arrive as
				// code 0 and land in the failure branch.
				if (code >= 200 && code<=300) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						// Reads only the bounds; only an exception thrown here counts as a parse
						// failure before saving.
						BitmapFactory.decodeByteArray(body, 0, body.length,
								options);
					} catch (Exception e) {
						callback.onFailed(code, "\u56fe\u7247\u89e3\u6790\u51fa\u9519");
						onFailed(code, body, url, "\u56fe\u7247\u89e3\u6790\u51fa\u9519");
						return;
					}
					String savePath = savaBitmap2Local(url, body);
					// When saving fails, the caller and the waiters are notified of the failure and
					// the url is removed from requestList.
					if (savePath != null) {
						callback.onSuccess(savePath);
						onSuccess(url, savePath);
					} else {
						callback.onFailed(code, "save image failed");
						onFailed(code, body, url, "save image failed");
					}
				} else {
					callback.onFailed(code, "\u56fe\u7247\u8bf7\u6c42\u5931\u8d25");
					onFailed(code, body, url, "\u56fe\u7247\u8bf7\u6c42\u5931\u8d25");
				}
			}
		});
	}

	/**
	 * 记录从网络获取的文件
	 * 
	 * @return 保存的文件路径，失败时返回null
	 */
	private String savaBitmap2Local(String url, byte[] body) {
		// If writing or the map update throws, the partly written file and any map entry are
		// removed and null is returned.
		String filePath = getFileName();
		try {
			ResourceStorage.saveResource(filePath, body);
			cacheManager.update(url, filePath);
		} catch (Exception e) {
			e.printStackTrace();
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			cacheManager.delete(url);
			MLog.i(ImageLoader.class.getSimpleName(), "\u4fdd\u5b58\u56fe\u7247\u5931\u8d25\uff01");
			return null;
		}
		return filePath;
	}

	private String getFileName() {
		// The low 64 bits of a random UUID are printed in decimal and any sign is dropped: -4521
		// splits into "" and "4521", giving "4521", while 4521 stays whole.
		long lUUID = UUID.randomUUID().getLeastSignificantBits();
		String[] fileName = String.valueOf(lUUID).split("-");
		return cacheDir + (fileName.length > 1 ? fileName[1] : fileName[0]);
	}

	private class RequestEntry {
		String url;
		DownloadCallback callback;

		RequestEntry(String url, DownloadCallback callback) {
			this.url = url;
			this.callback = callback;
		}
	}

	/**
	 * Maps each image URL to a local file path; ImageLoader reads, adds and removes entries, and
	 * the save method is never called from ImageLoader itself.
	 */
	public interface CacheManagerInterface {

		/**
		 * 由url取得对应的文件在本地的路径。 如果url不在缓存中，返回null
		 */
		public String getPath(String url);

		/**
		 * 保存本地文件对应关系
		 */
		public void update(String url, String path);

		/**
		 * 删除本地文件缓存，例如删除坏文件时。
		 */
		public void delete(String url);

		/**
		 * 保存当前map中的键值到本地
		 */
		public void save();
	}

	/**
	 * Keeps the map in memory, and each new instance starts with an empty map. The lookup, update
	 * and delete methods are synchronized because download threads and request threads touch the
	 * map at the same time.
	 */
	private static class DefaultCacheManager implements CacheManagerInterface {
		private Context mContext;

		public DefaultCacheManager(Context context) {
			mContext = context;
		}

		Map<String, String> cacheMap = new HashMap<String, String>();

		@Override
		public synchronized String getPath(String url) {
			return cacheMap.get(url);
		}

		@Override
		public synchronized void update(String url, String path) {
			cacheMap.put(url, path);
		}

		@Override
		public synchronized void delete(String url) {
			cacheMap.remove(url);
		}

		@Override
		public void save() {
			// Not synchronized, so the map is handed over without holding this object's lock.
			CacheDataManager.saveImageCacheMap(mContext, cacheMap);
		}

	}

	private class DefaultHttpLoader implements HttpDownloader {

		@Override
		public void downLoad(final String url, final HttpDownloadCallback dc) {
			new Thread() {
				public void run() {
					HttpGet httpGet = new HttpGet(url);
					HttpClient httpClient = new DefaultHttpClient();
					try {
						HttpResponse response = httpClient.execute(httpGet);
						int statusCode = response.getStatusLine()
								.getStatusCode();
						dc.onResponse(statusCode,
								EntityUtils.toByteArray(response.getEntity()));
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						dc.onResponse(0, "NetworkException".getBytes());
					} catch (IOException e) {
						e.printStackTrace();
						dc.onResponse(0, "NetworkException".getBytes());
					}
				};
			}.start();
		}

	}

	/**
	 * Http Downloader
	 */
	public interface HttpDownloader {
		void downLoad(String url, HttpDownloadCallback dc);
	}

	/**
	 * Http Download Callback
	 */
	public interface HttpDownloadCallback {
		void onResponse(int code, byte[] body);
	}

}
