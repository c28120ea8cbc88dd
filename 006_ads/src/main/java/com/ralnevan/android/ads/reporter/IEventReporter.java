package com.ralnevan.android.ads.reporter;

import com.ralnevan.android.ads.AtlData;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Event reporting implementation.
 */
public interface IEventReporter {

    /**
     * Receives the event name and a JSONObject result. When and on which thread it runs is up to
     * each implementation.
     */
    public interface ITrackEventCallback {
        abstract public void onComplete(String eventName, JSONObject data);
    }

    /**
     * Event reporting implementation.
     * @param eventName Name of event.
     * @param properties Properties of event.
     * @param callback Optional callback.
     */
    abstract public void onTrackEvent(String eventName, HashMap<String, String> properties, ITrackEventCallback callback, AtlData data);
}
