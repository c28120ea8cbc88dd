/*
 * Gates android.util.Log calls behind a static flag for each level, with only error logging on by
 * default. Debug and verbose logging can be switched at runtime. Each switch sets the Java flag,
 * then sends native code a JSON message holding the method ordinal and the enabled value.
 */
package com.ralnevan.android.utils;

import android.util.Log;

import com.ralnevan.android.JNIProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class MLog {
    private static final String TAG = "MLog";
    private static boolean VERBOSE = false;
    private static boolean DEBUG = false;
    private static boolean INFO = false;
    private static boolean WARN = false;
    private static boolean ERR = true;

    public static void v(String tag, String message) { if (VERBOSE) Log.v(tag, message); }
    public static void v(String tag, String message, Throwable thr) { if (VERBOSE) Log.v(tag, message, thr); }

    public static void d(String tag, String message) { if (DEBUG) Log.d(tag, message); }
    public static void d(String tag, String message, Throwable thr) { if (DEBUG) Log.d(tag, message, thr); }

    public static void i(String tag, String message) { if (INFO) Log.i(tag, message); }
    public static void i(String tag, String message, Throwable thr) { if (INFO) Log.i(tag, message, thr); }

    public static void w(String tag, String message) { if (WARN) Log.w(tag, message); }
    public static void w(String tag, String message, Throwable thr) { if (WARN) Log.w(tag, message, thr); }

    public static void e(String tag, String message) { if (ERR) Log.e(tag, message); }
    public static void e(String tag, String message, Throwable thr) { if (ERR) Log.e(tag, message, thr); }

    /// syncs with native
    public static void setDebugLogEnabled(boolean flag) {
        // The flag is set before the message is built, so it takes effect even when serialization
        // throws.
        DEBUG = flag;
        try {
            JSONObject json = new JSONObject();
            // The method is sent as an ordinal, so its number follows the declaration order of the
            // enum.
            json.put("method", JNIProxy.NativeFunctions.SET_DEBUG_LOG_ENABLED.ordinal());
            json.put("enabled", flag);
            JNIProxy.callNative(json.toString());
        } catch (JSONException e) {
            // A serialization error is shown only when verbose logging is on, and is logged under
            // this class's own tag.
            if (VERBOSE) Log.v(TAG, "json serialize error:", e);
        }
    }

    /// syncs with native
    public static void setVerboseLogEnabled(boolean flag) {
        // VERBOSE is set first, so a serialization error in this call is logged when enabling
        // verbose logging and stays silent when disabling it.
        VERBOSE = flag;
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.NativeFunctions.SET_VERBOSE_LOG_ENABLED.ordinal());
            json.put("enabled", flag);
            JNIProxy.callNative(json.toString());
        } catch (JSONException e) {
            if (VERBOSE) Log.v(TAG, "json serialize error:", e);
        }
    }
}
