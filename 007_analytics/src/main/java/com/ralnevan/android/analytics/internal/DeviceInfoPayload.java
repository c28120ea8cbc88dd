/*
 * Captures a device identifier and a carrier name once, at construction, and writes them into
 * every payload together with a fixed platform value.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the device information into the event payload.
 */
public final class DeviceInfoPayload implements PayloadDecorator {
    /**
     * Kept when neither the telephony device id nor the Wi-Fi MAC address is available.
     */
    private String udid = "DEAD-BEEF";
    private String carrier = null;

    public DeviceInfoPayload(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony device id is preferred; the Wi-Fi MAC address is tried only when it is
        // null.
        String deviceId = manager.getDeviceId();
        if (deviceId != null) {
            this.udid = deviceId;
        } else {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            String mac = wifiInfo.getMacAddress();
            if (mac != null) {
                this.udid = mac;
            }
        }

        // A null or empty operator name leaves the carrier as UNKNOWN.
        this.carrier = "UNKNOWN";
        String networkOperatorName = manager.getNetworkOperatorName();
        if (networkOperatorName != null && networkOperatorName.length() > 0) {
            this.carrier = networkOperatorName;
        }
    }

    public final void fillPayload(JSONObject payload) throws JSONException {
        // The same identifier goes under both udid keys.
        payload.put("udid", this.udid);
        payload.put("udid2", this.udid);
        payload.put("carr", this.carrier);
        payload.put("pltfmsku", "ANDROID");
    }
}
