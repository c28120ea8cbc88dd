/*
 * A process-wide collector that gathers device, network, game, API-timing, identity and
 * session-time data into JSON fields. After each collector updates its JSON, it saves the
 * serialized text through PreferencesUtils under a fixed key. extractInfo reads those keys back
 * and merges the non-empty ones into one document, which sendDataInfo posts asynchronously to the
 * data-collection URL. clearInfo resets both the in-memory copies and the stored copies. init must
 * run first, because every collector uses mContext; it also registers a battery receiver that
 * keeps mBatteryLevel current until destroy unregisters it.
 */
package com.ralnevan.android.cn.datacollect;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.SdkChkAndAuthTask;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.RalnevanConstant;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollectCenter {
    private static DataCollectCenter s_DataCollectCenter = null;
    private Context mContext = null;
    /**
     * Stays -1 until a battery broadcast with valid extras arrives; getDeviceInfo then reports
     * "-1".
     */
    private int mBatteryLevel = -1 ;
    private BroadcastReceiver batteryReceiver = null;
    private String mUserId = null;
    private String mGameId = null;
    private String mAffcode = null;
    private long mStartTimie=0;
    private long mEndTime=0;
    /**
     * Guards destroy, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean isReceiverRegistered = false;
    private String TAG="DataCollectCenter";

    //Information from device(platform)
    private JSONObject mDeviceObject = new JSONObject();
    //Information from Network
    private JSONObject mNetWorkObject=new JSONObject();
    //Information for Mobagesdk
    private JSONArray mApiPerformanceArray=new JSONArray();
    //Information for Game
    private JSONObject mGameObject=new JSONObject();
    /**
     * Gains one {start,end} object per end() call and is only emptied by clearInfo.
     */
    private JSONArray mRunningTime = new JSONArray();
    private JSONObject mCommonObject=new JSONObject();

    private DataCollectCenter() {

    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized DataCollectCenter getInstance() {
        if (s_DataCollectCenter == null) {
            s_DataCollectCenter = new DataCollectCenter();
        }
        return s_DataCollectCenter;
    }

    /**
     * batteryLevel() must run before registerReceiver because it creates the receiver object.
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level is delivered soon after
     * registration. The session timer also starts here.
     */
    public void init(Context context) {
        this.mContext = context;
        batteryLevel();
        IntentFilter batteryLevelFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(batteryReceiver, batteryLevelFilter);
        isReceiverRegistered = true;
        start();
    }

    public void start(){
        mStartTimie=System.currentTimeMillis();;
    }
    /**
     * The stop time is recorded and saved at once; a start() with no matching end() leaves no
     * record.
     */
    public void end(){
        mEndTime=System.currentTimeMillis();;
        pushRunningTime();
    }

    public void destroy(){
        if(isReceiverRegistered)
        {
            mContext.unregisterReceiver(batteryReceiver);
            isReceiverRegistered = false;
        }

    }

    /**
     * Only builds the receiver; init registers it.
     */
    private void batteryLevel() {
        batteryReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int level = -1;
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                if (rawlevel >= 0 && scale > 0) {
                    // Integer percentage: rawlevel 45 with scale 50 gives 90, and fractions are
                    // truncated. Missing or invalid extras leave the previous value in place.
                    level = (rawlevel * 100) / scale;
                    mBatteryLevel = level;
                }
            }
        };

    }

    /**
     * A null default adapter means there is no Bluetooth hardware; whether Bluetooth is switched
     * on is not checked.
     */
    private boolean isSupportBluetooth() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            return false;
        } else {
            return true;
        }

    }
    /**
     * Returns true as soon as any network entry has a state other than UNKNOWN, and DISCONNECTED
     * counts as well.
     */
    private boolean isOpenNetwork() {
        ConnectivityManager cManager = (ConnectivityManager) (mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo[] netInfos = cManager.getAllNetworkInfo();
        boolean result = false;
        for (NetworkInfo info : netInfos) {
            if (info.getState() != NetworkInfo.State.UNKNOWN) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Checks both common su locations; either file existing gives true.
     */
    private boolean isRoot() {
        boolean isRoot = false;
        File su = new File("/system/bin/su");
        if (su.exists()) {
            isRoot = true;
        }
        su = new File("/system/xbin/su");
        if (su.exists()) {
            isRoot = true;
        }

        return isRoot;
    }

    /**
     * Keys are written into the same object on each call, so repeated calls overwrite rather than
     * append. A JSONException skips saving but still logs the partial object. Flags are stored as
     * the strings "1" and "0".
     */
    public void getDeviceInfo()  {
        try {
            mDeviceObject.put("isroot", isRoot()?"1":"0");
            mDeviceObject.put("osversion", Build.VERSION.RELEASE);
            mDeviceObject.put("carrier", GlobalVAR.carrier);
            mDeviceObject.put("imei", GlobalVAR.imei);
            mDeviceObject.put("imsi", GlobalVAR.imsi);
            mDeviceObject.put("production", Build.PRODUCT);
            mDeviceObject.put("tags", Build.TAGS);
            mDeviceObject.put("model", Build.MODEL);
            mDeviceObject.put("device", Build.DEVICE);
            mDeviceObject.put("brand", Build.BRAND);
            mDeviceObject.put("user", Build.USER);
            mDeviceObject.put("hardware", Build.HARDWARE);
            mDeviceObject.put("batteryscale", String.valueOf(mBatteryLevel));
            mDeviceObject.put("bluetoothsupport", isSupportBluetooth()?"1":"0");
            mDeviceObject.put("networkstatus", isOpenNetwork()?"1":"0");
            PreferencesUtils pu = new PreferencesUtils(mContext);
            pu.setCommonString("mbga_datacollect_deviceinfo", mDeviceObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MLog.d(TAG, "mDeviceInfo: "+ mDeviceObject.toString());
    }

    /**
     * The type name "MOBILE" is matched case-sensitively and reported as "3G" whatever the actual
     * radio. "WIFI" is matched ignoring case, and any other type becomes "OTHERS". With no active
     * network, an empty "type" is saved.
     */
    public void getNetWorkStatus() {
        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        String netWorkStatusInfo = "";
        if (info != null) {
            netWorkStatusInfo = info.getTypeName();
            if (netWorkStatusInfo.equals("MOBILE")) {
                netWorkStatusInfo = "3G";
            } else if (netWorkStatusInfo.equalsIgnoreCase("WIFI")) {
                netWorkStatusInfo = "WIFI";
            }else{
                netWorkStatusInfo="OTHERS";
            }
        }
        try {
            mNetWorkObject.put("type", netWorkStatusInfo);
            PreferencesUtils pu = new PreferencesUtils(mContext);
            pu.setCommonString("mbga_datacollect_netwokrstatus", mNetWorkObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MLog.d(TAG, "network status info: "+mNetWorkObject.toString());

    }

    /**
     * The catch-all covers NameNotFoundException from getPackageInfo as well as JSON errors; on
     * failure nothing is saved. gamever is stored as a number, unlike the string fields.
     */
    public void getGameInfo(){

        try {
            mGameObject.put("gameid", GlobalVAR.gameId);
            mGameObject.put("os", GlobalVAR.platformOs);
            mGameObject.put("gamever", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
            mGameObject.put("sdktype", "ndk");
            mGameObject.put("sdkver", GlobalVAR.sdkVersion);

            PreferencesUtils pu = new PreferencesUtils(mContext);
            pu.setCommonString("mbga_datacollect_gameinfo", mGameObject.toString());

        } catch (Exception e) {

        }
        MLog.d(TAG, "gameinfo: " + mGameObject.toString());
    }
    /**
     * Appends rather than replaces, so the stored array grows per session, e.g.
     * [{"start":"1000","end":"5000"}], with epoch milliseconds kept as strings.
     */
    public void pushRunningTime(){
        try {
            JSONObject object = new JSONObject();
            object.put("start",String.valueOf(mStartTimie));
            object.put("end",String.valueOf(mEndTime));
            mRunningTime.put(object);
            PreferencesUtils pu = new PreferencesUtils(mContext);
            pu.setCommonString("mbga_datacollect_gameruntime", mRunningTime.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the login timing logger exists. Each call appends another login entry.
     * If ServerConfig throws SDKException while building the URL, no entry is added.
     */
    public void getApiPerformance() {
        if(SdkChkAndAuthTask.s_TimingLogger!=null){
            String time=SdkChkAndAuthTask.s_TimingLogger.getConsumeTime(RalnevanConstant.LOGIN_CONSUMING_TIME);
            try {
                JSONObject loginApi=new JSONObject();
                String mUrl=ServerConfig.getInstance().getSslWebUrl() + "/_sdk_weak_chk_and_auth";
                loginApi.put("url", mUrl);
                loginApi.put("time", time);
                mApiPerformanceArray.put(loginApi);

                PreferencesUtils pu = new PreferencesUtils(mContext);
                pu.setCommonString("mbga_datacollect_apiperformance", mApiPerformanceArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SDKException e) {
                e.printStackTrace();
            }

        }
        MLog.d(TAG, "ApiPerformance: " + mApiPerformanceArray.toString());
    }

    /**
     * mUserId keeps its earlier value when GlobalVAR.userid is null, while gameId and affcode are
     * always overwritten. org.json's put with a null value removes the key, so a missing id is
     * left out of the JSON.
     */
    public void getCommonInfo(){
        if (GlobalVAR.userid != null) {
            mUserId = GlobalVAR.userid;
        }
        mGameId=GlobalVAR.gameId;
        mAffcode=GlobalVAR.affcode;
        try {
            mCommonObject.put("userid", mUserId);
            mCommonObject.put("gameid", mGameId);
            mCommonObject.put("affcode", mAffcode);

            PreferencesUtils pu = new PreferencesUtils(mContext);
            pu.setCommonString("mbga_datacollect_commoninfo", mCommonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        MLog.d(TAG,"common info is "+mCommonObject.toString());
    }
    /**
     * A null payload sends nothing. Otherwise the string is posted as the JSON body, and the
     * response is delivered to the listener asynchronously.
     */
    public void sendDataInfo(String data,HttpUtils.ResponseListener listener){
        if(data==null){
            return;
        }
        HttpConfig httpConfig = new HttpConfig(RalnevanConstant.getDataCollectUrl(), HttpConfig.NetMethod.ASYNC, HttpConfig.HttpMethod.POST, HttpConfig.ResponseMethod.RP_STRING);
        httpConfig.setRequestParams(HttpConfig.ParamMethod.JSON, null, data);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.startAsync(httpConfig, listener);

    }

    /**
     * Replaces the JSON containers and stores empty strings under every key, which extractInfo
     * treats as absent.
     */
    public void clearInfo(){
        mDeviceObject = new JSONObject();
        mNetWorkObject=new JSONObject();
        mApiPerformanceArray=new JSONArray();
        mGameObject=new JSONObject();
        mRunningTime=new JSONArray();
        mCommonObject=new JSONObject();

        PreferencesUtils pu = new PreferencesUtils(mContext);
        pu.setCommonString("mbga_datacollect_gameinfo", "");
        pu.setCommonString("mbga_datacollect_deviceinfo", "");
        pu.setCommonString("mbga_datacollect_apiperformance", "");
        pu.setCommonString("mbga_datacollect_commoninfo", "");
        pu.setCommonString("mbga_datacollect_netwokrstatus", "");
        pu.setCommonString("mbga_datacollect_gameruntime", "");

    }

    /**
     * Each stored section is added only when non-empty. The two array sections are parsed as
     * JSONArray and the rest as JSONObject. If any stored text fails to parse, the whole result
     * becomes null rather than a partial document.
     */
    public String extractInfo(){
        PreferencesUtils pu = new PreferencesUtils(mContext);
        String deviceInfo=pu.getCommonString("mbga_datacollect_deviceinfo");
        String apiPerformanceInfo=pu.getCommonString("mbga_datacollect_apiperformance");
        String commonInfo=pu.getCommonString("mbga_datacollect_commoninfo");
        String gameInfo=pu.getCommonString("mbga_datacollect_gameinfo");
        String runningTime=pu.getCommonString("mbga_datacollect_gameruntime");
        String networkStatus=pu.getCommonString("mbga_datacollect_netwokrstatus");

        JSONObject extractInfoObject = new JSONObject();
        String mResultInfo = null;
        try {
            if (gameInfo != null && !gameInfo.isEmpty())
                extractInfoObject.put("gameinfo", new JSONObject(gameInfo));
            if (deviceInfo != null && !deviceInfo.isEmpty())
                extractInfoObject.put("deviceinfo", new JSONObject(deviceInfo));
            if (apiPerformanceInfo != null && !apiPerformanceInfo.isEmpty())
                extractInfoObject.put("apiperformance", new JSONArray(apiPerformanceInfo));
            if (commonInfo != null && !commonInfo.isEmpty())
                extractInfoObject.put("commoninfo", new JSONObject(commonInfo));
            if (networkStatus != null && !networkStatus.isEmpty())
                extractInfoObject.put("networkstatus", new JSONObject(networkStatus));
            if (runningTime != null && !runningTime.isEmpty())
                extractInfoObject.put("gameruntime", new JSONArray(runningTime));

            MLog.i(TAG,extractInfoObject.toString());
            mResultInfo = extractInfoObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            mResultInfo = null;
        }
        return mResultInfo;
    }

}
