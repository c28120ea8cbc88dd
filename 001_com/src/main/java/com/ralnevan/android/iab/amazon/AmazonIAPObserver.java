/*
 * Receives the purchasing SDK's callbacks and passes each response to its own AsyncTask, so that
 * processing runs in doInBackground off the main thread. The chain starts when the SDK becomes
 * available and a user-id request is issued. A successful user id is kept in the shared userId
 * field and triggers a purchase-updates request from that user's saved offset. Purchase responses
 * and purchase-updates responses send their receipts through sendReceipt along with the response's
 * request id. Updates with more pages trigger further requests that loop back through
 * onPurchaseUpdatesResponse.
 */
package com.ralnevan.android.iab.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.ralnevan.android.iab.amazon.tasks.SendReceiptTask;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Purchase observer for the Amazon in-app purchasing SDK
 */
public class AmazonIAPObserver extends BasePurchasingObserver {
	private final Context context;
	private static final String TAG = "Amazon-IAP";
	/**
	 * Preference key for the purchase-updates offset; the preference file is named after the user
	 * id, so each buyer reads a separate offset.
	 */
	private static final String OFFSET = "offset";
	/**
	 * Starts empty and is replaced by the SDK user id when the user-id request succeeds, or when a
	 * purchase response carries a different id; it is written in doInBackground and read in
	 * onPostExecute.
	 */
	private String userId;

