/*
 * Serializes a string map of image cache entries to a file named image under the .ralnevan_cache/
 * directory from FileUtils; the map must be Serializable or the cast throws.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;

import com.ralnevan.android.utils.MLog;

import java.io.Serializable;
import java.util.Map;

public class CacheDataManager {
	
	public static void saveImageCacheMap(Context context, Map<String, String> map){
		MLog.i("CacheData", " Save image map, size: " + map.size());
		String path = FileUtils.getInstance(context).getPath(".ralnevan_cache/") + "image";
		Object2File.object2File(path, (Serializable) map);
	}
}
