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

/**
 * Utility class for the Ralnevan SDK client implementation.
 */
public final class Utility {

	private static final String TAG = "Utility";

	/**
	 * Gets the trimmed parameter value.
	 * 
	 * @param text
	 *            the value
	 * @return The trimmed value, or "" if it is null
	 */
	public static String toParamStr(String text) {
		if (text == null) {
			return "";
		}
		return text.trim();
	}

	/**
	 * Tells whether or not text is empty.
	 * 
	 * @param text
	 *            The text of the text
	 * @return <code>true</code> if text is empty, <code>false</code> otherwise.
	 */
	public static boolean isEmpty(String text) {
		if (text == null || "".equals(text.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * Toasts the message
	 * 
	 * @param context
	 *            this current context
	 * @param msg
	 *            the message will be showed
	 */
	public static void toast(Context context, String msg) {

		if (msg == null || "".equals(msg.trim())) {
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

	}

	/**
	 * The layout and the root view are looked up by resource name through RalnevanResource. Those
	 * names must exist in the host app.
	 */
	public static void toastOldUser(Activity activity) {

		// get resource id
		RalnevanResource R = RalnevanResource.getInstance();
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.get("ralnevan_toast"),
				(ViewGroup) activity.findViewById(R.id.get("toast_layout_root")));

		Toast toast = new Toast(activity);
		// The toast is offset 100 pixels down from the top, horizontally centred.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100); // X Y
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	public static void toastWelcome(Activity activity, String username, boolean isModified) {

		SharedPreferences sharedPreferences = activity.getSharedPreferences("client_preferences", 0);

		// The value defaults to "SANDBOX" when unset. Any value other than SANDBOX or PRODUCTION
		// queues nothing, but scheduleView still runs.
		String XMP_ENV = sharedPreferences.getString("XMP_ENV", "SANDBOX");

		// Only the sandbox message appends the modify-nick text.
		if (XMP_ENV.equals("SANDBOX")) {
			RemoteNotificationPayload payload = new RemoteNotificationPayload();
			payload.setMessage(username + RalnevanResource.getInstance().getString("mbga_WeakAccount_toast")
					+ RalnevanResource.getInstance().getString("mbga_WeakAccount_modifyNick"));
			payload.setId("_id");
			NotifacationQueue.getInstance().offer(payload);

		} else if (XMP_ENV.equals("PRODUCTION")) {
			RemoteNotificationPayload payload = new RemoteNotificationPayload();
			payload.setMessage(username + RalnevanResource.getInstance().getString("mbga_WeakAccount_toast"));
			payload.setId("_id");
			NotifacationQueue.getInstance().offer(payload);
		}

		NotifacationQueue.getInstance().scheduleView();

	}

	/**
	 * Writes the sso token into disk
	 * 
	 * @param sso
	 */
	public static synchronized void writeToken(Sso sso) {
		
		String data = "";
		String dir = "";
		
		MLog.d(TAG,"wdp-- *****write Token");

		// A blank token or user id returns without writing, so any earlier token file is left
		// unchanged.
		if (sso.getToken() == null || "".equals(sso.getToken().trim())) {
			return;
		}
		if (sso.getUserId() == null || "".equals(sso.getUserId().trim())) {
			return;
		}

		try {
			dir = Environment.getExternalStorageDirectory() + GlobalVAR.TOKEN_PATH;
			
			// Nothing is written when external storage is not mounted. No error is reported to the
			// caller.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File path = new File(dir);
				File f = new File(dir + "ralnevan.tn");
				OutputStreamWriter osw = null;			

				if (!path.exists()) {
					path.mkdirs();
				}
				if (!f.exists()) {
					f.createNewFile();
				}

				// This overwrites the whole file; it never appends.
				osw = new OutputStreamWriter(new FileOutputStream(f));
				data = sso.toString();
				osw.write(data);
				osw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the sso token from disk
	 * 
	 * @return The stored sso, or null if there is no token file or reading fails
	 */
	public static synchronized Sso readToken() {

		String dir = "";
		String data = null;
		InputStreamReader reader = null;
		Sso sso = null;
		StringBuffer content = new StringBuffer();

		try {
			dir = Environment.getExternalStorageDirectory() + GlobalVAR.TOKEN_PATH;

			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

				File f = new File(dir + "ralnevan.tn");
				if (!f.exists()) {
					return null;
				}
				reader = new InputStreamReader(new FileInputStream(f));
				BufferedReader br = new BufferedReader(reader);
				while ((data = br.readLine()) != null) {
					// Lines are joined without separators, so line breaks in the file are lost.
					content.append(data);
				}
				reader.close();

			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignored) {
				}
			}
		}

		// This point is reached even when storage was not mounted. In that case content is empty
		// and an unfilled Sso is returned.
		sso = new Sso();
		if (content != null && !"".equals(content.toString().trim())) {
			sso.initialSso(content.toString().trim());
		}

		MLog.d(TAG,"wdp-- *****Read Token");

		return sso;
	}

	/**
	 * Get auth token
	 * 
	 * @return The stored token, or "" if there is none
	 */
	public static String getToken() {

		Sso sso = readToken();

		String token = "";

		if (sso == null || sso.getToken() == null) {
			token = "";
		} else {
			token = sso.getToken();
		}

		return token;
	}

	/**
	 * gets the application IMEI id.
	 * 
	 * @param context
	 *            this current context
	 * @return The IMEI id for MD5 or "" if the device information isn't able to
	 *         be found
	 */
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null ID becomes "" so that callers can concatenate the result directly.
		String telephonyId = tm.getDeviceId();
		if (telephonyId != null) {
			return telephonyId;
		} else {
			return ("");
		}
	}

	/**
	 * gets the application IMSI id.
	 * 
	 * @param context
	 *            this current context
	 * @return The IMSI id for MD5 or "" if the device information isn't able to
	 *         be found
	 */
	public static String getIMSI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsiId = tm.getSubscriberId();
		if (imsiId != null) {
			return imsiId;
		} else {
			return ("");
		}
	}

	/**
	 * gets serial No of mobile through android.os.SystemProperties.
	 * 
	 * @param context
	 *            this current context
	 * @return The serial No id for MD5 or "" if the device information isn't
	 *         able to be found
	 */
	public static String getSerialNo(Context context) {
		String serialnum = "";

		try {
			// SystemProperties is reached by reflection. When the property is unset the result is
			// "unknown"; any failure gives "".
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			serialnum = (String) (get.invoke(c, "ro.serialno", "unknown"));
		} catch (Exception ignored) {
			serialnum = "";
		}

		return serialnum;
	}

	/**
	 * gets Android_ID from android.provider.Settings
	 * 
	 * @param context
	 *            this current context
	 * @return The Android_ID
	 */
	public static String getAndroidId(Context context) {
		String androidId = "";

		try {
			// Any exception here gives "".
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			androidId = "";
		}

		return androidId;
	}

	/**
	 * gets the application mac.
	 * 
	 * @param context
	 *            this current context
	 * @return The mac without colons, or ""
	 */
	public static String getMac(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// For example, "00:11:22:33:44:55" becomes "001122334455".
		String wifiId = wm.getConnectionInfo().getMacAddress();
		if (wifiId != null) {
			return wifiId.replace(":", "");
		} else {
			return ("");
		}
	}

	/**
	 * get the application network State
	 * 
	 * @param context
	 *            this current context
	 * @return The network state
	 */
	public static String getNetworkState(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = null;
		NetworkInfo.State mobile = null;

		if (conMan != null) {
			// Wi-Fi is checked first, so it wins when both networks are up. CONNECTING counts as
			// connected.
			if (conMan.getNetworkInfo(1) != null) { // wifi
				wifi = conMan.getNetworkInfo(1).getState();
				if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
					return "WIFI";
				}
			}
			if (conMan.getNetworkInfo(0) != null) { // mobile
				mobile = conMan.getNetworkInfo(0).getState();
				if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
					return "Mobile";
				}
			}
		}
		return "Unknown";
	}

