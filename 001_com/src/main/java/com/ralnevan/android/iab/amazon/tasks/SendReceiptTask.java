/*
 * Sends a purchase receipt to the game server in the background and reacts to the server's JSON
 * verdict. The caller must pass two parameters to execute: the request id string first, then the
 * receipt. On the UI thread, onPreExecute shows a progress dialog. doInBackground then builds the
 * body through AmazonIAP.createPostBody and posts it with doSendRequest, returning the response
 * text, or null on any failure. onPostExecute reads the "status" field, hides the dialog through
 * one of three handlers, and for some statuses clears the stored request and order in AmazonIAP.
 */
package com.ralnevan.android.iab.amazon.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Receipt;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.iab.amazon.AmazonIAP;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;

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
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SendReceiptTask extends AsyncTask<Object, Integer, String>{
	private static final String TAG =  "Amazon-IAP";
	@Override
	protected void onPreExecute() {
		RalnevanActivity.showProgressDialog(RalnevanResource.getInstance().getString("mbga_Billing_order"));
	}
	
	@Override
	protected String doInBackground(Object... params) {
		
		// The casts require the request id at index 0 and the receipt at index 1. Any other order
		// or count throws on the background thread.
		String requestId = (String)params[0];
		Receipt receipt = (Receipt)params[1];
		
    	String postBody = AmazonIAP.getInstance().createPostBody(requestId, receipt);
    	MLog.d(TAG,"Http request body is " + postBody);
		
    	HttpResponse response = null;
    	try {
			// A null return here means the server URL was not available yet, which is why the null
			// check below is still needed after the catches.
			response = doSendRequest(postBody);
		} catch (ClientProtocolException e) {
			MLog.e(TAG,"doSendRequest error", e);
			return null;
		} catch (IOException e) {
			MLog.e(TAG,"doSendRequest error", e);
			return null;
		}
		
		if(response == null){
			return null;
		}
		// Every status other than 200, redirects included, is logged with all its headers and
		// turned into a null result, which onPostExecute reports as a network error.
		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
			StringBuffer header = new StringBuffer();
			for(Header h : response.getAllHeaders()){
				header.append(h.getName()+":"+h.getValue()+"\n");
			}
			MLog.e(TAG,"sendPurchseRequest network error:\n"+ response.getStatusLine() + "\n" + header);
			return null;
		}
		
		MLog.d(TAG,"sendPurchseRequest networking is ok.");
	
		HttpEntity entity = response.getEntity();
		String resultString = "";
		try {
			// The body is decoded as UTF-8 whatever charset the response declares.
			resultString = EntityUtils.toString(entity, "UTF-8");
		} catch (Exception e) {
			MLog.e(TAG,"internal error",e);
			return null;
		}
		MLog.d(TAG,"Http response is " + resultString);
		
		return resultString;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		MLog.v(TAG, "PurchaseTask progress:"+values[0]);
	}
    
    /**
     * Builds a fresh client on every call, registering plain sockets on port 80 and SSL sockets on
     * 443, with 30-second connect and read timeouts. The request itself carries only a path. The
     * host, port and scheme come from the configured SSL web URL and are passed separately as the
     * execute target.
     */
    private HttpResponse doSendRequest(String postBody) throws ClientProtocolException, IOException{

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		HttpParams httpParams = new BasicHttpParams();

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.path("/_api_amazon_iapsave_order");
		String contentType = "application/json";
		
		DefaultHttpClient client = new DefaultHttpClient( new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);
		client.getParams().setParameter("http.connection.timeout", 30*1000);
		client.getParams().setParameter("http.socket.timeout", 30*1000);
		
		HttpPost request = new HttpPost(uriBuilder.build().toString());
		request.setHeader("Content-Type", contentType);
		String iabApiUrl = null;
		try{
			iabApiUrl = ServerConfig.getInstance().getSslWebUrl();
		} catch (SDKException e){
			MLog.e(TAG, "SDK is not initialize yet", e);
			return null;
		}
		MLog.d(TAG, "IAB API URL is " + iabApiUrl);
		Uri uri = Uri.parse(iabApiUrl);
		final HttpHost target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
		
		StringEntity entity = new StringEntity(postBody, HTTP.UTF_8);
		entity.setContentEncoding(new BasicHeader("Content-Type", contentType));
		request.setEntity(entity);
		
		HttpResponse response = client.execute(target, request);
		return response;
	}
    
    @Override
	protected void onPostExecute(String result) {
        if (result == null)
        {
            onNetworkError();
            return;
        }
        
        JSONObject json;
        try {
            json = new JSONObject(result);
        } catch(JSONException e) {
            MLog.e(TAG, "Http response is not right json:"+result);
            onNetworkError();
            return;
        }
        // When "status" is missing or not a number, 500 is used instead, which lands in the
        // default branch as a purchase error.
        int responseCode = json.optInt("status", 500);
        switch (responseCode) {
        // Statuses 0 and 200 both count as success. The request id to clear is read from the
        // response and is an empty string when absent.
        case 0:
            MLog.i(TAG,"This purchase data was processed successfully.");
            onSuccess(); 
            String requestId = json.optString("requestId","");
            AmazonIAP.getInstance().clearRequestAndOrder(requestId);
			break;
        case 200:
            MLog.w(TAG,"This purchase data was already processed.");
            onSuccess();
            String requestId2 = json.optString("requestId","");
            AmazonIAP.getInstance().clearRequestAndOrder(requestId2);
        	break;
        // Status 100 leaves the stored request and order in place, whereas 103 below clears them.
        case 100: 
            MLog.e(TAG,"This purchase request was failed.");
            onPurchaseError(responseCode);
			break;
        case 103:
            MLog.e(TAG,"This purchase signature was invalid.");
            onPurchaseError(responseCode);
            String requestId3 = json.optString("requestId","");
            AmazonIAP.getInstance().clearRequestAndOrder(requestId3);
        	break;
        default:
        	MLog.e(TAG,"Unknown purchase api response:"+json.toString());
        	onPurchaseError(responseCode);
        }

    }
    /**
     * Each of the three outcome handlers hides the dialog shown in onPreExecute; they differ only
     * in what they log.
     */
    private void onSuccess()
    {
        MLog.d(TAG, "Purchase finished successfully.");
		RalnevanActivity.hideProgressDialog();
    }
    private void onNetworkError()
    {
        MLog.d(TAG, "network error:");
		RalnevanActivity.hideProgressDialog();
    }
    private void onPurchaseError(int error)
    {
        MLog.d(TAG, "purchase error:" + error);
		RalnevanActivity.hideProgressDialog();
    }
}
