/*
 * Carries an in-app purchase from the billing request to the storage server and then to a
 * per-order completion callback. requestPurchase saves a JSON record under the order ID, registers
 * the caller's callback, and passes the order ID to the billing service as the developer payload.
 * When the billing side reports a state change, purchaseStateChanged starts a PurchaseTask. That
 * task decodes the signed data, builds a signed JSON body, saves it as orphaned data in a private
 * preferences file, and posts it to the server. onPostExecute maps the reply's status to success,
 * error or retry handling and clears the saved copy where the status allows. The static
 * CALLBACK_TIMING and the Billing flags isPurchasing, isOrphaned and isPruchaseSuccess are the
 * state shared across these steps; checkOrphanedReceipt later resends any bodies still saved.
 */
package com.ralnevan.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.iab.Billing;
import com.ralnevan.android.iab.BillingService;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.Security;
import com.ralnevan.android.iab.Security.VerifiedPurchase;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase controller Singleton.
 * This class handle signedData and send storage server and notify to Google Android Market server.
 */
public class PurchaseController {
	
    /**
     * Tag string for logging
     */
    private static String TAG = "PurchaseController";

    /**
     * Singleton instance
     */
    private static PurchaseController sInstance = null;

    /**
     * Singleton Accessor
     * @return Singleton instance 
     */
    public static PurchaseController getInstance() {
        // The instance is created on the first call and reused afterwards, so the callback map it
        // holds lives as long as the process.
        if (sInstance == null) {
            sInstance = new PurchaseController();
        }
        return sInstance;
    }

    
    /** 
     * The timing of callback 
     * 0. Just after the purchase is requested
     * 1. Default
     * 2. After validation of receipt is done
     */
    private static final int CALLBACK_TIMING_EARLY = 0;
    private static final int CALLBACK_TIMING_ON_BACK_FROM_AMP = 1;
    private static final int CALLBACK_TIMING_ON_COMPLETE = 2;
    /**
     * Static and mutable, so it is shared by every purchase. requestPurchase sets it to EARLY, and
     * each PurchaseTask result path (success, network error, purchase error) sets it to
     * ON_COMPLETE before testing it.
     */
    private static int CALLBACK_TIMING = CALLBACK_TIMING_ON_BACK_FROM_AMP;
    
    /**
     * Request billing service for purchase
     * 
     * @param billingService Billing service
     * @param orderId order ID
     * @param productId product ID
     * @param type Type of the purchase
     * @param unitPrice Price of the product(contains associated currency)
     * @param onDialogComplete callback
     */
	public void requestPurchase( BillingService billingService, String orderId, String productId, String type, String unitPrice, Service.OnDialogComplete onDialogComplete) {
		
		// The returned payload is the order ID itself, not the JSON. That is why
		// notifyPurchaseCompletion later parses developer payloads as integers.
		String developerPayload = makeDeveloperPayload(orderId, type, unitPrice);
	    // The callback is registered before the billing request is sent, so the entry already
	    // exists whenever the asynchronous result comes back through purchaseStateChanged.
	    registerOnPurchaseComplete(orderId, onDialogComplete);
        MLog.d(TAG, "requestPurchase:" + developerPayload);
    	
        billingService.requestPurchase(productId, developerPayload);
        // This runs after the billing request has been handed off. Being static, the value stays
        // in force for later purchases until a PurchaseTask result path overwrites it.
        CALLBACK_TIMING = CALLBACK_TIMING_EARLY;
	}

	/**
	 * Make developer payload for request ralnevan purchase storage.
	 * {"key","type","unit_price"}
	 * 
	 * key: developer payload
	 * type: Type of the purchase
	 * unit_price: Price of the product(contains associated currency)
	 */
	private String makeDeveloperPayload(String orderId, String type, String unitPrice) {

	    // If a put fails, the error is only logged and the partly filled object is still stored
	    // below.
	    JSONObject json = new JSONObject();
    	try {
			json.put("key", orderId);
			json.put("type", type);
	    	json.put("unit_price", unitPrice);
		} catch (JSONException e) {
            MLog.e(TAG,"json serialize error:",e);
		}

        // The JSON goes to common preferences keyed by order ID. This store is separate from the
        // orphaned-data file that PurchaseTask writes and reads.
        PreferencesUtils pu = new PreferencesUtils(ActivityStorage.getInstance().getCurrent());
        pu.setCommonString(orderId, json.toString());

        return orderId;
	}

    /**
     * Name of the private preferences file. Each entry maps an order ID to the full signed post
     * body written by createPostBody.
     */
    private static String ORPHANED_PREFS_NAME = "RalnevanNativeSdkOrphanedData";

