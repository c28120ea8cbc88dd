/*
 * Works out which action a download entry's app should offer (new, downloading, install, run or
 * update) by combining the state stored per URL in DmDataOperator with version codes. Those
 * version codes come from PackageManager, for installed packages and for downloaded archive files.
 * A process-wide singleton keeps a static Context that the package queries read, so getInstance
 * must have been given a non-null Context before they run. Lookups that find no package report -1,
 * null or an empty string instead of throwing.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.ralnevan.android.utils.MLog;

public class AppManager {
	/**
	 * Only the first non-null Context passed to getInstance is kept; later calls never replace it.
	 */
	private static Context mContext;
    private static AppManager appManager=null;
    /**
     * Display labels for the states; enum ordinals differ from the int codes below (APP_INSTALL is
     * ordinal 2 but int value 3), so ordinals and these codes are not interchangeable.
     */
    public static enum AppState {
    	APP_NEW("新的下载"),
        APP_DOWNLOADING("下载中"), 
        APP_INSTALL("安装"),
        APP_RUN("运行"),
        APP_UPDATE("更新");
    	private String name= "";
    	public String getName(){
    		return name;
    	}
    	private AppState(String name){
    		this.name=name;
    	}
    }
    
    public static final int APP_NEW=0;//没下载
    public static final int APP_DOWNLOADING=1;//下载中
    public static final int APP_PAUSE=2;//下载暂停
    public static final int APP_INSTALL=3;//下载已结束，，安装包
    public static final int APP_RUN=4;//运行
    public static final int APP_UPDATE=5;//更新
    
    private static final String TAG = "AppManager";
    
    public static AppManager getInstance(Context ctx) {
    	if (mContext == null) {
    		mContext = ctx;
    	}
        if (appManager==null) {
            appManager=new AppManager();
        }
        return appManager;
    }
    
    /**
     * Non-static inner class, so creating one needs an enclosing AppManager instance, such as
     * appManager.new App().
     */
    public class App{
        public String appName="";
        public String packageName="";
        public String versionName="";
        public int versionCode = 0;
        public Drawable appIcon=null;
        
        public void print(){
            MLog.d(TAG, "app Name:"+appName+" Package:"+packageName);
            MLog.d(TAG, "app Name:"+appName+" versionName:"+versionName);
            MLog.d(TAG, "app Name:"+appName+" versionCode:"+versionCode);
        }
    }
    
    /**
     * Installed state overrides the stored download state. apkVC is appVersionCode, or the
     * downloaded APK's code when appVersionCode <= 0; an installed package yields APP_UPDATE when
     * apkVC is newer and APP_RUN otherwise, and the stored state is returned when not installed.
     */
    public int getApplicationState(String urlAddr, String appPackageName, int appVersionCode){
        int appState = DmDataOperator.getInstance(mContext).getState(urlAddr);
        int installedVC = getAppVersionCode(appPackageName);
        int apkVC = appVersionCode;
        // A non-positive version code from the caller is treated as unknown, so the code is read
        // from the archive at the URL's stored file path.
        if(appVersionCode <= 0){
        	apkVC = getApkVersionCode(urlAddr);
        }
        // installedVC is -1 when the package is absent or the name is empty, so only an installed
        // package overrides the stored state. Example: apkVC 12 with installed 10 gives
        // APP_UPDATE, and installed 12 or 13 gives APP_RUN. If the archive is unreadable, apkVC is
        // -1 and any installed version gives APP_RUN.
        if(installedVC>0){
        	if(installedVC < apkVC){
        		appState=APP_UPDATE;
        	}else{
        		appState=APP_RUN;
        	}
        }
        return appState;
    }
    
    public int getAppVersionCode(String packageName){
        if (packageName.equals("")) {
            return -1;
        }else{
            int versioncode = 0;
            PackageManager pm = mContext.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                versioncode = pi.versionCode;
                MLog.d(TAG, "packageName= "+packageName+" pi= "+versioncode);
                return versioncode;
            } catch (PackageManager.NameNotFoundException e) {
                MLog.e(TAG, "get App Versioncode  "+e.toString());
                return -1;
            }
            
        }
    }
    
    public PackageInfo getApkPackageInfo(String fileString){
        PackageManager pm=mContext.getPackageManager();
        if (fileString!=null) {
            PackageInfo pi = pm.getPackageArchiveInfo(fileString, 0);
            if(pi!=null){
                return pi;
            }else{
                MLog.d(TAG, "apk info ="+pi);
            }
        }
        return null;
    }
    
    public int getApkVersionCode(String url){
    	String filename = DmDataOperator.getInstance(mContext).getFilePath(url);
    	MLog.d(TAG, "file name =" + filename);
    	// A path ending in .tmp is taken as an unfinished download and is not parsed, giving -1.
    	if (filename != null && !filename.endsWith(".tmp")) {
    		PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageArchiveInfo(filename, 0);
            if(pi!=null){
            	MLog.d(TAG, "apk info ="+pi);
                return pi.versionCode;
            } else {
            	return -1;
            }
    	}
    	return -1;
    }
    
    public String getApkPackageName(String fileString){
        PackageManager pm=mContext.getPackageManager();
        if (fileString!=null) {
            PackageInfo pi = pm.getPackageArchiveInfo(fileString, 0);
            if(pi!=null){
                return pi.packageName;
            }else{
                MLog.d(TAG, "apk info ="+pi);
            }
        }
        MLog.d(TAG, "apk package name ="+fileString);
        // Returns an empty string, not null, when the path is null or the archive cannot be
        // parsed, unlike getApkPackageInfo, which returns null.
        return "";
    }
    
    /**
     * Returns true if the package is installed; a differing version code is only logged.
     */
    public boolean isAppInstalled(String packageName, int versionCode){
        if (packageName!=null&&!packageName.equals("")) {
            PackageManager pm=mContext.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                int iVersionCode = pi.versionCode;
                if (iVersionCode != versionCode) {
                	MLog.e(TAG, "package info versioncode: " + iVersionCode + ", ori version code: " + versionCode);
                }
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                MLog.e(TAG, "is App Installed  "+e.toString());
                return false;
            }
        }else{
            return false;
        }
    }
}
