/*
 * Declares twelve single-method callbacks, one for each Service call. Logging in, logging in with
 * params and buying an ASC item take CancelableAPIStatus; showing promotions takes
 * DismissableAPIStatus; all the others take SimpleAPIStatus. Several of them hand over more than
 * one unnamed result.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

/**
 * The completion callbacks of the Service calls: each reports the call's status and error, then its results if it has any.
 */
public class Service
{
    public interface IExecuteLoginCallback
    {
        /**
         * CancelableAPIStatus lets a login end as CANCELED as well as SUCCESS or ERROR.
         */
        void onComplete(CancelableAPIStatus status, Error error);
    }

    public interface IExecuteLoginWithParamsCallback
    {
        void onComplete(CancelableAPIStatus status, Error error);
    }

    public interface IExecuteLogoutCallback
    {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    public interface IShowBalanceButtonCallback
    {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    public interface IGetCurrentBalanceCallback
    {
        /**
         * The results are two Strings and then an int, in that order.
         */
        void onComplete(SimpleAPIStatus status, Error error, String result1, String result2, int result3);
    }

    public interface IGetCurrentBalanceDetailsCallback
    {
        /**
         * Same call family as above but a different order: an int first, then three Strings.
         */
        void onComplete(SimpleAPIStatus status, Error error, int result1, String result2, String result3, String result4);
    }

    public interface IShowPromotionsCallback
    {
        /**
         * A promotions screen ends as DISMISSED or ERROR; it has no SUCCESS value.
         */
        void onComplete(DismissableAPIStatus status, Error error);
    }

    public interface ICheckFacebookStatusCallback
    {
        /**
         * Three String results here and two in the next callback.
         */
        void onComplete(SimpleAPIStatus status, Error error, String result1, String result2, String result3);
    }

    public interface IGetFacebookIdCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, String result1, String result2);
    }

    public interface IGetASCItemsCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<ItemData> result);
    }

    public interface IPurchaseASCItemCallback
    {
        void onComplete(CancelableAPIStatus status, Error error);
    }

    public interface IGiftASCCallback
    {
        /**
         * Gifting reports a single int result after its status and error.
         */
        void onComplete(SimpleAPIStatus status, Error error, int result);
    }
}