    /**
     * Holds one saved preferences entry. Every field stays null until loadOrphanedDataList parses
     * it from jsonString.
     */
    public static class OrphanedData {
    	public String orderId;
    	public String jsonString;
    	public String userId;
    	public String appId;
    	public String type;
    	public String unitPrice;
    	public String signedData;
    	public String signature;
    	
    	public OrphanedData() {
    		orderId = null;
    		jsonString = null;
    		userId = null;
    		appId = null;
    		type = null;
    		unitPrice = null;
    		signedData = null;
    		signature = null;
    	}
    	
    	/**
    	 * Valid only when all seven parsed fields are set; jsonString is not checked. Example: a
    	 * stored body without "app_id" throws at that key, leaving type, unitPrice and userId set
    	 * but appId, signedData and signature null. Such an entry is neither valid nor blank, so
    	 * it is logged as broken and skipped.
    	 */
    	public boolean isValid() {
    		if(userId == null ) return false;
    		if(appId == null ) return false;
    		if(orderId == null ) return false;
    		if(type == null ) return false;
    		if(unitPrice == null ) return false;
    		if(signedData == null ) return false;
    		if(signature == null ) return false;
    		return true;
    	}

    	/**
    	 * True when no parsed field was set. This happens, for example, when the stored text fails
    	 * to parse as JSON at all, so the entry is logged as blank rather than broken.
    	 */
    	public boolean isBlank() {
    		if(userId != null ) return false;
    		if(appId != null ) return false;
    		if(orderId != null ) return false;
    		if(type != null ) return false;
    		if(unitPrice != null ) return false;
    		if(signedData != null ) return false;
    		if(signature != null ) return false;
    		return true;
    	}
    }

