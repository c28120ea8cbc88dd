/*
 * Declares seven single-method callbacks, one for each Debit call, and each receives a status, an
 * Error and the Transaction. Only creating a transaction for an item and continuing one take
 * CancelableAPIStatus.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

/**
 * The completion callbacks of the Debit calls: each reports the call's status and error, then its results if it has any.
 */
public class Debit
{
    /**
     * CancelableAPIStatus lets this step end as CANCELED as well as SUCCESS or ERROR.
     */
    public interface ICreateTransactionForItemCallback
    {
        void onComplete(CancelableAPIStatus status, Error error, Transaction result);
    }

    public interface IOpenTransactionCallback
    {
        /**
         * Opening, closing, cancelling, getting and authorizing end only in SUCCESS or ERROR.
         */
        void onComplete(SimpleAPIStatus status, Error error, Transaction result);
    }

    public interface ICloseTransactionCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, Transaction result);
    }

    public interface IContinueTransactionCallback
    {
        void onComplete(CancelableAPIStatus status, Error error, Transaction result);
    }

    public interface ICancelTransactionCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, Transaction result);
    }

    public interface IGetTransactionCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, Transaction result);
    }

    public interface IAuthorizeTransactionCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, Transaction result);
    }
}
