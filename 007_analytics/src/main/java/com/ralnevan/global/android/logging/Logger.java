package com.ralnevan.global.android.logging;

import android.util.Log;

/**
 * The global SDK's logging calls, handed on to Android's log.
 */
public final class Logger
{
    public static void debug(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg)
    {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr)
    {
        Log.i(tag, msg, tr);
    }

    public static void warn(String tag, String msg)
    {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr)
    {
        Log.e(tag, msg, tr);
    }
}
