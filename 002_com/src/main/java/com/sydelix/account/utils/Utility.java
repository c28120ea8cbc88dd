/*
 * Static helpers for an account module: trimming and blank checks on strings, toasts, saving a
 * single sign-on token to a file on external storage and reading it back, collecting device and
 * network identifiers, sending an SMS, and building Base64 and MD5 strings through the Encrypt
 * singleton. writeToken and readToken are both synchronized on the class, so a read never overlaps
 * a write to the same token file. getToken builds on readToken, and getMessageContent chains
 * toParamStr and buildBase64. No state is kept apart from the log tag.
 */
package com.sydelix.account.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sydelix.account.model.Sso;
import com.sydelix.androidpn.client.NotifacationQueue;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.Encrypt;
import com.ralnevan.android.utils.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;

public final class Utility {
	private static final String TAG = "Utility";

    /**
     * Null becomes "" so callers can concatenate the result without producing the text "null";
     * otherwise only surrounding whitespace is removed, e.g. " 460 " gives "460".
     */
    public static String toParamStr(String in) {
        if (in == null) {
            return "";
        }
        return in.trim();
    }

    /**
     * Whitespace-only input counts as empty, so "   " returns true just like null.
     */
    public static boolean isEmpty(String str){
    	if(str == null || "".equals(str.trim())){
    		return true;
    	}
    	return false;
    }
    
    public static void toast(Context context, String messageString) {
        // Blank or null messages are dropped, so no empty toast is ever shown.
        if (null == messageString || "".equals(messageString.trim())) {
            return;
        }
        Toast.makeText(context, messageString, Toast.LENGTH_SHORT).show();
    }

