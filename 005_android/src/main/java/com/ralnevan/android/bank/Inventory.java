/*
 * Requests one inventory item. getItem registers the callback and sends JNIProxy a JSON request
 * holding "request_id", the "Bank.Inventory" namespace, the method ordinal and "item_id". Any
 * result can only reach the caller through OnGetItemComplete.
 */
package com.ralnevan.android.bank;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

public final class Inventory {
  private static final String TAG = "Inventory";
  private static final String NAMESPACE = "Bank.Inventory";

  public interface OnGetItemComplete {
    void onSuccess(ItemData item);
    void onError(Error error);
  }

  public static void getItem(final String itemId, final OnGetItemComplete callback) {
    // Register callback and get request id.
    int requestId = CallbackRegistry.getInstance().push(callback);

    // A serialization failure is only logged; the callback stays registered and is not called from
    // here.
    try {
      JSONObject requestObj = new JSONObject();

      requestObj.put("request_id", Integer.toString(requestId));
      requestObj.put("namespace", NAMESPACE);
      requestObj.put(
          "method", JNIProxy.SocialAPIs.BANK_INVENTORY_GET_ITEM.ordinal());
      requestObj.put("item_id", itemId);

      MLog.v(TAG, "sending social api request:" + requestObj.toString());

      JNIProxy.sendSocialAPIRequest(requestObj.toString());
    } catch (Exception e) {
      Log.e(TAG, "json serialize error:" + e.getMessage());
    }
  }
}
