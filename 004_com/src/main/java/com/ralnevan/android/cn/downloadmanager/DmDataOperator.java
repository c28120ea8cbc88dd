/*
 * Keeps a process-wide, in-memory table of download tasks keyed by download URL, each task a map
 * of string fields named by the constants below, and persists the table with Java serialization to
 * a region-specific file. The single instance loads that file once, when it is first created;
 * after that, reads, counts and edits go through methods that lock on the instance. updateDownload
 * is the path that turns a DownloadInfo change into stored fields, broadcasts and a file save,
 * while other edits change memory only until saveToFile next runs. Status is stored as a decimal
 * string and parsed on read, so every entry needs a numeric STATUS value or those methods throw.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DmDataOperator {

	private Context mContext;
	private static volatile DmDataOperator dso;
	
	/**
	 * Static and insertion-ordered, so the lists and first-match lookups below follow the order in
	 * which tasks were first added; the constructor replaces it with the deserialized map when the
	 * file loads.
	 */
	private static LinkedHashMap<String, HashMap<String, String>> dataMap 
		= new LinkedHashMap<String, HashMap<String, String>>();
	
	/**
	 * Synchronized on the class so only one instance is ever built; the Context from the first
	 * call is kept, and contexts passed on later calls are ignored.
	 */
	public static synchronized DmDataOperator getInstance(Context ctx){
		if (null == dso){			
			dso = new DmDataOperator(ctx);
		}
		return dso;
	}
	
	private static final String TAG = "DownloadSQLiteOperator";

	/**
	 * Action sent by sendDownloadBroadcast; the next one is sent by
	 * sendDownloadNfChangedBroadcast.
	 */
	public final static String DOWNLOAD_BROADCAST = "com.ralnevan.android.cn.downloadmanager.download_broadcast";
	public final static String DOWNLOAD_NF_CHANGED = "com.ralnevan.android.cn.downloadmanager.nf_changed";
	
	public final static byte[] write_lock = new byte[0];	
	
	/* Field for appinfo data*/
	public final static String APP_ID = "app_id";
	/**
	 * Keys of each task's inner map (APP_ID above included); the same strings are reused as Intent
	 * extra names in the broadcasts at the end of the class.
	 */
	public final static String APP_NAME = "app_name";
	public final static String ICON_URL = "icon_url";
	public final static String URL = "url";
	public final static String LOCATION = "location";
	public final static String FILE_NAME = "file_name";
	public final static String FILE_PATH = "file_path";
	public final static String PERCENTAGE = "percentage";
	public final static String PERCENTAGE_TEXT = "percentage_text";
	public final static String COMPLETE_SIZE = "complete_size";
	public final static String LENGTH = "length";
	public final static String DESCRIPTION = "description";
	public final static String STATUS = "status";
	public final static String PACKAGE_NAME = "package_name";
	public final static String VERSION_CODE = "version_code";
	public final static String VERSION_NAME = "version_name";
	/**
	 * Joined by insertNewTask to start every task at percentage "0" and text "0%".
	 */
	public final static String PERCENTAGE_SIGN = "%";
	public final static String PERCENTAGE_0 = "0";
	
	/**
	 * Appended to the region folder, giving one table file per region.
	 */
	public final static String DATABASE_FILENAME = "download.db";

	/**
	 * Picks the folder from the saved region (CN or TW) and, if the file exists, deserializes it
	 * into dataMap; any read error is only logged, and dataMap keeps its initial empty map.
	 */
	private DmDataOperator(Context ctx){
		mContext = ctx;
		PreferencesUtils pUtils = new PreferencesUtils(ctx);
		Ralnevan.Region mRegion = pUtils.getRegion(ctx);
		
		File file = null;
		if (mRegion == Ralnevan.Region.CN) {
			file = new File(FileUtils.getInstance(ctx).getPath(".ralnevan_app_cn/") + DATABASE_FILENAME);
		}
		else if (mRegion == Ralnevan.Region.TW) {
			file = new File(FileUtils.getInstance(ctx).getPath(".ralnevan_app_tw/") + DATABASE_FILENAME);
		}

		if (file.exists()) {
			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
				// resolveClass accepts only LinkedHashMap, HashMap and String; any other class in
				// the stream raises InvalidClassException, which the catch below logs, leaving the
				// table empty.
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!LinkedHashMap.class.getName().equals(name)
								&& !HashMap.class.getName().equals(name)
								&& !String.class.getName().equals(name)) {
							throw new InvalidClassException(name, "Unexpected class in download data");
						}
						return super.resolveClass(desc);
					}
				};
				// The cast is unchecked, but resolveClass has already limited the stream to maps
				// and strings.
				dataMap = (LinkedHashMap<String, HashMap<String, String>>) ois.readObject();
				ois.close();
				fis.close();
				
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			} 
		}		
		
		MLog.d(TAG, "read file " +  dataMap.toString());
	}
	
	/**
	 * Counts statuses 1 through 7 except 5; for example, entries with statuses 2, 5, 7 and 8 give
	 * 2.
	 */
	public int getWaitingQueueNum(){
		synchronized(this){
			// count the waiting
			int num = 0;
			Set<String> tmpKS = dataMap.keySet();
			for (String singleKey : tmpKS) {
				HashMap<String, String> tmpHM = dataMap.get(singleKey);
				int status = Integer.parseInt(tmpHM.get(DmDataOperator.STATUS));
				if (status > 0 && status < 8 && status != 5) {
					num += 1;
				}
			}
			return num;
		}
	}
	
	/**
	 * Counts only entries whose status is exactly 8.
	 */
	public int getFinishedQueueNum(){
		synchronized(this){				
			// count the finished
			int num = 0;
			Set<String> tmpKS = dataMap.keySet();
			for (String singleKey : tmpKS) {
				HashMap<String, String> tmpHM = dataMap.get(singleKey);
				int status = Integer.parseInt(tmpHM.get(DmDataOperator.STATUS));
				if (status == 8) {
					num += 1;
				}
			}
			return num;
		}	
	}
	
	/**
	 * Returns the live inner maps, not copies, for statuses 1 through 7, so a caller that edits a
	 * returned map changes the stored table.
	 */
	public List<Map<String, String>> getDownloadList() {
		synchronized(this){
			List<Map<String, String>> tmpList = new ArrayList<Map<String,String>>();
			Set<String> tmpKS = dataMap.keySet();
			for (String singleKey : tmpKS) {
				HashMap<String, String> tmpHM = dataMap.get(singleKey);
				int status = Integer.parseInt(tmpHM.get(DmDataOperator.STATUS));
				if (status > 0 && status < 8) {
					tmpList.add(tmpHM);				
				}
			}
			return tmpList;
		}
	}
	
	/**
	 * Entries with status 8 or 11 whose file still exists are returned; one whose file is gone has
	 * its status set to 0 in place, so later calls and the counts above skip it. A File is built
	 * for every entry before the status test, so any entry with a null FILE_PATH makes this throw.
	 */
	public List<Map<String, String>> getFinishedList() {
		synchronized(this){
			List<Map<String, String>> tmpList = new ArrayList<Map<String,String>>();
			Set<String> tmpKS = dataMap.keySet();
			for (String singleKey : tmpKS) {
				HashMap<String, String> tmpHM = dataMap.get(singleKey);
				int status = Integer.parseInt(tmpHM.get(DmDataOperator.STATUS));
				MLog.d(TAG, "get finished item " + singleKey + ", status: " + status);
				File file = new File(tmpHM.get(DmDataOperator.FILE_PATH));
				if ((status == 8 || 11 == status)) {
					if(!file.exists()) {
						tmpHM.put(DmDataOperator.STATUS, String.valueOf(0));
						Log.e("test", "--reset status to unknown!");
					} else {
						tmpList.add(tmpHM);				
					}
				}
			}
			return tmpList;
		}
	}
	
	/**
	 * Stops at the first entry with status 1 through 7.
	 */
	public boolean hasDownloadingItem(){
		synchronized(this){
			Set<String> tmpKS = dataMap.keySet();
			for (String singleKey : tmpKS) {
				HashMap<String, String> tmpHM = dataMap.get(singleKey);
				int status = Integer.parseInt(tmpHM.get(DmDataOperator.STATUS));
				MLog.d(TAG, "has downloading item " + singleKey + ", status: " + status);
				if (status > 0 && status < 8) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Checks status-8 entries in order. The first whose file is missing is removed by its URL
	 * field, which insertNewTask uses as the key, and the method then returns false without
	 * checking later entries. Returning right after the removal keeps the loop from stepping its
	 * iterator over a changed map. Otherwise, the first entry whose package and version AppManager
	 * reports as not installed returns true.
	 */
	public boolean hasFinishedNotInstalled(){
		synchronized(this){
			Set<String> tmpKS = dataMap.keySet();
			for (String singleKey : tmpKS) {
				HashMap<String, String> tmpHM = dataMap.get(singleKey);
				int status = Integer.parseInt(tmpHM.get(DmDataOperator.STATUS));
				if (status == 8) {
					File file = new File(tmpHM.get(DmDataOperator.FILE_PATH));
					if(!file.exists()) {
						dataMap.remove(tmpHM.get(DmDataOperator.URL));	
						return false;
					}	
					
					if (!AppManager.getInstance(mContext).isAppInstalled(
							tmpHM.get(DmDataOperator.PACKAGE_NAME), 
							Integer.parseInt(tmpHM.get(DmDataOperator.VERSION_CODE)))){
						return true;
					}
				}
			}
			return false;
		}
	}	
	
	/**
	 * Scans the keys for an exact match; a null or unknown URL returns 0.
	 */
	public int getDownloadItemStatus(String url) {
		synchronized(this){			
			Set<String> tmpKS = dataMap.keySet();
			for (String singleKey : tmpKS) {
				if (singleKey.equals(url)){
					return Integer.parseInt(dataMap.get(singleKey).get(DmDataOperator.STATUS));
				}
			}
			return 0;
		}
	}
	
	/**
	 * Builds a DownloadInfo from the first entry, in insertion order, whose status string equals
	 * status, and returns null when none matches.
	 */
	public DownloadInfo getDownloadItem(int status) {
		synchronized(this){
			DownloadInfo di = new DownloadInfo();
			Set<String> tmpKS = dataMap.keySet();
			for (String singleKey : tmpKS) {
				HashMap<String, String> tmpHM = dataMap.get(singleKey);
				if (tmpHM.get(DmDataOperator.STATUS).equals(String.valueOf(status))){
					di.setAppId(Integer.valueOf(tmpHM.get(DmDataOperator.APP_ID)));
					di.setAppName(tmpHM.get(DmDataOperator.APP_NAME));
					di.setIconUrl(tmpHM.get(DmDataOperator.ICON_URL));
					di.setUrl(tmpHM.get(DmDataOperator.URL));
					di.setLocation(tmpHM.get(DmDataOperator.LOCATION));
					di.setFileName(tmpHM.get(DmDataOperator.FILE_NAME));
					di.setFilePath(tmpHM.get(DmDataOperator.FILE_PATH));
					di.setStatus(Integer.valueOf(tmpHM.get(DmDataOperator.STATUS)));
					di.setLength(Integer.valueOf(tmpHM.get(DmDataOperator.LENGTH)));
					di.setCompleteSize(Integer.valueOf(tmpHM.get(DmDataOperator.COMPLETE_SIZE)));
					di.setDescription(tmpHM.get(DmDataOperator.DESCRIPTION));
					di.setPackageName(tmpHM.get(DmDataOperator.PACKAGE_NAME));
					di.setVersionCode(Integer.parseInt(tmpHM.get(DmDataOperator.VERSION_CODE)));
					di.setVersionName(tmpHM.get(DmDataOperator.VERSION_NAME));
	
					// A stored "0" leaves the percentage fields at whatever a new DownloadInfo
					// holds.
					if (!tmpHM.get(DmDataOperator.PERCENTAGE).equals("0")) {
						di.setPercentage(Integer.parseInt(tmpHM.get(DmDataOperator.PERCENTAGE)));
						di.setPercentageText(tmpHM.get(DmDataOperator.PERCENTAGE) + DmDataOperator.PERCENTAGE_SIGN);	
					}
					return di;
				}
			}
		}
		
		return null;
	}

	/**
	 * Does the same field copy as getDownloadItem, but looks the entry up by key; returns null
	 * when the key is absent.
	 */
	public DownloadInfo getDownloadInfo(String key) {
		synchronized(this){
			DownloadInfo di = new DownloadInfo();
			HashMap<String, String> tmpHM = dataMap.get(key);
			if ( null != tmpHM){
				di.setAppId(Integer.valueOf(tmpHM.get(DmDataOperator.APP_ID)));
				di.setAppName(tmpHM.get(DmDataOperator.APP_NAME));
				di.setIconUrl(tmpHM.get(DmDataOperator.ICON_URL));
				di.setUrl(tmpHM.get(DmDataOperator.URL));
				di.setLocation(tmpHM.get(DmDataOperator.LOCATION));
				di.setFileName(tmpHM.get(DmDataOperator.FILE_NAME));
				di.setFilePath(tmpHM.get(DmDataOperator.FILE_PATH));
				di.setStatus(Integer.valueOf(tmpHM.get(DmDataOperator.STATUS)));
				di.setLength(Integer.valueOf(tmpHM.get(DmDataOperator.LENGTH)));
				di.setCompleteSize(Integer.valueOf(tmpHM.get(DmDataOperator.COMPLETE_SIZE)));
				di.setDescription(tmpHM.get(DmDataOperator.DESCRIPTION));
				di.setPackageName(tmpHM.get(DmDataOperator.PACKAGE_NAME));
				di.setVersionCode(Integer.parseInt(tmpHM.get(DmDataOperator.VERSION_CODE)));
				di.setVersionName(tmpHM.get(DmDataOperator.VERSION_NAME));

				int dbPercentage = Integer.parseInt(tmpHM.get(DmDataOperator.PERCENTAGE));
				// The stored percentage is copied only when it differs from the value a new
				// DownloadInfo reports.
				if (di.getPercentage() != dbPercentage) {
					di.setPercentage(Integer.parseInt(tmpHM.get(DmDataOperator.PERCENTAGE)));
					di.setPercentageText(tmpHM.get(DmDataOperator.PERCENTAGE) + DmDataOperator.PERCENTAGE_SIGN);	
				}
				return di;
			}
		}
		return null;
	}
	
	/**
	 * Walks the table with an explicit iterator so that status-10 entries can be dropped through
	 * iterator.remove while the walk goes on.
	 */
	public void resetDownloading(){
		synchronized(this){
			Iterator<String> iterator = dataMap.keySet().iterator();
			while (iterator.hasNext()) {
				String singleKey = iterator.next();
				HashMap<String, String> tmpHM = dataMap.get(singleKey);
				int state;	
				state = Integer.valueOf((tmpHM.get(DmDataOperator.STATUS)));// Obtain task status.
				MLog.d(TAG, "reset  state: " + state);
				if (state >= 2 && state <= 8){
					File file = new File(tmpHM.get(DmDataOperator.FILE_PATH));
					if(!file.exists()) {
						dataMap.remove(DmDataOperator.URL);	
					}				
				}
				if (state == 10){
					iterator.remove();
				}
			}
		}
	}	

	/**
	 * Maps stored status to a smaller code: 5 gives 1, 2 or 6 gives 2, 8 gives 3, 11 gives 4, and
	 * any other status or a missing key gives 0.
	 */
	public int getState(String key){	
		synchronized (this) {
			HashMap<String, String> tmpHM = dataMap.get(key);
			if ( null != tmpHM){
				int status = Integer.valueOf(tmpHM.get(DmDataOperator.STATUS)); 					
				MLog.d(TAG, "get app " + key + ", status: " + status);
				
				if( 5 == status){
					return 1;
				} else if (2 == status || 6 == status ){
					return 2; 
				} else if( 8 == status){
					return 3;
				} else if( 11 == status){
					return 4;
				}						
			}
			return 0;
		}

	}

	/**
	 * Reads the digits before the first "%": "45%" gives 45 and "45" gives 45. "%5" has the sign
	 * at index 0, so the whole string is parsed, which fails, and the method returns 0.
	 */
	public int getPercentageNum(String strPercentage) {
		
		try{
			int end = strPercentage.indexOf(DmDataOperator.PERCENTAGE_SIGN);
			if (end > 0){
				return Integer.parseInt(strPercentage.substring(0, end));
			} else{
				return Integer.parseInt(strPercentage);
			}		
		} catch (IndexOutOfBoundsException e){
			Log.e(TAG, e.toString());
		} catch (NumberFormatException e) {
			Log.e(TAG, e.toString());
		}				
		return 0;
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String getFilePath(String key) {
		synchronized (this){
			HashMap<String, String> tmpHM = dataMap.get(key);
			if ( null != tmpHM){
				return tmpHM.get(DmDataOperator.FILE_PATH);
			}
			return null;
		}
	}
	
	/**
	 * Returns true for a URL not in the table, and for an entry with status 7 after setting its
	 * status to 2 and broadcasting that change; any other existing status returns false.
	 */
	public boolean checkInsertion( String url ){
		synchronized (this){
			// true means can be inserted.
			MLog.d(TAG, "check insertion: " + url);
			HashMap<String, String> tmpHM = dataMap.get(url);
			if(null != tmpHM){				
				int state = Integer.valueOf(tmpHM.get(DmDataOperator.STATUS));// Obtain task status.				
				if (7 == state){
					tmpHM.put(DmDataOperator.STATUS, String.valueOf(2));
					sendStateChangeBroadcast(url, 2);
					return true;
				} else{
					return false;
				} 
			} 
			return true;
		}
		
	}

	/**
	 * The check and the insert take the lock in two separate steps. A status-7 entry that passes
	 * the check is replaced by a new map, which resets its percentage to 0. Nothing is saved to
	 * the file here.
	 */
	public boolean insertNewTask(DownloadInfo di){
		if(!checkInsertion(di.getUrl())){
			return false;
		}

		synchronized (this){
			
			HashMap<String, String> tmpHM = new HashMap<String, String>();
			tmpHM.put(DmDataOperator.APP_ID, String.valueOf(di.getAppId()));
			tmpHM.put(DmDataOperator.APP_NAME, di.getAppName());
			tmpHM.put(DmDataOperator.ICON_URL, di.getIconUrl());
			tmpHM.put(DmDataOperator.URL, di.getUrl());
			tmpHM.put(DmDataOperator.LOCATION, di.getLocation());
			tmpHM.put(DmDataOperator.STATUS, String.valueOf(di.getStatus()));
			tmpHM.put(DmDataOperator.FILE_NAME, di.getFileName());
			tmpHM.put(DmDataOperator.FILE_PATH, di.getFilePath());
			tmpHM.put(DmDataOperator.PERCENTAGE, DmDataOperator.PERCENTAGE_0);
			tmpHM.put(DmDataOperator.PERCENTAGE_TEXT, DmDataOperator.PERCENTAGE_0 + DmDataOperator.PERCENTAGE_SIGN);
			tmpHM.put(DmDataOperator.COMPLETE_SIZE, String.valueOf(di.getCompleteSize()));
			tmpHM.put(DmDataOperator.LENGTH, String.valueOf(di.getLength()));
			tmpHM.put(DmDataOperator.DESCRIPTION, di.getDescription());
			tmpHM.put(DmDataOperator.PACKAGE_NAME, di.getPackageName());
			tmpHM.put(DmDataOperator.VERSION_CODE, String.valueOf(di.getVersionCode()));
			tmpHM.put(DmDataOperator.VERSION_NAME, di.getVersionName());
			MLog.d(TAG, "new task=" + tmpHM.toString());
			// Re-putting an existing URL replaces the map but keeps the key's original position in
			// the LinkedHashMap order.
			dataMap.put(di.getUrl(), tmpHM);

			sendStateChangeBroadcast(di.getUrl(), di.getStatus());
		}
		return true;
	}

	/**
	 * Returns 1 when the URL is in the table and 0 otherwise. Location, length, file name, path
	 * and completed size are overwritten on every call; app id, name, icon and URL only when the
	 * new status is 2.
	 */
	public int updateDownload(DownloadInfo di){
		synchronized (this){
			String key = di.getUrl();
			HashMap<String, String> tmpHM = dataMap.get(key);
			if ( null != tmpHM){			
				if (2 == di.getStatus()) {
					tmpHM.put(DmDataOperator.APP_ID, String.valueOf(di.getAppId()));
					tmpHM.put(DmDataOperator.APP_NAME, di.getAppName());
					tmpHM.put(DmDataOperator.ICON_URL, di.getIconUrl());
					tmpHM.put(DmDataOperator.URL, di.getUrl());					
				}	
				tmpHM.put(DmDataOperator.LOCATION, di.getLocation());
				tmpHM.put(DmDataOperator.LENGTH, String.valueOf(di.getLength())); 
				tmpHM.put(DmDataOperator.FILE_NAME, di.getFileName());
				tmpHM.put(DmDataOperator.FILE_PATH, di.getFilePath());
				tmpHM.put(DmDataOperator.COMPLETE_SIZE, String.valueOf(di.getCompleteSize()));
				
				// The stored and new percentages are compared as strings; a change rewrites both
				// percentage fields, sends two broadcasts and saves the whole table, so the file
				// is written each time the percentage value moves.
				if( !tmpHM.get(DmDataOperator.PERCENTAGE).equals(String.valueOf(di.getPercentage())) ){// Percentage changes.
					tmpHM.put(DmDataOperator.PERCENTAGE, String.valueOf(di.getPercentage())); 
					tmpHM.put(DmDataOperator.PERCENTAGE_TEXT, String.valueOf(di.getPercentage())+DmDataOperator.PERCENTAGE_SIGN);
					sendDownloadBroadcast(tmpHM); 
					sendDownloadNfChangedBroadcast(di);
					saveToFile();
				} 
				String state = String.valueOf(di.getStatus());
				// A status change also stores the description, broadcasts and saves again; when
				// both percentage and status change, the file is written twice.
				if( !state.equals(tmpHM.get(DmDataOperator.STATUS)) ){
					
					tmpHM.put(DmDataOperator.STATUS, state); 
					tmpHM.put(DmDataOperator.DESCRIPTION, di.getDescription());

					sendStateChangeBroadcast(di.getUrl(), di.getStatus());
					sendDownloadNfChangedBroadcast(di);
					saveToFile();
				}
				// These fields are written after the saves above, so on the call where status
				// first becomes 8 they reach the file only at a later save.
				if ( 8 == di.getStatus()){
					tmpHM.put(DmDataOperator.PACKAGE_NAME, di.getPackageName());
					tmpHM.put(DmDataOperator.VERSION_CODE, String.valueOf(di.getVersionCode()));
					tmpHM.put(DmDataOperator.VERSION_NAME, di.getVersionName()); 
				}
				return 1;
			} 
			return 0;
		}
	}

	/**
	 * Removes the entry from memory only; the file keeps it until the next saveToFile.
	 */
	public void deleteData(String key){
		MLog.d(TAG, "delete task");
		synchronized(this){
			if (dataMap.containsKey(key)){
				dataMap.remove(key);
			}
		}	
	}
	
	/**
	 * Only entries with status 6 or 8 are checked, and one is dropped when its FILE_PATH no longer
	 * exists. Keys are collected first and removed after the loop, because removing inside the
	 * for-each would break its iterator.
	 */
	public void refreshDataMap(){
		synchronized(this){
			Set<String> tmpKS = dataMap.keySet();
			Set<String> removedSet = new HashSet<String>();
			for (String singleKey : tmpKS) {
				HashMap<String, String> tmpHM = dataMap.get(singleKey);
				int status = Integer.valueOf(tmpHM.get(DmDataOperator.STATUS));
				if (8 != status && 6 != status ){
					continue;
				}

				String filePath = tmpHM.get(DmDataOperator.FILE_PATH);
				File file = new File(filePath);
				if (!file.exists()){
					removedSet.add(singleKey);
					MLog.i(TAG,"----removed " + singleKey + ", dataMap size: " + dataMap.size());
				}
			}
			
			if (removedSet.size() > 0){
				for (String singleKey : removedSet) {
					if (dataMap.containsKey(singleKey)){
						dataMap.remove(singleKey);
					}
				}	
			}	
		}
	}

	/**
	 * Sets the status only, with no broadcast and no save; an unknown URL changes nothing.
	 */
	public void setDownloadItemStatus(String url, int status) {
		synchronized(this){			
			Set<String> tmpKS = dataMap.keySet();
			for (String singleKey : tmpKS) {
				if (singleKey.equals(url)) {
					HashMap<String, String> tmpHM = dataMap.get(singleKey);
					tmpHM.put(DmDataOperator.STATUS, String.valueOf(status));
				}
			}
		}
	}

	/**
	 * Rebuilds the same region path the constructor uses, creates any missing parent folders, and
	 * overwrites the file with the whole serialized table. Exceptions are printed and not
	 * rethrown, so callers cannot tell whether a save failed.
	 */
	public void saveToFile(){
		synchronized(this){
			try{				
				PreferencesUtils pUtils = new PreferencesUtils(mContext);
				Ralnevan.Region mRegion = pUtils.getRegion(mContext);
				
				File file = null;
				if (mRegion == Ralnevan.Region.CN) {
					file = new File(FileUtils.getInstance(mContext).getPath(".ralnevan_app_cn/") + DATABASE_FILENAME);
				}
				else if (mRegion == Ralnevan.Region.TW) {
					file = new File(FileUtils.getInstance(mContext).getPath(".ralnevan_app_tw/") + DATABASE_FILENAME);
				}
				
				File parent = new File(file.getParent());
				if (!parent.exists()){
					parent.mkdirs();
				}

				FileOutputStream fos = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(dataMap);
				oos.flush();
				oos.close();
				fos.flush();
				fos.close();
			
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The action name comes from a resource string; the receiver gets the URL and the integer
	 * status as extras.
	 */
	public void sendStateChangeBroadcast(String url, int status) {

		Intent it = new Intent(RalnevanResource.getInstance().getString("mbga_DmActivity_updateReceiverFilter"));
		it.putExtra(DmDataOperator.URL, url);
		it.putExtra(DmDataOperator.STATUS, status);
		mContext.sendBroadcast(it);
	}

	/**
	 * Sends the action with no extras, so a receiver must query the table for details.
	 */
	public void sendDownloadBroadcast(Map<String, String> tmp) {
		Intent it = new Intent(DOWNLOAD_BROADCAST);
		mContext.sendBroadcast(it);
	}

	/**
	 * Carries di's id, name, sizes, percentage and status as extras named by the table keys.
	 */
	public void sendDownloadNfChangedBroadcast(DownloadInfo di) {

		Intent it = new Intent(DOWNLOAD_NF_CHANGED);
		it.putExtra(DmDataOperator.APP_ID, di.getAppId());
		it.putExtra(DmDataOperator.APP_NAME, di.getAppName());
		it.putExtra(DmDataOperator.COMPLETE_SIZE, di.getCompleteSize());
		it.putExtra(DmDataOperator.LENGTH, di.getLength());
		it.putExtra(DmDataOperator.PERCENTAGE, di.getPercentage());
		it.putExtra(DmDataOperator.STATUS, di.getStatus());
		it.putExtra(DmDataOperator.PERCENTAGE, di.getPercentage());
		mContext.sendBroadcast(it);
	}
}
