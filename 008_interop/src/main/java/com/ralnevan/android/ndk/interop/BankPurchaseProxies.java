/*
 * Forwards the results of Purchase transaction calls to native code through six nested proxies,
 * one per Purchase callback interface. Each proxy keeps the two longs from its constructor. When
 * its method a is invoked, it calls the static native method for the same operation with those
 * longs plus the status, the error and either a transaction or a transaction list. Only continue
 * reports a CancelableAPIStatus, and only the unfinished-item query carries a List of Transaction.
 * Several native methods share names with those in BankDebitProxies, but JNI binds each one by its
 * declaring class, so they stay distinct.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.bank.Purchase;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

public class BankPurchaseProxies {
        /**
         * Create here reports a SimpleAPIStatus, unlike the Debit create, which reports a
         * CancelableAPIStatus.
         */
        public static native void createTransactionCallback(long callback, long context,
                        SimpleAPIStatus status, Error error, Transaction returnType);

        public static native void closeTransactionCallback(long callback, long context, 
                        SimpleAPIStatus status, Error error, Transaction returnType);

        public static native void cancelTransactionCallback(long callback, long context,
                        SimpleAPIStatus status, Error error, Transaction returnType);

        public static native void continueTransactionCallback(long callback, long context,
                        CancelableAPIStatus status, Error error, Transaction returnType);

        public static native void getTransactionCallback(long callback, long context,
                        SimpleAPIStatus status, Error error, Transaction returnType);

        /**
         * The only list-valued result in this class; an empty list is passed through unchanged.
         */
        public static native void getUnfinishedItemTransactionsCallback(long callback, long context,
                        SimpleAPIStatus status, Error error, List<Transaction> returnType);

        /**
         * Stores the two longs once; the value named result is sent as the native context.
         */
        public static class createTransactionCallback_Proxy implements Purchase.ICreateTransactionCallback {
                private long pCallback;
                private long pResult;
                private static final String TAG = "createTransactionCallback_Proxy";

                public createTransactionCallback_Proxy(long callback, long result) {
                        pCallback = callback;
                        pResult = result;
                }

                /**
                 * The Purchase interfaces name their completion method a; this implementation only
                 * forwards the three values with the stored longs.
                 */
                public void a(SimpleAPIStatus status, Error error, Transaction returnType) {
                        createTransactionCallback(pCallback, pResult, status, error, returnType);
                }
        }

        /**
         * Same pattern as the create proxy, bound to closeTransactionCallback.
         */
        public static class closeTransactionCallback_Proxy implements Purchase.ICloseTransactionCallback {
                private long pCallback;
                private long pResult;
                private static final String TAG = "closeTransactionCallback_Proxy";

                public closeTransactionCallback_Proxy(long callback, long result) {
                        pCallback = callback;
                        pResult = result;
                }

                public void a(SimpleAPIStatus status, Error error, Transaction returnType) {
                        closeTransactionCallback(pCallback, pResult, status, error, returnType);
                }
        }

        /**
         * Same pattern, bound to cancelTransactionCallback.
         */
        public static class cancelTransactionCallback_Proxy implements Purchase.ICancelTransactionCallback {
                private long pCallback;
                private long pResult;
                private static final String TAG = "cancelTransactionCallback_Proxy";

                public cancelTransactionCallback_Proxy(long callback, long result) {
                        pCallback = callback;
                        pResult = result;
                }

                public void a(SimpleAPIStatus status, Error error, Transaction returnType) {
                        cancelTransactionCallback(pCallback, pResult, status, error, returnType);
                }
        }

        /**
         * Continue is the only Purchase proxy whose status is cancelable.
         */
        public static class continueTransactionCallback_Proxy implements Purchase.IContinueTransactionCallback {
                private long pCallback;
                private long pResult;
                private static final String TAG = "continueTransactionCallback_Proxy";

                public continueTransactionCallback_Proxy(long callback, long result) {
                        pCallback = callback;
                        pResult = result;
                }

                /**
                 * Passes the cancelable status object through without inspecting it.
                 */
                public void a(CancelableAPIStatus status, Error error, Transaction returnType) {
                        continueTransactionCallback(pCallback, pResult, status, error, returnType);
                }
        }

        /**
         * Same pattern, bound to getTransactionCallback.
         */
        public static class getTransactionCallback_Proxy implements Purchase.IGetTransactionCallback {
                private long pCallback;
                private long pResult;
                private static final String TAG = "getTransactionCallback_Proxy";

                public getTransactionCallback_Proxy(long callback, long result) {
                        pCallback = callback;
                        pResult = result;
                }

                public void a(SimpleAPIStatus status, Error error, Transaction returnType) {
                        getTransactionCallback(pCallback, pResult, status, error, returnType);
                }
        }

        /**
         * Delivers every unfinished transaction in a single call rather than making one call per
         * transaction.
         */
        public static class getUnfinishedItemTransactionsCallback_Proxy implements
                        Purchase.IGetUnfinishedItemTransactionsCallback {
                private long pCallback;
                private long pResult;
                private static final String TAG = "getUnfinishedItemTransactionsCallback_Proxy";

                public getUnfinishedItemTransactionsCallback_Proxy(long callback, long result) {
                        pCallback = callback;
                        pResult = result;
                }

                /**
                 * The list reference goes straight to native code; Java neither copies nor filters
                 * it.
                 */
                public void a(SimpleAPIStatus status, Error error, List<Transaction> returnType) {
                        getUnfinishedItemTransactionsCallback(pCallback, pResult, status, error, returnType);
                }
        }

}
