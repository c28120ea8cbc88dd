/*
 * Connects the platform's in-app billing service (version 3) with a server order API. The flow
 * runs in three steps. First, bindBillingService connects to the billing service and records
 * whether billing is supported. Second, purchaseItem checks for unconsumed purchases and then
 * starts the store's buy screen, whose result comes back through handleActivityResult. Third, each
 * receipt goes to a PurchaseTask that posts it to the server and consumes the item when the server
 * accepts it. Every outcome ends in onPurchaseFinished, which maps the code to one
 * OnPurchaseComplete method and clears the shared singleton state (mOnPurchaseComplete,
 * mIsBilling) so the next purchase can begin.
 */
package com.ralnevan.android.iab.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.WindowManager;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides BillingService version3 purchasing based protocol.
 */
public class IABV3Helper implements ServiceConnection {

	
	/**
	 * Receipt is used for storing receipt data from IAB API response.
	 */
	public static class Receipt {
		/**
		 * The raw purchase JSON and its signature are kept verbatim because createPostBody sends
		 * both strings and also includes them in the request signature.
		 */
		public String signedData = null;
		public String signature = null;
		public String orderId;
		public String packageName;
		public String productId;
		public long purchaseTime;
		public int purchaseState;
		// This field can be passed from client application at launching other billing flow.
		public String developerPayload;
		/**
		 * consume() passes this token to consumePurchase to mark the item as used.
		 */
		public String purchaseToken;
		
		/**
		 * Returns null when either argument is null or when any of the seven JSON keys is missing,
		 * because getString throws JSONException for an absent key. For example, purchase JSON
		 * without developerPayload yields null. Any other Throwable is only logged, and the
		 * receipt built so far is returned.
		 */
		public static Receipt create(String _signedData, String _signature){
			if (_signedData == null || _signature == null){
				MLog.w(TAG, "Invalid receipt data found.");
				return null;
			}
			Receipt rc = new Receipt();
			rc.signedData = _signedData;
			rc.signature = _signature;
			
			try {
				JSONObject json = new JSONObject(rc.signedData);
				rc.orderId = json.getString("orderId");
				rc.packageName = json.getString("packageName");
				rc.productId = json.getString("productId");
				rc.purchaseTime = json.getLong("purchaseTime");
				rc.purchaseState = json.getInt("purchaseState");
				rc.developerPayload = json.getString("developerPayload");
				rc.purchaseToken = json.getString("purchaseToken");
			} catch (JSONException e) {
				MLog.e(TAG, "Invalid receipt data found.", e);
				MLog.e(TAG, "SignedData :" + (_signedData == null ? "null": _signedData));
				MLog.e(TAG, "Signature  :" + (_signature == null ? "null": _signature));
				rc = null;
			} catch (Throwable e) {
				MLog.e(TAG, "Unknown error.", e);
			}
			return rc;
		}
		
		/**
		 * Valid only when both strings are non-null and non-empty. An empty signature makes this
		 * false even though create() accepted it.
		 */
		public boolean isValid(){
			if (signedData != null && signature != null && signedData.length() > 0
					&& signature.length() > 0){
				return true;
			}
			return false;
		}
		
