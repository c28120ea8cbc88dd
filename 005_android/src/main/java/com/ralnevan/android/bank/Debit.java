/*
 * Client side of the bank debit API. Each static request method registers its callback with
 * CallbackRegistry and builds a JSON request. The request holds the registry id as a string
 * "request_id", the "Bank.Debit" namespace and a method number, and its text goes to
 * JNIProxy.sendSocialAPIRequest. BillingItem and Transaction are the data carried by these
 * requests and replies: BillingItem both writes and reads JSON, while Transaction is only read
 * from JSON. No request method returns a result, and none of them calls the callback it registers.
 */
package com.ralnevan.android.bank;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Debit {
  private static final String TAG = "Debit";
  private static final String NAMESPACE = "Bank.Debit";

  /**
   * One line of a debit: an item and a count. In JSON it is an object with "item" (nested ItemData
   * JSON) and "quantity".
   */
  public static class BillingItem {
    private static final String KEY_ITEM = "item";
    private static final String KEY_QUANTITY = "quantity";

    private ItemData mItem;

    /**
     * Stays 0 until set; reading JSON without a "quantity" key also gives 0, since optInt falls
     * back to 0.
     */
    private int mQuantity = 0;

    public ItemData getItem() {
      return mItem;
    }

    public void setItem(ItemData item) {
      this.mItem = item;
    }

    public int getQuantity() {
      return mQuantity;
    }

    public void setQuantity(int quantity) {
      this.mQuantity = quantity;
    }


    public static BillingItem createFromJson(JSONObject obj) {
      BillingItem item = new BillingItem();

      item.setFromJson(obj);

      return item;
    }

    public void setFromJson(JSONObject obj) {
      // optJSONObject gives null when "item" is missing or is not an object, and that null is
      // passed on to ItemData.createFromJson as is.
      setItem(ItemData.createFromJson(obj.optJSONObject(KEY_ITEM)));
      setQuantity(obj.optInt(KEY_QUANTITY));
    }

    /**
     * Writes the same keys setFromJson reads. Only JSONException is caught here: if no item was
     * set, getItem() is null and the call on it throws a NullPointerException out of this method.
     */
    public JSONObject toJsonObject() {
      JSONObject objResult = new JSONObject();

      try {
        objResult.put(KEY_ITEM, getItem().toJsonObject());
        objResult.put(KEY_QUANTITY, getQuantity());
      } catch (JSONException e) {
        e.printStackTrace();
      }

      return objResult;
    }
  }


  /**
   * A debit as read from a reply: id, billing items, comment, state and two timestamps, all kept
   * as plain strings. It has no JSON writer, so data only flows into it.
   */
  public static class Transaction {
    private static final String KEY_ID = "id";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_COMMENT = "comment";
    private static final String KEY_STATE = "state";
    private static final String KEY_PUBLISHED = "published";
    private static final String KEY_UPDATED = "updated";

    /**
     * String fields start as "", and optString never returns null, so after setFromJson none of
     * them is null.
     */
    String mId = "";

    /**
     * Null until setItems or setFromJson runs; setFromJson always stores a list, which is empty
     * when the reply has no "items" array.
     */
    ArrayList<BillingItem> mItems;

    String mComment = "";

    String mState = "";

    String mPublished = "";

    String mUpdated = "";

    public String getId() {
      return mId;
    }

    public void setId(String id) {
      this.mId = id;
    }

    public ArrayList<BillingItem> getItems() {
      return mItems;
    }

    public void setItems(ArrayList<BillingItem> items) {
      this.mItems = items;
    }

    public String getComment() {
      return mComment;
    }

    public void setComment(String comment) {
      this.mComment = comment;
    }

    public String getState() {
      return mState;
    }

    public void setState(String state) {
      this.mState = state;
    }

    public String getPublished() {
      return mPublished;
    }

    public void setPublished(String published) {
      this.mPublished = published;
    }

    /**
     * getUpdate/setUpdate and getUpdated/setUpdated are two names for the same mUpdated field.
     */
    public String getUpdate() {
      return mUpdated;
    }

    public void setUpdate(String updated) {
      this.mUpdated = updated;
    }

    public String getUpdated() {
      return mUpdated;
    }

    public void setUpdated(String updated) {
      this.mUpdated = updated;
    }


    public static Transaction createFromJson(JSONObject obj) {
      Transaction trans = new Transaction();

      trans.setFromJson(obj);

      return trans;
    }

    /**
     * Overwrites every field, so a reused instance keeps nothing from an earlier reply. Items are
     * rebuilt, not merged: each array element becomes a BillingItem in order, so a two-element
     * "items" array yields a list of size 2.
     */
    public void setFromJson(JSONObject obj) {
      setId(obj.optString(KEY_ID));
      setComment(obj.optString(KEY_COMMENT));
      setState(obj.optString(KEY_STATE));
      setPublished(obj.optString(KEY_PUBLISHED));
      setUpdated(obj.optString(KEY_UPDATED));

      ArrayList<BillingItem> items = new ArrayList<Debit.BillingItem>();
      JSONArray objArray = obj.optJSONArray(KEY_ITEMS);
      if (objArray != null) {
        for (int i = 0; i < objArray.length(); i++)
          items.add(BillingItem.createFromJson(objArray.optJSONObject(i)));
      }

      setItems(items);
    }
  }


  public interface OnProcessTransactionComplete {
    void onSuccess(Transaction transaction);
    void onError(Error error);
  }

  /**
   * Adds onCancel as a third outcome; createTransaction and continueTransaction take this type,
   * and the other requests take OnProcessTransactionComplete.
   */
  public interface OnProcessTransactionWithDialogComplete {
    void onSuccess(Transaction transaction);
    void onCancel();
    void onError(Error error);
  }

  /**
   * Starts a debit: besides the common header fields the request carries "items", an array of each
   * BillingItem's JSON in list order, and "comment".
   */
  public static void createTransaction(
      ArrayList<BillingItem> items,
      String comment,
      OnProcessTransactionWithDialogComplete callback) {

    // register callback and get request id
    int requestId = CallbackRegistry.getInstance().push(callback);

    // The callback is pushed before any JSON work so its id can go into "request_id". If anything
    // below throws, the error is only logged: nothing is sent, no callback method is called here,
    // and this method does not remove the registry entry.
    try {
      JSONObject requestObj = new JSONObject();

      JSONArray objArray = new JSONArray();
      // A null list, or an item without ItemData, throws inside the try and ends in the catch
      // below.
      Iterator<BillingItem> ite = items.iterator();
      while (ite.hasNext()) {
        BillingItem item = ite.next();
        objArray.put(item.toJsonObject());
      }

      // The id goes out as a string, e.g. id 7 becomes "7".
      requestObj.put("request_id", Integer.toString(requestId));
      requestObj.put("namespace", NAMESPACE);
      // The method number is the enum constant's ordinal, so reordering or inserting constants in
      // JNIProxy.SocialAPIs changes the number sent.
      requestObj.put(
          "method", JNIProxy.SocialAPIs.BANK_DEBIT_CREATE_TRANSACTION.ordinal());
      requestObj.put("items", objArray);
      requestObj.put("comment", comment);

      MLog.v(TAG, "sending social api request:" + requestObj.toString());

      JNIProxy.sendSocialAPIRequest(requestObj.toString());
    } catch (Exception e) {
      Log.e(TAG, "json serialize error:" + e.getMessage());
    }
  }

  /**
   * Resumes an existing transaction: the common header fields plus "transaction_id".
   */
  public static void continueTransaction(
      String transactionId,
      OnProcessTransactionWithDialogComplete callback) {

    // register callback and get request id
    int requestId = CallbackRegistry.getInstance().push(callback);

    try {
      JSONObject requestObj = new JSONObject();

      requestObj.put("request_id", Integer.toString(requestId));
      requestObj.put("namespace", NAMESPACE);
      requestObj.put(
          "method", JNIProxy.SocialAPIs.BANK_DEBIT_CONTINUE_TRANSACTION.ordinal());
      requestObj.put("transaction_id", transactionId);

      MLog.v(TAG, "sending social api request:" + requestObj.toString());

      JNIProxy.sendSocialAPIRequest(requestObj.toString());
    } catch (Exception e) {
      Log.e(TAG, "json serialize error:" + e.getMessage());
    }
  }

  /**
   * Same request shape as continueTransaction apart from the method number, but it reports through
   * the callback type without onCancel.
   */
  public static void cancelTransaction(
      String transactionId,
      OnProcessTransactionComplete callback) {

    // register callback and get request id
    int requestId = CallbackRegistry.getInstance().push(callback);

    try {
      JSONObject requestObj = new JSONObject();

      requestObj.put("request_id", Integer.toString(requestId));
      requestObj.put("namespace", NAMESPACE);
      requestObj.put(
          "method", JNIProxy.SocialAPIs.BANK_DEBIT_CANCEL_TRANSACTION.ordinal());
      requestObj.put("transaction_id", transactionId);

      MLog.v(TAG, "sending social api request:" + requestObj.toString());

      JNIProxy.sendSocialAPIRequest(requestObj.toString());
    } catch (Exception e) {
      Log.e(TAG, "json serialize error:" + e.getMessage());
    }
  }

  /**
   * Like cancelTransaction, differing only in the method number; openTransaction and
   * closeTransaction below follow the same shape.
   */
  public static void getTransaction(
      String transactionId,
      OnProcessTransactionComplete callback) {

    // register callback and get request id
    int requestId = CallbackRegistry.getInstance().push(callback);

    try {
      JSONObject requestObj = new JSONObject();

      requestObj.put("request_id", Integer.toString(requestId));
      requestObj.put("namespace", NAMESPACE);
      requestObj.put(
          "method", JNIProxy.SocialAPIs.BANK_DEBIT_GET_TRANSACTION.ordinal());
      requestObj.put("transaction_id", transactionId);

      MLog.v(TAG, "sending social api request:" + requestObj.toString());

      JNIProxy.sendSocialAPIRequest(requestObj.toString());
    } catch (Exception e) {
      Log.e(TAG, "json serialize error:" + e.getMessage());
    }
  }

  /**
   * The only request here without "transaction_id"; it still reports through the
   * single-transaction callback type.
   */
  public static void getPendingTransactions(
      OnProcessTransactionComplete callback) {

    // register callback and get request id
    int requestId = CallbackRegistry.getInstance().push(callback);

    try {
      JSONObject requestObj = new JSONObject();

      requestObj.put("request_id", Integer.toString(requestId));
      requestObj.put("namespace", NAMESPACE);
      requestObj.put(
          "method", JNIProxy.SocialAPIs.BANK_DEBIT_GET_PENDING_TRANSACTIONS.ordinal());

      MLog.v(TAG, "sending social api request:" + requestObj.toString());

      JNIProxy.sendSocialAPIRequest(requestObj.toString());
    } catch (Exception e) {
      Log.e(TAG, "json serialize error:" + e.getMessage());
    }
  }

  public static void openTransaction(
      String transactionId,
      OnProcessTransactionComplete callback) {

    // register callback and get request id
    int requestId = CallbackRegistry.getInstance().push(callback);

    try {
      JSONObject requestObj = new JSONObject();

      requestObj.put("request_id", Integer.toString(requestId));
      requestObj.put("namespace", NAMESPACE);
      requestObj.put(
          "method", JNIProxy.SocialAPIs.BANK_DEBIT_OPEN_TRANSACTION.ordinal());
      requestObj.put("transaction_id", transactionId);

      MLog.v(TAG, "sending social api request:" + requestObj.toString());

      JNIProxy.sendSocialAPIRequest(requestObj.toString());
    } catch (Exception e) {
      Log.e(TAG, "json serialize error:" + e.getMessage());
    }
  }

  public static void closeTransaction(
      String transactionId,
      OnProcessTransactionComplete callback) {

    // register callback and get request id
    int requestId = CallbackRegistry.getInstance().push(callback);

    try {
      JSONObject requestObj = new JSONObject();

      requestObj.put("request_id", Integer.toString(requestId));
      requestObj.put("namespace", NAMESPACE);
      requestObj.put(
          "method", JNIProxy.SocialAPIs.BANK_DEBIT_CLOSE_TRANSACTION.ordinal());
      requestObj.put("transaction_id", transactionId);

      MLog.v(TAG, "sending social api request:" + requestObj.toString());

      JNIProxy.sendSocialAPIRequest(requestObj.toString());
    } catch (Exception e) {
      Log.e(TAG, "json serialize error:" + e.getMessage());
    }
  }
}
