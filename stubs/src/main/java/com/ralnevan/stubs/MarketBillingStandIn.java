/*
 * Stand-in for the Android Market's in-app billing service, version 2 (the store app's service
 * bound with com.android.vending.billing.MarketBillingService.BIND). A test binds it through
 * Robolectric's service binding. It supports billing and answers each purchase on the main thread
 * as the store does, by broadcasts: cancelled by the user, unless a test has called setPaid(true);
 * then paid, followed by the purchase notification and, when asked, the purchase information.
 */
package com.ralnevan.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.iab.Consts;
import com.ralnevan.android.iab.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the Android Market, which sends a purchase's response code and notify broadcasts only
 * after the user finishes the checkout page, this stub reads setPaid when the purchase is
 * requested and queues both broadcasts at once, whether or not the returned intent is ever
 * started.
 */
public class MarketBillingStandIn extends IMarketBillingService.Stub {
    private static boolean sPaid = false;
    private static boolean sSupported = true;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mNextRequestId = 1;
    /** Paid orders by notification id, until confirmed. */
    private final HashMap<String, JSONObject> mOrders = new HashMap<String, JSONObject>();
    private final List<String> mConfirmed = new ArrayList<String>();

    /** Stand-in control, for tests only: whether the next purchases are paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /** Stand-in control, for tests only: whether the store supports billing. */
    public static void setBillingSupported(boolean supported) {
        sSupported = supported;
    }

    public MarketBillingStandIn(Context context) {
        mContext = context;
    }

    /** The notification ids the app has confirmed. */
    public List<String> confirmedNotifications() {
        return mConfirmed;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString(Consts.BILLING_REQUEST_METHOD);
        Bundle response = new Bundle();
        if (!sSupported) {
            response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal());
            return response;
        }
        response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.ordinal());
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            return response;
        }
        long requestId = mNextRequestId++;
        response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
        Consts.ResponseCode answer = Consts.ResponseCode.RESULT_OK;
        Intent notify = null;
        if ("REQUEST_PURCHASE".equals(method)) {
            response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT, PendingIntent.getActivity(mContext, 0,
                    new Intent("com.ralnevan.stubs.MARKET_BUY_PAGE"), PendingIntent.FLAG_IMMUTABLE));
            answer = sPaid ? Consts.ResponseCode.RESULT_OK : Consts.ResponseCode.RESULT_USER_CANCELED;
            if (sPaid) {
                String notifyId = "notify" + requestId;
                mOrders.put(notifyId, order(notifyId, requestId, request));
                notify = new Intent(Consts.ACTION_NOTIFY).putExtra(Consts.NOTIFICATION_ID, notifyId);
            }
        } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
            JSONArray orders = new JSONArray();
            for (String notifyId : request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS)) {
                if (mOrders.containsKey(notifyId)) {
                    orders.put(mOrders.get(notifyId));
                }
            }
            String signedData = "{\"nonce\":" + request.getLong(Consts.BILLING_REQUEST_NONCE) + ",\"orders\":" + orders + "}";
            // The Android Market signs this signed data with a key whose public half the developer
            // holds; this stub sends a fixed signature string in its place.
            broadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
                    .putExtra(Consts.INAPP_SIGNED_DATA, signedData)
                    .putExtra(Consts.INAPP_SIGNATURE, "standin-signature"));
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            for (String notifyId : request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS)) {
                if (mOrders.remove(notifyId) != null) {
                    mConfirmed.add(notifyId);
                }
            }
        }
        broadcast(new Intent(Consts.ACTION_RESPONSE_CODE)
                .putExtra(Consts.INAPP_REQUEST_ID, requestId)
                .putExtra(Consts.INAPP_RESPONSE_CODE, answer.ordinal()));
        if (notify != null) {
            broadcast(notify);
        }
        return response;
    }

    private JSONObject order(String notifyId, long requestId, Bundle request) {
        try {
            return new JSONObject()
                    .put("notificationId", notifyId)
                    .put("orderId", "standin-order-" + requestId)
                    .put("packageName", mContext.getPackageName())
                    .put("productId", request.getString(Consts.BILLING_REQUEST_ITEM_ID))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Consts.PurchaseState.PURCHASED.ordinal())
                    .put("developerPayload", request.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void broadcast(final Intent intent) {
        mHandler.post(new Runnable() {
            public void run() {
                mContext.sendBroadcast(intent);
            }
        });
    }
}