		/**
		 * True only when both strings are null; a receipt with only one of them missing is not
		 * blank.
		 */
		public boolean isBlank(){
			if (signedData == null && signature == null){
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Background task for orphan receipt sending.
	 *
	 */
	public class PurchaseTask extends AsyncTask<Receipt, Integer, PurchaseTaskResult>{

		/**
		 * Kept so the retry dialogs in onPostExecute can relaunch the flow with the same receipt.
		 */
		private Receipt mReceipt;
		
		@Override
		protected void onPreExecute() {
			String msg = RalnevanResource.getInstance().getString("mbga_PurchaseController_resendOrphanedReceipt");
			RalnevanActivity.showProgressDialog(msg);
		}
		
		@Override
		protected PurchaseTaskResult doInBackground(Receipt... params) {
			// Only the first argument is read; launchCoinPurchaseFlow always passes exactly one
			// receipt.
			mReceipt = params[0];
			String text = createPostBody(mReceipt);
			MLog.d(TAG, "Http request body is " + text);
			HttpResponse response = null;
			try {
				// doSendRequest returns null when the server URL cannot be read; the null case is
				// handled below as a network error.
				response = doSendRequest(text);
			} catch (ClientProtocolException e) {
				MLog.e(TAG, "doSendRequest error", e);
				return PurchaseTaskResult.create(IABV3Helper.BILLINGHELPER_NETWORK_ERROR, "Network error on doSendRequest()");
			} catch (IOException e) {
				MLog.e(TAG, "doSendRequest error", e);
				return PurchaseTaskResult.create(IABV3Helper.BILLINGHELPER_NETWORK_ERROR, "Network error on doSendRequest()");
			} 
			// Only an HTTP 200 body is parsed. Any other status, or a null response, becomes
			// BILLINGHELPER_NETWORK_ERROR.
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				MLog.d(TAG, "sendPurchseRequest networking is ok.");
				//success
				HttpEntity entity = response.getEntity();
				String jsonText = "";
				
				try {
					jsonText = EntityUtils.toString(entity, "UTF-8");
				} catch (Exception e){
					MLog.e(TAG, "internal error", e);
					return PurchaseTaskResult.create(IABV3Helper.BILLINGHELPER_NETWORK_ERROR, "Unexpected response was found.");
				}
				
				MLog.d(TAG, "Http response is " + jsonText);
				JSONObject responseJson = null;
				try {
					responseJson = new JSONObject(jsonText);
				} catch (JSONException e) {
					MLog.e(TAG, "Http response is not right json:" + jsonText);
					return PurchaseTaskResult.create(IABV3Helper.BILLINGHELPER_NETWORK_ERROR, "Response json error");
				}
				
				PurchaseTaskResult retVal = null;
				// A body without "status" is treated as 500, which falls to the default branch.
				// That branch gives a redirect if a callback URL is present and
				// BILLINGHELPER_BAD_RESPONSE_2 otherwise.
				int status = responseJson.optInt("status", BILLINGHELPER_SERVER_500_ERROR);
				
				// For statuses 100, 200 and unknown ones, a non-empty "callback" URL wins and
				// becomes BILLINGHELPER_ERROR_REDIRECT with the URL as the message. For 103, the
				// same applies. Only when no URL is given does each status map to its own code.
				switch (status) {
				case BILLINGHELPER_SERVER_100_STATUS_NET_ERROR:
				{
					MLog.d(TAG, "This purchase request was failed(" + status + "):" + mReceipt.signedData);
					//TODO: localize
					String callbackUrl = responseJson.optString("callback", "");
					if (!TextUtils.isEmpty(callbackUrl)){
						retVal = PurchaseTaskResult.create(IABV3Helper.BILLINGHELPER_ERROR_REDIRECT, callbackUrl);
					} else {
						retVal = PurchaseTaskResult.create(IABV3Helper.BILLINGHELPER_SERVER_ERROR, "Internal server error");
					}
				}
					break;
				case BILLINGHELPER_SERVER_103_STATUS_BAD_SIGNATURE:
				{
					MLog.d(TAG, "This purchase signature was invalid(" + status + "):" + mReceipt.signedData);//TODO:localize
					String callbackUrl = responseJson.optString("callback", "");
					if (!TextUtils.isEmpty(callbackUrl)){
						retVal = PurchaseTaskResult.create(IABV3Helper.BILLINGHELPER_ERROR_REDIRECT, callbackUrl);
					} else {
						retVal = PurchaseTaskResult.create(IABV3Helper.BILLINGHELPER_SIGNATURE_ERROR, "Signature error");
					}
				}
					break;
				// Server accepted the order. The item is consumed so it stops appearing in
				// getPurchases. Code -1 means consumed and 0 means consume failed; both reach
				// onSuccess. An unconsumed item is picked up again by checkOrphenedReceipt on a
				// later purchase attempt.
				case BILLINGHELPER_SERVER_0_STATUS_SUCCESS:
				{
					MLog.i(TAG, "This purchase data was processed successfully.");
					// we should execute consuming.
					boolean consumeOk = consumeAndRetry(mReceipt);
					if (consumeOk){
						retVal = PurchaseTaskResult.create(BILLINGHELPER_RESULT_OK, "Complete success.");
					} else {
						//we return success here, but system will try to consume again on the next activation.
						retVal = PurchaseTaskResult.create(BILLINGHELPER_BILLING_RESPONSE_RESULT_OK, "Success.");
					}
				}
					break;
				// Same consume step as success, but code -3 (consumed) or -2 (consume failed) is
				// returned so onPurchaseFinished calls onAlreadyProcessed instead of onSuccess.
				case BILLINGHELPER_SERVER_200_STATUS_ALREADY_PROCESSED:
				{
					MLog.i(TAG, "This purchase data was already processed.");
					String callbackUrl = responseJson.optString("callback", "");
					if (!TextUtils.isEmpty(callbackUrl)){
						retVal = PurchaseTaskResult.create(IABV3Helper.BILLINGHELPER_ERROR_REDIRECT, callbackUrl);
					} else {
						boolean consumeOk = consumeAndRetry(mReceipt);
						if (consumeOk){
							retVal = PurchaseTaskResult.create(BILLINGHELPER_ALREADY_PROCESSED_OK, "Complete success(Already processed).");
						} else {
							//we return success here, but system will try to consume again on the next activation.
							retVal = PurchaseTaskResult.create(BILLINGHELPER_ALREADY_PROCESSED_ERROR, "Success(Already processed).");
						}
					}
				}
					break;
				default:
				{
					String callbackUrl = responseJson.optString("callback", "");
					if (!TextUtils.isEmpty(callbackUrl)){
						retVal = PurchaseTaskResult.create(IABV3Helper.BILLINGHELPER_ERROR_REDIRECT, callbackUrl);
						break;
					}
					MLog.d(TAG, "Unknown purchase api response(" + status + "):" + responseJson.toString());
					retVal = PurchaseTaskResult.create(BILLINGHELPER_BAD_RESPONSE_2, "Signature error");
				}
					break;
				}
				return retVal;
				
			} else {
				// A null response comes from doSendRequest when ServerConfig is not ready.
				if (response == null) {
					return PurchaseTaskResult.create(BILLINGHELPER_NETWORK_ERROR, "Bad response on sendPurchaseRequest()");
				}
				// All response headers are collected into the log to help diagnose a non-200
				// reply.
				StringBuffer sb = new StringBuffer();
				for (Header header : response.getAllHeaders()){
					sb.append( header.getName() + ":" + header.getValue() + "\n");
				}
				MLog.e(TAG, "sendPurchseRequest network error:\n" + response.getStatusLine() + "\n" + sb);
				return PurchaseTaskResult.create(BILLINGHELPER_NETWORK_ERROR, "Bad response on sendPurchaseRequest()");
			}
		}
		
		/**
		 * Tries consume() up to CONSUMING_CHANCE_NUM times and stops at the first success. With
		 * the value 1 this is a single attempt. Each failure is logged with its attempt index.
		 */
		private boolean consumeAndRetry(Receipt rc){
			boolean consumeOk = false;
			for (int j = 0; j < CONSUMING_CHANCE_NUM && ! consumeOk; ++j){
				try {
					consume(rc);
					consumeOk = true;
					break;
				} catch (IabException e){
					MLog.e(TAG, j + ": " + e.message, e);
				}
			}
			return consumeOk;
		}
		
		/**
		 * Calls consumePurchase with the receipt's token and the current activity's package name.
		 * Runs on the task's background thread against mBillingService. A non-zero billing code or
		 * a RemoteException becomes an IabException, so consumeAndRetry sees every failure the
		 * same way.
		 */
		private void consume(Receipt rc) throws IabException {
			String state = rc.productId + "(" + rc.purchaseToken + ")";
			try {
					MLog.d(TAG, "Consuming " + state);
					String token = rc.purchaseToken;
					int response = mBillingService.consumePurchase(BILLINGHELPER_BILLING_API_VER, Ralnevan.getCurrentActivity().getPackageName(), token);
					if (response == BILLINGHELPER_BILLING_RESPONSE_RESULT_OK) {
						MLog.d(TAG, "Successfully consumed " + state);
					} else {
						MLog.e(TAG, "Error consuming " + state + ". " + getResponseDesc(response));
						throw new IabException(response, "Error consuming " + state);
					}
			}
			catch (RemoteException e) {
				MLog.e(TAG, "Remote error on consuming " + state, e);
				throw new IabException(BILLINGHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
			}
		}
		
		@Override
		protected void onPostExecute(PurchaseTaskResult result) {
			RalnevanActivity.hideProgressDialog();
			// Server, signature and unknown-status errors open the purchase-error dialog. A
			// network error opens the retry dialog. Every other code (success, already processed,
			// redirect) is reported directly.
			switch (result.response){
			case BILLINGHELPER_BAD_RESPONSE_2:
				onPurchaseError(result);
				break;
			case BILLINGHELPER_SERVER_ERROR:
				onPurchaseError(result);
				break;
			case BILLINGHELPER_NETWORK_ERROR:
				onNetworkError(result);
				break;
			case BILLINGHELPER_SIGNATURE_ERROR:
				onPurchaseError(result);
				break;
			default:
				onPurchaseFinished(result.response, result.message);
				break;
			}
		}
		
		/**
		 * Yes starts a new PurchaseTask with the same receipt. No reports the original code and
		 * message. If the dialog cannot be shown (SDKException or a window token that is no longer
		 * valid), the result is reported at once, so the callback is always reached.
		 */
		private void onPurchaseError(PurchaseTaskResult result){
			ConfirmDialogController.YesNoOnClickListener ol = new ConfirmDialogController.YesNoOnClickListener() {
				@Override
				public void onClickYes() {
					//re-launch coin purchase flow.
					MLog.d(TAG, "re-launching coin purchase flow.");
					launchCoinPurchaseFlow(mReceipt);
				}
				@Override
				public void onClickNo() {
					onPurchaseFinished(result.response, result.message);
				}
			};
			String title = RalnevanResource.getInstance().getString("mbga_Billing_errorTitle");
			String msg = RalnevanResource.getInstance().getString("mbga_PurchaseController_onPurchaseError");
			String yes = RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes");
			String no = RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel");
			try {
				ConfirmDialogController.getInstance().showConfirmYesNoDialog(title, msg, yes, no, ol);
			} catch (SDKException e) {
				MLog.w(TAG, "could not show retry-confirmation-dialog.", e);
				onPurchaseFinished(result.response, result.message);
			} catch (WindowManager.BadTokenException bte){
				onPurchaseFinished(result.response, result.message);
			}
		}
		
		/**
		 * Behaves like onPurchaseError but uses the network-error message and a retry label. Yes
		 * re-posts the same receipt; No, or a dialog failure, reports the network error code.
		 */
		private void onNetworkError(PurchaseTaskResult result){
			ConfirmDialogController.YesNoOnClickListener ol = new ConfirmDialogController.YesNoOnClickListener() {
				@Override
				public void onClickYes() {
					//re-launch coin purchase flow.
					MLog.d(TAG, "re-launching coin purchase flow.");
					launchCoinPurchaseFlow(mReceipt);
				}
				@Override
				public void onClickNo() {
					onPurchaseFinished(result.response, result.message);
				}
			};
			
			String title = RalnevanResource.getInstance().getString("mbga_Billing_errorTitle");
			String msg = RalnevanResource.getInstance().getString("mbga_PurchaseController_onNetWorkError");
			String yes = RalnevanResource.getInstance().getString("mbga_SdkChkAndAuthTask_Dialog_retry");
			String no = RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel");
			try {
				ConfirmDialogController.getInstance().showConfirmYesNoDialog(title, msg, yes, no, ol);
			} catch (SDKException e) {
				MLog.w(TAG, "could not show retry-confirmation-dialog.", e);
				onPurchaseFinished(result.response, result.message);
			} catch (WindowManager.BadTokenException bte) {
				onPurchaseFinished(result.response, result.message);
			}
		}
		
		/**
		 * Builds the JSON order body. order_id is the receipt's developer payload, which is the
		 * orderId given to purchaseItem via makeDeveloperPayload. unit_price is always "1".
		 * Returns null if JSON building fails or the platform or login singletons throw
		 * SDKException.
		 */
		private String createPostBody(Receipt rc){
			JSONObject obj = new JSONObject();
			try {
				Platform platform = Platform.getInstance();
				String appId = null;
				String userId = null;
				String orderId = null;
				String unitPrice = null;
				userId = platform.getUserId();
				appId = platform.getAppId();
				orderId = rc.developerPayload;
				unitPrice = "1";
				
				String affcode = GlobalVAR.affcode;
				
				obj.put("user_id", userId);
				obj.put("app_id", appId);
				obj.put("type", TYPE_AN_IN_APP_BILLING);
				obj.put("order_id", orderId);
				obj.put("unit_price", unitPrice);
				//NOTE: These 2 params are MobaCoin specific. Other version of BillingService never care about this value.
				obj.put("order_sign", rc.signature);
				obj.put("order_info", rc.signedData);
				
				// The signature input is the consumer secret followed by ":key:value" pairs in
				// alphabetical key order. For example, with secret S, app "a", order "o", info I,
				// sign G and user "u", it becomes
				// S:app_id:a:order_id:o:order_info:I:order_sign:G:type:4:unit_price:1:user_id:u.
				// Changing the order or a value changes the SHA-1 hex in "sign".
				String baseString = LoginController.getInstance().getCredentials().getConsumerSecret()
						+ ":app_id:" + appId
						+ ":order_id:" + orderId
						+ ":order_info:" + rc.signedData
						+ ":order_sign:" + rc.signature
						+ ":type:" + TYPE_AN_IN_APP_BILLING
						+ ":unit_price:" + unitPrice
						+ ":user_id:" + userId
				;
				
				String sign = Crypt.sha1Hex(baseString);
				MLog.d(TAG, "@ww==========signature of base string======" + sign);
				obj.put("sign", sign );
				// Sent as a number, separate from the signed fields.
				obj.put("version", 3);//current client version
				
				return obj.toString();
				
			} catch (JSONException e){
				MLog.e(TAG, "json serialize error:", e);
				return null;
			} catch (SDKException e){
				MLog.e(TAG, "Ralnevan not set ready!");
				return null;
			}
		}
		
		/**
		 * Builds a fresh HTTP client per call with http on 80 and https on 443. The request
		 * carries only IAB_API_PATH. Scheme, host and port come from ServerConfig's SSL web URL,
		 * so any path in that URL is not used. Returns null if ServerConfig throws SDKException;
		 * network failures propagate as IOException.
		 */
		private HttpResponse doSendRequest(String text) throws ClientProtocolException, IOException{

			SchemeRegistry schemeRegistry = new SchemeRegistry();
	        // http scheme
	        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	        // https scheme
	        schemeRegistry.register(new Scheme("https", sf, 443));
	        
	        // create an HttpClient with the ThreadSafeClientConnManager.
	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
	        
	        Uri.Builder uriBuilder = new Uri.Builder();

            uriBuilder.path(IAB_API_PATH);

            final String contentTypeJson = "application/json";

	        DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
	        // Both the connect and socket-read timeouts are 30000 ms, that is 30 seconds.
	        httpClient.getParams().setParameter("http.connection.timeout", 30000);
	        httpClient.getParams().setParameter("http.socket.timeout", 30000);
	        HttpPost request = new HttpPost(uriBuilder.build().toString());
	        request.setHeader(HTTP.CONTENT_TYPE, contentTypeJson);
	        
	        String baseUriString = null;
			try {
				baseUriString = ServerConfig.getInstance().getSslWebUrl();
			} catch (SDKException e) {
				MLog.e(TAG, "SDK is not initialize yet", e);
				return null;
			}
	        MLog.d(TAG, "IAB API URL is " + baseUriString);
	        Uri baseUri = Uri.parse(baseUriString);
	        // Uri.getPort gives -1 when the URL has no explicit port, and HttpHost then uses the
	        // scheme's default port.
	        HttpHost iabHttpHost = new HttpHost(baseUri.getHost(), baseUri.getPort(), baseUri.getScheme());
	        StringEntity postData = new StringEntity(text, HTTP.UTF_8);
	        
            request.setEntity(postData);
	        MLog.d(TAG, "HTTP Post is " + request);
	        return httpClient.execute(iabHttpHost, request);
		}
	}
	
	//---------------------------------------------------------------------------------
	// For Billing service version 3.
	//---------------------------------------------------------------------------------
	
	private static final String TAG = "IABV3Helper";
	
	/**
	 * Set by the service-connection callbacks and set to null on disconnect. Every billing call in
	 * this class goes through it.
	 */
	private IInAppBillingService mBillingService;
	/**
	 * Starts false and becomes true only after isBillingSupported returns 0. Until the service
	 * connects, purchaseItem and checkOrphenedReceipt treat billing as unsupported.
	 */
	private boolean mIsBillingSupported = false;
	/**
	 * Reset to false in onPurchaseFinished. purchaseItem starts a buy flow only while it is false,
	 * and checkOrphenedReceipt skips its check while it is true.
	 */
	private boolean mIsBilling = false;// Used for preventing from purchase immediately. purchaseItem() will check this.
	/**
	 * Passed to startIntentSenderForResult. handleActivityResult does not compare requestCode, so
	 * the host activity must forward only results carrying this code.
	 */
	public static int REQUEST_CODE = 9998;
	
	//IabPurchaseFlow
	private static final int BILLINGHELPER_BILLING_API_VER = 3;
	
	/**
	 * Returned when the server accepted the order and the consume succeeded; onPurchaseFinished
	 * sends it to onSuccess.
	 */
	private static final int BILLINGHELPER_RESULT_OK = -1;
	
	/**
	 * Number of consume attempts in consumeAndRetry.
	 */
	private static final int CONSUMING_CHANCE_NUM = 1;
	

	/* Returned item can be one of "inapp" or "subs". */
	private static final String ITEM_TYPE_INAPP = "inapp";
	
	/**
	 * Sent as "type" in the order body and included in the request signature.
	 */
	private static final int TYPE_AN_IN_APP_BILLING = 4;//Specific param for MobaCoin
	
	/**
	 * Appended to the host taken from ServerConfig's SSL web URL.
	 */
	private static final String IAB_API_PATH = "/_api_iabsave_order";
	
	// Keys of the bundles and intents returned by the billing service.
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	
	/**
	 * Billing-service success code. Also the value assumed when a bundle or intent carries no
	 * response code.
	 */
	private static final int BILLINGHELPER_BILLING_RESPONSE_RESULT_OK = 0;
	
	/**
	 * Values of the "status" field in the server's JSON reply, matched in doInBackground.
	 */
	private static final int BILLINGHELPER_SERVER_0_STATUS_SUCCESS = 0;
    private static final int BILLINGHELPER_SERVER_100_STATUS_NET_ERROR = 100;
    private static final int BILLINGHELPER_SERVER_103_STATUS_BAD_SIGNATURE = 103;
    private static final int BILLINGHELPER_SERVER_200_STATUS_ALREADY_PROCESSED = 200;
    private static final int BILLINGHELPER_SERVER_500_ERROR = 500;
    
    // IAB original error codes.
    private static final int BILLINGHELPER_BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    
    /**
     * Codes from -1000 downward are described by getResponseDesc using their distance from -1000.
     */
    private static final int BILLINGHELPER_BAD_RESPONSE = -1002;//Corrupted response
    private static final int BILLINGHELPER_NETWORK_ERROR = -1008;//Network error or bad server response
	private static final int BILLINGHELPER_BAD_RESPONSE_2 = -1013;//Unknown server status
	
	/**
	 * Both -3 and -2 are delivered through onAlreadyProcessed.
	 */
	private static final int BILLINGHELPER_ALREADY_PROCESSED_OK = -3;//-3: Already processed and consumed
	private static final int BILLINGHELPER_ALREADY_PROCESSED_ERROR = -2;//-2: Already processed(Consuming error exists)
	
	/**
	 * The only code delivered through onRedirect; its message carries the server's callback URL.
	 */
	private static final int BILLINGHELPER_ERROR_REDIRECT = -1015;//Server redirection error
	
	private static final int BILLINGHELPER_SERVER_ERROR = -1009;//Server error
	private static final int BILLINGHELPER_SIGNATURE_ERROR = -1010;//Signature error
	
	private static final int BILLINGHELPER_REMOTE_EXCEPTION       = -1001;

	/**
	 * Base for derived codes in handleActivityResult: -1000 - 2 = -1002, -1000 - 14 = -1014, and
	 * -1000 - 6 = -1006.
	 */
	private static final int BILLINGHELPER_BILLING_RESPONSE_RESULT_ERROR = -1000;

	
	
	// A quite simple singleton pattern.
	private static IABV3Helper mIABV3Helper = null;
	/**
	 * Created on the first call and returned unchanged afterwards. All billing state lives on this
	 * one instance.
	 */
	public static IABV3Helper getInstance(){
		if (mIABV3Helper == null){
			mIABV3Helper = new IABV3Helper();
		}
		return mIABV3Helper;
	}
	
	private IABV3Helper(){}
	
	// A touch point with a client app.
	private OnPurchaseComplete mOnPurchaseComplete;
	
	/**
	 * Carries a result code with either a message or, for BILLINGHELPER_ERROR_REDIRECT, the
	 * redirect URL, from doInBackground to onPostExecute.
	 */
	public static class PurchaseTaskResult {
		public int response;
		public String message;
		public static PurchaseTaskResult create(int res, String mes){
			PurchaseTaskResult ret = new PurchaseTaskResult();
			ret.response = res;
			ret.message = mes;
			return ret;
		}
	}
	
	/**
	 * Client application entry point of Purchase certain product.
	 * This method shows coin purchase screens.
	 * @param orderId Order id, passed as developer payload.
	 * @param productId Product id of the item to buy.
	 * @param type Not used for the developer payload.
	 * @param unitPrice Not used for the developer payload.
	 * @param onComplete Callback for the purchase result.
	 */
	public void purchaseItem(String orderId, String productId, String type, String unitPrice,
			OnPurchaseComplete onComplete) throws IabException {
		// checkOrphenedReceipt also stores onComplete as the active callback. When it returns
		// true, an unconsumed purchase is being resent or the query failed. In that case the
		// callback receives that outcome and no new purchase starts.
		if (checkOrphenedReceipt(onComplete)){
			//TODO: Purchasing is not executed.
			return;
		}
		
		Activity a = Ralnevan.getCurrentActivity();
		
		// A non-RalnevanActivity or uninitialized SDK returns without notifying the callback.
		if ((!(a instanceof RalnevanActivity)) || !Ralnevan.isInitialized()){ // this is for non-Ralnevan activity.
			return;
		}
		
		if (!mIsBilling && mIsBillingSupported){
			mOnPurchaseComplete = onComplete;
			// The orderId alone becomes the developer payload and later returns from the server as
			// order_id. A RemoteException here propagates to the caller as IabException.
			launchIabPurchaseFlow(productId, makeDeveloperPayload(orderId, type, unitPrice));

		} else {
			showDialogCannotPurchaseItem(onComplete);
		}
	}
	
	/**
	 * Returns true when an already-purchased item was found and is being processed, or when querying owned items failed.
	 * When in-app-billing is not available, the callback is notified and false is returned.
	 * @param onComplete callback
	 * @return true if the purchase should not be started now.
	 */
	public boolean checkOrphenedReceipt(OnPurchaseComplete onComplete){
		// The callback is stored before any branch, so every result produced below reaches it. In
		// the unsupported case it is notified here immediately. That call clears the stored
		// callback, so the dialog's later OK click finds it null and only logs. Returns false,
		// without checking, while mIsBilling is true.
		mOnPurchaseComplete = onComplete;
		if (mIsBillingSupported){
			if (! mIsBilling){
				return launchConsumeOwnItemFlow();
			}
		} else {
			showDialogCannotPurchaseItem(onComplete);
			onPurchaseFinished(-1012, "BillingService is not supported in this console.");//TODO: Change IABV3 BILLINGHELPER codes.
			return false;
		}
		
		return false;
	}
	
	/**
	 * The OK click reports code -1012. If the dialog cannot be shown, the same code is reported at
	 * once.
	 */
	private void showDialogCannotPurchaseItem(OnPurchaseComplete listener){
		final String message = RalnevanResource.getInstance().getString("mbga_CNPlatform_showDialogCannotPurchaseItem");
		final String title = "";
		String buttonTitle = "OK";
		try {
			ConfirmDialogController.getInstance().showConfirmOkDialog(title, message, buttonTitle, new ConfirmDialogController.ConfirmOnClickListener(){
				@Override
				public void onClick() {
					MLog.i(TAG, "confirmed:" + message);
					MLog.w(TAG, "BillingService is not supported in this console.");
					onPurchaseFinished(-1012, "BillingService is not supported in this console.");//TODO: Change IABV3 BILLINGHELPER codes.
				}});
		} catch (SDKException e) {
			MLog.e(TAG, "showing confirm dialog error:", e);//tolerable
			onPurchaseFinished(-1012, "BillingService is not supported in this console.");//TODO: Change IABV3 BILLINGHELPER codes.
		}
	}
	
	// Workflow.3 Consume owened items.
	/**
	 * 1.Get all unconsumed item list.
	 * 2.Show confirmation.
	 * 3.Start coin purchase flow.
	 * @return true if an unconsumed item is being processed or getting the list failed.
	 */
	private boolean launchConsumeOwnItemFlow(){
		MLog.d(TAG, "launching Consume unconsumed item flow");
		List<Receipt> ls = null;
		try{
			ls = getPurchases();
		} catch (IabException e){
			MLog.e(TAG, e.message + "\nDesc: " + getResponseDesc(e.response), e);
			onPurchaseFinished(e.response, e.message);
			return true;
		}
		
		if (ls != null && !ls.isEmpty()){
			if (ls.size() > 1){
				MLog.w(TAG, "There are more than 1 unconsumed items...Processing the first one.");//TODO: This code should be improved.
			}
			final Receipt rc = ls.get(0);
			
			// The confirmation dialog starts the resend when its button is clicked, so this method
			// returns before any network work.
			showResendingConfirmationDialog(rc);
			return true;
		}
		// there is no unconsumed items.
		return false;
	}
	
	/**
	 * Confirmation dialog for resending unprocessed receipt.
	 * @param rc
	 */
	private void showResendingConfirmationDialog(final Receipt rc){

		// Show simple OK dialog
		String title = RalnevanResource.getInstance().getString("mbga_PurchaseController_checkOrphanedReceipt_title");
		String msg = RalnevanResource.getInstance().getString("mbga_PurchaseController_checkOrphanedReceipt_msg");
		String buttonLabel = RalnevanResource.getInstance().getString("mbga_PurchaseController_checkOrphanedReceipt_button");
		ConfirmDialogController.ConfirmOnClickListener ol = new ConfirmDialogController.ConfirmOnClickListener() {
			@Override
			public void onClick() {
				MLog.i(TAG, "Resend orphaned receipt.");
				launchCoinPurchaseFlow(rc);
			}
		};
		try {
			ConfirmDialogController.getInstance().showConfirmOkDialog(title, msg, buttonLabel, ol);
		} catch (SDKException e) {
			MLog.e(TAG, "show resending dialog failed.", e);
			launchCoinPurchaseFlow(rc);
		}
	}
	
	/**
	 * Gets all purchased but not consumed item.
	 * @return Unconsumed receipts list.
	 * @throws IabException
	 */
	private List<Receipt> getPurchases() throws IabException {
		ArrayList<Receipt> purchases = new ArrayList<Receipt>();
		String continueToken = null;

		do {
			MLog.d(TAG, "Calling getPurchases with continuation token: " + continueToken);
			
			Bundle ownedItems = null;
			try {
				Activity a = Ralnevan.getCurrentActivity();
				ownedItems = mBillingService.getPurchases(BILLINGHELPER_BILLING_API_VER, a.getPackageName(),
						ITEM_TYPE_INAPP, continueToken);
			} catch (RemoteException e) {
				MLog.e(TAG, "Remote error on getPurchases().", e);
				throw new IabException(BILLINGHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
			}
			// A bundle without RESPONSE_CODE counts as success here.
			int response = getResponseCodeFromBundle(ownedItems);
			MLog.d(TAG, "Owned items response: " + String.valueOf(response));
			if (response != BILLINGHELPER_BILLING_RESPONSE_RESULT_OK) {
				MLog.w(TAG, "getPurchases() failed: " + getResponseDesc(response));
				throw new IabException(response, "getPurchases() failed.");
			}
			if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
				MLog.e(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
				throw new IabException(BILLINGHELPER_BAD_RESPONSE, "Corrupted response received on getPurchases().");
			}

			// Purchase data and signature lists are read by the same index, so entry i of one
			// pairs with entry i of the other.
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			MLog.d(TAG, String.valueOf(purchaseDataList.size()));
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				purchases.add(Receipt.create(purchaseData, signature));
				MLog.d(TAG, "Added unconsumed receipt: " + purchaseData);
			}

			// Bundle.getString returns null when the key is absent, and TextUtils.isEmpty(null) is
			// true, which ends the loop.
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);

			MLog.d(TAG, "Continuation token: " + continueToken);
		} while (!TextUtils.isEmpty(continueToken)); 
		
		return purchases;
	}
	
	// Workflow.1 Startup Purchase Flow.
	private void launchIabPurchaseFlow(String sku, String developerPayload) throws IabException {
	    try {
	            Bundle buyIntentBundle = mBillingService.getBuyIntent(BILLINGHELPER_BILLING_API_VER, Ralnevan.getCurrentActivity().getPackageName(),sku, ITEM_TYPE_INAPP, developerPayload);
	            int response = getResponseCodeFromBundle(buyIntentBundle);
	            if (response != BILLINGHELPER_BILLING_RESPONSE_RESULT_OK) {
	                    MLog.e(TAG, "Unable to buy item, Error response: " + getResponseDesc(response));
	                    return;
	            }
	            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
	            // The fill-in intent is empty and all flag arguments are 0, so the pending intent
	            // is sent unchanged.
	            Ralnevan.getCurrentActivity().startIntentSenderForResult(
	            		pendingIntent.getIntentSender(),
	                    REQUEST_CODE, new Intent(),
	                    Integer.valueOf(0), Integer.valueOf(0),
	                    Integer.valueOf(0));
	    } catch (IntentSender.SendIntentException e) {
	            MLog.e(TAG, "SendIntentException while launching purchase flow", e);
	    } catch (RemoteException e) {
	            MLog.e(TAG, "RemoteException while launching purchase flow", e);
	            throw new IabException(BILLINGHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
	    }
	}
	
	/**
	 * Client application should implement this interface for receiving payment result from this APIs.
	 */
	public interface OnPurchaseComplete {
		/**
		 * Called on purchase flow succeeded.
		 * @param response IAB original error code or MobaCoinSDK error code.
		 * @param message Response/status message.
		 */
		void onSuccess(int response, String message);
		
		/**
		 * Called when the purchased item had already been received and processed by the server.
		 * @param response IAB original error code or MobaCoinSDK error code.
		 * @param message Response/status message.
		 */
		void onAlreadyProcessed(int response, String message);
		
		/**
		 * Called on error. Various reasons are contained.
		 * @param response IAB original error code or MobaCoinSDK error code.
		 * @param message Response/status message.
		 */
		void onError(int response, String message);
		
		/**
		 * Called on user canceled the purchase flow.
		 * @param response IAB original error code : BILLINGHELPER_BILLING_RESPONSE_RESULT_USER_CANCELED(1)
		 * @param message Response/status message.
		 */
		void onCancel(int response, String message);
		
		/**
		 * Redirect to error URL with other params.
		 * Delegated from MobaCoin Web API.
		 * @param response IAB original error code : BILLINGHELPER_ERROR_REDIRECT(-1015)
		 * @param message error URL.
		 */
		void onRedirect(int response, String message);
		
	}
	
	/**
	 * This method is triggered on just after receiving IAB response.
	 * @param response IAB original response code.
	 * @param message If this response has error code other than 0, error reason is stored.
	 */
	public void onPurchaseFinished(int response, String message){
		// Uses the callback stored by purchaseItem or checkOrphenedReceipt.
		onPurchaseFinished(response, message, null);
	}
	
	/**
	 * When ocPurchaseFinished(response, message) is called on the purchase sequences, mOnPurchaseComplete is passed to.
	 * But sometimes(at resending orphaned receipt), mOnPurchaseComplete should be abandoned.
	 * At these times, you can manually set new callback listener with this method. 
	 * @param response IAB response code
	 * @param message ng reason
	 * @param listener callback
	 */
	private void onPurchaseFinished(int response, String message, OnPurchaseComplete listener){
		// An explicit listener overrides the stored one. With no callback at all, the method logs
		// and returns before the reset at the end, so mIsBilling keeps its value. Codes map as
		// follows: 1 goes to onCancel, -1015 to onRedirect, -4, -3 and -2 to onAlreadyProcessed, 0
		// and -1 to onSuccess, and anything else to onError.
		final OnPurchaseComplete callback = listener == null ? mOnPurchaseComplete: listener;
		
		MLog.d(TAG, "onPurchaseFinished: "+ response + ", " + message);
		if (callback == null){
			MLog.w(TAG, "onPurchaseFinished callback listener is null.");
			return;
		}
		
		// For example, a consume failure after server success yields 0 and reaches onSuccess. A
		// network error the user declines to retry yields -1008 and reaches onError.
		switch (response){
		case BILLINGHELPER_BILLING_RESPONSE_RESULT_USER_CANCELED://1
		{
			callback.onCancel(response, message);
			break;
		}
		case BILLINGHELPER_ERROR_REDIRECT:
		{
			callback.onRedirect(response, message);
			break;
		}
		case -4:
		case BILLINGHELPER_ALREADY_PROCESSED_OK://-3
		case BILLINGHELPER_ALREADY_PROCESSED_ERROR://-2
		{
			callback.onAlreadyProcessed(response, message);
			break;
		}
		case BILLINGHELPER_BILLING_RESPONSE_RESULT_OK:////0
		case BILLINGHELPER_RESULT_OK://-1
		{
			callback.onSuccess(response, message);
			break;
		}
		default:
			// all the other cases are error.
			callback.onError(response, message);//TODO: Error code should be re-calculated for uniformity.
		}
		
		// Clearing here makes each purchase flow report at most once and lets purchaseItem start
		// another flow.
		mOnPurchaseComplete = null;
		mIsBilling = false;
	}
	
	/**
	 * Only orderId is returned; type and unitPrice do not reach the payload.
	 */
	private String makeDeveloperPayload(String orderId, String type, String unitPrice){
		// We just use this method for entry of developerPayload.
		return orderId;
	}

	/**
	 * Stores the service binder and checks API version 3 support for "inapp" items, using the
	 * current activity's package name. It updates the same fields as the connection built by
	 * createBillingServiceConnection.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		MLog.d(TAG, "Billing service connected.");
		mBillingService = IInAppBillingService.Stub.asInterface(service);
		String packageName = Ralnevan.getCurrentActivity().getPackageName();
		try {
			// Any non-zero reply marks billing unsupported. A RemoteException leaves the flag at
			// its previous value.
			int response = mBillingService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
			if (response == BILLINGHELPER_BILLING_RESPONSE_RESULT_OK) {
				mIsBillingSupported = true;
				MLog.i(TAG, "Google in-app billing(v3) is supported.");
			} else {
				mIsBillingSupported = false;
				MLog.w(TAG, "Google in-app billing(v3) is not supported in this terminal.");
			}
		} catch (RemoteException e) {
			MLog.e(TAG, "Cannot start checkBillingSupported.");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		MLog.d(TAG, "Billing service disconnected.");
		mBillingService = null;	
	}
	
	/**
	 * Non-null while this helper holds a binding. unbindBillingService needs it to release the
	 * binding.
	 */
	private ServiceConnection mBillingServiceConnection;
	/**
	 * Called from Ralnevan AndroidSDK for binding BillingService.
	 * @param oldContext Currently binding Activity/Context.
	 * @param newContext New binding Activity/Context.
	 */
	public static void setCurrentActivity(Activity oldContext, Activity newContext){
		IABV3Helper.getInstance().reBindBillingService(oldContext, newContext);
	}
	
	private void reBindBillingService(Context oldContext, Context newContext){
		unbindBillingService(oldContext);
		bindBillingService(newContext);
	}
	
	/**
	 * Does nothing when no connection is held. Clearing the field lets the next bindBillingService
	 * start without the "still alive" warning.
	 */
	public void unbindBillingService(Context context){
		if (mBillingServiceConnection != null){
			context.unbindService(mBillingServiceConnection);
			mBillingServiceConnection = null;
		}
	}

    /**
	 * Called from Ralnevan AndroidSDK for binding BillingService.
	 * @param context New binding Activity/Context.
	 */
	public void bindBillingService(Context context){
		MLog.d(TAG, "GoogleInAppBillingV3Controller.bindBillingService()");
    	// A leftover connection is only logged; it is then replaced without being unbound.
    	if (mBillingServiceConnection != null){
    		MLog.e(TAG, "Billing serviceConnection instance is still alive!");
    	}
    	mBillingServiceConnection = createBillingServiceConnection(context);
    	// The explicit package restricts the bind intent to the store app's billing service, and
    	// BIND_AUTO_CREATE starts the service if it is not running. The connection callbacks later
    	// set mBillingService and mIsBillingSupported.
    	context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mBillingServiceConnection, Context.BIND_AUTO_CREATE);
    }
	
	// Private on-memory anonymous class that produces ServiceConnection
	private ServiceConnection createBillingServiceConnection(final Context context){
		return new ServiceConnection(){

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				MLog.d(TAG, "Billing service connected.");
				mBillingService = IInAppBillingService.Stub.asInterface(service);
				String packageName = context.getPackageName();
				try {
					int response = mBillingService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
					if (response == BILLINGHELPER_BILLING_RESPONSE_RESULT_OK) {
						mIsBillingSupported = true;
						MLog.i(TAG, "Google in-app billing(v3) is supported.");
					} else {
						mIsBillingSupported = false;
						MLog.w(TAG, "Google in-app billing(v3) is not supported in this terminal.");
					}
				} catch (RemoteException e) {
					MLog.e(TAG, "Cannot start checkBillingSupported.");
				}	
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				MLog.d(TAG, "Billing service disconnected.");
				mBillingService = null;	
			}};
	}

