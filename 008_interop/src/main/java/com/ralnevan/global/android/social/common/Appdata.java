package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

/**
 * The completion callbacks of the Appdata calls: each reports the call's status and error, then its results if it has any.
 */
public class Appdata
{
    /**
     * The only call with two result lists; updating and deleting report a single list.
     */
    public interface IGetEntriesCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<String> result1, List<String> result2);
    }

    public interface IUpdateEntriesCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<String> result);
    }

    public interface IDeleteEntriesCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<String> result);
    }
}
