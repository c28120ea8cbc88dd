/*
 * Forwards the global SDK's debug, info, warn and error calls unchanged to the matching MLog
 * methods with the same tag and message.
 */
package com.ralnevan.global.android.logging;

import com.ralnevan.android.utils.MLog;

/**
 * The global SDK's logging calls, handed on to the SDK's logging (MLog).
 */
public final class Logger
{
    public static void debug(String tag, String msg)
    {
        MLog.d(tag, msg);
    }

    public static void info(String tag, String msg)
    {
        MLog.i(tag, msg);
    }

    /**
     * The Throwable goes to MLog's three-argument overload as given.
     */
    public static void info(String tag, String msg, Throwable tr)
    {
        MLog.i(tag, msg, tr);
    }

    public static void warn(String tag, String msg)
    {
        MLog.w(tag, msg);
    }

    public static void error(String tag, String msg)
    {
        MLog.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr)
    {
        MLog.e(tag, msg, tr);
    }
}
