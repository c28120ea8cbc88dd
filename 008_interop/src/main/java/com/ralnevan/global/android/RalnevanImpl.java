package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

/**
 * The completion callbacks of the RalnevanImpl calls: each reports the call's status and error, then its results if it has any.
 */
public class RalnevanImpl
{
    /**
     * Both methods are named a and report a String after status and error.
     */
    public interface IGetRalnevanVendorIdCallback
    {
        void a(SimpleAPIStatus status, Error error, String result);
    }

    public interface IGetSDKVersionCallback
    {
        void a(SimpleAPIStatus status, Error error, String result);
    }
}
