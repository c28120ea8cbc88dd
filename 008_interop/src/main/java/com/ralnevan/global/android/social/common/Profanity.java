package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

/**
 * The completion callbacks of the Profanity calls: each reports the call's status and error, then its results if it has any.
 */
public class Profanity
{
    public interface ICheckProfanityCallback
    {
        /**
         * A primitive boolean, so it has a value even on ERROR.
         */
        void onComplete(SimpleAPIStatus status, Error error, boolean result);
    }
}
