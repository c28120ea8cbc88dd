/*
 * Stand-in for Google Play's in-app billing service, version 3 (the store app's service bound
 * with com.android.vending.billing.InAppBillingService.BIND; its interface comes from the
 * anjlab library). A test binds it through Robolectric's service binding. It supports billing;
 * the buy page's answer, which the store hands to the activity's onActivityResult, is a
 * cancellation unless a test has called setPaid(true); then it is a paid purchase that stays
 * owned until consumed.
 */
package com.ralnevan.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static boolean sPaid = false;

    private final Context mContext;
    private int mNextOrder = 1;
    /** Paid, unconsumed purchases by purchase token. */
    private final LinkedHashMap<String, String> mOwned = new LinkedHashMap<String, String>();
    private int mBuyResultCode;
    private Intent mBuyResultData;

    /** Stand-in control, for tests only: whether the next purchases are paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public InAppBillingStandIn(Context context) {
        mContext = context;
    }

    /** The result code of the last buy page, as the store returns it to onActivityResult. */
    public int buyResultCode() {
        return mBuyResultCode;
    }

    /** The data of the last buy page, as the store returns it to onActivityResult. */
    public Intent buyResultData() {
        return mBuyResultData;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Buying a sku that is still owned makes a new purchase here, whereas Play answers
        // RESPONSE_CODE 7 (item already owned). The purchase is also recorded when the buy intent
        // is made, not when the page completes.
        if (sPaid) {
            String token = "standin-token-" + mNextOrder;
            String purchaseData = purchaseData(packageName, sku, developerPayload, token);
            mOwned.put(token, purchaseData);
            mBuyResultCode = Activity.RESULT_OK;
            mBuyResultData = new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchaseData)
                    .putExtra("INAPP_DATA_SIGNATURE", "standin-signature");
        } else {
            mBuyResultCode = Activity.RESULT_CANCELED;
            mBuyResultData = new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
                new Intent("com.ralnevan.stubs.PLAY_BUY_PAGE"), PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // All owned purchases come in one answer with no INAPP_CONTINUATION_TOKEN, and type and
        // continuationToken are ignored; Play pages its answer.
        for (String purchaseData : mOwned.values()) {
            try {
                items.add(new JSONObject(purchaseData).getString("productId"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            data.add(purchaseData);
            signatures.add("standin-signature");
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private String purchaseData(String packageName, String sku, String developerPayload, String token) {
        try {
            return new JSONObject()
                    .put("orderId", "standin-order-" + (mNextOrder++))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Members of the interface the SDK does not call: the stand-in has no answer for them.

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        return unavailable();
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return unavailable();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return unavailable();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return unavailable();
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    private static Bundle unavailable() {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return response;
    }
}