	public AmazonIAPObserver(Context context) {
		super(context);
		this.context = context;
		this.userId = "";
	}

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		// The first step of the chain: the answer arrives in onGetUserIdResponse, which then leads
		// to the purchase-updates request.
		PurchasingManager.initiateGetUserIdRequest();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.amazon.inapp.purchasing.BasePurchasingObserver#onGetUserIdResponse(
	 * com.amazon.inapp.purchasing.GetUserIdResponse)
	 */
	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -"
				+ getUserIdResponse);
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG,
				"IdRequestStatus:"
						+ getUserIdResponse.getUserIdRequestStatus());
		new GetUserIdAsyncTask()
				.execute(new GetUserIdResponse[] { getUserIdResponse });
	}

	private class GetUserIdAsyncTask extends
			AsyncTask<GetUserIdResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(
				final GetUserIdResponse... getUserIdResponses) {
			final GetUserIdResponse getUserIdResponse = getUserIdResponses[0];
			// Only a SUCCESSFUL status replaces userId; otherwise userId keeps its old value and
			// onPostExecute requests no purchase updates.
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				userId = getUserIdResponse.getUserId();
				return true;
			}
			Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Runs on the main thread after a successful lookup. For example, a user "u1" with
				// no saved offset reads the Offset.BEGINNING string, so the updates request starts
				// from the first receipt.
				SharedPreferences preferences = context
						.getApplicationContext().getSharedPreferences(userId,
								Context.MODE_PRIVATE);
				final String storedOffset = preferences.getString(
						OFFSET, Offset.BEGINNING.toString());
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset
						.fromString(storedOffset));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.amazon.inapp.purchasing.BasePurchasingObserver#onItemDataResponse(
	 * com.amazon.inapp.purchasing.ItemDataResponse)
	 */
	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		Log.v(TAG, "onItemDataResponse recieved");
		Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());

		new ItemDataAsyncTask()
				.execute(new ItemDataResponse[] { itemDataResponse });
	}

	private class ItemDataAsyncTask extends
			AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(
				final ItemDataResponse... itemDataResponses) {
			final ItemDataResponse itemDataResponse = itemDataResponses[0];
			switch (itemDataResponse.getItemDataRequestStatus()) {
			// This case has no break, so after the unavailable SKUs are logged it falls into
			// SUCCESSFUL and the available items are logged too.
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				// Skus that you can not purchase will be here.
				for (final String s : itemDataResponse.getUnavailableSkus()) {
					Log.v(TAG, "Unavailable SKU:" + s);
				}
			case SUCCESSFUL:
				// Log the details of each returned item
				final Map<String, Item> items = itemDataResponse.getItemData();
				for (final String key : items.keySet()) {
					final Item i = items.get(key);
					Log.v(TAG,
							String.format(
									"Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
									i.getTitle(), i.getItemType(), i.getSku(),
									i.getPrice(), i.getDescription()));
				}
				break;
			// A failed item-data request is only logged by the callback; nothing else happens.
			case FAILED:
			default:
				break;
			}

			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseResponse(
	 * com.amazon.inapp.purchasing.PurchaseResponse)
	 */
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse recieved");
		Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		new PurchaseAsyncTask().execute(new PurchaseResponse[] { purchaseResponse });
	}

	private class PurchaseAsyncTask extends
			AsyncTask<PurchaseResponse, Void, Boolean> {
		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
		}

		@Override
		protected Boolean doInBackground(
				final PurchaseResponse... purchaseResponses) {
			// this call is made on a background thread, so we are free to do
			// things like access
			// the file system
			final PurchaseResponse purchaseResponse = purchaseResponses[0];
			Log.i(TAG, purchaseResponse.getUserId() + "");
			// make sure that we are dealing with the current buyer
			if (!purchaseResponse.getUserId()
					.equals(userId)) {
				userId = purchaseResponse.getUserId();
				SharedPreferences preferences = context
						.getSharedPreferences(userId, Context.MODE_PRIVATE);
				final String storedOffset = preferences.getString(
						OFFSET, Offset.BEGINNING.toString());
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset
						.fromString(storedOffset));
			}

			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				// send the receipt of every purchased item type
				final Receipt receipt = purchaseResponse.getReceipt();
				// Every item type reaches the same branch, so each successful purchase sends its
				// receipt together with the request id that purchaseItem stored its order under.
				switch (receipt.getItemType()) {
					case ENTITLED:
					case SUBSCRIPTION:
					default:
						sendReceipt(purchaseResponse.getRequestId(), purchaseResponse.getReceipt());
						break;
					
				}
				// onPostExecute only calls the superclass, so the returned flag has no further
				// effect; ALREADY_ENTITLED counts as success but sends no receipt.
				return true;
			case FAILED:
				return false;
			case INVALID_SKU:
				return false;
			case ALREADY_ENTITLED:
				return true;
			default:
				return false;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseUpdatesResponse
	 * (com.amazon.inapp.purchasing.PurchaseUpdatesResponse)
	 */
	@Override
	public void onPurchaseUpdatesResponse(
			final PurchaseUpdatesResponse purchaseUpdatesResponse) {

		Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -"
				+ purchaseUpdatesResponse);
		Log.v(TAG,
				"PurchaseUpdatesRequestStatus:"
						+ purchaseUpdatesResponse
								.getPurchaseUpdatesRequestStatus());
		Log.v(TAG, "RequestID:"
				+ purchaseUpdatesResponse.getRequestId());
		new PurchaseUpdatesAsyncTask()
				.execute(new PurchaseUpdatesResponse[] { purchaseUpdatesResponse });
	}

	private class PurchaseUpdatesAsyncTask extends
			AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (success) {
			}
		}

		@Override
		protected Boolean doInBackground(
				final PurchaseUpdatesResponse... purchaseUpdatesResponses) {
			// this call is made on a background thread, so we are free to do
			// things like access
			// the file system

			final PurchaseUpdatesResponse purchaseUpdatesResponse = purchaseUpdatesResponses[0];

			// make sure that we are dealing with the current buyer
			if (!purchaseUpdatesResponse.getUserId().equals(userId)) {
				return false;
			}

			// log revoked skus
			for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {
				Log.v(TAG, "Revoked Sku:" + sku);
			}

			// process request status
			switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
			case SUCCESSFUL:
				// collect the latest subscription periods and send each receipt
				SubscriptionPeriod latestSubscriptionPeriod = null;
				final LinkedList<SubscriptionPeriod> currentSubscriptionPeriods = new LinkedList<SubscriptionPeriod>();
				// Each receipt is sent whatever its type; subscription receipts also update the
				// tracking of the newest subscription period first.
				for (final Receipt r : purchaseUpdatesResponse.getReceipts()) {
					switch (r.getItemType()) {
					case SUBSCRIPTION:
						// check latest receipts for each subscription to get
						// end/start dates
						final SubscriptionPeriod nextSubscriptionPeriod = r
								.getSubscriptionPeriod();
						final Date nextSubscriptionStartDate = nextSubscriptionPeriod
								.getStartDate();
						// Keeps every period that shares the newest start time. For start times
						// 10, 20, 20, the list ends holding the two periods starting at 20,
						// because a newer start clears the list and an equal one is appended.
						if (null == latestSubscriptionPeriod
								|| nextSubscriptionStartDate.after(latestSubscriptionPeriod
										.getStartDate())) {
							currentSubscriptionPeriods.clear();
							latestSubscriptionPeriod = nextSubscriptionPeriod;
							currentSubscriptionPeriods.add(latestSubscriptionPeriod);
						} else if (nextSubscriptionStartDate.equals(latestSubscriptionPeriod.getStartDate())) {
	                        currentSubscriptionPeriods.add(r.getSubscriptionPeriod());
                        }
					// SUBSCRIPTION falls through to this break, so all item types leave the switch
					// and reach sendReceipt.
					case ENTITLED:
					case CONSUMABLE:
					default:
						break;
					}

					sendReceipt(purchaseUpdatesResponse.getRequestId(), r);
				} // end for

				// check whether the latest subscription periods are still open
				boolean itemIsActive = (latestSubscriptionPeriod != null);
				for (SubscriptionPeriod subscriptionPeriod : currentSubscriptionPeriods) {
                    if(subscriptionPeriod.getEndDate() != null){
                    	itemIsActive = false;
                    	break;
                    }
                }

				// request further updates from the new offset if there are more
				final Offset newOffset = purchaseUpdatesResponse.getOffset();

				// While isMore is true, another request is made from the returned offset; its
				// answer comes back through onPurchaseUpdatesResponse and repeats this task.
				if (purchaseUpdatesResponse.isMore()) {
					Log.v(TAG,
							"Initiating Another Purchase Updates with offset: "
									+ newOffset.toString());
					PurchasingManager
							.initiatePurchaseUpdatesRequest(newOffset);
				}
				return true;
			case FAILED:
				break;
			default:
				break;
			}
			// FAILED and any other status end here with false, and no receipts are sent.
			return false;
		}
	}

	
	/**
	 * Logs the receipt, then hands the request id and receipt, the same pair that
	 * AmazonIAP.createPostBody takes, to a SendReceiptTask.
	 */
	private void sendReceipt(final String requestId, final Receipt r){
		Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", 
		            r.getItemType(), r.getSku(), r.getSubscriptionPeriod()));
        new SendReceiptTask().execute(requestId, r);
	}
}
