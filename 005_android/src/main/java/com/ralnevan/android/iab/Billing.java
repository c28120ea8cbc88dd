/*
 * Runs one in-app purchase at a time through a single shared instance. purchaseItem checks the
 * public flags, stores the item details and starts PurchaseOrderTask. That task signs a JSON order
 * request and posts it to the server off the UI thread. onPostExecute reads the reply's status:
 * status 0 goes to onSuccess, which takes order_id and hands the purchase to Platform. Every other
 * outcome goes to onPurchaseError or onNetworkError, which clear the flags and offer a retry
 * dialog. The flags are public so RalnevanPurchaseObserver and RalnevanBillingService can reset
 * them from outside.
 */
package com.ralnevan.android.iab;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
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
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing {
	public String TAG = "Billing";

	public boolean isPurchasing = false; // 购买页面已弹出, 取消, 购买成功, 购买失败
	public boolean isSending = false; // 正在contact server, 开始下单, 获取order
										// id和响应
	public boolean isPruchaseSuccess = false; // 已经购买成功
	/**
	 * While true, purchaseItem returns with no message at all;
	 * RalnevanPurchaseObserver.onBillingSupported clears it.
	 */
	public boolean isOrphaned = false; // 有未完成的order id

	/**
	 * Created lazily by getInstance under the class lock, so every caller shares the same flags
	 * and item fields.
	 */
	private static Billing billing = null;

	/**
	 * Filled from the server reply in onSuccess; the other item fields below are kept so onSuccess
	 * and the retry dialogs can reuse them without the caller.
	 */
	private String orderId;
	private String productId;
	private String type;
	private String unitPrice;
	public Service.OnDialogComplete onComplete;

	private Billing() {
	}

	public static synchronized Billing getInstance() {
		if (billing == null) {
			billing = new Billing();
		}
		return billing;
	}

	public synchronized void purchaseItem(String _productId, String _type,
			String _unitPrice, Service.OnDialogComplete _onComplete) {
		// The orphaned-receipt check runs before isOrphaned is read. The guards are then checked
		// in order: orphaned, sending, purchasing. A rejected call is dropped, not queued.
		PurchaseController.getInstance().checkOrphanedReceipt();
		if (isOrphaned) {
			return;
		}
		if (isSending) {
			Toast.makeText(
					ActivityStorage.getInstance().getCurrent()
							.getApplicationContext(),
					RalnevanResource.getInstance().getString(
							"mbga_Billing_order"), Toast.LENGTH_SHORT).show();
			return;
		}
		if (isPurchasing) {
			Toast.makeText(
					ActivityStorage.getInstance().getCurrent()
							.getApplicationContext(),
					RalnevanResource.getInstance().getString("mbga_Billing_busy"),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// isSending is set before the task starts, so a second call during the network round trip
		// hits the toast branch above.
		isSending = true;
		this.productId = _productId;
		this.type = _type;
		this.unitPrice = _unitPrice;
		this.onComplete = _onComplete;
		// Only type and unitPrice go to the server; productId is used only when the order is
		// handed to Platform.
		new PurchaseOrderTask().execute(_type, _unitPrice);
	}

	/**
	 * Called on the UI thread with the raw reply body. isSending is cleared first, so a reply
	 * without order_id still releases the guard but leaves isPurchasing false and starts nothing.
	 */
	public void onSuccess(String json) {
		isSending = false;
		RalnevanActivity.hideProgressDialog();
		try {
			JSONObject res = new JSONObject(json);
			this.orderId = res.getString("order_id");
			// Stays true until an error handler here, the observer or the billing service resets
			// it.
			isPurchasing = true;
			isPruchaseSuccess = false;
			Platform.getInstance().purchaseItem(orderId, productId, type,
					unitPrice, onComplete);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the three purchase flags but not isOrphaned. Retry re-runs PurchaseOrderTask with the
	 * stored type and unitPrice directly, bypassing purchaseItem's guards.
	 */
	public void onPurchaseError(String errMessage) {
		isSending = false;
		isPurchasing = false;
		isPruchaseSuccess = false;
		RalnevanActivity.hideProgressDialog();
		// BadTokenException is caught and ignored, so when the current window cannot host a dialog
		// the error passes with no UI.
		try {
			RalnevanActivity
					.getDialogBuilder()
					.setTitle(
							RalnevanResource.getInstance().getString(
									"mbga_Billing_errorTitle"))
					.setMessage(
							RalnevanResource
									.getInstance()
									.getString(
											"mbga_CNPlatform_showDialogCannotPurchaseItem"))
					.setPositiveButton(
							RalnevanResource.getInstance().getString(
									"mbga_SdkChkAndAuthTask_Dialog_retry"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									new PurchaseOrderTask().execute(type,
											unitPrice);
								}
							})
					.setNegativeButton(
							RalnevanResource.getInstance().getString(
									"mbga_CNPlatform_Dialog_cancel"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
		} catch (WindowManager.BadTokenException e) {

		}
	}

	/**
	 * Used when no usable reply arrived (null body or invalid JSON); same flag reset and retry
	 * dialog as onPurchaseError.
	 */
	public void onNetworkError() {
		isSending = false;
		isPurchasing = false;
		isPruchaseSuccess = false;
		RalnevanActivity.hideProgressDialog();
		try {
			RalnevanActivity
					.getDialogBuilder()
					.setTitle(
							RalnevanResource.getInstance().getString(
									"mbga_Billing_errorTitle"))
					.setMessage(
							RalnevanResource
									.getInstance()
									.getString(
											"mbga_CNPlatform_showDialogCannotPurchaseItem"))
					.setPositiveButton(
							RalnevanResource.getInstance().getString(
									"mbga_SdkChkAndAuthTask_Dialog_retry"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									new PurchaseOrderTask().execute(type,
											unitPrice);
								}
							})
					.setNegativeButton(
							RalnevanResource.getInstance().getString(
									"mbga_CNPlatform_Dialog_cancel"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	/**
	 * Takes (type, unitPrice) and yields the raw response body, or null for any transport, status
	 * or read failure.
	 */
	private class PurchaseOrderTask extends AsyncTask<String, Integer, String> {
		/**
		 * Runs on the UI thread before doInBackground; the progress dialog is hidden by onSuccess
		 * or either error handler.
		 */
		protected void onPreExecute() {
			RalnevanActivity.showProgressDialog(RalnevanResource.getInstance()
					.getString("mbga_Billing_order"));
		}

		@Override
		protected String doInBackground(String... params) {
			JSONObject postBody = new JSONObject();
			try {
				String userId = Platform.getInstance().getUserId();
				String appId = Platform.getInstance().getAppId();
				String macAddress = Platform.getInstance().getDeviceId();
				String type = params[0];
				String unitPrice = params[1];

				postBody.put("user_id", userId);
				postBody.put("app_id", appId);
				postBody.put("mac_address", macAddress);
				postBody.put("type", type);
				postBody.put("unit_price", unitPrice);
				// signed fields without the consumer secret, safe to log
				String signFields = "app_id:"
						+ appId
						+ ":mac_address:"
						+ macAddress
						+ ":type:"
						+ type
						+ ":unit_price:"
						+ unitPrice
						+ ":user_id:" + userId;
				// The sign is the SHA-1 hex of "secret:" plus the fields in key order, e.g. app a,
				// device m, type t, price 1, user u gives
				// "secret:app_id:a:mac_address:m:type:t:unit_price:1:user_id:u".
				String basestring = LoginController.getInstance()
						.getCredentials().getConsumerSecret()
						+ ":" + signFields;
				MLog.d(TAG, "@ww==========base string to sign======"
						+ signFields);
				basestring = Crypt.sha1Hex(basestring);
				postBody.put("sign", basestring);
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (SDKException e1) {
				e1.printStackTrace();
			}

			String body = postBody.toString();
			MLog.d(TAG, "Http request body is " + body);
			HttpResponse response = null;
			try {
				response = doSendRequest(body);
			} catch (ClientProtocolException e) {
				MLog.e(TAG, "doSendRequest error", e);
				return null;
			} catch (IOException e) {
				MLog.e(TAG, "doSendRequest error", e);
				return null;
			}

			// doSendRequest returns null when the server URL is not configured; that becomes a
			// network error too.
			if (response == null) {
				return null;
			}
			// Any status other than 200 is logged together with every response header and reported
			// as null.
			if (response.getStatusLine().getStatusCode() != 200) {
				StringBuffer errorMsg = new StringBuffer();
				for (Header header : response.getAllHeaders()) {
					errorMsg.append(new StringBuilder()
							.append(header.getName()).append(":")
							.append(header.getValue()).append("\n").toString());
				}
				MLog.e(TAG, new StringBuilder().append(
						"sendPurchseRequest network error:\n").append(
						response.getStatusLine()).append("\n")
						.append(errorMsg).toString());
				return null;
			} else {
				MLog.d(TAG, "sendPurchseRequest networking is ok.");
			}

			// Read Response Body in JSON(String)
			HttpEntity resEntity = response.getEntity();
			String jsonString = "";
			try {
				jsonString = EntityUtils.toString(resEntity, "UTF-8");
			} catch (Exception e) {
				MLog.e(TAG, "internal error", e);
				return null;
			}

			MLog.d(TAG, new StringBuilder().append("Http response is ").append(
					jsonString).toString());
			return jsonString;
		}

		private HttpResponse doSendRequest(String body)
				throws ClientProtocolException, IOException {
			// A new client and connection manager are built for every request, with http on 80 and
			// https on 443.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			SSLSocketFactory sslFactory = SSLSocketFactory
					.getSocketFactory();
			schemeRegistry.register(new Scheme("https", sslFactory, 443));
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			// Only the path goes into the request URI; the host is passed separately to execute.
			Uri.Builder uriBuilder = (new Uri.Builder()).path("/_api_user_validate_iab");
			String contentTypeJson = "application/json";
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			DefaultHttpClient httpclient = new DefaultHttpClient(manager, params);


			// Both the connect and the socket read wait up to CONNECTION_TIMEOUT, so one call can
			// take about 30 s per phase.
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
					CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(),
					CONNECTION_TIMEOUT);

			HttpPost httpPost = new HttpPost(uriBuilder.build().toString());
			httpPost.setHeader(HTTP.CONTENT_TYPE, contentTypeJson);

			String optionalApiBaseUrl = null;
			try {
				optionalApiBaseUrl = ServerConfig.getInstance().getSslWebUrl();
			} catch (SDKException e) {
				MLog.e(TAG, "SDK is not initialize yet", e);
				return null;
			}

			MLog.d(TAG, "IAB API URL is " + optionalApiBaseUrl);
			// Scheme, host and port come from the configured URL; a URL without a port gives -1,
			// which HttpClient resolves to the scheme's default.
			Uri captureUri = Uri.parse(optionalApiBaseUrl);

			HttpHost host = new HttpHost(captureUri.getHost(),
					captureUri.getPort(), captureUri.getScheme());

			StringEntity se = new StringEntity(body, HTTP.UTF_8);
			se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					contentTypeJson));

			httpPost.setEntity(se);

			MLog.d(TAG, new StringBuilder().append("HTTP Post is ").append(
					httpPost).toString());

			HttpResponse response = httpclient.execute(host, httpPost);
			return response;
		}

		@Override
		protected void onPostExecute(String jsonString) {
			// Runs on the UI thread, so the handlers below can touch dialogs.
			if (jsonString == null) {
				onNetworkError();
				return;
			}

			JSONObject json;
			try {
				json = new JSONObject(jsonString);
			} catch (JSONException e) {
				MLog.e(TAG, new StringBuilder().append(
						"Http response is not right json:").append(jsonString)
						.toString());
				onNetworkError();
				return;
			}
			// A reply without status defaults to 500 and falls into the default branch.
			int status = json.optInt("status", 500);
			String errMsg = json.optString("message");

			// Only 0 reaches onSuccess; 100, 103, 200 and any unknown value all end in
			// onPurchaseError.
			switch (status) {
			case 0: // success
				MLog.i(TAG, "This purchase data was processed successfully.");
				onSuccess(jsonString);
				break;
			case 100: // purchase failed
				MLog.e(TAG, "This purchase request was failed.");
				onPurchaseError(errMsg);
				break;
			case 103: // signature invalid
				MLog.e(TAG, "This purchase signature was invalid.");
				onPurchaseError(errMsg);
				break;
			case 200: // purchase data was already processed
				MLog.w(TAG, "This purchase data was already processed.");
				onPurchaseError(errMsg);
				break;
			default:
				MLog.e(TAG, new StringBuilder().append(
						"Unknown purchase api response:")
						.append(json.toString()).toString());
				onPurchaseError(errMsg);
				break;
			}
		}
	}

	/**
	 * In milliseconds: 30000 is 30 seconds.
	 */
	private final static int CONNECTION_TIMEOUT = 30000;

}
