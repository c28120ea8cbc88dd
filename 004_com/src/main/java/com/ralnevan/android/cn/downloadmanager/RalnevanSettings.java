/*
 * Shared constants: a storage root, relative folder names that FileUtils appends to its own root,
 * a preference file name with keys, package names and analytics server addresses.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.os.Environment;

public class RalnevanSettings {
	/**
	 * Read once when the class loads, from the external storage directory, whether or not storage
	 * is mounted.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory()+"/";

    /**
     * Relative names with a trailing slash, ready to join onto a root path.
     */
    public static final String APK_DIR_CN = ".ralnevan_app_cn/";
    public static final String APK_DIR_TW = ".ralnevan_app_tw/";
    public static final String IMAGE_DIR = ".ralnevan_images/";
    public static final String CACHE_DIR = ".ralnevan_cache/";

    public static final String CACHE_IMAGE = "image";

	public static final String RALNEVAN_PREFERENCE = "ralnevan_preferences";

    public static final String AUTO_DOWNLOAD_UNDER_WIFI = "auto_download_under_wifi"; // 自动在WiFi环境下载更新包	
    public static final String DOWNLOAD_UNDER_3G = "download_under_3g"; // 在3G环境下允许下载更新包	

    public static final String RALNEVAN_PACKAGE_NAME_CN = "cn.ralnevan";
    public static final String RALNEVAN_PACKAGE_NAME_TW = "tw.ralnevan";

    public static final String ANALYTICS_SERVER_CN = "http://analytics-cn.example";
    public static final String ANALYTICS_SERVER_TW = "http://analytics-tw.example";	
}