    /**
     * Always returns true. A null intent reports -1002. RESULT_OK with billing code 0 parses the
     * receipt and hands it to PurchaseTask, which reports later. RESULT_OK with another code
     * passes that code on; for example, 7 reaches onError. RESULT_CANCELED passes the billing code
     * on, so code 1 reaches onCancel. Any other result code reports -1006.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            MLog.e(TAG, "Null data in IAB activity result.");
            onPurchaseFinished(BILLINGHELPER_BILLING_RESPONSE_RESULT_ERROR -2, "Null data in IAB result" );
            return true;
        }

        // Reads the code from the intent's extras and counts a missing code as 0.
        int responseCode = getResponseCodeFromIntent(data);

        if ((resultCode == Activity.RESULT_OK) && (responseCode == BILLINGHELPER_BILLING_RESPONSE_RESULT_OK)) {
        	
    	    String purchaseData 	= data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            // The signature extra key is written inline, while the purchase data key uses a
            // constant.
            String dataSignature 	= data.getStringExtra("INAPP_DATA_SIGNATURE");
            Receipt rc 		= Receipt.create(purchaseData, dataSignature);
        
            if (rc == null) {
                MLog.e(TAG, "BUG: either signedData or signature is null.");
                MLog.d(TAG, "Extras: " + data.getExtras().toString());
                // Receipt.create returned null, either from a missing extra or from purchase JSON
                // lacking a required key; this reports -1014.
                onPurchaseFinished(BILLINGHELPER_BILLING_RESPONSE_RESULT_ERROR -14, "IAB returned null purchaseData or dataSignature");//TODO: result-codes should be unique for all invoked billing flow, like RalnevanCoinPurchase flow.
                return true;
            }

            MLog.d(TAG, "Successful receiving resultCode from purchase activity.");
            MLog.d(TAG, "Signed data: " + rc.signedData);
            MLog.d(TAG, "Signature: " + rc.signature);
            MLog.d(TAG, "Extras: " + data.getExtras());
            launchCoinPurchaseFlow(rc);
            
        } else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            String logInfo = "Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode);
            MLog.w(TAG, logInfo);
            onPurchaseFinished(responseCode, "Problem purchashing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // purchase was canceled
            String logInfo = "Purchase canceled - Response: " + getResponseDesc(responseCode);
            MLog.d(TAG, logInfo);
            onPurchaseFinished(responseCode, "Purchase canceled.");
        } else {
            // must be an error condition; the response was unknown
            String logInfo = "Purchase failed. Result code: " + Integer.toString(resultCode)
                    + ". Response: " + getResponseDesc(responseCode);
            MLog.e(TAG, logInfo);
            onPurchaseFinished(BILLINGHELPER_BILLING_RESPONSE_RESULT_ERROR - 6, "Unknown purchase response.");
        }
        return true;
    }
	
	
	/**
	 * Workflow.2
	 * Launching MobaCoin purchase flow(delegate to PHP side web API).
	 * @param rc Receipt of purchased playstore item.
	 */
	private void launchCoinPurchaseFlow(final Receipt rc){
		MLog.d(TAG, "launching MobaCoin purchase flow: " + rc.signedData + " : " + rc.signature);
    	
		PurchaseTask pt = new PurchaseTask();
		pt.execute(rc);
	}
	