    public static void toastOldUser(final Activity activity){
    	RalnevanResource R = RalnevanResource.getInstance();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Layout and root ids are looked up by name through RalnevanResource rather than through a
        // generated R class.
        View layout = inflater.inflate(R.layout.get("mbga_toast"), (ViewGroup) activity
                .findViewById(R.id.get("toast_layout_root")));
        Toast toast = new Toast(activity);
        // Places the long toast at the top centre, pushed 100 pixels down.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,100);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    
    public static void toastWelcome(Activity activity, String username, boolean isModified){

    	 SharedPreferences prefs = activity.getSharedPreferences("client_preferences", 0);

		 // A missing XMP_ENV setting reads as SANDBOX, so the sandbox text is the default.
		 String mXmpEnv = prefs.getString("XMP_ENV", "SANDBOX");
		 if(mXmpEnv.equals("SANDBOX")){
	    		RemoteNotificationPayload message = new RemoteNotificationPayload();
	    		message.setMessage(username + RalnevanResource.getInstance().getString("mbga_WeakAccount_toast") + RalnevanResource.getInstance().getString("mbga_WeakAccount_modifyNick"));
	    		NotifacationQueue.getInstance().offer(message);
		 }else if(mXmpEnv.equals("PRODUCTION")){
	    		RemoteNotificationPayload message = new RemoteNotificationPayload();
	    		message.setMessage(username + RalnevanResource.getInstance().getString("mbga_WeakAccount_toast") );
	    		NotifacationQueue.getInstance().offer(message);
		 }
		
		// Runs in every case, even when nothing was queued.
		NotifacationQueue.getInstance().scheduleView();        
    	
    }
    
    
	/**
	 * Writes only when both token and userId are non-blank; otherwise it returns without touching
	 * the file. Every exception is printed and swallowed, so callers get no sign of failure.
	 */
	public synchronized static void writeToken(final Sso sso) {  
		
		// The token is masked as "***" in the log, or logged as null when it is absent.
		MLog.d(TAG,"wdp-- *****write Token:" + (sso.getToken() == null ? null : "***"));
		if (null == sso.getToken() || "".equals(sso.getToken().trim())) {
			return;
		}
		if(null == sso.getUserId() || "".equals(sso.getUserId().trim())) {
			return;
		}
	    try {
	        // The file name is appended straight onto this path, so the file lands inside the
	        // directory only when TOKEN_PATH ends with a separator.
	        String path = Environment.getExternalStorageDirectory() + GlobalVAR.TOKEN_PATH;  
	        
	        String sdStatus = Environment.getExternalStorageState(); 

	        // Unmounted storage makes the write a silent no-op.
	        if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) { 
	            return; 
	        } 
	        
	        File path1 = new File(path);  
	        File file = new File(path+"ralnevan.tn");  
	        // Directories are created first because createNewFile fails when the parent does not
	        // exist.
	        if (!path1.exists()) {  
	            path1.mkdirs();  
	        }  
	        if (!file.exists()) {  
	        	
	            file.createNewFile();  
	        }  
	        // FileOutputStream without append truncates the file, so each call replaces the
	        // previous token completely.
	        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file)); 
	        osw.write(sso.toString());  
	        osw.close();  
	    } catch (Exception e) {  
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Returns null when the token file is missing or reading throws, an empty Sso when storage is
	 * unmounted or the file is blank, and otherwise an Sso initialised from the file's text.
	 */
	public synchronized static Sso readToken() {  
		    StringBuffer content = new StringBuffer(); 
		    try {  
		        String path = Environment.getExternalStorageDirectory() + GlobalVAR.TOKEN_PATH;  
		        
		        String sdStatus = Environment.getExternalStorageState(); 
 
		        // without mounted storage an empty Sso is returned
		        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) { 
		            File file = new File(path+"ralnevan.tn"); 
		            if (!file.exists()) {  
		                return null;  
		            } 
		        
		            InputStreamReader isr = new InputStreamReader(new FileInputStream(file)); 
		        
		            BufferedReader br = new BufferedReader(isr); 
		            String data = null; 
		            // readLine strips line breaks, so a multi-line file is joined into one string
		            // before initialSso parses it.
		            while((data = br.readLine()) != null){ 
		                content.append(data); 
		            } 
		            isr.close();  
		        } 
		        
		    } catch (Exception e) {  
		        e.printStackTrace();  
		        return null;
		    }  
		          
		    Sso sso  = new Sso();
		    // The buffer is never null here; blank content leaves the Sso with its default fields.
		    if(null != content && !"".equals(content.toString().trim())){
		    	sso.initialSso(content.toString().trim());  
		    }
		    MLog.d(TAG,"wdp-- *****Read Token:" + (sso.getToken() == null ? null : "***"));
		    
			return sso;  	  	
}
	
	/**
	 * Yields "" when readToken returns null or the stored token is null.
	 */
	public static String getToken(){
		
		Sso sso = readToken();
		
		if(null != sso && null != sso.getToken()){
			return sso.getToken();
		}
		
		return "";
		
	}
	
	public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String telephonyId = tm.getDeviceId();
        
        // A null device id becomes "", so callers need no null check.
        if (telephonyId != null) {
            return telephonyId;
        }
        
        return "";
    }
	
	public static String getIMSI(Context context){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsiId = tm.getSubscriberId();
        if (imsiId != null) {
            return imsiId;
        }
        
        return "";
	}
	
	/**
	 * Reads the ro.serialno system property through reflection; a missing property yields
	 * "unknown", while any reflection failure yields "".
	 */
	public static String getSerialNo(Context context) {
		String serialnum = "";
		try {
			Class<?> MBuild = Class.forName("android.os.SystemProperties");
			Method get = MBuild.getMethod("get", new Class[] { String.class,
					String.class });
			serialnum = (String) get.invoke(MBuild, new Object[] {
					"ro.serialno", "unknown" });
		} catch (Exception ignored) {
			serialnum = "";
		}
		return serialnum;
	}
	
	public static String getAndroidId(Context context) {

		String androidId = "";
		// Any exception is swallowed and leaves the initial "".
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		}catch(Exception e){

		}

		return androidId;
	}
	
	public static String getMac(Context context) {
		
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        String wifiId = wm.getConnectionInfo().getMacAddress();
        if (wifiId != null) {
            // Colons are stripped, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
            return wifiId.replace(":", "");
        }
        
        return "";
    }
	
	/**
	 * Wi-Fi is checked before mobile, so "WIFI" wins when both are up. A network that is still
	 * CONNECTING counts as connected, and "Unknown" covers no manager or no active link.
	 */
	public static String getNetworkState(Context context){
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conMan != null) {
			// check Wi-Fi
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
				NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
					return "WIFI";
				}
			}

			// check Mobile
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
				NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
				if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
					return "Mobile";
				}
			}
		}
		
		return "Unknown";
	}
	
	public static String getPlatformOsVersion(){
		
		return Build.VERSION.RELEASE;
	}
	
	public static String getPlatformOs(){
		
		return "Android";
	}
	
	public static int getDeviceId(){
		
		// A fixed value, not read from the device and unrelated to getIMEI.
		return 16;
	}
	
	public static String getDeviceName(){
		
		return Build.MODEL;
	}
	
	public static String getCarrier(Context context){
		String carrier = "";
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		carrier = telManager.getNetworkOperatorName();
		// An empty operator name, e.g. with no network registration, is reported as "unknown".
		if (carrier.length() == 0) {
			carrier = "unknown";
		}
		return carrier;
	}
	
	public static void sendSMS(Context context, String to, String body) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Both intents broadcast fixed actions, SMS_SENT and SMS_DELIVERED, so a receiver for
		// those actions can learn the send and delivery outcome.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
				new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
			new Intent(DELIVERED), 0);
		
		SmsManager sms = SmsManager.getDefault();
		 
		try{
			// SmsManager throws IllegalArgumentException for an empty destination or body; it is
			// swallowed, so the method gives no sign of failure.
			sms.sendTextMessage(to, null, body, sentPI, deliveredPI); 
		}catch (IllegalArgumentException ex) {
		}
	}
	
	
	/**
	 * build Base64-encoded imsi/imei content, '=' replaced by ';'
	 */
	public static String getMessageContent(final String imsi, final String imei) {
		// For imsi null and imei " 123 " the plain text is "imsi=&imei=123". It is then
		// Base64-encoded, and any '=' padding, such as a trailing "==", becomes ";;".
		String content = "imsi=";
		content += Utility.toParamStr(imsi);
		content += "&imei=";
		content += Utility.toParamStr(imei);
		content = Utility.buildBase64(content);
		content = content.replace('=', ';');
		return content;
	}
	
	/**
	 * MD5 signature
	 */
	public static String buildMD5(final String str) {
		final Encrypt encrypt = Encrypt.getInstance();
		final String md5 = encrypt.encryptMD5(str);
		// Keeps the first 16 characters of the digest string, e.g. a 32-character digest is cut in
		// half; a null or shorter result gives "".
		if (md5 != null && md5.length() >= 16) {
			return md5.substring(0, 16);
		} else {
			return "";
		}
	}
	
	/**
	 * check username
	 */
	public static boolean isUserName(String username) {
		if (null == username || "".equals(username.trim())) {
			return false;
		}
		// Validation runs on the trimmed name, so leading or trailing spaces never cause a
		// rejection.
		username = username.trim();
        
		// Accepts either an 11-character name that RegExpValidator.IsNumber approves, or any value
		// RegExpValidator.isEmail approves.
		if(RegExpValidator.IsNumber(username) && username.length() == 11){
			return true;
		}
		
		if(RegExpValidator.isEmail(username)){
			return true;
		}
		
		return false;
    }

    /** check nickname */
    public static boolean isNickName(final String nickname) {
        // Any non-blank nickname passes; no length or character rules apply.
        if (null == nickname || "".equals(nickname.trim())) {
            return false;
        }
        return true;
    }

    /** check password */
    public static boolean isPassword(final String password) {
        if (null == password || "".equals(password.trim())) {
            return false;
        }
        // Length is checked on the untrimmed string, 6 to 20 inclusive, so "  abc  " (7
        // characters) passes even though only 3 are not spaces.
        if (password.length() < 6 || password.length() > 20) {
            return false;
        }
        return true;
    }

    /** BASE64 */
    public static String buildBase64(final String str) {
        final Encrypt encrypt = Encrypt.getInstance();
        // Delegates entirely to the Encrypt singleton, which getMessageContent relies on before
        // swapping '=' for ';'.
        return encrypt.encryptBase64(str);
    }

}
