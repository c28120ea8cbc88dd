/*
 * Keeps one process-wide PurchaseObserver and routes billing answers to it. Every method holds the
 * class lock, so a delivery never sees the observer change halfway. Most answers are posted to the
 * observer's handler, but the buy-page request starts the activity on the caller's thread.
 */
package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralnevan.android.utils.MLog;

/**
 * Hands the answers of {@link BillingService} to the one registered {@link PurchaseObserver}.
 * Answers that arrive while no observer is registered are logged and dropped.
 */
public class ResponseHandler {
    private static final String TAG = "ResponseHandler";

    /**
     * Null until register, and again after the matching unregister; a second register replaces the
     * first.
     */
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        // Clears only the observer passed in, so a late unregister from an old activity does not
        // remove one registered after it.
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver == null) {
            MLog.w(TAG, "no observer for billing supported: " + supported);
            return;
        }
        sPurchaseObserver.postBillingSupported(supported);
    }

    static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sPurchaseObserver == null) {
            // Without an observer there is no activity to start the buy page from, so this is
            // logged as an error rather than a warning.
            MLog.e(TAG, "UI is not running, cannot start the buy page");
            return;
        }
        sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
    }

    static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, String productId,
            long purchaseTime, String developerPayload) {
        if (sPurchaseObserver == null) {
            MLog.w(TAG, "no observer for purchase of " + productId + ": " + purchaseState);
            return;
        }
        // The quantity is always passed as 1.
        sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
    }

    static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver == null) {
            MLog.w(TAG, "no observer for purchase response of " + request.mProductId + ": " + responseCode);
            return;
        }
        sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
    }

    /**
     * Chosen over the RequestPurchase overload by the request's static type.
     */
    static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver == null) {
            MLog.w(TAG, "no observer for restore transactions response: " + responseCode);
            return;
        }
        sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
    }
}
