/*
 * Reports an order's payment result to the server and passes the answer to the caller's Handler as
 * message codes. doMMPay creates a NetTask, whose constructor sends code 10 at once;
 * doInBackground posts a signed form to baseUrl plus resultAPI and takes the "result" field from
 * the JSON reply; onPostExecute sends 9 when that field is exactly "1" and 11 in every other case,
 * including network and parse failures. The form carries the Base64 of the order parameters and a
 * 16-character signature built from that Base64 text.
 */
package com.sydelix.mmpay;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MMPayOrderResultHelper {
    static final String TAG = "MMPayHelper";

    /**
     * Both timeouts are in milliseconds despite the SEC suffix: 1000 * 10 is ten seconds.
     */
    static final int CONNECTION_TIMEOUT_SEC = 1000 * 10;

    static final int SOCKET_TIMEOUT_SEC = 1000 * 10;

    Activity mActivity;

    Handler mHandler;

    String orderId;



    public MMPayOrderResultHelper(Activity activity, Handler handler,
            String orderid) {
        this.orderId = orderid;
        this.mActivity = activity;
        this.mHandler = handler;
    }

    /**
     * Each call starts a new task; the single empty string is ignored by doInBackground, and
     * AsyncTask.execute must be called on the main thread.
     */
    public void doMMPay(){

        NetTask netTask = new NetTask();
        String[] str = new String[]{""};
        netTask.execute(str);
    }

    class NetTask extends AsyncTask<String, Integer, String> {
        public NetTask() {
            // Sent from the constructor, so the handler gets code 10 before the request starts.
            mHandler.obtainMessage(10).sendToTarget();
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // A failed request gives "", which ParseData turns into null, so onPostExecute reports
            // 11.
            String str = notifyServer(Constant.baseUrl+Constant.resultAPI);
            String result = ParseData(str);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                if (result.equals("1")) {
                    mHandler.obtainMessage(9)
                            .sendToTarget();
                } else {
                    mHandler.obtainMessage(11).sendToTarget();
                }
            } else {
                mHandler.obtainMessage(11).sendToTarget();
            }
        }
    }


    /**
     * For order id "A7" this gives "Order_id=A7&device_id=16", since Utility.getDeviceId returns a
     * fixed number.
     */
    public String buildStrParameters() {
        StringBuffer sbf = new StringBuffer();
        sbf.append("Order_id=").append(orderId);
        sbf.append("&device_id=").append(Utility.getDeviceId());
        String str = sbf.toString();
        Log.d(TAG, "str--" + str);
        return str;
    }

    /**
     * Returns {encoded, signature}: the Base64 of the parameter string and Utility.buildMD5
     * applied to that Base64 text, not to the plain parameters.
     */
    public String[] getStr() {
        String str = Utility.buildBase64(buildStrParameters());
        String sig = Utility.buildMD5(str);
        return new String[] { str, sig };

    }

    public String notifyServer(String url) {
        try {

            HttpParams httpParams = new BasicHttpParams();
            // disabled redirects
            httpParams.setBooleanParameter(
                    ClientPNames.HANDLE_REDIRECTS, false);
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    CONNECTION_TIMEOUT_SEC);
            HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_SEC);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpPost httpPost = new HttpPost(url);
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies the WebView holds for baseUrl are copied into the request, so it is sent
            // with that web session.
            String ck =cookieManager.getCookie(Constant.baseUrl);
            httpPost.setHeader("User-Agent",Constant.DEFAULT_USER_AGENT);
            httpPost.setHeader("Cookie",ck);
            Log.d(TAG, "User-Agent:Mozilla/5.0 (Linux; U; Android 2.3.3; en-in; Build/GRI40) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

            // Logs only whether a cookie was found, not its value.
            Log.d(TAG, "Cookie:" + (ck != null ? "[hidden]" : null));

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                    2);
            String str[] = getStr();
            nameValuePairs.add(new BasicNameValuePair("str", str[0]));
            nameValuePairs.add(new BasicNameValuePair("sig", str[1]));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // 发出http请求
            HttpResponse response = httpClient.execute(httpPost);
            // 取得返回的字符串
            String strResult = EntityUtils.toString(response.getEntity());
            Log.i(TAG, "@" + strResult);
            return strResult;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, including a timeout, gives an empty string rather than null.
        return "";
    }

    /**
     * Returns null for null or blank input, invalid JSON, or a reply without "result"; getString
     * turns a number into text, so {"result":1} yields "1".
     */
    public static String ParseData(String str) {
        try {
            if (str == null || "".equals(str.trim())) {
                return null;
            }

            JSONObject jsonObject = new JSONObject(str);
            String result = null;
            if (jsonObject.has("result")) {
                result = jsonObject.getString("result");
                Log.i("@2", "result:" + result);
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