    /**
     * Check orphaned receipt and show the dialog.
     */    
    public void checkOrphanedReceipt() {
        // Only one market code reads the saved receipts; every other market returns without
        // touching storage.
        if ((Platform.getInstance()).getMarketCode() != Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
        	return;
        }

    	ArrayList<OrphanedData> orphanedList;
    	// Only entries that pass isValid are in this list, so the dialog is offered only when at
    	// least one receipt can be resent.
    	orphanedList = loadOrphanedDataList();
    	if(!orphanedList.isEmpty()) {
            // The flag is set before the dialog appears. onSuccess reads it to show a toast and
            // then resets it; if the user cancels, it stays true.
            Billing.getInstance().isOrphaned = true;	
            // A BadTokenException means the window cannot show the dialog. It is swallowed, and
            // the entries stay stored for the next check.
            try {
	    		RalnevanActivity.getDialogBuilder()
	            .setTitle(RalnevanResource.getInstance().getString("mbga_PurchaseController_checkOrphanedReceipt_title")).setMessage(RalnevanResource.getInstance().getString("mbga_PurchaseController_checkOrphanedReceipt_msg"))
	            .setPositiveButton(RalnevanResource.getInstance().getString("mbga_PurchaseController_checkOrphanedReceipt_button"), new DialogInterface.OnClickListener() {
		          	public void onClick(DialogInterface dialog, int id) {
	            		dialog.dismiss();
	            		MLog.i(TAG,"Resend orphaned receipt.");
	            		// This resends the list captured when the dialog was built; storage is not
	            		// reloaded at this point.
	            		resendOrphanedReceipt(orphanedList);
	            	}
	            })
	    		.setNegativeButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				MLog.i(TAG,"Resending orphaned receipt is canceled.");
	    				dialog.dismiss();
	    			}
	    		})
	            .create().show();
            } catch (WindowManager.BadTokenException e) {
            }
    	}
    }

    /**
     * Resend orphaned receipt to the server.
     * 
     * @param orphanedList The list of orphaned receipt
     */
    private void resendOrphanedReceipt(ArrayList<OrphanedData> orphanedList) {
    	// Each entry gets its own PurchaseTask with its own progress dialog and request. The
    	// arguments must follow doInBackground's order: user ID, app ID, signed data, signature.
    	// The saved user and app IDs are used, not the current platform's.
    	for (OrphanedData orphaned : orphanedList) {
			new PurchaseTask().execute(orphaned.userId, orphaned.appId, orphaned.signedData, orphaned.signature);
    	}
    }

    /**
     * Store orphaned receipt to the local device.
     * 
     * @param orderId The order id
     * @param jsonString The json string
     * @param context The context
     */
    public void storeOrphanedData(String orderId, String jsonString, Context context) {
    	// putString replaces any existing body for the same order ID, so resending an order keeps
    	// a single entry. commit writes synchronously and a failure is only logged.
    	SharedPreferences pref = context.getSharedPreferences(ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putString(orderId, jsonString);
    	if(!editor.commit()) {    		
    	    MLog.e(TAG,"Writing orphanedData failed:"+orderId+":"+jsonString);
    	}
    }
    
    /**
     * Store orphaned receipt to the local device.
     * 
     * @param orderId The order id
     * @param jsonString The json string
     */
    private void storeOrphanedData(String orderId, String jsonString) {
    	// Uses the current activity as the context for the private preferences file.
    	storeOrphanedData(orderId, jsonString, ActivityStorage.getInstance().getCurrent());
    }
    
    /**
     * Clear orphaned receipt from local device.
     * 
     * @param orderId The order id
     */
    private void clearOrphanedData(String orderId) {
		// Removes the entry by order ID. Removing a key that is absent still commits without
		// error.
		SharedPreferences pref = ActivityStorage.getInstance().getCurrent().getSharedPreferences(ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	editor.remove(orderId);
    	if(!editor.commit()) {    		
    	    MLog.e(TAG,"Clearing orphanedData failed:"+orderId);
    	}
    }

    /**
     * Load all of stored data from local device
     * 
     * @return list of OrphanedData
     */
    private ArrayList<OrphanedData> loadOrphanedDataList() {
    	SharedPreferences pref = ActivityStorage.getInstance().getCurrent().getSharedPreferences(ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);

    	ArrayList<OrphanedData> orphanedList = new ArrayList<OrphanedData> ();
    	
    	// Every key in the file is treated as an order ID, since storeOrphanedData writes only
    	// order-ID keys.
    	Set<String> keySet = pref.getAll().keySet();
    	Iterator<String> ite = keySet.iterator();
    	while(ite.hasNext()) {
    		OrphanedData orphaned = new OrphanedData();
    		orphaned.orderId = ite.next();
    		orphaned.jsonString = pref.getString(orphaned.orderId,null);
    		try {
				// If any key is missing, getString throws and the remaining fields stay null;
				// isValid below then rejects the entry. order_info and order_sign map back to
				// signedData and signature, matching the names createPostBody writes.
				JSONObject jsonObj = new JSONObject(orphaned.jsonString);
	    		orphaned.type = jsonObj.getString("type");
	    		orphaned.unitPrice = jsonObj.getString("unit_price");
	    		orphaned.userId = jsonObj.getString("user_id");
	    		orphaned.appId = jsonObj.getString("app_id");
	    		orphaned.unitPrice = jsonObj.getString("unit_price");
	    		orphaned.signedData = jsonObj.getString("order_info");
	    		orphaned.signature = jsonObj.getString("order_sign");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		// Entries are sorted three ways: valid ones are returned for resending, while blank
    		// and broken ones are only logged and left in storage.
    		if(orphaned.isValid()) {
    			orphanedList.add(orphaned);
    		} else if(orphaned.isBlank()) {
    			MLog.i(TAG,"Stored orphanedData is blank");
    		} else {
        	    MLog.e(TAG,"Stored orphanedData is broken:"+orphaned);
    		}
    	}
    	
    	return orphanedList;
    }

    /**
     * Map for on purchase complete callback
     */
    private Map<String,Service.OnDialogComplete> mOnPurchaseCompleteMap = new HashMap<String,Service.OnDialogComplete>();
    
    /**
     * Register on purchase complete callback
     * 
     * @param orderId order ID
     * @param onDialogComplete callback
     */
    private void registerOnPurchaseComplete(String orderId, Service.OnDialogComplete onDialogComplete) {
        MLog.d(TAG,"OnPurchaseComplete callback registering:"+orderId);
    	// A second registration for the same order ID replaces the first callback.
    	mOnPurchaseCompleteMap.put(orderId, onDialogComplete);
    }

    /**
     * Call on purchase complete callback
     * 
     * @param orderId order ID
     */
    private void onPurchaseComplete(String orderId) {
    	if(mOnPurchaseCompleteMap==null) {
            MLog.w(TAG,"OnPurchaseComplete map is not initialized:"+orderId);
    	} else {
    		// The map entry is removed even when no callback was found, so each order's callback
    		// fires at most once.
    		Service.OnDialogComplete callback = mOnPurchaseCompleteMap.get(orderId);
    		if(callback==null) {
                MLog.w(TAG,"OnPurchaseComplete callback is not registered:"+orderId);
    		} else {
                // onDismiss is the only signal the caller gets; it carries no success or failure
                // information.
                MLog.i(TAG,"Call OnPurchaseComplete callback:"+orderId);
                (callback).onDismiss();
    		}
    		mOnPurchaseCompleteMap.remove(orderId);
    	}
    }

    /**
     * Notify the latest purchase completion to the caller
     */
    private void notifyPurchaseCompletion(final ArrayList<VerifiedPurchase> purchases) {

    	// Only the purchase with the largest numeric developer payload, that is the newest order
    	// ID, is notified. Example: payloads "12", null and "40" give max 40 at index 2, so only
    	// order "40" fires. A non-numeric payload makes parseInt throw NumberFormatException out
    	// of this method.
    	int max = 0;
    	int index = 0;
    	int len=0;
    	for(VerifiedPurchase purchase: purchases) {
    		if(purchase.developerPayload!=null) {
    			 MLog.d(TAG,"complete:"+purchase.developerPayload);
    			 int payload = Integer.parseInt(purchase.developerPayload);
    			 if(payload > max) {
    				 max = payload;
    				 index = len;
    			 }
    		} else {
    			 MLog.e(TAG,"There is no orderId:"+purchase.toString());   			
    		}
    		// len is incremented for every element, including those without a payload, so index
    		// stays aligned with purchases.get.
    		len++;
    	}
    	// A max of 0 means no positive numeric payload was seen, so no callback is fired.
    	if(max != 0) {
    		// OK, We have orderId. So we can notify:
    		onPurchaseComplete(purchases.get(index).developerPayload);
    	}
    }

    /**
     * Confirm notifications to Android Market server.
     * 
     * @param startId Start id
     * @param notifyIds Notification IDs
     */
    private void confirmNotifications(int startId, String[] notifyIds) {
    	// Uses the application context so the service start does not depend on the activity. The
    	// explicit class sends the intent to RalnevanBillingService, which receives the IDs under
    	// the "notification_id" extra.
    	Context context = ActivityStorage.getInstance().getCurrent().getApplicationContext();
        Intent intent = new Intent("com.ralnevan.android.iab.CONFIRM_NOTIFICATION");
        intent.setClass(context, RalnevanBillingService.class);
        intent.putExtra("notification_id", notifyIds);
        context.startService(intent);
    }
    
    /**
     * Call back from Android Market server. Task is running to send to the storage server asynchronous.
     * 
     * @param signedData Signed data
     * @param signature Signature
     */
    public void purchaseStateChanged(String signedData, String signature) {
        MLog.i(TAG,"purchaseStateChanged called back with data: " + signedData);
        // When the SDK is not initialized, the state change is dropped with a log, and nothing is
        // stored or sent.
        if(Ralnevan.isInitialized()) {
            // The user and app IDs come from the current platform session at the moment of the
            // callback.
            new PurchaseTask().execute(Platform.getInstance().getUserId(), Platform.getInstance().getAppId(), signedData, signature);
        }else{
            MLog.i(TAG, "Ralnevan system is not ready.");
        }
    }
    
    /**
     * Async task class for store the signedData to the Server, and mark purchase resolved to Android Market.
     */
    public class PurchaseTask extends AsyncTask<String, Integer, String> {

    	/**
    	 * These fields are set in doInBackground and read on the UI thread by onPostExecute and
    	 * the dialog handlers. AsyncTask makes background writes visible to onPostExecute.
    	 */
    	private String userId;
    	private String appId;
        private String mSignedData;
        private String mSignature;
        /**
         * The empty-string defaults remain if no decoded purchase carries a developer payload.
         */
        private String orderId = "";
    	private String type = "";
    	private String unitPrice = "";
        private int mStartId;

        @Override
        protected void onPreExecute() {
            
            // Runs on the UI thread before the background work. onSuccess, onNetworkError,
            // onPurchaseError and onCancelled each hide this progress dialog again.
            RalnevanActivity.showProgressDialog(RalnevanResource.getInstance().getString("mbga_PurchaseController_resendOrphanedReceipt"));
        }
        
        @Override
        protected String doInBackground(String... args) {
            
            mStartId=0;
            
            String resultData = null;
            HttpResponse response = null;
            
    		userId = args[0];
    		appId = args[1];
    		mSignedData = args[2];
    		mSignature = args[3];

            // A null or empty decode returns null, which onPostExecute treats as a network error
            // and answers with a retry dialog.
            ArrayList<Security.VerifiedPurchase> purchases = Security.decodePurchase(mSignedData);
            if(purchases == null || purchases.size() == 0) {
                return null;
            }
    		// The last purchase with a payload wins. Example: payloads "5" then "7" leave orderId
    		// "7", and one body is sent for all of the signed data.
    		for(VerifiedPurchase purchase: purchases) {
    			if(purchase.developerPayload !=null ) {
    				orderId = purchase.developerPayload;
    				unitPrice = purchase.unitPrice;
    				type = purchase.type;
    			}
    		}
    		
            // createPostBody saves the body as orphaned data before the request is sent, so a
            // failed or interrupted POST leaves it for checkOrphanedReceipt to resend.
            String postBody = createPostBody();
            MLog.d(TAG, "Http request body is " + postBody);

    		try {
    			// ClientProtocolException is a subclass of IOException. Both branches return null
    			// and lead to the network-error dialog.
    			response = doSendRequest(postBody);
    		} catch (ClientProtocolException e) {
    			MLog.e(TAG,"doSendRequest error",e);
    			return null;
    		} catch (IOException e) {
    			MLog.e(TAG,"doSendRequest error",e);
    			return null;
    		}
    		
    		// Only HTTP 200 has its body read. The body carries its own application status, which
    		// onPostExecute interprets.
    		if ((response != null) && (response.getStatusLine().getStatusCode() == 200)) {
                MLog.d(TAG, "sendPurchseRequest networking is ok.");

                HttpEntity entity = response.getEntity();
                try {
                    resultData = EntityUtils.toString(entity, HTTP.UTF_8);

                } catch (Exception e) {
                    MLog.e(TAG,"internal error", e);
                    return null;
                }
                MLog.d(TAG, "Http response is " + resultData);
                return resultData;
    		} else {
    			// A null response comes from doSendRequest when the server URL is unavailable.
    			if (response == null) {
    				return null;
    			}
                // For other HTTP statuses, the status line and every header are logged, and the
                // task returns null.
                StringBuffer sbHeader = new StringBuffer();
    			for (Header header : response.getAllHeaders()) {
    				sbHeader.append(header.getName()+":"+header.getValue()+"\n");
    			}
                MLog.e(TAG, "sendPurchseRequest network error:\n" +
                		response.getStatusLine()+"\n" + sbHeader);
    		}
    		return null;
        }
    	
        /**
         * These keys name both the JSON body fields and the labels in the signature base string.
         * loadOrphanedDataList reads the same names back.
         */
        private static final String USER_ID = "user_id";
        private static final String APP_ID = "app_id";
        private static final String STORAGE_TYPE = "type";
        private static final String ORDER_ID = "order_id";
        private static final String UNIT_PRICE = "unit_price";
        private static final String ORDER_SIGN = "order_sign";
        private static final String ORDER_INFO = "order_info";
        private static final String SIGN = "sign";
        
        /**
         * Create JSON post body to send the Server
         * 
         * @return postBody JSON post body
         */
    	private String createPostBody() {

            JSONObject postBody = null;
            // The body does not depend on the loop element, and the first iteration returns. An
            // SDKException is the only way to reach the next element.
            ArrayList<Security.VerifiedPurchase> purchases = Security.decodePurchase(mSignedData);
            for(VerifiedPurchase purchase: purchases) {
	            postBody = new JSONObject();
	            try {
	            	postBody.put(USER_ID, userId);
	            	postBody.put(APP_ID, appId);
	    			postBody.put(STORAGE_TYPE, type);
	            	postBody.put(ORDER_ID, orderId);
	            	postBody.put(UNIT_PRICE, unitPrice);
	                postBody.put(ORDER_SIGN, mSignature);
	                postBody.put(ORDER_INFO, mSignedData);

	                // The base string is the consumer secret followed by label:value pairs in
	                // alphabetical label order, all joined by colons. Example: app ID "A" and
	                // order "9" start it as "<secret>:app_id:A:order_id:9:order_info:...". The
	                // receiver must rebuild exactly this string, so changing a field or the order
	                // changes the hash.
	                String stringToSign = LoginController.getInstance()
	                        .getCredentials().getConsumerSecret()
	                        + ":" + APP_ID +  ":" + appId + ":" + ORDER_ID + ":" + orderId

	                        + ":" + ORDER_INFO + ":" + mSignedData + ":"
	                        + ORDER_SIGN + ":" + mSignature + ":"
	                        
	                        + STORAGE_TYPE + ":" + type + ":" 
	                        + UNIT_PRICE + ":" + unitPrice + ":"


	                        + USER_ID + ":" + userId;
	                
	                // The SHA-1 hex digest is sent as "sign". The secret itself is not sent, only
	                // mixed into the hash.
	                String signature = Crypt.sha1Hex(stringToSign);
	                MLog.d(TAG,"@ww==========signature of base string======" + signature);
	                postBody.put(SIGN, signature);

	                // The stored copy includes "sign", so a later resend posts exactly the same
	                // body.
	                storeOrphanedData(orderId,postBody.toString());
	        		return postBody.toString();
	                
	            } catch (JSONException e) {
	                // should not happen.
	                MLog.e(TAG,"json serialize error:",e);
	                return null;
	            } catch (SDKException ex) {
	                // When credentials are not available, nothing is stored for this element. If
	                // no element succeeds, the method returns null.
	                MLog.e(TAG,"Ralnevan not set ready!");
	            }
    		}
            return null;
        }
        
        /**
         * Send signedData to storage server.
         * 
         * @return HTTP response
         * @throws ClientProtocolException
         * @throws IOException
         */
        private HttpResponse doSendRequest(String postBody) throws ClientProtocolException, IOException {
            
            // http scheme
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // A new registry and client are built for every request; nothing is shared between
            // tasks.
            schemeRegistry.register(
                    new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            
            
            // https scheme
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(
                    new Scheme("https", sslSocketFactory, 443));
            
            
            // Prepare a request object
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            
            Uri.Builder builder = new Uri.Builder();
            // Only the path goes into the request line; the host, port and scheme come from the
            // HttpHost passed to execute.
            builder.path("/_api_iabsave_order");
            
            String plainType = "application/json";

            // Multi-thread
            DefaultHttpClient t_httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
            

            // Both connect and read timeouts are 30 seconds. When either expires, an IOException
            // reaches doInBackground and becomes a network error.
            t_httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            t_httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30 * 1000);
           
            
            HttpPost httpPost = new HttpPost(builder.build().toString());
            httpPost.setHeader("Content-Type", plainType );

            
            String iab_api_url = null;
            try {
                // When the server URL cannot be read, null is returned, and doInBackground treats
                // that as a failed request.
                iab_api_url = ServerConfig.getInstance().getSslWebUrl();
            } catch (SDKException e) {
                MLog.e(TAG, "SDK is not initialize yet", e);
                return null;
            }
            
            MLog.d(TAG, "IAB API URL is " + iab_api_url);

            // A URL without an explicit port gives -1 here, and HttpClient then uses the default
            // port registered for the scheme: 80 or 443.
            HttpHost target = new HttpHost(Uri.parse(iab_api_url).getHost(),Uri.parse(iab_api_url).getPort(),Uri.parse(iab_api_url).getScheme());
            
            // The body is encoded as UTF-8, matching the charset set in the params.
            StringEntity entity = new StringEntity(postBody, HTTP.UTF_8);
            entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, plainType));
            httpPost.setEntity(entity);
                        
            return t_httpClient.execute(target, httpPost);
        }
        
        /**
         * Set Basic Credentials For Development
         * 
         * @param APIHost API host
         * @param httpClient HTTP client
         * @param mRequestMethod HTTP request method
         */
        private void setupBasicAuthCredentialsForDevelopment(
                HttpHost APIHost, DefaultHttpClient httpClient,
                HttpPost mRequestMethod) {
            // Credentials come from the development config's "basicAuth" array. The first entry
            // whose "host" equals the target host name is used, scoped to that host, port and
            // realm. If the config is missing, no entry matches, or any key is absent, no
            // credentials are set.
            JSONObject basicAuth = Ralnevan.loadDevelopmentConfig();
            if (basicAuth == null) {
                return;
            }
            try {
                JSONArray basicAuthArray = basicAuth
                        .getJSONArray("basicAuth");
                for (int s = 0; s < basicAuthArray.length(); s++) {
                    basicAuth = basicAuthArray.getJSONObject(s);
                    MLog.v(TAG, "Auth Candidate:"
                            + basicAuth);
                    String init_hostname = basicAuth
                            .getString("host");
                    String init_realm = basicAuth
                            .getString("realm");
                    String init_id = basicAuth.getString("id");
                    String init_password = basicAuth
                            .getString("password");

                    if (init_hostname.equals(APIHost.getHostName())) {
                        httpClient
                                .getCredentialsProvider()
                                .setCredentials(
                                        new AuthScope(APIHost
                                                .getHostName(),
                                                APIHost.getPort(),
                                                init_realm),
                                        new UsernamePasswordCredentials(
                                                init_id,
                                                init_password));
                        return;
                    }
                }
            } catch (JSONException e) {
                return;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            MLog.v(TAG,"PurchaseTask progress:"+progress[0]);
        }

        @Override
        protected void onPostExecute(String resultData) {

        	// A null result covers decode failure, a missing URL, an I/O error and any non-200
        	// reply. All of them lead to the retry dialog.
        	if(resultData == null) {
        		onNetworkError();
        		return;
        	}
            JSONObject result = null;
            try {
                result = new JSONObject(resultData);
            } catch (JSONException e) {
                MLog.e(TAG,"Http response is not right json:" + resultData);
                onNetworkError();
                return;
            }
            
            // A reply without "status" counts as 500 and falls to the default branch as an unknown
            // response.
            int status = result.optInt("status",500);
            switch(status) {
            // 0 (processed) and 200 (already processed) both count as success and clear the saved
            // copy. 100 and unknown codes keep it for a later resend, while 103 (bad signature)
            // removes it so it is never offered again. onSuccess and onPurchaseError run before
            // the entry is cleared.
            case 0: 
                MLog.i(TAG,"This purchase data was processed successfully.");
                onSuccess();
                clearOrphanedData(orderId);
                break;
            case 200: 
                MLog.w(TAG,"This purchase data was already processed.");
                onSuccess();
                clearOrphanedData(orderId);
                break;
            case 100: 
                MLog.e(TAG,"This purchase request was failed.");
                onPurchaseError(status);
                break;
            case 103: 
                MLog.e(TAG,"This purchase signature was invalid.");
                onPurchaseError(status);
                clearOrphanedData(orderId);
                MLog.e(TAG,"Illegal data was removed:"+mSignedData);
                break;
            default:
                MLog.e(TAG,"Unknown purchase api response:"+result.toString());
                onPurchaseError(status);
                break;
            }
        }
        
        
        /**
         * Clears isPurchasing. The toast appears only when the success follows an orphan resend.
         * Because isOrphaned is reset here, only the first of several resent receipts to succeed
         * shows a toast.
         */
        private void onSuccess() {
            
            MLog.d(TAG,"Purchase finished successfully.");
            
            Billing.getInstance().isPurchasing = false;
            if (Billing.getInstance().isOrphaned) {
                
                Toast.makeText(
                        ActivityStorage.getInstance().getCurrent().getApplicationContext(),
                        RalnevanResource.getInstance().getString("mbga_PurchaseController_checkOrphanedReceipt_title"),
                        Toast.LENGTH_SHORT).show();
            }

            Billing.getInstance().isOrphaned = false;
            
            RalnevanActivity.hideProgressDialog();
            
            Billing.getInstance().isPruchaseSuccess = true;
            // The value is set just before the test, so the notification branch runs on every
            // success.
            CALLBACK_TIMING = CALLBACK_TIMING_ON_COMPLETE;
            
            if (CALLBACK_TIMING == CALLBACK_TIMING_ON_COMPLETE) {
                MLog.d(TAG,"send onPurchaseComplete callback");
                ArrayList<VerifiedPurchase> purchases = Security.decodePurchase(mSignedData);
                // Notifications are confirmed with the billing service first; only then is the
                // caller's callback for the newest order ID fired.
                sendConfirmNotifications(purchases);
                notifyPurchaseCompletion(purchases);
            }
        }
        
        private void sendConfirmNotifications(ArrayList<VerifiedPurchase> purchases) {

            MLog.d(TAG,"sendConfirmNotifications:");            
            // With nothing decoded, no confirmation intent is sent.
            if (purchases == null || purchases.isEmpty()) {
                MLog.w(TAG, "But no purchase in the data." );
                return;
            }
            
            ArrayList<String> notificationIds=  new ArrayList<String>();
            for (VerifiedPurchase vp : purchases) {
                // Purchases without a notification ID are skipped, so only real IDs reach the
                // confirmation intent.
                if(vp!=null && vp.notificationId!=null) {
                    notificationIds.add(vp.notificationId);
                    MLog.d(TAG,"verified purchase:"+vp.notificationId);
                }
            }

            if(!notificationIds.isEmpty()) {
                String[] notifyArray = notificationIds.toArray(new String[notificationIds.size()]);
                confirmNotifications(mStartId,notifyArray);
            } else {
                MLog.w(TAG,"no valid purchase in signedData:"+mSignedData);
            }
        }
        
        
        /**
         * Clears isPurchasing and shows a retry dialog, or fires the completion callback directly
         * when no dialog can be shown.
         */
        private void onNetworkError() {
            
            MLog.d(TAG,"network error:"+mSignedData);
            
            DialogInterface.OnClickListener onClickRetry = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MLog.d(TAG, "network error:retry.");
                    // Retry goes through purchaseStateChanged. The new task therefore takes user
                    // and app IDs from the platform rather than this task's own, and it is skipped
                    // when the SDK is not initialized.
                    purchaseStateChanged(mSignedData,mSignature);
                }
            };
            
            DialogInterface.OnClickListener onClickCancel = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MLog.d(TAG,"network error:cancel.");
                    dialog.dismiss();
                }
            };

            Billing.getInstance().isPurchasing = false;
            RalnevanActivity.hideProgressDialog();
            CALLBACK_TIMING = CALLBACK_TIMING_ON_COMPLETE;

            Context activity = ActivityStorage.getInstance().getCurrent();
            // With no current activity, no dialog can be built, so the completion callback fires
            // directly.
            if (activity == null) {
                if (CALLBACK_TIMING == CALLBACK_TIMING_ON_COMPLETE) {
                    MLog.i(TAG,"send onPurchaseComplete callback");
                    ArrayList<VerifiedPurchase> purchases = Security.decodePurchase(mSignedData);
                    notifyPurchaseCompletion(purchases);
                }
                return;
            }
            
            String errorMessage = RalnevanResource.getInstance().getString("mbga_PurchaseController_onNetWorkError");
            try {
	            // The dialog cannot be dismissed with the back key, so one of the two buttons must
	            // be pressed. Neither button fires the completion callback here; a retry fires it
	            // from its own new task.
	            RalnevanActivity.getDialogBuilder()
	            .setTitle(RalnevanResource.getInstance().getString("mbga_Billing_errorTitle")).setMessage(errorMessage)
	            .setPositiveButton(RalnevanResource.getInstance().getString("mbga_SdkChkAndAuthTask_Dialog_retry"), onClickRetry).setNegativeButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"), onClickCancel)
	            .setCancelable(false)
	            .show();
            } catch (WindowManager.BadTokenException e) {
                  // When the window is gone, the dialog is skipped and the completion callback
                  // fires instead.
                  MLog.w(TAG,"cannot show AlertDialog: is your activity running?\n"+errorMessage,e);
                if (CALLBACK_TIMING == CALLBACK_TIMING_ON_COMPLETE) {
                    MLog.d(TAG,"send onPurchaseComplete callback");
                    ArrayList<VerifiedPurchase> purchases = Security.decodePurchase(mSignedData);
                    notifyPurchaseCompletion(purchases);
                }
            }
        }

        /**
         * Decoded once, up front, so the OK listener and the fallback paths all notify with the
         * same list.
         */
        private void onPurchaseError(final int errorCode) {
            
            MLog.d(TAG,"purchase error:" + errorCode + ":" + mSignedData);

            Billing.getInstance().isPurchasing = false;
            RalnevanActivity.hideProgressDialog();
            CALLBACK_TIMING = CALLBACK_TIMING_ON_COMPLETE;
            final ArrayList<VerifiedPurchase> purchases = Security.decodePurchase(mSignedData);

            Context activity = ActivityStorage.getInstance().getCurrent();
            if (activity == null) {
                if (CALLBACK_TIMING == CALLBACK_TIMING_ON_COMPLETE) {
                    MLog.d(TAG, "send onPurchaseComplete callback");
                    notifyPurchaseCompletion(purchases);
                }
                return;
            }
            
            String errorMessage = RalnevanResource.getInstance().getString("mbga_PurchaseController_onPurchaseError");
            try {
            	// The callback fires only from OK. Because the dialog is cancelable, dismissing it
            	// with the back key fires no completion callback.
            	DialogInterface.OnClickListener onClickOk = new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog,	int which) {
					    MLog.w(TAG, "invalid purchase data or already processed");
					    if (CALLBACK_TIMING == CALLBACK_TIMING_ON_COMPLETE) {
						    MLog.d(TAG, "send onPurchaseComplete callback");
						    notifyPurchaseCompletion(purchases);
					    }
            		}
            	};
	            RalnevanActivity.getDialogBuilder()
	            .setTitle(RalnevanResource.getInstance().getString("mbga_Billing_errorTitle")).setMessage(errorMessage)
	            .setPositiveButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"), onClickOk)
	            .setCancelable(true)
	            .show();
            } catch (WindowManager.BadTokenException e) {
                  MLog.w(TAG,"cannot show AlertDialog: is your activity running?\n"+errorMessage,e);
                if (CALLBACK_TIMING == CALLBACK_TIMING_ON_COMPLETE) {
                    MLog.d(TAG,"send onPurchaseComplete callback");
                    notifyPurchaseCompletion(purchases);
                }
            }       
        }

        /**
         * Only the progress dialog is hidden. The Billing flags are left as they are, and any
         * saved orphaned entry stays for a later resend.
         */
        protected void onCancelled() {
            MLog.v(TAG,"PurchaseTask cancelled.");
            RalnevanActivity.hideProgressDialog();
        }
    }
    
}
