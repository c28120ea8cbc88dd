/*
 * Holds four strings for a notification token (value, device id, bundle id and type), all empty by
 * default, and turns them into a JSONObject under the keys value, deviceIdentifier,
 * bundleIdentifier and type. The type can only be set through the four-argument constructor, since
 * it has no getter or setter.
 */
package com.ralnevan.android.jp;

import org.json.JSONException;
import org.json.JSONObject;

public class JPRemoteNotificationToken {
    private String _value = "";
    private String _deviceId = "";
    private String _bundleId = "";
    private String _type = "";

    public JPRemoteNotificationToken() {}

    public JPRemoteNotificationToken(String value, String deviceId, String bundleId, String type) {
        this._value    = value;
        this._deviceId = deviceId;
        this._bundleId = bundleId;
        this._type     = type;
    }

    /**
     * Builds a new JSONObject on each call. If a put throws JSONException, the stack trace is
     * printed and the partly filled object is still returned.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("value",_value);
            jsonObject.put("deviceIdentifier",_deviceId);
            jsonObject.put("bundleIdentifier",_bundleId);
            jsonObject.put("type",_type);
        }catch(JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getValue() {
        return _value;
    }

    public String getDeviceId() {
        return _deviceId;
    }

    public String getBundleId() {
        return _bundleId;
    }

    public void setValue(String s) {
        this._value = s;
    }

    public void setDeviceId(String s) {
        this._deviceId = s;
    }

    public void setBundleId(String s) {
        this._bundleId = s;
    }

}
