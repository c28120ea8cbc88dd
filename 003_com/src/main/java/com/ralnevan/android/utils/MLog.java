package com.ralnevan.android.utils;

import android.util.Log;

import com.ralnevan.android.JNIProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>Logging for Debugging purposes</h1>
 * 
 * This class provides methods for logging. This is a wrapper around <a
 * href="http://developer.android.com/reference/android/util/Log.html">Android
 * Logging library</a>.
 *
 * <h1>Notes about verbosity</h1>
 * 
 * <pre>
 * In order to reduce the noise while debugging, this class provides the ability to omit debug statements based on their level.
 * Verbose, Debug and Info levels are excluded by default. Warn and error levels are not excluded.
 * 
 * The verbose and debug flags are configured with:
 * 
 * 		MLog.setVerboseLogEnabled()
 * 
 * 		MLog.setDebugLogEnabled()
 * </pre>
 * 
 */
public class MLog
{
	/**
	 * Tag for MLog's own messages, used when native configuration fails.
	 */
	private static final String TAG = "MLog";
	
	/**
	 * Verbose, debug and info start off, while warn and error start on. Only verbose and debug
	 * have setters, so info, warn and error keep these values.
	 */
	private static boolean VERBOSE = false;
	private static boolean DEBUG = false;
	private static boolean INFO = false;
	private static boolean WARN = true;
	private static boolean ERR = true;

	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param tag Used to identify the source of a log message.  It usually identifies the class or 
	 * activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static void v(String tag, String msg)
	{
		// The check happens before logging, but the caller's message string is still built even
		// when the level is off.
		if (VERBOSE)
		{
			Log.v(tag, msg);
		}
	}

	/**
	 * Send a VERBOSE log message, and log the exception.
	 * 
	 * @param tag Used to identify the source of a log message.  It usually identifies the class or 
	 * activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log.
	 */
	public static void v(String tag, String msg, Throwable tr)
	{
		if (VERBOSE)
		{
			Log.v(tag, msg, tr);
		}
	}

	/**
	 * Send a DEBUG log message.
	 * 
	 * @param tag Used to identify the source of a log message.  It usually identifies the class or 
	 * activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static void d(String tag, String msg)
	{
		if (DEBUG)
		{
			Log.d(tag, msg);
		}
	}

	/**
	 * Send a DEBUG log message, and log the exception.
	 * 
	 * @param tag Used to identify the source of a log message.  It usually identifies the class or 
	 * activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log.
	 */
	public static void d(String tag, String msg, Throwable tr)
	{
		if (DEBUG)
		{
			Log.d(tag, msg, tr);
		}
	}

	/**
	 * Send an INFO log message.
	 * 
	 * @param tag Used to identify the source of a log message.  It usually identifies the class or 
	 * activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static void i(String tag, String msg)
	{
		if (INFO)
		{
			Log.i(tag, msg);
		}
	}

	/**
	 * Send an INFO log message, and log the exception.
	 * 
	 * @param tag Used to identify the source of a log message.  It usually identifies the class or 
	 * activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log.
	 */
	public static void i(String tag, String msg, Throwable tr)
	{
		if (INFO)
		{
			Log.i(tag, msg, tr);
		}
	}

	/**
	 * Send a WARN log message.
	 * 
	 * @param tag Used to identify the source of a log message.  It usually identifies the class or 
	 * activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static void w(String tag, String msg)
	{
		if (WARN)
		{
			Log.w(tag, msg);
		}
	}

	/**
	 * Send a WARN log message, and log the exception.
	 * 
	 * @param tag Used to identify the source of a log message.  It usually identifies the class or 
	 * activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log.
	 */
	public static void w(String tag, String msg, Throwable tr)
	{
		if (WARN)
		{
			Log.w(tag, msg, tr);
		}
	}

	/**
	 * Send an ERROR log message.
	 * 
	 * @param tag Used to identify the source of a log message.  It usually identifies the class or 
	 * activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static void e(String tag, String msg)
	{
		if (ERR)
		{
			Log.e(tag, msg);
		}
	}

	/**
	 * Send an ERROR log message, and log the exception.
	 * 
	 * @param tag Used to identify the source of a log message.  It usually identifies the class or 
	 * activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log.
	 */
	public static void e(String tag, String msg, Throwable tr)
	{
		if (ERR)
		{
			Log.e(tag, msg, tr);
		}
	}

	/**
	 * Configure the DEBUG flag for logging and pass it on to native code.
	 * 
	 * @param enable If the flag is on or off.
	 */
	public static void setDebugLogEnabled(boolean enable)
	{
		// The Java flag changes first, so Java logging follows the new setting even if the native
		// call fails to serialize.
		DEBUG = enable;
		try
		{
			JSONObject json = new JSONObject();
			// The ordinal identifies the native function, so reordering NativeFunctions changes
			// what native code receives.
			json.put("method", JNIProxy.NativeFunctions.SET_DEBUG_LOG_ENABLED.ordinal());
			json.put("enabled", enable);
			JNIProxy.callNative(json.toString());

		}
		catch (JSONException ex)
		{
			// Logged at verbose level, so this failure is silent unless verbose logging is already
			// on.
			v(TAG, "json serialize error:", ex);
		}
	}

	/**
	 * Configure the VERBOSE flag for logging and pass it on to native code.
	 * 
	 * @param enable If the flag is on or off.
	 */
	public static void setVerboseLogEnabled(boolean enable)
	{
		// Updated before the native call, so a serialization failure below is reported only when
		// enable is true.
		VERBOSE = enable;
		try
		{
			JSONObject json = new JSONObject();
			json.put("method", JNIProxy.NativeFunctions.SET_VERBOSE_LOG_ENABLED.ordinal());
			json.put("enabled", enable);
			JNIProxy.callNative(json.toString());

		}
		catch (JSONException ex)
		{
			v(TAG, "json serialize error:", ex);
		}
	}
}
