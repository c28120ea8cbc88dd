/*
 * Builds JSON requests for reading, writing and deleting per-user key-value entries and passes
 * each one as a string to JNIProxy.sendSocialAPIRequest. Every request carries request_id, the
 * fixed namespace, a numeric method and either a keys array or an entries object. Each call
 * registers its callback with CallbackRegistry before sending, and results come back through the
 * nested interfaces rather than as return values. Update and delete stop early on null or empty
 * input: they call onSuccess(null) at once and register nothing.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/// Appdata API lets developers persist key-value pairs for users.
public final class Appdata {
    private static final String NAMESPACE = "Social.Common.Appdata";
    private static final String TAG = "Appdata";

    /**
     * A null key list is replaced by an empty one, so the request still goes out with "keys":[]
     * and the callback is already registered. For keys ["a","b"] the payload's keys array is
     * ["a","b"], in list order.
     */
    public static void getEntries(ArrayList<String> keys, OnGetEntriesComplete onGetEntriesComplete) {
        int requestId = CallbackRegistry.getInstance().push(onGetEntriesComplete);
        if(keys == null) {
            keys = new ArrayList<String>();
        }
        try {
            JSONObject json = new JSONObject();
            JSONArray jsonKeys = new JSONArray();
            Iterator<String> ite = keys.iterator();
            while (ite.hasNext()) {
                jsonKeys.put(ite.next());
            }
            // The integer CallbackRegistry.push returned for this callback is sent as a decimal
            // string, so 7 becomes "7".
            json.put("request_id", Integer.toString(requestId));
            json.put("namespace", NAMESPACE);
            // The method number is the constant's position in JNIProxy.SocialAPIs, so reordering
            // that enum changes the number sent.
            json.put("method", JNIProxy.SocialAPIs.COMMON_APPDATA_GET_ENTRIES.ordinal());
            json.put("keys", jsonKeys);
            MLog.v(TAG, "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            android.util.Log.e(TAG, "json serialize error:", e);
        }
    }

    public static void updateEntries(HashMap<String, String> entries, OnUpdateEntriesComplete onUpdateEntriesComplete) {
        // On a null or empty map no request is built. The callback's onSuccess runs synchronously
        // on the caller's thread with a null list.
        if (entries == null || entries.isEmpty()) {
            MLog.w(TAG, "Entries for update is not specified.");
            onUpdateEntriesComplete.onSuccess(null);
        } else {
            // Registration happens only on this branch, so the early-return path leaves no
            // registry entry.
            int requestId = CallbackRegistry.getInstance().push(onUpdateEntriesComplete);
            try {
                JSONObject json = new JSONObject();
                JSONObject jsonEntries = new JSONObject();
                // Each map entry becomes one property of the entries object, with string values.
                // For {"lvl":"3"} the request holds "entries":{"lvl":"3"}.
                Iterator<Map.Entry<String, String>> ite = entries.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry<String, String> entry = ite.next();
                    jsonEntries.put(entry.getKey(), entry.getValue());
                }
                json.put("request_id", Integer.toString(requestId));
                json.put("namespace", NAMESPACE);
                json.put("method", JNIProxy.SocialAPIs.COMMON_APPDATA_UPDATE_ENTRIES.ordinal());
                json.put("entries", jsonEntries);
                MLog.v(TAG, "sending social api request:" + json.toString());
                JNIProxy.sendSocialAPIRequest(json.toString());
            } catch (Exception e) {
                android.util.Log.e(TAG, "json serialize error:", e);
            }
        }
    }

    public static void deleteEntries(ArrayList<String> keys, OnDeleteEntriesComplete onDeleteEntriesComplete) {
        // Unlike getEntries, an empty key list is not sent; it is answered immediately with
        // onSuccess(null).
        if (keys == null || keys.isEmpty()) {
            MLog.w(TAG, "Keys for delete is not specified.");
            onDeleteEntriesComplete.onSuccess(null);
        } else {
            int requestId = CallbackRegistry.getInstance().push(onDeleteEntriesComplete);
            try {
                JSONObject json = new JSONObject();
                // The keys array is built the same way as in getEntries, preserving list order.
                JSONArray jsonKeys = new JSONArray();
                Iterator<String> ite = keys.iterator();
                while (ite.hasNext()) {
                    jsonKeys.put(ite.next());
                }
                json.put("request_id", Integer.toString(requestId));
                json.put("namespace", NAMESPACE);
                json.put("method", JNIProxy.SocialAPIs.COMMON_APPDATA_DELETE_ENTRIES.ordinal());
                json.put("keys", jsonKeys);
                MLog.v(TAG, "sending social api request:" + json.toString());
                JNIProxy.sendSocialAPIRequest(json.toString());
            } catch (Exception e) {
                android.util.Log.e(TAG, "json serialize error:", e);
            }
        }
    }

    public interface OnGetEntriesComplete {
        public void onSuccess(HashMap<String, String> entries);

        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnUpdateEntriesComplete {
        public void onSuccess(ArrayList<String> keys);

        public void onError(com.ralnevan.android.Error error);
    }

    public interface OnDeleteEntriesComplete {
        public void onSuccess(ArrayList<String> keys);

        public void onError(com.ralnevan.android.Error error);
    }
}
