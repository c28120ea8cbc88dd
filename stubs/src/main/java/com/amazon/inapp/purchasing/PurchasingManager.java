/*
 * Stand-in for the Amazon In-App Purchasing v1 API (com.amazon.inapp.purchasing, not on Maven
 * Central): only the members the SDK calls. It answers the registered observer on the main
 * thread, as the Amazon client does: the SDK is available in sandbox mode, the user is one fixed
 * stand-in user with no earlier purchases, and every purchase fails unless a test has called
 * setPaid(true); then it succeeds with a receipt of its own.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;

public final class PurchasingManager {
    private static final String USER_ID = "standin-amazon-user";

    private static BasePurchasingObserver sObserver;
    private static boolean sPaid = false;
    private static int sRequests = 0;

    private PurchasingManager() {
    }

    /** Stand-in control, for tests only: whether the next purchases are paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static void registerObserver(final BasePurchasingObserver observer) {
        sObserver = observer;
        post(new Runnable() {
            public void run() {
                observer.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = nextRequestId();
        post(new Runnable() {
            public void run() {
                sObserver.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = nextRequestId();
        post(new Runnable() {
            public void run() {
                sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        new HashSet<Receipt>(), Collections.<String>emptySet(), offset, false));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = nextRequestId();
        final boolean paid = sPaid;
        post(new Runnable() {
            public void run() {
                sObserver.onPurchaseResponse(paid
                        ? new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
                                new Receipt(sku, Item.ItemType.CONSUMABLE, "token" + requestId))
                        : new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    private static synchronized String nextRequestId() {
        // No '_': the SDK joins the request id with its order data by '_'.
        return "standin" + (++sRequests);
    }

    private static void post(Runnable answer) {
        if (sObserver == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
