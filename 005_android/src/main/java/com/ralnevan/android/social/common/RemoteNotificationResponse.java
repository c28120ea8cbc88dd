/*
 * Holds the result of sending a remote notification: a sender id, a published timestamp and a
 * nested RemoteNotificationPayload. It maps these to and from JSON under the keys senderId,
 * published and payload, so toJsonObject and fromJsonObject mirror each other.
 */
package com.ralnevan.android.social.common;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationResponse
{
	private String _id = "";
	private String _publishedTimestamp = "";
	private RemoteNotificationPayload _payload = new RemoteNotificationPayload();

	public RemoteNotificationResponse()
	{
	}

	public RemoteNotificationResponse(String id, String publishedTimestamp, RemoteNotificationPayload payload)
	{
		_id = id;
		_publishedTimestamp = publishedTimestamp;
		_payload = payload;
	}

	public RemoteNotificationResponse(JSONObject object)
	{
		fromJsonObject(object);
	}

	public void fromJsonObject(JSONObject object)
	{
		// The id is read from the senderId key, not from an id key; missing keys become empty
		// strings.
		_id = object.optString("senderId");
		_publishedTimestamp = object.optString("published");
		// A fresh payload replaces the old one before parsing, because
		// RemoteNotificationPayload.fromJsonObject merges extras into its existing map. A missing
		// or non-object payload leaves it empty.
		_payload = new RemoteNotificationPayload();

		if (object.optJSONObject("payload") != null)
		{
			_payload.fromJsonObject((JSONObject) object.optJSONObject("payload"));
		}
	}

	public JSONObject toJsonObject()
	{
		JSONObject object = new JSONObject();
		try
		{
			object.put("senderId", _id);
			object.put("published", _publishedTimestamp);
			object.put("payload", _payload.toJsonObject());
		} catch (JSONException je) { je.printStackTrace(); }

		return object;
	}

	public String getId()
	{
		return _id;
	}

	public RemoteNotificationPayload getPayload()
	{
		return _payload;
	}

	public String getPublishedTimestamp()
	{
		return _publishedTimestamp;
	}

	public void setId(String id)
	{
		_id = id;
	}

	public void setPayload(RemoteNotificationPayload payload)
	{
		_payload = payload;
	}

	public void setPublishedTimestamp(String publishedTimestamp)
	{
		_publishedTimestamp = publishedTimestamp;
	}

	public String toString()
	{
		return "RemoteNotificationResponse " +
			"senderId[" + _id + "] " +
			"publishedTimestamp[" + _publishedTimestamp + "] " +
			"payload[" + _payload.toString() + "]";
	}
}
