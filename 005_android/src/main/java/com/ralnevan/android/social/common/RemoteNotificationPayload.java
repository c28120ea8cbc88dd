/*
 * Holds the fields of one remote notification and converts them to and from JSON. The JSONObject
 * constructor and fromJsonObject read the fields, and toJsonObject writes what
 * RemoteNotification.send puts under "payload". Each string field starts empty, and toJsonObject
 * treats empty as unset. The sound field can be read and set but is never written out.
 */
package com.ralnevan.android.social.common;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationPayload
{
	private String _message = "";
	private String _collapseKey = "";
	private String _style = "";
	private String _sound = "";
	private String _iconUrl = "";
	private String _id = "";
	/**
	 * Hashtable does not allow null keys or values, so extras cannot hold null.
	 */
	private Map<String, String> _extras = new Hashtable<String, String>();

	public RemoteNotificationPayload()
	{
	}

	public RemoteNotificationPayload(String message)
	{
		_message = message;
	}


	public RemoteNotificationPayload(JSONObject object)
	{
		fromJsonObject(object);
	}

	public void fromJsonObject(JSONObject object)
	{
		// optString gives an empty string for a missing key, so absent fields come back unset
		// instead of null.
		_message = object.optString("message");
		_collapseKey = object.optString("collapseKey");
		_style = object.optString("style");
		_sound = object.optString("sound");
    	_iconUrl = object.optString("iconUrl");
    	_id = object.optString("id");

    	try
    	{
    		// Extras are added to the current map without clearing it first, so calling this twice
    		// merges both sets. If getString throws partway through, the entries already copied
    		// stay in the map.
    		JSONObject extras = object.optJSONObject("extras");
    		if (extras != null)
    		{
    			Iterator iter = extras.keys();
    			while(iter.hasNext())
    			{
    				String key = (String) iter.next();
    				String value = extras.getString(key);
    				_extras.put(key, value);
    			}
    		}
    	} catch (JSONException je) { je.printStackTrace(); }

	}

	public JSONObject toJsonObject()
	{
		JSONObject object = new JSONObject();
		try
		{
			object.put("message", _message);
			// Only message is written without a length check; each optional field below is left
			// out when it is empty.
			if (_collapseKey.length() > 0)
			{
				object.put("collapseKey", _collapseKey);
			}
			if (_iconUrl.length() > 0)
			{
				object.put("iconUrl", _iconUrl);
			}
			if (_style.length() > 0)
			{
				object.put("style", _style);
			}
			// The default style is added only when id is empty. For example, iconUrl "a.png" with
			// an empty style and id gives style "normal", while the same fields with id "7" give
			// no style key.
			if (_id.length() > 0)
			{
				object.put("id", _id);
			}
			else if (_style.length() == 0 && _iconUrl.length() > 0)
			{
			    // an icon without a style gets the "normal" style
				object.put("style", "normal");
			}
			// Hashtable key order is unspecified, so the extras may come out in any order.
			if (_extras.size() > 0)
			{
				JSONObject extrasObject = new JSONObject();
				Iterator<String> iter = _extras.keySet().iterator();
				while (iter.hasNext())
				{
					String key = iter.next();
					String value = _extras.get(key);
					extrasObject.put(key, value);
				}
				object.put("extras", extrasObject);
			}
		} catch (JSONException je) { je.printStackTrace(); }

		return object;
	}

	public String getMessage() {
		return _message;
	}

	public String getCollapseKey() {
		return _collapseKey;
	}

	public String getStyle() {
		return _style;
	}

	public String getSound() {
		return _sound;
	}

	public void setSound(String sound)
	{
		_sound = sound;
	}

	public String getIconUrl() {
		return _iconUrl;
	}

	/**
	 * Returns the live map, so changes a caller makes show up in later toJsonObject output.
	 */
	public Map<String, String> getExtras() {
		return _extras;
	}

	public void setMessage(String message) {
		_message = message;
	}

	public void setCollapseKey(String collapseKey) {
		_collapseKey = collapseKey;
	}

	public void setStyle(String style) {
		_style = style;
	}

	public void setIconUrl(String iconUrl) {
		_iconUrl = iconUrl;
	}

	public void setExtras(Map<String, String> extras) {
		_extras = extras;
	}

    public String getId() {
        return _id;
    }

    public void setId(String _id) {
        this._id = _id;
    }

	/**
	 * Extras render as {k1:v1,k2:v2}, with a comma added only when another key follows; sound is
	 * left out.
	 */
	public String toString()
	{
		StringBuffer extrasStr = new StringBuffer();
		extrasStr.append("{");
		Iterator<String> iter = _extras.keySet().iterator();
		while(iter.hasNext())
		{
			String key = iter.next();
			String value = _extras.get(key);
			extrasStr.append(key+":"+value);
			if (iter.hasNext())
			{
				extrasStr.append(",");
			}
		}
		extrasStr.append("}");

		return "RemoteNotificationPayload " +
			"message[" + _message + "] " +
			"collapseKey[" + _collapseKey + "] " +
			"style[" + _style + "] " +
			"iconUrl[" + _iconUrl + "] " +
			"id[" + _id + "] " +
			"extras[" + extrasStr.toString() + "]";
	}
}
