package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

/**
 * The completion callbacks of the Auth calls: each reports the call's status and error, then its results if it has any.
 */
public class Auth
{
    /**
     * Upgrade reports no result and may be canceled; token authorization gives a string and cannot
     * be canceled.
     */
    public interface IExecuteUserUpgradeCallback
    {
        void onComplete(CancelableAPIStatus status, Error error);
    }

    public interface IExecuteUserUpgradeWithParamsCallback
    {
        void onComplete(CancelableAPIStatus status, Error error);
    }

    public interface IAuthorizeTokenCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, String result);
    }
}
