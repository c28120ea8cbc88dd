/*
 * Contract for resolving an image URL to a local file path: asynchronously through a callback, or
 * synchronously from what is already cached.
 */
package com.ralnevan.android.cn.downloadmanager;

public interface ImageLoaderInterface {
	void getImage(String url, DownloadCallback callback);

	String getLocalPath(String url);

	interface DownloadCallback {
		void onSuccess(String path);

		void onFailed(int code, String error);
	}
}
