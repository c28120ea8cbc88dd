package com.ralnevan.android.ads.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

/**
 * This class holds only static lookups of device identifiers and addresses. It is abstract so it
 * is not instantiated.
 */
public abstract class DeviceDetails
{
    ////////////////////////////////////////////////////////////////////////
    // Methods
    //

    /**
     * Return the "Android ID".  This is set when the user sets up the phone
     * or tablet (or any other Android device), and does not change for the life
     * of the device, until the device is factory reset to its default image.
     * It is also unique on the device.  If the device is part of multiple user
     * accounts, this value will stay the same across all accounts.
     * @param context The context of the current running thread.
     * @return The "Android ID" device identifier, or "" if it could not be read.
     */
    public static String getAndroidId(Context context)
    {
        // Read ANDROID_ID.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null result is mapped to "", so this method never returns null.
        if (null == androidId)
        {
            // If we're *really* unlucky and there's no DB for this, return empty string.
            androidId = "";
        }
        return androidId;
    }

    /**
     * Returns either the telephony service unique device ID (IMEI number) if
     * it exists, or the specified alternative string value if it does not.
     * Requires the READ_PHONE_STATE permission.
     * @param context The context of the current running thread.
     * @param alternative The value to return if no device ID could be read.
     * @return The IMEI number of the current device, or the specified
     * alternative string value if the phone has no telephony service or
     * does not have the ability to generate an IMEI.
     */
    public static String getTelephonyDeviceId(Context context, String alternative)
    {
        // Get the device manager.
        final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // Read the telephony device ID.
        String telephonyDeviceId = tm.getDeviceId();
        // Only null triggers the fallback; an empty device ID is returned as is. If alternative is
        // itself null, the result is null.
        if (null == telephonyDeviceId)
        {
            // Return the alternate string if nothing could be read.
            telephonyDeviceId = alternative;
        }
        return telephonyDeviceId;
    }

    /**
     * Returns either the the telephony service unique device ID (IMEI) if
     * it exists, or the "Android ID" if it does not.
     * @see #getTelephonyDeviceId, in this same class.
     * @param context The context of the current running thread.
     * @return The IMEI number of the current device, or the "Android ID" if
     * the IMEI number could not be obtained for any reason.
     */
    public static String getTelephonyDeviceIdElseAndroidId(Context context)
    {
        // Return the telephony device ID if it exists.
        return getTelephonyDeviceId(context, getAndroidId(context));
    }

    /**
     * Get the MAC address of the device's WiFi connection.
     * @param context The context of the current running thread.
     * @return An uppercase string representing the MAC address, or "" if
     * it could not be read.
     */
    public static String getMacAddress(Context context)
    {
        // Get the wifi manager.
        final WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Get the connection info.
        final WifiInfo wi = wm.getConnectionInfo();
        // Get the MAC address.
        String addr = wi.getMacAddress();
        // A null address becomes "", so the toUpperCase call below cannot throw and callers
        // receive "" rather than null.
        if (null == addr)
        {
            addr = "";
        }
        // Uppercase the string.
        return addr.toUpperCase(Locale.getDefault());
    }

    /**
     * Get the local hardware IP address of this device, which can be different than the
     * external IP address reported by a web server.
     * @return A formatted string representation of the first non-loopback, non-link-local
     * address of the device, or null if none was found.
     */
    public static String getLocalIpAddress()
    {
        try
        {
            // Interfaces and their addresses are scanned in enumeration order and the method
            // returns at the first match. Which address is reported therefore depends on that
            // order.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Loopback and link-local addresses are skipped because they are only
                    // meaningful on the device itself or its immediate link.
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress())
                    {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            // A failure to list interfaces is logged and then falls through to return null, the
            // same result as finding no match.
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralError, "DeviceDetails", "Unable to get local IP address.", ex);
        }
        return null;
    }

    /**
     * Get the user agent of the underlying OS' web browser.
     * @param context The context of the current running thread.
     * @return Returns the user agent string.
     */
    private static String mUserAgent = null;
    /**
     * The method is synchronized so that concurrent first calls create only one WebView and cache
     * a single string.
     */
    synchronized public static String getUserAgent(Context context)
    {
        if (null == mUserAgent)
        {
            // A WebView is built only on the first call and only to read its settings. Every later
            // call returns the cached string without creating another.
            WebView webView = new WebView(context);
            mUserAgent = webView.getSettings().getUserAgentString();
        }
        return mUserAgent;
    }
}
