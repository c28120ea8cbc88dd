/*
 * Declares six single-method callbacks, one for each Purchase call, each with a method named a.
 * Continuing a transaction is the only one that takes CancelableAPIStatus, so only it can report
 * CANCELED.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

/**
 * The completion callbacks of the Purchase calls: each reports the call's status and error, then its results if it has any.
 */
public class Purchase
{
    public interface ICreateTransactionCallback
    {
        void a(SimpleAPIStatus status, Error error, Transaction result);
    }

    public interface ICloseTransactionCallback
    {
        void a(SimpleAPIStatus status, Error error, Transaction result);
    }

    public interface ICancelTransactionCallback
    {
        void a(SimpleAPIStatus status, Error error, Transaction result);
    }

    public interface IContinueTransactionCallback
    {
        void a(CancelableAPIStatus status, Error error, Transaction result);
    }

    public interface IGetTransactionCallback
    {
        void a(SimpleAPIStatus status, Error error, Transaction result);
    }

    public interface IGetUnfinishedItemTransactionsCallback
    {
        /**
         * The only callback here that gets a List of Transaction instead of a single Transaction.
         */
        void a(SimpleAPIStatus status, Error error, List<Transaction> result);
    }
}
