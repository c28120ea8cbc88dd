/*
 * Static helpers for the account screens. They cover string trimming and validation, toasts and
 * welcome notifications, and saving a login token to external storage. They also read device and
 * network details, send an SMS, and wrap Base64 and MD5. writeToken and readToken use the same
 * file, built from the external storage root plus GlobalVAR.TOKEN_PATH plus "ralnevan.tn". Both
 * are synchronized on the class, so a write and a read never overlap. getToken is built on
 * readToken, and getMessageContent chains toParamStr into buildBase64. Several getters turn a null
 * or failed platform result into "" so callers can concatenate without checking.
 */
package com.sydelix.account.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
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
	 * Null becomes "" and everything else is trimmed, so getMessageContent never writes the text
	 * "null" into its payload.
	 */
	public static String toParamStr(String strParam) {
		if (strParam == null) {
			return "";
		} else {
			return strParam.trim();
		}
	}

	/**
	 * 判断String字符串是否为空或""
	 * 
	 * @param str
	 *            字符串
	 * @return boolean: true:String为空或"" false:String不为空或""
	 */
	public static boolean isEmpty(String str) {
		// Whitespace counts as empty: "   " trims to "" and returns true.
		if (str == null || "".equals(str.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * 对toast的简易封装。
	 * 
	 * @param context
	 * @param msg
	 */
	public static void toast(Context context, String msg) {
		// Blank messages are dropped quietly instead of showing an empty toast.
		if (msg == null || "".equals(msg.trim())) {
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void toastOldUser(Activity activity) {
		RalnevanResource R = RalnevanResource.getInstance();

		// The layout is looked up by name at run time and no text is set here, so the toast shows
		// only what that layout holds; it sits top-centre, 100 pixels down, for the long duration.
		View view = R.getLayoutForView("mbga_toast");
		Toast toast = new Toast(activity);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.show();

	}

	public static void toastWelcome(Activity activity, String name,
			boolean modifyFlag) {

		SharedPreferences sp = activity
				.getSharedPreferences("client_preferences",
						Context.MODE_PRIVATE);
		final String env = sp.getString("XMP_ENV", "SANDBOX");

		// The message depends on the "XMP_ENV" preference, which defaults to "SANDBOX". SANDBOX
		// and RESERVED0 add the nickname-change hint to the welcome text, PRODUCTION shows only
		// the welcome text, and any other value queues nothing.
		if (env.equals("SANDBOX") || env.equals("RESERVED0")) {
			RemoteNotificationPayload payload = new RemoteNotificationPayload();
			String message = name
					+ RalnevanResource.getInstance().getString(
							"mbga_WeakAccount_toast")
					+ RalnevanResource.getInstance().getString(
							"mbga_WeakAccount_modifyNick");
			payload.setMessage(message);
			payload.setId("_id");
			NotifacationQueue.getInstance().offer(payload);
		}else if(env.equals("PRODUCTION")){
			RemoteNotificationPayload payload = new RemoteNotificationPayload();
			String message = name
					+ RalnevanResource.getInstance().getString(
							"mbga_WeakAccount_toast");
			payload.setMessage(message);
			payload.setId("_id");
			NotifacationQueue.getInstance().offer(payload);
		}
		
		// scheduleView runs on every path, including an unknown environment where nothing new was
		// offered.
		NotifacationQueue.getInstance().scheduleView();

	}

	/**
	 * Writes sso.toString() to the token file and replaces what was there, because the stream is
	 * not opened in append mode. A blank token or user id, or unmounted storage, skips the write.
	 * Exceptions are printed and swallowed, so callers can't tell whether the write worked. The
	 * text written must be in the form Sso.initialSso parses in readToken.
	 */
	public static synchronized void writeToken(Sso sso) {
		MLog.d(TAG, "wdp-- *****write Token");
		if (Utility.isEmpty(sso.getToken()) || Utility.isEmpty(sso.getUserId())) {
			return; // token 或 userId 为空时不写入
		}
		try {
			String sPath = Environment.getExternalStorageDirectory()
					+ GlobalVAR.TOKEN_PATH;
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				File path = new File(sPath);
				// The file name is appended directly to sPath, so TOKEN_PATH needs a trailing
				// separator for the file to land inside the directory created above.
				File file = new File(sPath + "ralnevan.tn");
				if (!path.exists()) {
					path.mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
				OutputStreamWriter oos = new OutputStreamWriter(
						new FileOutputStream(file));
				oos.write(sso.toString());
				oos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if storage is mounted but the file is missing, or if reading throws. Otherwise
	 * it returns an Sso, which stays default-constructed when storage is unmounted or the file is
	 * blank. Lines are joined with no separator, so any line breaks in the stored text are gone
	 * before initialSso parses it.
	 */
	public static synchronized Sso readToken() {
		StringBuffer token = new StringBuffer();
		try {
			String sPath = Environment.getExternalStorageDirectory()
					+ GlobalVAR.TOKEN_PATH;
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				File file = new File(sPath + "ralnevan.tn");
				if (!file.exists()) {
					return null;
				}
				InputStreamReader isr = new InputStreamReader(
						new FileInputStream(file));
				BufferedReader reader = new BufferedReader(isr);
				String tempString = null;
				while ((tempString = reader.readLine()) != null) {
					token.append(tempString);
				}
				isr.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Sso sso = new Sso();
		// An empty or whitespace-only file leaves the Sso default-constructed instead of parsing
		// it.
		if (token != null && !"".equals(token.toString().trim())) {
			sso.initialSso(token.toString().trim());
		}
		MLog.d(TAG, "wdp-- *****Read Token");
		return sso;
	}

	/**
	 * 获取保存的token，没有时返回""
	 * 
	 * @return token
	 */
	public static String getToken() {
		// Falls back to "" both when readToken returns null and when the stored Sso has no token.
		String token = "";
		Sso sso = readToken();
		if (sso != null && sso.getToken() != null) {
			token = sso.getToken();
		}
		return token;
	}

	/**
	 * 获取IMEI。 权限：android.permission.READ_PHONE_STATE
	 * 
	 * @param context
	 * @return IMEI，获取不到时返回""
	 */
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = tm.getDeviceId();
		if (IMEI != null) {
			return IMEI;
		} else {
			return "";
		}
	}

	/**
	 * 获取IMSI。 权限：android.permission.READ_PHONE_STATE
	 * 
	 * @param context
	 * @return IMSI，获取不到时返回""
	 */
	public static String getIMSI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String IMSI = tm.getSubscriberId();
		if (IMSI != null) {
			return IMSI;
		} else {
			return "";
		}
	}

	@SuppressWarnings("rawtypes")
	public static String getSerialNo(Context context) {

		String serial = "";

		try {

			// Reads the "ro.serialno" system property by reflection on
			// android.os.SystemProperties. An unset property yields "unknown", while any
			// reflection failure yields "". The method is static, so passing the Class object as
			// the receiver has no effect.
			Class c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			serial = (String) (get.invoke(c, "ro.serialno", "unknown"));

		} catch (Exception ignored) {
			serial = "";
		}

		return serial;

	}

	public static String getAndroidId(Context ctx) {
		String id = "";
		try {
			// Any exception from the content resolver leaves id as "".
			id = Secure.getString(ctx.getContentResolver(), Secure.ANDROID_ID);
		} catch (Exception e) {

		}
		return id;
	}

	/**
	 * 获取MAC地址。 权限：android.permission.ACCESS_WIFI_STATE
	 * 
	 * @param context
	 * @return 去掉":"的MAC地址，获取不到时返回""
	 */
	public static String getMac(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		String mac = wifi.getConnectionInfo().getMacAddress();
		if (mac != null) {
			// Colons are stripped, so "00:11:22:33:44:55" becomes "001122334455".
			mac = mac.replace(":", "");
		} else {
			return "";
		}
		return mac;
	}

	/**
	 * 判断使用手机网络 还是 无线网络
	 * 
	 * @param context
	 * @return "WIFI"、"Mobile" 或 "Unknown"
	 */
	public static String getNetworkState(Context context) {
		// Wi-Fi is checked first, so a device with both Wi-Fi and mobile up reports "WIFI".
		// CONNECTING counts the same as CONNECTED. A null ConnectivityManager, or neither network
		// up, gives "Unknown".
		String netWorkState = "Unknown";
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conMan != null) {
			// wifi
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
				State mobile = conMan.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI).getState();
				if (mobile == State.CONNECTED || mobile == State.CONNECTING) {
					netWorkState = "WIFI";
					return netWorkState;
				}
			}

			// mobile 3G Data Network
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
				State mobile = conMan.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE).getState();
				if (mobile == State.CONNECTED || mobile == State.CONNECTING) {
					netWorkState = "Mobile";
					return netWorkState;
				}
			}
		}

		return netWorkState;

	}

	/**
	 * 获取操作系统版本
	 * 
	 * @return 系统版本号
	 */
	public static String getPlatformOsVersion() {
		String osVersion = Build.VERSION.RELEASE;
		return osVersion;
	}

	/**
	 * 获取操作系统
	 * 
	 * @return "Android"
	 */
	public static String getPlatformOs() {
		String platformOs = "Android";
		return platformOs;
	}

	/**
	 * 获取设备ID
	 * 
	 * @return 固定值16
	 */
	public static int getDeviceId() {
		int device_id_16 = 16;
		return device_id_16;
	}

	/**
	 * 获取手机型号<br>
	 * 如：<br>
	 * android.os.Build.MODEL=SDK<br>
	 * android.os.Build.MANUFACTURER=unknown<br>
	 * android.os.Build.BRAND=generic<br>
	 * android.os.Build.BOARD=unknown
	 * 
	 * @return android.os.Build.MODEL
	 */
	public static String getDeviceName() {
		return android.os.Build.MODEL;
	}

	/**
	 * 获取运营商信息
	 * 
	 * @param context
	 * @return 运营商名称，为空时返回"unknown"
	 */
	public static String getCarrier(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String carrier = tm.getNetworkOperatorName();
		if (carrier.length() == 0) {
			carrier = "unknown";
		}
		return carrier;
	}

	/**
	 * 发送短信操作
	 * */
	public static void sendSMS(Context ctx, String destinationAddress,
			String text) {

		// Both PendingIntents are broadcasts with request code 0 and flags 0, carrying the actions
		// "SMS_SENT" and "SMS_DELIVERED" for any receiver of those actions. An
		// IllegalArgumentException from sendTextMessage is swallowed, so the caller gets no
		// failure signal.
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		PendingIntent sentPI = PendingIntent.getBroadcast(ctx, 0, new Intent(
				SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(ctx, 0,
				new Intent(DELIVERED), 0);

		SmsManager sms = SmsManager.getDefault();

		try {
			sms.sendTextMessage(destinationAddress, null, text, sentPI,
					deliveredPI);
		} catch (IllegalArgumentException e) {
		}

	}

	/**
	 * 用BASE64编码，并把编码结果中的"="替换为";"<br>
	 * 编码前格式："imsi=&lt;IMSI&gt;&imei=&lt;IMEI&gt;"
	 * 
	 * @param IMSI
	 *            IMSI
	 * @param IMEI
	 *            IMEI
	 * @return String 编码后的串
	 */
	public static String getMessageContent(String IMSI, String IMEI) {
		String content = "";
		// Example: IMSI " 123 " and IMEI null give "imsi=123&imei=" before encoding. Every '=' in
		// the encoded result, such as Base64 padding, then becomes ';'.
		content = content + "imsi=" + toParamStr(IMSI);
		content = content + "&imei=" + toParamStr(IMEI);

		content = buildBase64(content);
		content = content.replace('=', ';');
		return content;
	}

	/**
	 * 获取MD5的前16位，不足16位时返回""
	 * 
	 * @param str
	 * @return MD5的前16位
	 */
	public static String buildMD5(String str) {
		Encrypt enc = Encrypt.getInstance();
		String md5 = enc.encryptMD5(str);
		// Keeps only the first 16 characters of what encryptMD5 returns; a null or shorter result
		// gives "".
		if (md5 != null && md5.length() >= 16) {
			md5 = md5.substring(0, 16);
		} else {
			md5 = "";
		}
		return md5;
	}

	/**
	 * 验证用户名：11位数字或邮箱
	 * 
	 * @param str
	 *            传入的值
	 * @return boolean true:用户名符合规定 false:验证用户名错误
	 */
	public static boolean isUserName(String str) {
		if (str == null || "".equals(str.trim())) {
			return false;
		}
		// Trimming first means surrounding spaces don't count toward the 11-character length. Any
		// string RegExpValidator accepts as an email also passes, whatever its length.
		str = str.trim();
		if (RegExpValidator.IsNumber(str) && str.length() == 11) {
			return true;
		} else if (RegExpValidator.isEmail(str)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 验证呢称，不为空即符合规定
	 * 
	 * @param str
	 * @return true:呢称符合规定 false:呢称为空
	 */
	public static boolean isNickName(String str) {
		if (str == null || "".equals(str.trim())) {
			return false;
		}
		return true;
	}

	/**
	 * 验证密码 true:密码符合规定 false:验证密码错误
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isPassword(String str) {
		if (str == null || "".equals(str.trim())) {
			return false;
		}
		// 密码6-20位.
		if (str.length() < 6 || str.length() > 20) {
			return false;
		}
		return true;
	}

	/**
	 * 对字符串进行BASE64编码
	 * 
	 * @param value
	 *            传入的值
	 * @return String 返回串
	 */
	public static String buildBase64(String value) {
		Encrypt enc = Encrypt.getInstance();
		return enc.encryptBase64(value);
	}

}
