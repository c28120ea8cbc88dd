/*
 * Builds storage paths from one root directory and deletes directory trees. The single instance
 * from getInstance stores the context and root in static fields, so it must exist before
 * getExternalPath is called on its own. That method needs the context only when external storage
 * is not mounted.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {

	private static String rootPath = "";
	private static Context mContext;

	/**
	 * Overwrites the static context and root, so every later call to getPath uses the context
	 * given here.
	 */
	public FileUtils(Context c) {
		mContext = c;
		rootPath = getExternalPath() + "/";
	}

	private static FileUtils mInstance = null;

	public static FileUtils getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new FileUtils(c);
		}
		return mInstance;
	}

	public static String getExternalPath() {
		String path = "";
		String sdCardExist = Environment.getExternalStorageState();
		if (sdCardExist.equals(Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getPath();
		} else {
			path = mContext.getFilesDir().getPath();
		}
		return path;
	}

	/**
	 * For example, dir ".ralnevan_images/" gives the root, then "/", then that name; a null or
	 * empty dir returns the root alone.
	 */
	public String getPath(String dir) {
		if (dir == null || dir.equals("")) {
			return rootPath;
		}
		return rootPath + dir;
	}

	/**
	 * Deletes everything inside dir, depth first so each subdirectory is empty before its own
	 * delete, but leaves dir itself in place.
	 */
	public void deleteDir(final File dir) {
		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				file.delete();
			} else {
				deleteDir(file);
				file.delete();
			}
		}
	}
}