	/**
	 * Returns the integer response code from the in-app billing given bundle.
	 * @param bundle
	 * @return
	 */
    int getResponseCodeFromBundle(Bundle bundle) {
        Object responseCode = bundle.get(RESPONSE_CODE);
        if (responseCode == null) {
          MLog.d(TAG, "Bundle with null response code, assuming OK (known issue)");
          return BILLINGHELPER_BILLING_RESPONSE_RESULT_OK;
        }
        else if (responseCode instanceof Integer) {
          return ((Integer) responseCode).intValue();
        }
        else if (responseCode instanceof Long) {
          return (int) ((Long) responseCode).longValue();
        }
        else {
          MLog.e(TAG, "Unexpected type for bundle response code.");
          MLog.d(TAG, responseCode.getClass().getName());
          throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }
      }

      /**
       * Returns the integer response code from an intent.
       * @param intent
       * @return
       */
      private int getResponseCodeFromIntent(Intent intent) {
        Object responseCode = intent.getExtras().get(RESPONSE_CODE);
        if (responseCode == null) {
          MLog.e(TAG, "Intent with no response code, assuming OK (known issue)");
          return BILLINGHELPER_BILLING_RESPONSE_RESULT_OK;
        }
        else if (responseCode instanceof Integer) {
          return ((Integer) responseCode).intValue();
        }
        else if (responseCode instanceof Long) {
          return (int) ((Long) responseCode).longValue();
        }
        else {
          MLog.e(TAG, "Unexpected type for intent response code.");
          MLog.e(TAG, responseCode.getClass().getName());
          throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
        }
      }

