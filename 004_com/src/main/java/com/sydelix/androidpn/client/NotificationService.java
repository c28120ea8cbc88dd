/*
 * Runs a polling loop on a background thread inside an Android service, asking an HTTPS endpoint
 * for pending notifications and passing each one to NotificationReceiver through the main-thread
 * handler. The worker thread does not read activity, network or cookie state itself. Each cycle it
 * posts three status requests to mHandler and waits for the handler to set the matching read flags
 * before it polls. The server reply can change the poll interval, or can make the handler stop the
 * service when its timeout is -1. Fields such as active, loginCookie, interval and the read flags
 * are shared between the handler and the worker thread.
 */
package com.sydelix.androidpn.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is to manage the notification polling service.
 * 
 */
public class NotificationService extends Service{
	
	public static final String TAG = "PullService";
    public static final int RECEIVE_MESSAGE = 1;
    public static final int ACTIVE_STATUS = 2;
    public static final int NETWORK_STATUS = 3;
    public static final int COOKIE_STATUS = 4;
    public static final int STOP_SERVICE = 5;
    public static final String NOTIFICATION_MESSAGE = "notificationMessage";
    public static final String PUSH_SERVER_PATH= "/_push_polling";
    public static final String COOKIE_LOGIN_KEY = "SP_LOGIN";
    private static final String USER_AGENT_HEADER = "User-Agent";
    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3.3; en-in; Push) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";


    /**
     * Static flag that keeps the run loop going; onDestroy clears it before interrupting the
     * thread so the loop ends instead of restarting.
     */
    public static boolean isAvailable = true;
    /**
     * Pause in milliseconds after a poll that returned a message list; it starts at 10 minutes and
     * is replaced by the server's timeout in seconds times 1000.
     */
    private long interval = 10 * 60 * 1000;
    /**
     * Pause after a poll that returned no list, 100 minutes.
     */
    private long TIMEOUT = 100 * 60 * 1000;
    public static final int FIRST_INTERVAL = 8000;
    public static final int MESSAGE_INTERVAL = 5000;
    public static final int DEFAULT_INTERVAL = 10000;
    private String appid = null;
    /**
     * Sent to the server as the active parameter: 1 when an activity is current and the root
     * activity is not paused, otherwise 0.
     */
    private int active = 1;
    private String loginCookie = null;
	
	private NotifiThread mPollingThread;
	private XmppManager xmppManager;
	
	/**
	 * Reset to false by the worker at the start of each cycle and set to true by the handler once
	 * it has refreshed the matching value.
	 */
	private boolean readNetwork = false;
    private boolean readActive = false;
    private boolean readCookie = false;
    /**
     * Stays true until the first onStartCommand, so that call does not start a second thread next
     * to the one onCreate already started.
     */
    private boolean isOnCreate = true;
    private boolean isNetworkActive = true;
	
	/**
	 * Created with the no-argument constructor during service construction, so it processes
	 * messages on the main thread's Looper.
	 */
	public Handler mHandler =new Handler() {
    	public void handleMessage(Message msg) {
    		Intent intent;
    		Bundle bundle = null;
    		switch (msg.what) {
    		case RECEIVE_MESSAGE:
    			bundle = msg.getData();
    			intent = new Intent();
    			intent.putExtras(bundle);
    			NotificationReceiver.onReceive(NotificationService.this, intent);
    			break;
    		case ACTIVE_STATUS:
    			bundle = msg.getData();
    				if(ActivityStorage.getInstance().getCurrent()!=null && Ralnevan.isRootActivityPaused()==false){
    					active = 1;
    				}else{
    					active = 0;
    				}
    			readActive = true;
    			break;
    		case NETWORK_STATUS:
    			checkNetworkInfoActive();
				readNetwork = true;
    			break;
			case COOKIE_STATUS:
				// An empty cookie leaves the previous loginCookie in place, so a cookie seen once
				// keeps being sent.
				String tempCookie = PushUtility.getLoginCookie(NotificationService.this);
    			if(!TextUtils.isEmpty(tempCookie)){
    				loginCookie = tempCookie;
    			}
    			readCookie = true;
				break;
			case STOP_SERVICE:
				// Context.stopService leads the system to call onDestroy, which ends the polling
				// thread.
				stopService(NotificationService.this);
				break;
    		default:
    			break;
    		}
    	}
    };
    
    /**
     * Copies each top-level JSON key into a string extra. If the text is not valid JSON, it
     * returns an Intent holding whatever extras were added before the failure.
     */
    private Intent getNotificationIntent(String notificationMessage){
    	MLog.i("wdp","wdp==>getNotificationIntent");
    	Intent intent  = new Intent();
    	JSONObject json = null;
		try {
			json = new JSONObject(notificationMessage);
			Iterator keyIter= json.keys();
			MLog.i("wdp","wdp==>keyIter");
			while (keyIter.hasNext()) {
				String key = (String)keyIter.next();
				Object value = json.get(key);
				MLog.i("wdp","wdp==>key/value:"+key+"/"+value.toString());
				intent.putExtra(key, value.toString());
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return intent;
    }
    
    private void checkNetworkInfoActive(){
		ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// Null when no network is connected, which makes checkNotificationFromServer skip the
		// request.
		NetworkInfo networkInfo =mConnectivity.getActiveNetworkInfo();
		if(networkInfo!=null){
			isNetworkActive = true;
		}else{
			isNetworkActive = false;
		}
	}
     
    
	@Override
	public IBinder onBind(Intent intent) {
		MLog.i(TAG, "onBind");
		// Returning null makes the service start-only; clients cannot bind to it.
		return null;
	}
	@Override
	public void onCreate(){
		MLog.i(TAG, "onCreate");
		appid = PushUtility.getNotificationAppId(this);
		// Starts the thread only while isOnCreate is still true, that is, before any
		// onStartCommand call.
		if((mPollingThread == null || mPollingThread.isAlive()) && isOnCreate){
			isAvailable = true;
			mPollingThread = new NotifiThread(mHandler);
			mPollingThread.start();
		}
	}
	@Override
	public void onDestroy(){
		// State is cleared only if the thread is still alive; otherwise isAvailable and
		// mPollingThread keep their values.
		if(mPollingThread != null && mPollingThread.isAlive()){
			isAvailable = false;
			mPollingThread.interrupt();
			mPollingThread = null;
			isOnCreate = true;
		}
	}
	public static Intent getIntent(Context context){
		return new Intent(context, NotificationService.class);
	}

	public XmppManager getXmppManager(){
		if(xmppManager == null){
			xmppManager = new XmppManager(this);
		}
		return xmppManager;
	}

	public static void startService(Context context){
		MLog.i(TAG, "startAction");
		Intent i = new Intent();
        i.setClass(context, NotificationService.class);
		context.startService(i);
	}
	
	/**
	 * Issues a stop and then a start request for the same service class.
	 */
	public static void restartService(Context context){
		stopService(context);
		startService(context);
	}
	
	public static void stopService(Context context){
		MLog.i(TAG, "stopAction");
		Intent i = new Intent();
        i.setClass(context, NotificationService.class);
		context.stopService(i);
	}
	
	public int onStartCommand(Intent intent, int flags, int startId){
		MLog.i(TAG, "onStartCommand");
		appid = PushUtility.getNotificationAppId(this);
		// After the first start, a new thread is started only if the previous one is missing or
		// has finished.
		if((mPollingThread == null || !mPollingThread.isAlive()) && !isOnCreate){
			isAvailable = true;
			mPollingThread = new NotifiThread(mHandler);
			mPollingThread.start();
		}
		if(isOnCreate){
			isOnCreate = false;
		}
		
		// START_STICKY lets the system recreate the service after killing it; onStartCommand then
		// runs again.
		return Service.START_STICKY;
	}
	
	class NotifiThread extends Thread{
		Handler handler = null;
		
		public NotifiThread(Handler handler){
			this.handler = handler;
		}

		@Override
		public void run() {
			MLog.i(TAG, "NotifiThread--run");
			// The first cycle waits FIRST_INTERVAL (8 s) before requesting status.
			boolean isFirstLauch = true;
            while (NotificationService.isAvailable) {
                try {
                	if(isFirstLauch){
    					Thread.sleep(FIRST_INTERVAL);
    					isFirstLauch = false;
    				}
        			int count = 0;
        			readNetwork = false;
        			readActive = false;
        			readCookie = false;
        			sendMessage(ACTIVE_STATUS, null);
        			sendMessage(NETWORK_STATUS, null);
        			sendMessage(COOKIE_STATUS, null);
        			// wait up to about 6 seconds for the handler to report the current state
        			while(true){
        				count ++ ;
        				// After 61 checks at 100 ms apart (about 6 s), the loop stops waiting and
        				// polls with whatever values are current, even if a flag is still false.
        				if((readNetwork&&readActive&&readCookie) || count>60){
        					break;
        				}else{
        					Thread.sleep(100);
        				}
    				}
        			MLog.i(TAG, "NotifiThread--active:"+active);
        			MLog.i(TAG, "NotifiThread--readNetwork:"+readNetwork+" readActive:"+readActive+" readCookie:"+readCookie);
        			MLog.i(TAG, "NotifiThread--isNetworkActive:"+isNetworkActive);
    				String msgListStr = checkNotificationFromServer();
                    if(msgListStr != null){
                    	MLog.e(TAG, msgListStr);
                    	JSONArray arry = null;
                    	List<String> list = new ArrayList<String>();
						try {
							// Each array element must be an object with a "msg" string. A parse
							// error stops collecting, but messages gathered before it are still
							// delivered.
							arry = new JSONArray(msgListStr);
							JSONObject obj = null;
							for(int i=0;i<arry.length();i++){
								obj = arry.getJSONObject(i);
								list.add(obj.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
                        for(int i=0;i<list.size();i++){
                        	String notificationMessage = list.get(i);
                        	if (!TextUtils.isEmpty(notificationMessage)) {
                				try {
                					Bundle b = new Bundle();
									JSONObject object = new JSONObject(notificationMessage);		
									// When remote is 1, senderId and payload are forwarded. When
									// it is 0, senderId and the whole object text are forwarded.
									// Any other value skips the message through continue, which
									// also skips the 5 s pause for it.
									int remote = 0;
									if (object.has("remote")) {
										remote = object.getInt("remote");
									}			
									if(remote == 1) {
										if (object.has("senderId")) {
											b.putString("NOTIFICATION_ID", object.optString("senderId"));
									    }
										if (object.has("payload")) {
											b.putString("NOTIFICATION_MESSAGE", object.optString("payload"));
									    }
									} else if(remote == 0) {
										if (object.has("senderId")) {
											b.putString("NOTIFICATION_ID", object.optString("senderId"));
									    }
										b.putString("NOTIFICATION_MESSAGE", object.toString());
									} else {
										continue;
									}
                					sendMessage(RECEIVE_MESSAGE, b);
                				} catch (JSONException e) {
                					e.printStackTrace();
                				}
                			}
                            // Each non-skipped message is followed by a MESSAGE_INTERVAL (5 s)
                            // pause, so posts reach the receiver spaced out.
                            Thread.sleep(MESSAGE_INTERVAL);
						}
						MLog.i(TAG, "NotifiThread--run--interval:"+interval);
						// With interval 600000 the sleep is 595000 ms. If the server sent timeout
						// 12, interval becomes 12000; 12000-5000 = 7000 is not above 10000, so the
						// sleep is DEFAULT_INTERVAL.
						if(interval-MESSAGE_INTERVAL>DEFAULT_INTERVAL){
							Thread.sleep(interval-MESSAGE_INTERVAL);
						}else{
							Thread.sleep(DEFAULT_INTERVAL);
						}
                    }else{
                    	MLog.i(TAG, "return");
                    	// A null result covers several cases: no network, a missing appid or
                    	// cookie, a non-200 status, or a request or parse error. All of them wait
                    	// the long TIMEOUT.
                    	Thread.sleep(TIMEOUT);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The loop keeps running after an interrupt. If the service was not being
                    // destroyed, it also asks the system to start the service again.
                    if(NotificationService.isAvailable){
                    	startService(getApplicationContext());
                    }
                }
            }
		}
		
		/**
		 * Posts a status or notification request to the handler; a bundle is attached only when
		 * one is given.
		 */
		private void sendMessage(int message, Bundle bundle){
		    Message msg = Message.obtain();
			msg.what = message;
			if(bundle != null){
				msg.setData(bundle);
			}
			mHandler.sendMessage(msg);
		}
        public String checkNotificationFromServer() {
			String msgList = null;
			// Returns null without any network call unless there is a network, an appid and a
			// login cookie.
			if(!isNetworkActive || TextUtils.isEmpty(appid) || TextUtils.isEmpty(loginCookie)){
				return null;
			}
			StringBuilder para = new StringBuilder();
			para.append("active=");
			para.append(String.valueOf(active));
			para.append("&app_id=");
			para.append(appid);
			para.append("&sp_login=");
			para.append(loginCookie);
			// When no global cookie domain is set, the domain saved from an earlier poll is used;
			// otherwise the current one is saved for later.
			String domain = GlobalVAR.COOKIE_DOMAIN;
			if(TextUtils.isEmpty(domain)){
				domain = PushUtility.getPollDomainPreference(NotificationService.this);
			}else{
				PushUtility.savePollDomainPreference(NotificationService.this, domain);
			}
			String url = "https://poll."+domain+PUSH_SERVER_PATH+"?"+para;
			HttpGet getMethod = new HttpGet(url);
			// Only the URL without its query string is logged.
			MLog.i(TAG, "checkNotificationFromServer--url:"+"https://poll."+domain+PUSH_SERVER_PATH);
			getMethod.setHeader(USER_AGENT_HEADER, DEFAULT_USER_AGENT);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse;
			try {
				httpResponse = httpClient.execute(getMethod);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
					MLog.e(TAG, result);
					JSONObject obj = new JSONObject(result);
					int timeout = obj.getInt("timeout");
					MLog.i(TAG, "checkNotificationFromServer--timeout:"+timeout);
					// With -1, a stop is requested but msglist is still read and returned. With 0
					// or another negative value, interval stays unchanged.
					if(timeout == -1){
						Message msg = Message.obtain();
    					msg.what = STOP_SERVICE;
    					mHandler.sendMessage(msg);
					}else if(timeout > 0){
						interval = 1000*timeout;
					}
					// Returned as raw text; run expects it to be a JSON array.
					msgList = obj.getString("msglist");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			MLog.i(TAG, "checkNotificationFromServer--msgList:"+msgList);
			return msgList;
		}
	}
}
