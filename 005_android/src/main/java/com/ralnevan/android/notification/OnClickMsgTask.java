/*
 * Reports a click to the statistics endpoint. run posts an empty form with the user agent and
 * WebView cookie, and ignores the reply. sendOnClickMessage returns the body, or "" on any
 * failure.
 */
package com.ralnevan.android.notification;

import android.webkit.CookieManager;

import com.ralnevan.android.cn.GlobalVAR;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * View点击统计
 */
public class OnClickMsgTask implements Runnable 
{
    /**
     * The action is fixed in the query string, so no form fields are needed.
     */
    private static final String ONCLICK_MESSAGE_PATH = 
                                            GlobalVAR.API_SERVER
    										+ "/_statistic?_action=click_ralnevan_icon";
    
    @Override
    public void run() 
    {
        sendOnClickMessage(ONCLICK_MESSAGE_PATH);
    }


    /**
     * 发送控件click事件至后台 
     * 
     * @param urlpath
     */
    public String sendOnClickMessage(String urlpath) 
    {
        // Redirects are off, and connect and read waits are each limited to 30000 ms.
        HttpParams httpParameters = new BasicHttpParams();
        httpParameters.setBooleanParameter("http.protocol.handle-redirects", false);
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost httpPost = new HttpPost(urlpath);
        String ua = GlobalVAR.userAgent;

        try
        {
            CookieManager cookieManager = CookieManager.getInstance();
            // The cookie for the cookie domain ties the click to the current web session.
            String cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
            httpPost.setHeader("User-Agent", ua);
            httpPost.setHeader("Cookie", cookieStr);
            
            // The list stays empty, so the POST carries an empty form body.
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            String ret = EntityUtils.toString(httpResponse.getEntity());
            nameValuePair.clear();
            nameValuePair = null;
            return ret;
        }
        catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path, after the body has been read into a string.
            httpClient.getConnectionManager().shutdown();
        }
        // Returned only after an exception; run ignores the result either way.
        return "";
    }
}
