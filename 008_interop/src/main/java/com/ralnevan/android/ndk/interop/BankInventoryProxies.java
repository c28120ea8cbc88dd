/*
 * Carries the results of Inventory lookups to native code. One proxy forwards a single ItemData
 * and the other a list of them, each together with the status, the error and the two longs it was
 * built with. The longs are stored as given and reused as the callback and context arguments.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

public class BankInventoryProxies {
	// =========================================================
	// Callbacks
	// =========================================================
	public static native void getItemForIdCallback(long callback, long context, SimpleAPIStatus status, Error err,
			ItemData returnType);

	/**
	 * The List reference is passed straight through, so an empty or null list reaches native code
	 * as it was.
	 */
	public static native void getItemsForIdsCallback(long callback, long context, SimpleAPIStatus status, Error err,
			List<ItemData> returnType);

	public static class getItemForIdCallback_Proxy implements Inventory.IGetItemForIdCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "getItemForIdCallback_Proxy";

		/**
		 * result is kept as pResult and sent as the context argument.
		 */
		public getItemForIdCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

		public void onComplete(SimpleAPIStatus status, Error err, ItemData returnType) {
			getItemForIdCallback(pCallback, pResult, status, err, returnType);
		}
	}

	public static class getItemsForIdsCallback_Proxy implements Inventory.IGetItemsForIdsCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "getItemsForIdsCallback_Proxy";

		public getItemsForIdsCallback_Proxy(long callback, long result) {
			pCallback = callback;
			pResult = result;
		}

		public void onComplete(SimpleAPIStatus status, Error err, List<ItemData> returnType) {
			getItemsForIdsCallback(pCallback, pResult, status, err, returnType);
		}
	}

}
