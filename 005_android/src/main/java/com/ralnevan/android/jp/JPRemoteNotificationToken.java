/*
 * Holds a push-notification token value together with a device identifier and a bundle identifier.
 * All three default to empty strings, and the object serializes to JSON under the keys value,
 * deviceIdentifier and bundleIdentifier.
 */
package com.ralnevan.android.jp;

import org.json.JSONException;
import org.json.JSONObject;

public class JPRemoteNotificationToken {

	private String _value = "";
	private String _deviceId = "";
	private String _bundleId = "";

	public JPRemoteNotificationToken() {

	}

	public JPRemoteNotificationToken(String value, String deviceId, String bundleId) {
		_value = value;
		_deviceId = deviceId;
		_bundleId = bundleId;
	}

	/**
	 * A JSONException is only printed, and the fields added so far are still returned. With
	 * org.json, putting a null value removes the key, so a field set to null is left out.
	 */
	public JSONObject toJsonObject() {
		JSONObject tokenJson = new JSONObject();
		try {
			tokenJson.put("value", _value);
			tokenJson.put("deviceIdentifier", _deviceId);
			tokenJson.put("bundleIdentifier", _bundleId);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tokenJson;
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

	public void setValue(String value) {
		_value = value;
	}

	public void setDeviceId(String deviceId) {
		_deviceId = deviceId;
	}

	public void setBundleId(String bundleId) {
		_bundleId = bundleId;
	}
}
