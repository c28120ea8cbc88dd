/*
 * Relays the results of Debit transaction operations from the bank API to native code. Each of the
 * six nested proxies implements one Debit callback interface and stores two longs at construction.
 * In onComplete it passes those longs, the status, the error and the resulting Transaction to its
 * static native method. Create and continue report a CancelableAPIStatus, while open, close,
 * cancel and get report a SimpleAPIStatus. The proxies share no Java state, and Java checks
 * neither the Transaction nor the error for null before forwarding.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

public class BankDebitProxies {
	// =========================================================
	// Callbacks
	// =========================================================
	public static native void createTransactionForItemCallback(long callback, long context,
			com.ralnevan.global.android.lang.CancelableAPIStatus status, Error err, Transaction returnType);

	/**
	 * Open, close, cancel and get all use this argument shape: SimpleAPIStatus, Error and one
	 * Transaction.
	 */
	public static native void openTransactionCallback(long callback, long context, SimpleAPIStatus status, Error err,
			Transaction returnType);

	public static native void closeTransactionCallback(long callback, long context, SimpleAPIStatus status, Error err,
			Transaction returnType);

	/**
	 * Continue takes a CancelableAPIStatus, as create does; each proxy's onComplete signature
	 * fixes its status type, so a mismatched status would not compile.
	 */
	public static native void continueTransactionCallback(long callback, long context,
			com.ralnevan.global.android.lang.CancelableAPIStatus status, Error err, Transaction returnType);

	public static native void cancelTransactionCallback(long callback, long context, SimpleAPIStatus status, Error err,
			Transaction returnType);

	public static native void getTransactionCallback(long callback, long context, SimpleAPIStatus status, Error err,
			Transaction returnType);

	/**
	 * pCallback and pResult are written only in the constructor and read only in onComplete; the
	 * value named result becomes the native context argument.
	 */
	public static class createTransactionForItemCallback_Proxy implements Debit.ICreateTransactionForItemCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "createTransactionForItemCallback_Proxy";

		public createTransactionForItemCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

		public void onComplete(com.ralnevan.global.android.lang.CancelableAPIStatus status, Error err,
				Transaction returnType) {
			// Forwards the five values in the native method's order: callback, context, status,
			// error, transaction.
			createTransactionForItemCallback(pCallback, pResult, status, err, returnType);
		}
	}

	/**
	 * Each proxy class always forwards to one fixed native method, so the native caller picks the
	 * destination by choosing which proxy class to construct.
	 */
	public static class openTransactionCallback_Proxy implements Debit.IOpenTransactionCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "openTransactionCallback_Proxy";

		public openTransactionCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

		public void onComplete(SimpleAPIStatus status, Error err, Transaction returnType) {
			openTransactionCallback(pCallback, pResult, status, err, returnType);
		}
	}

	/**
	 * Same storage and forwarding as the open proxy; only the target native method differs.
	 */
	public static class closeTransactionCallback_Proxy implements Debit.ICloseTransactionCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "closeTransactionCallback_Proxy";

		public closeTransactionCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

		public void onComplete(SimpleAPIStatus status, Error err, Transaction returnType) {
			closeTransactionCallback(pCallback, pResult, status, err, returnType);
		}
	}

	/**
	 * One of the two Debit proxies whose onComplete receives a cancelable status.
	 */
	public static class continueTransactionCallback_Proxy implements Debit.IContinueTransactionCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "continueTransactionCallback_Proxy";

		public continueTransactionCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

		public void onComplete(com.ralnevan.global.android.lang.CancelableAPIStatus status, Error err,
				Transaction returnType) {
			continueTransactionCallback(pCallback, pResult, status, err, returnType);
		}
	}

	/**
	 * Forwards the cancel result with a simple status.
	 */
	public static class cancelTransactionCallback_Proxy implements Debit.ICancelTransactionCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "cancelTransactionCallback_Proxy";

		public cancelTransactionCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

		public void onComplete(SimpleAPIStatus status, Error err, Transaction returnType) {
			cancelTransactionCallback(pCallback, pResult, status, err, returnType);
		}
	}

	/**
	 * Forwards the looked-up Transaction with a simple status, unchanged.
	 */
	public static class getTransactionCallback_Proxy implements Debit.IGetTransactionCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "getTransactionCallback_Proxy";

		public getTransactionCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

		public void onComplete(SimpleAPIStatus status, Error err, Transaction returnType) {
			getTransactionCallback(pCallback, pResult, status, err, returnType);
		}
	}

}
