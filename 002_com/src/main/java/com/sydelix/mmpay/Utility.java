/*
 * Static helpers for the payment code: reading device and network details through Android system
 * services, building Base64 and shortened MD5 strings through the Encrypt singleton, sending an
 * SMS, showing toasts and checking nickname and password input. Most getters return "" or a fixed
 * word instead of null, so their results can be joined straight into parameter strings.
 */
package com.sydelix.mmpay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.ralnevan.android.utils.Encrypt;

import java.lang.reflect.Method;

public final class Utility {

    /**
     * Trims the parameter, null becomes an empty string
     * 
     * @param paramStr
     * @return
     */
    public static String toParamStr(String paramStr) {
        if (paramStr == null) {
            return "";
        }
        return paramStr.trim();
    }


    /**
     * Create toast msg
     *
     * @param act
     * @param msg
     */
    public static void toast(Context act, String msg) {
        // Whitespace-only messages count as empty and show nothing.
        if (msg == null || "".equals(msg.trim())) {
            return;
        }
        Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * get imei
     *
     * @param act
     * @return
     */
    public static String getIMEI(Context act) {
        TelephonyManager telephonyManager = (TelephonyManager) act
                .getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission and throws
        // SecurityException without it.
        String id = telephonyManager.getDeviceId();
        return id != null ? id : "";
    }

    /**
     * get imsi
     *
     * @param act
     * @return
     */
    public static String getIMSI(Context act) {
        TelephonyManager telephonyManager = (TelephonyManager) act
                .getSystemService(Context.TELEPHONY_SERVICE);
        String id = telephonyManager.getSubscriberId();
        return id != null ? id : "";
    }

    /**
     * get serialno
     *
     * @param act
     * @return
     */
    public static String getSerialNo(Context act) {
        Class<?> c = null;
        Method method = null;
        String serialnum = "";
        try {
            // SystemProperties is a hidden class, so it is reached by reflection; the property
            // falls back to "unknown" when unset, and any reflection failure gives "".
            c = Class.forName("android.os.SystemProperties");
            method = c.getMethod("get", new Class[] { String.class,
                    String.class });
            serialnum = (String) method.invoke(c, new Object[] { "ro.serialno",
                    "unknown" });
        } catch (Exception e) {
            serialnum = "";
        }
        return serialnum;
    }

    /**
     * get androidId
     *
     * @param act
     * @return
     */
    public static String getAndroidId(Context act) {
        String androidId = "";
        try {
            // Exceptions give ""; a missing setting can still come back as null.
            androidId = android.provider.Settings.Secure.getString(
                    act.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            androidId = "";
        }
        return androidId;
    }

    /**
     * WiFi. get mac
     *
     * @param act
     * @return
     */
    public static String getMac(Context act) {
        String macAddress = null;
        WifiManager wifiManager = (WifiManager) act.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        macAddress = wifiInfo.getMacAddress();
        if (macAddress != null) {
            // Separators are removed, so "00:11:22:33:44:55" becomes "001122334455".
            macAddress = macAddress.replace(":", "");
        } else {
            macAddress = "";
        }
        return macAddress;
    }

    /**
     * Current network type, WiFi takes precedence
     *
     * @param act
     * @return "WIFI" / "Mobile" / "Unknown"
     */
    public static String getNetworkState(Context act) {
        ConnectivityManager conMan = (ConnectivityManager) act
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        String type = "Unknown";
        if (conMan != null) {
            if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
                NetworkInfo.State state = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        .getState();
                // CONNECTING counts as usable, so a network that is still coming up is reported as
                // WIFI or Mobile.
                if (state == NetworkInfo.State.CONNECTED
                        || state == NetworkInfo.State.CONNECTING) {
                    return "WIFI";
                }
            }

            if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
                NetworkInfo.State state = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                        .getState();
                if (state == NetworkInfo.State.CONNECTED
                        || state == NetworkInfo.State.CONNECTING) {
                    type = "Mobile";
                }
            }

        }
        return type;
    }

    /**
     * OS version of device.
     *
     * @return
     */
    public static String getPlatformOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * OS of device. Android.
     *
     * @return
     */
    public static String getPlatformOs() {
        return "Android";
    }

    /**
     * device ID of device.
     *
     * @return
     */
    public static int getDeviceId() {
        // Returns a fixed number instead of reading anything from the device;
        // MMPayOrderResultHelper puts it in its signed parameters.
        return 16;
    }


    /**
     * name of device. Mobile modal.
     *
     * @return
     */
    public static String getDeviceName() {
        return android.os.Build.MODEL;
    }


    /**
     * carrier for device
     *
     * @param context
     * @return
     */
    public static String getCarrier(Context context) {
        TelephonyManager systemService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = systemService.getNetworkOperatorName();
        // An empty operator name, for example with no SIM, is reported as "unknown".
        if (carrier.length() == 0) {
            carrier = "unknown";
        }
        return carrier;
    }


    public static void sendSMS(Context context, String phoneNum, String content) {
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // Both intents use request code 0 and the action strings above, so only a receiver
        // registered for SMS_SENT or SMS_DELIVERED learns the result.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                new Intent(DELIVERED), 0);
        SmsManager sms = SmsManager.getDefault();
        try {
            // sendTextMessage throws IllegalArgumentException for an empty number or text; it is
            // swallowed, so the caller gets no sign that nothing was sent.
            sms.sendTextMessage(phoneNum, null, content, sentPI, deliveredPI);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * get send message content
     */
    public static String getMessageContent(String imsi, String imei) {
        String content = "imsi=";
        // toParamStr makes null imsi and padded imei safe: null and " 123 " give "imsi=&imei=123"
        // before encoding.
        content += Utility.toParamStr(imsi);
        content += "&";
        content += "imei=";
        content += Utility.toParamStr(imei);
        content = Utility.buildBase64(content);
        // Every '=' in the encoded text, such as Base64 padding, is turned into ';'.
        content = content.replace('=', ';');
        return content;
    }


    public static String buildMD5(String content) {
        Encrypt encrypt = Encrypt.getInstance();
        String resultBase = encrypt.encryptMD5(content);
        String result = "";
        // Only the first 16 characters of the digest are kept; a null or shorter result gives "".
        if (resultBase != null && resultBase.length() >= 16) {
            result = resultBase.substring(0, 16);
        }

        return result;
    }


    /**
     * Base64 encoding
     *
     * @param content
     * @return
     */
    public static String buildBase64(String content) {
        Encrypt des = Encrypt.getInstance();
        return des.encryptBase64(content);
    }



    public static boolean isNickName(String nickName) {
        // Any text that is not blank counts as a valid nickname.
        if(nickName == null || "".equals(nickName.trim())) {
            return false;
        }


        return true;
    }

    public static boolean isPassword(String password){
        if(password == null || "".equals(password.trim())) {
            return false;
        }
        // Length is counted on the untrimmed string, inclusive from 6 to 20, so "  abc  " (seven
        // characters) passes.
        if(password.length() < 6 || password.length() >20) {
            return false;
        }

        return true;
    }




}