      /**
       * Codes at or below -1000 are looked up at index -1000 - code. For example, -1002 gives
       * index 2, "-1002:Bad response received". A code like -1015 gives index 15, past the 11
       * entries, so it falls back to "-1015:Unknown IAB Helper Error". Codes 0 to 8 use the
       * billing table, for example 7 gives "7:Item Already Owned". Anything else, such as -1 or 9,
       * becomes "<code>:Unknown".
       */
      public static String getResponseDesc(int code) {
        String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
                "3:Billing Unavailable/4:Item unavailable/" +
                "5:Developer Error/6:Error/7:Item Already Owned/" +
                "8:Item not owned").split("/");
        String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" +
                "-1002:Bad response received/" +
                "-1003:Purchase signature verification failed/" +
                "-1004:Send intent failed/" +
                "-1005:User cancelled/" +
                "-1006:Unknown purchase response/" +
                "-1007:Missing token/" +
                "-1008:Unknown error/" +
                "-1009:Subscriptions not available/" +
                "-1010:Invalid consumption attempt").split("/");

        if (code <= BILLINGHELPER_BILLING_RESPONSE_RESULT_ERROR) {
          int index = BILLINGHELPER_BILLING_RESPONSE_RESULT_ERROR - code;
          if (index >= 0 && index < iabhelper_msgs.length) return iabhelper_msgs[index];
          else return String.valueOf(code) + ":Unknown IAB Helper Error";
        }
        else if (code >= 0 && code < iab_msgs.length)
          return iab_msgs[code];
        else
          return String.valueOf(code) + ":Unknown";
      }
}
