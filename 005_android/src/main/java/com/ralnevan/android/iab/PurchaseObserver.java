package com.ralnevan.android.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.ralnevan.android.utils.MLog;

/**
 * Receives the answers of the billing service. {@link ResponseHandler} hands them to the
 * registered observer, which runs the callbacks on the thread of its {@link Handler}.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";

    private final Activity mActivity;
    private final Handler mHandler;

    /**
     * The activity starts the buy page. The handler's thread runs every callback.
     */
    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /**
     * Called with the answer to {@link BillingService#checkBillingSupported()}.
     */
    public abstract void onBillingSupported(boolean supported);

    /**
     * Called for each order in the purchase information the Market sends.
     */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    /**
     * Called with the Market's final answer to {@link BillingService#requestPurchase}.
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    /**
     * Called with the Market's answer to a restore-transactions request.
     */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /**
     * Starts the Market's buy page from the observer's activity.
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        // A failure to start the buy page is only logged, and no callback reports it.
        try {
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            MLog.e(TAG, "error starting buy page activity", e);
        }
    }

    /**
     * Each post method queues the callback on the handler, so it runs on the handler's thread
     * rather than the calling one.
     */
    void postBillingSupported(final boolean supported) {
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported);
            }
        });
    }

    /**
     * The values are captured as they are at posting time and delivered later.
     */
    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }

    void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
            final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
            final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }
}
