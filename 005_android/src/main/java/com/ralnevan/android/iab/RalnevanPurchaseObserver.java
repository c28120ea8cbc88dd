/*
 * Receives billing callbacks. A billing-supported report clears all four Billing flags, including
 * isOrphaned, before it is passed to Platform. Purchase, purchase-state and restore responses are
 * only logged.
 */
package com.ralnevan.android.iab;

import android.app.Activity;
import android.os.Handler;

import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.MLog;

/**
 * A {@link PurchaseObserver} that resets the billing flags when billing
 * support is reported and logs purchase responses to the console.
 */
public class RalnevanPurchaseObserver extends PurchaseObserver {
    private static final String TAG = "RalnevanPurchaseObserver";
    
    public RalnevanPurchaseObserver(Activity activity, Handler handler) {
        super(activity, handler);
    }

    @Override
    public void onBillingSupported(boolean supported) {
        MLog.i(TAG, "onBillingSupported:"+(supported?"true" : "false"));
        // Clearing every flag here lets the next purchaseItem call pass all of its guards,
        // whatever state an earlier flow left behind.
        Billing.getInstance().isPurchasing = false;
        Billing.getInstance().isSending = false;
        Billing.getInstance().isPruchaseSuccess = false;
        Billing.getInstance().isOrphaned = false;
        // The supported value is forwarded even when false; the flags are reset either way.
        Platform.getInstance().onBillingSupported(supported);
    }

    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) {
        MLog.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
    }

    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        MLog.i(TAG, request.mProductId + ": " + responseCode);
		
		// Three outcomes are told apart only for logging: OK, user cancel, and any other code as
		// an error.
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
            MLog.i(TAG, "purchase was successfully sent to server:"+request.mProductId);
        } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            MLog.i(TAG, "user canceled purchase:"+request.mProductId);
        } else {
            MLog.e(TAG, "purchase failed:"+request.mProductId);
        }
    }

    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        // Any code other than RESULT_OK is logged as an error together with the code.
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
            MLog.w(TAG, "completed RestoreTransactions request");
        } else {
            MLog.w(TAG, "RestoreTransactions error: " + responseCode);
        }
    }
}