	/**
	 * gets the Android version.
	 * 
	 * @return The Android version
	 */
	public static String getPlatformOsVersion() {

		return Build.VERSION.RELEASE;
	}

	/**
	 * gets the application platform os.
	 * 
	 * @return The platform OS
	 */
	public static String getPlatformOs() {

		return "Android";
	}

	/**
	 * gets the application Device ID.
	 * 
	 * @return The Device ID
	 */

	public static int getDeviceId() {
		return 16;
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}

	/**
	 * Gets the app carrier.
	 * 
	 * @param context
	 *            this current context
	 * @return The carrier or "unknown" if the carrier is "".
	 */
	public static String getCarrier(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = telephonyManager.getNetworkOperatorName();
		// An empty carrier name is reported as "unknown".
		if (carrier.length() == 0) {
			carrier = "unknown";
		}
		return carrier;
	}

	/**
	 * Sends SMS
	 * 
	 * @param context
	 *            The current context
	 * @param phoneNumber
	 * @param message
	 */
	public static void sendSMS(Context context, String phoneNumber, String message) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Both PendingIntents use request code 0 and broadcast named actions. Nothing here listens
		// for them.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);
		SmsManager sms = SmsManager.getDefault();

		// Invalid arguments are swallowed, and the caller gets no result.
		try {
			sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
		} catch (IllegalArgumentException e) {
			// System sms parameter is wrong
		}
	}

	/**
	 * Gets the message content
	 * 
	 * @param imsi
	 * @param imei
	 * @return The Base64 of the parameters with '=' replaced by ';'
	 */
	public static String getMessageContent(String imsi, String imei) {

		String content = "";
		content += "imsi=";
		content += toParamStr(imsi);
		content += "&imei=";
		content += toParamStr(imei);

		content = buildBase64(content);
		// Base64 padding is swapped out. For example, "YWI=" becomes "YWI;".
		content = content.replace('=', ';');

		return content;
	}

	/**
	 * get MD5 for input string.
	 * 
	 * @param input
	 *            input string for the MD5
	 * @return The first 16 characters of the MD5, or "" if unavailable.
	 */
	public static String buildMD5(String input) {
		Encrypt enc = Encrypt.getInstance();
		String result = enc.encryptMD5(input);
		// A null digest, or one shorter than 16 characters, gives "". Otherwise a 32-character
		// digest yields its first 16 characters.
		if (result == null || result.length() < 16) {
			return "";
		}
		return result.substring(0, 16);
	}

	/**
	 * Tells whether or not text is UserName.
	 * 
	 * @param text
	 *            The text of the text
	 * @return <code>true</code> if text is UserName, <code>false</code>
	 *         otherwise.
	 */
	public static boolean isUserName(String text) {

		if (text == null || "".equals(text.trim())) {
			return false;
		}

		text = text.trim();

		// The text is accepted either as an 11-digit number or as an email address.
		if (RegExpValidator.IsNumber(text) == true && text.length() == 11) {
			return true;
		}

		if (RegExpValidator.isEmail(text) == true) {
			return true;
		}

		return false;
	}

	/**
	 * Tells whether or not text is in NickName..
	 * 
	 * @param text
	 *            The text of the text
	 * @return <code>true</code> if text is NickName, <code>false</code>
	 *         otherwise.
	 */
	public static boolean isNickName(String text) {

		// Any non-blank text is accepted.
		if (text == null || "".equals(text.trim())) {
			return false;
		}

		return true;
	}

	/**
	 * Tells whether or not is text Password.
	 * 
	 * @param text
	 *            The text of the text
	 * @return <code>true</code> if text is password, <code>false</code>
	 *         otherwise.
	 */
	public static boolean isPassword(String text) {

		if (text == null || "".equals(text.trim())) {
			return false;
		}

		// Length is measured on the untrimmed text. For example, "  abc  " counts as 7 characters
		// and passes.
		if (text.length() < 6 || text.length() > 20) {
			return false;
		}

		return true;
	}

	/**
	 * Encodes text as Base64.
	 * 
	 * @param text
	 *            The text of the text
	 * @return the base64 output.
	 */
	public static String buildBase64(String text) {
		Encrypt enc = Encrypt.getInstance();
		return enc.encryptBase64(text);
	}

}
