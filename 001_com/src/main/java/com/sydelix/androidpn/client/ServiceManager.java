package com.sydelix.androidpn.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.webkit.CookieSyncManager;

import java.util.Properties;

/**
 * This class is to manage the notification service and notification UI. The
 * main functions include: 1. Start/stop the notification service. 2. Provide
 * Notification UI interface. 3. Provide callback interface.
 * 
 */
public final class ServiceManager {

	private static final String LOGTAG = LogUtil.makeLogTag(ServiceManager.class);

	private Context context;

	private Properties props;

	private String version = "0.5.0";

	private String apiKey;

	private String xmppHost;

	private String xmppPort;

	private String xmppCookieDomain;

	private String xmppAppId;

	private SharedPreferences sharedPrefs;

	// If user click the notification, we will launch the
	// main activity of the
	// application if the value of these fields are not null
	private String callbackActivityPackageName;

	private String callbackActivityClassName;

	// NotificationListener
	public static NotificationListener notificationListener;

	private Handler mHandler = new Handler();
	private int counter = 0;
	private static int MAX_CONN_NUM = 5;
	
	/**
	 * Constructor.
	 */
	public ServiceManager(Context context) {
		this.context = context;
		// createInstance must come before getInstance, or CookieSyncManager throws
		// IllegalStateException.
		CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().sync();
		// Notification package name
		// If user clicks notification ui, this package will be launched.
		if (context instanceof Activity) {
			MLog.i(LOGTAG, "Callback Activity...");
			Activity callbackActivity = (Activity) context;
			callbackActivityPackageName = callbackActivity.getPackageName();
			callbackActivityClassName = callbackActivity.getClass().getName();
		}
		// Load the properties
		props = loadProperties();

		// These defaults apply only when loadProperties put nothing under a key. That happens when
		// XMP_ENV matches none of its three values.
		apiKey =props.getProperty("apiKey", "");
		xmppHost = props.getProperty("xmppHost", "127.0.0.1");
		xmppPort = props.getProperty("xmppPort", "5222");
		xmppCookieDomain = props.getProperty("cookieDomain", "ralnevan.cn");
		xmppAppId = props.getProperty("appId", "");

		MLog.i(LOGTAG, "apiKey=" + apiKey);
		MLog.i(LOGTAG, "xmppHost=" + xmppHost);
		MLog.i(LOGTAG, "xmppPort=" + xmppPort);

		// Save the settings to preferences
		sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("API_KEY", apiKey);
		editor.putString("VERSION", version);
		editor.putString("XMPP_HOST", xmppHost);
		// Integer.parseInt throws NumberFormatException if the configured port is not a plain
		// integer, and the preferences are then never committed.
		editor.putInt("XMPP_PORT", Integer.parseInt(xmppPort));
		editor.putString("CALLBACK_ACTIVITY_PACKAGE_NAME", callbackActivityPackageName);
		editor.putString("CALLBACK_ACTIVITY_CLASS_NAME", callbackActivityClassName);
		editor.putString("XMPP_COOKIE_DOMAIN", xmppCookieDomain);
		// The app id was read from this same key by loadProperties. Writing it back keeps the
		// stored value, or stores "" on first run.
		editor.putString("XMPP_APPID", xmppAppId);
		editor.commit();

	}

	/**
	 * Starts the notification service.
	 * @param isReboot true when service manager maintains the service
	 */
	public void startService(final boolean isReboot) {
		// The service is started on a separate thread, so the rest of this method does not wait
		// for it.
		Thread serviceThread = new Thread(new Runnable() {
			public void run() {
				Intent intent = NotificationService.getIntent(context);
				context.startService(intent);
				MLog.d("Service Manager", "start SERVICE.....");
			}
		});
		serviceThread.start();
		if (!isReboot) {
			return;
		}
		// counter is never reset. After MAX_CONN_NUM (5) restart cycles, no further restart is
		// scheduled for the life of this instance.
		counter++;
		if (counter > MAX_CONN_NUM) {
			return;
		}
		// Each run stops the service and then calls startService(true), which schedules the next
		// run. Delays grow by 20 s per cycle: 20, 40, 60, 80 and 100 seconds.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				stopService();
				startService(true);
			}

		}, (counter * 1000 * 20));
	}

	/**
	 * Stops the notification service.
	 */
	public void stopService() {
		Intent intent = NotificationService.getIntent(context);
		context.stopService(intent);
	}

	/**
	 * Builds the properties from the configuration and the saved environment.
	 */
	private Properties loadProperties() {
		Properties props = new Properties();
		
		props.put("apiKey", PropertiesConfig.APIKEY);
		// Mode 0 is MODE_PRIVATE, so this is the same file the constructor writes.
		SharedPreferences sharePre = context.getSharedPreferences("client_preferences", 0);
		String appId = sharePre.getString("XMPP_APPID", "");
		props.put("appId", appId);
		
		// The key is read as "XMP_ENV", with SANDBOX as the default. Any other value leaves host,
		// port and cookie domain unset.
		String xmppItem = sharePre.getString("XMP_ENV", "SANDBOX");
		if(xmppItem.equals("SANDBOX")){
			props.put("cookieDomain", PropertiesConfig.SANDBOX_COOKIEDOMAIN);
			props.put("xmppHost", PropertiesConfig.SANDBOX_XMPPHOST);
			props.put("xmppPort", PropertiesConfig.SANDBOX_XMPPPORT);
			
		}else if(xmppItem.equals("PRODUCTION")){
			props.put("cookieDomain", PropertiesConfig.PRODUCTION_COOKIEDOMAIN);
			props.put("xmppHost", PropertiesConfig.PRODUCTION_XMPPHOST);
			props.put("xmppPort", PropertiesConfig.PRODUCTION_XMPPPORT);
			
		}else if(xmppItem.equals("RESERVED0")){
			props.put("cookieDomain", PropertiesConfig.MSTG_COOKIEDOMAIN);
			props.put("xmppHost", PropertiesConfig.MSTG_XMPPHOST);
			props.put("xmppPort", PropertiesConfig.MSTG_XMPPPORT);
		}
		return props;
	}

	/**
	 * Sets the drawable resources ID for "status_bar_icon" used as a status bar
	 * icon, and for "notification_icon" used as a Notification panel icon.
	 * 
	 * @param iconId
	 *            the drawable resources ID.
	 */
	public void setNotificationIcon(int iconId) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("NOTIFICATION_ICON", iconId);
		editor.commit();
	}

	public void registerNotificationListener(NotificationListener listener) {
		notificationListener = listener;
	}

}
