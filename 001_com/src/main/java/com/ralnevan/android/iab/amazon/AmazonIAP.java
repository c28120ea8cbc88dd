/*
 * Starts an in-app purchase through the purchasing SDK and saves the local order details under the
 * request id that the SDK returns. Later, it rebuilds a signed JSON body for the server from that
 * saved record plus the receipt the SDK delivers. purchaseItem must run before loadRequestAndOrder
 * or createPostBody for the same request id, and clearRequestAndOrder drops the record afterwards.
 * All storage goes through the preferences of the current Ralnevan activity, so nothing is saved
 * or read when no live activity exists.
 */
package com.ralnevan.android.iab.amazon;

import android.text.TextUtils;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonIAP {

    private static final String TAG = "Amazon-IAP";

    private static AmazonIAP singleInstance;

    private AmazonIAP() {
        // private constructor
    }

    /**
     * Lazily creates the single shared instance; synchronized so that two concurrent first calls
     * cannot each create one.
     */
    public static synchronized AmazonIAP getInstance() {
        if (singleInstance == null) {
            singleInstance = new AmazonIAP();
        }
        return singleInstance;
    }

    public void purchaseItem(String orderId, String skuName, String type, String unitPrice, Service.OnDialogComplete applicationCallback) {
        MLog.d(TAG, "ww ------ orderId: " + orderId + " ------ skuName: " + skuName + " ------ type: " + type + " ------ unitPrice: " + unitPrice);
        // A blank argument or a null callback ends the call silently before any purchase request
        // is made, so no record is written and the callback is not used here.
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(skuName) || TextUtils.isEmpty(type) || TextUtils.isEmpty(unitPrice) || applicationCallback == null) {
            return;
        }
        MLog.i(TAG, "ww ------ purchase item");
        // The SDK returns a request id at once and delivers the purchase result later, tagged with
        // this same id, which is why the id becomes the storage key.
        String requestId = PurchasingManager.initiatePurchaseRequest(skuName);
        
        // The user id and app id are taken from Platform at the moment of the request, so the
        // record reflects who was signed in when the purchase started.
        storeRequestAndOrder(new AmazonReceipt(requestId, Platform.getInstance().getUserId(), Platform.getInstance().getAppId(), orderId, type, unitPrice));
    }

    private void storeRequestAndOrder(AmazonReceipt amazonReceipt) {
        // Without a live, non-finishing activity there is no Context to write with, so the record
        // is skipped and later lookups of this request id find nothing.
        if (Ralnevan.getCurrentActivity() != null && !Ralnevan.getCurrentActivity().isFinishing()) {
            String requestOrderValue = amazonReceipt.concatenate();
            PreferencesUtils pu = new PreferencesUtils(Ralnevan.getCurrentActivity().getApplicationContext());
            pu.setCommonString(amazonReceipt.requestId, requestOrderValue);
        }
    }

    public AmazonReceipt loadRequestAndOrder(String requestId) {
        if (Ralnevan.getCurrentActivity() != null && !Ralnevan.getCurrentActivity().isFinishing()) {
            PreferencesUtils pu = new PreferencesUtils(Ralnevan.getCurrentActivity().getApplicationContext());
            String requestOrderValue = pu.getCommonString(requestId);
            // Parsing is left to AmazonReceipt.split, which returns null unless the stored value
            // has exactly six underscore-separated parts.
            return AmazonReceipt.split(requestOrderValue);
        }
        return null;
    }

    public void clearRequestAndOrder(String requestId) {
        if (Ralnevan.getCurrentActivity() != null && !Ralnevan.getCurrentActivity().isFinishing() && !TextUtils.isEmpty(requestId)) {
            PreferencesUtils pu = new PreferencesUtils(Ralnevan.getCurrentActivity().getApplicationContext());
            pu.removeCommonString(requestId);
        }
    }

    public String createPostBody(String requestId, Receipt receipt) {
        try {
            JSONObject obj = new JSONObject();
            AmazonReceipt amazonReceipt = loadRequestAndOrder(requestId);
            obj.put("user_id", amazonReceipt.userId);
            obj.put("app_id", amazonReceipt.appId);
            obj.put("order_id", amazonReceipt.orderId);
            obj.put("type", amazonReceipt.type);
            obj.put("unitPrice", amazonReceipt.unitPrice);
            obj.put("sp_aff", GlobalVAR.affcode);
            obj.put("receipt", receipt.toString());

            // The signature input is the consumer secret followed by label:value pairs in
            // alphabetical label order, built from the same values put into the JSON, then hashed
            // to SHA-1 hex.
            String baseString = LoginController.getInstance().getCredentials().getConsumerSecret() + ":app_id:" + amazonReceipt.appId + ":order_id:" + amazonReceipt.orderId + ":order_info:" + receipt.toString() + ":type:" + amazonReceipt.type + ":unit_price:" + amazonReceipt.unitPrice + ":user_id:" + amazonReceipt.userId;
            String sign = Crypt.sha1Hex(baseString);
            MLog.d(TAG, "ww ------ signature of base string: " + sign);
            obj.put("sign", sign);

            return obj.toString();
        } catch (JSONException e) {
            MLog.e(TAG, "json serialize error:", e);
            return null;
        } catch (SDKException e) {
            MLog.e(TAG, "Ralnevan not set ready!");
            return null;
        }
    }
}
