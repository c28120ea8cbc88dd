/*
 * Polls the server for per-button status and applies it to the menu already held in
 * DynamicMenuBarController.menuList. run posts a form with app, user and affiliate values to the
 * update endpoint, parses the JSON reply and refreshes the message button. It then asks
 * NotifyHandler to run this task again after its delay, so each run schedules the next. Badge
 * images come from bundled drawables when their names match and are downloaded otherwise. A failed
 * request yields an empty string, which the parser rejects silently, so a bad round skips only
 * that update and the loop goes on.
 */
package com.ralnevan.android.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.CookieManager;

import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.dynamicmenubar.HttpUtils;
import com.ralnevan.android.cn.dynamicmenubar.MenuResource;
import com.ralnevan.android.utils.MLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageTask implements Runnable
{
	private final static String TAG = "MsgGroupHelper";

    @Override
    public void run() 
    {
    	// 取得更新开关信息，并解析
    	String msgStr = getMsgGroup(GlobalVAR.API_SERVER
    	                                            + "/_update_btn_info");
    	MLog.d(TAG, "doInBackground:" + msgStr);
    	// Parsing comes before setMsgButton so the button shows the new statuses. The loop request
    	// comes last, so the next run is scheduled even when this round got nothing.
    	ParseData(msgStr);
    	DynamicMenuBarController.setMsgButton();
    	NotifyHandler.getInstance().loopGetMessage();
    }

    /**
     * 取得更新信息
     * 
     * @param urlpath
     * @return
     */
    public String getMsgGroup(String urlpath) 
    {
        // A new client is built per call, with redirects turned off and 30000 ms (30 s) limits for
        // both connecting and waiting for data.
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
            // The cookie comes from the WebView cookie store for the cookie domain, so the request
            // carries the same session as the web pages.
            String cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
            httpPost.setHeader("User-Agent", ua);
            httpPost.setHeader("Cookie", cookieStr);
            MLog.d(TAG, "User-Agent:" + ua);

            // 设置参数
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
            MLog.d("@", "@post gameid:" + Platform.getInstance().getAppId());
            nameValuePair.add(new BasicNameValuePair("app_id", Platform
                    .getInstance().getAppId()));
            nameValuePair.add(new BasicNameValuePair("user_id", Platform
                    .getInstance().getUserId()));
            // These fixed values match the ones NotifyHandler passes for the dynamic menu request.
            nameValuePair.add(new BasicNameValuePair("dev_id", "16"));
            nameValuePair.add(new BasicNameValuePair("version", "0"));
            nameValuePair.add(new BasicNameValuePair("aff_code",
                    GlobalVAR.affcode));
            
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // The body is read fully into a string here, before the finally block shuts the
            // connection manager down.
            String ret = EntityUtils.toString(httpResponse.getEntity());
            MLog.i(TAG, "@" + ret);
            nameValuePair.clear();
            nameValuePair = null;
            return ret;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This also runs on success, after the return value has been computed.
            httpClient.getConnectionManager().shutdown();
        }
        // Reached after any caught failure; ParseData then fails on the empty string and changes
        // nothing.
        return "";
    }

    /**
     * 解析信息
     * 
     * @param msgGroup
     */
    public void ParseData(String msgGroup)
    {
        try
        {
            MLog.d(TAG, "ParseData:" + msgGroup);
            JSONObject obj = new JSONObject(msgGroup);
            if (obj != null)
            {
                // Any result other than 1 leaves every button untouched.
                if (obj.getInt("result") == 1)
                {
                    // 首先判断是否有返回信息
                    if (DynamicMenuBarController.menuList == null)
                    {
                        // With no menu loaded yet, the whole reply is dropped, including the
                        // "updated" flag.
                        return;
                    }
                    if (obj.getInt("updated") == 1)
                    {
                        // The flag is only ever set to true here; nothing in this class clears it.
                        DynamicMenuBarController.isMsgUpdate = true;
                    }

                    JSONArray objList = obj.getJSONArray("button_list");
                    for (int i = 0; i < objList.length(); i++)
                    {
                    	// 通过ID在MAP中找到对应的值
                        JSONObject listItem = objList.getJSONObject(i);
                        String key = listItem.getString("id");
                        MenuResource menuRes = DynamicMenuBarController.menuList
                                .get(key);
                        // Ids that the server sends but the current menu lacks are skipped.
                        if (menuRes == null)
                        {
                            continue;
                        }

                        // 改变按钮状态的值
                        int status = listItem.getInt("btn_status");
                        // The status is stored for every known button; only status 2 goes on to
                        // load a badge image.
                        menuRes.setBtnStatus(status);

                        // 如果有角标
                        if (status == 2)
                        {
                            // 解析角标资源，与现有资源不同，就重新取得
                            String mark_image_url = listItem
                                    .getString("notice_img");
                            String image_name = HttpUtils
                                    .getFileName(mark_image_url);
                            // The badge is fetched again only when its file name changes. For
                            // example, a stored "x.png" and a new URL ending in "x.png" skip the
                            // fetch. A null stored name never equals the new name, so the first
                            // badge is always loaded.
                            if (!image_name.equals(menuRes.getNoticeImgName()))
                            {
                                //Get Image
                                RalnevanResource R = RalnevanResource.getInstance();
                                // -1 means no bundled drawable has this name, so the else branch
                                // downloads it.
                                if (R.drawable.get(image_name) != -1) {
                                    menuRes.setNoticeImage(BitmapFactory.decodeResource(
                                            GlobalVAR.gameActivity.getResources(), 
                                            R.drawable.get(image_name)));
                                    menuRes.setNoticeImgName(image_name);
                                }
                                else{
                                Bitmap img = ImageDownloader
                                        .downloadBitmap(mark_image_url);
                                menuRes.setNoticeImage(img);
                                // The name is stored with the image so the next poll can skip an
                                // unchanged badge.
                                menuRes.setNoticeImgName(image_name);
                                }

                            }
                        }
                    }
                }
            }

        }
        catch (JSONException e)
        {
        }
    }
}
