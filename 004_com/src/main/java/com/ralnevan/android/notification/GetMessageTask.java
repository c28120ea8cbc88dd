/*
 * One poll cycle for the dynamic menu bar. run posts the app, user and affiliate identifiers, with
 * the WebView cookie, to the poll endpoint under the cookie domain, then parses the JSON reply,
 * refreshes the message button and asks NotifyHandler for the next cycle. ParseData updates
 * entries in the shared static menuList, starts the freeze screen, and queues broadcast
 * announcements. A failed request returns an empty string, which JSONObject rejects, so ParseData
 * changes nothing but run still refreshes the button and reschedules.
 */
package com.ralnevan.android.notification;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.CookieManager;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.dynamicmenubar.MenuResource;
import com.ralnevan.android.cn.userfreeze.UserFreezeActivity;
import com.ralnevan.android.utils.FileParse;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.io.InputStream;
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

/**
 * get menu information
 * */
public class GetMessageTask implements Runnable {
	private static final String TAG = "MsgGroupHelper";
	// 更新按钮的信息，带上cookie
	public static final String MENUBAR_UPDATE_BTN_INFO = "/_update_btn_info";
	
	@SuppressLint("NewApi")
	@Override
	public void run() {
		String url =null;
		String str="";
		url="https://poll."+GlobalVAR.COOKIE_DOMAIN+MENUBAR_UPDATE_BTN_INFO;
		str = getMsgGroup(url);
		MLog.d(TAG, "doInBackground:" + str);
		ParseData(str);
		DynamicMenuBarController.setMsgButton();
		//一次结束后，启动循环
		NotifyHandler.getInstance().loopGetMessage();
			
	}
	
	/**
	 * 发送消息
	 * 
	 * @param uri
	 *            请求地址
	 * @return 服务器端返回的字符串，出错时为空串
	 */
	public String getMsgGroup(String uri) {
		HttpParams        httpParams = new BasicHttpParams();
		// Redirects are not followed, so a 3xx reply's own body is returned and parsed as it is.
		httpParams.setBooleanParameter("http.protocol.handle-redirects", false);
        HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000); //30 second timeout
        HttpConnectionParams.setSoTimeout(httpParams, 30*1000); //30 second timeout
		// A new client is built for each call, and the finally block shuts down its connection
		// manager, so each poll releases its connections.
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpPost httppost = new HttpPost(uri);
		HttpResponse response;
		String agent = GlobalVAR.userAgent;
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			// The cookie comes from the WebView CookieManager, so the poll carries the session
			// held by the web pages. It may be null, and the log line below prints only whether it
			// is set.
			String cookie = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);

			httppost.setHeader("User-Agent", agent);
			httppost.setHeader("Cookie", cookie);
			MLog.d(TAG, "User-Agent:" + agent);
			MLog.d(TAG, "Cookie:" + (cookie != null ? "<set>" : "null"));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			MLog.d("@", "@post gameid:" + Platform.getInstance().getAppId());
			nameValuePairs.add(new BasicNameValuePair("app_id", Platform.getInstance().getAppId()));// post的参数
			nameValuePairs.add(new BasicNameValuePair("user_id", Platform.getInstance().getUserId()));// post的参	数
			// dev_id and version are fixed at "16" and "0". Five fields in all are sent
			// URL-encoded as the form body.
			nameValuePairs.add(new BasicNameValuePair("dev_id", "16"));// post的参数
			// 版本信息

			nameValuePairs.add(new BasicNameValuePair("version", "0"));// post的参数
			nameValuePairs.add(new BasicNameValuePair("aff_code", GlobalVAR.affcode));// post的参数
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpClient.execute(httppost);
			// The whole response body is read into one string, whatever the HTTP status.
			String str = EntityUtils.toString(response.getEntity());
			MLog.i(TAG, "@" + str);

			nameValuePairs.clear();
			nameValuePairs = null;
			return str;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * 解析json数据
	 * 
	 * @param str
	 *            服务器返回的json数据
	 */
	public void ParseData(String str) {
		String noticeImg;
		String name ;
		String id;
		Bitmap bitmap;
		HttpConfig config ;
		InputStream inputstream;
		
		try {
			MLog.d(TAG, "ParseData:" + str);
			JSONObject obj = new JSONObject(str);
			// The button section needs result 1 and an already built menuList. The freeze and
			// broadcast sections below still run on the same object either way.
			if (obj != null && obj.getInt("result") == 1 && DynamicMenuBarController.menuList != null) {
				
				if(obj.getInt("updated") ==1){
					// isMsgUpdate is only set here, never cleared, so it stays true across later
					// polls until other code resets it.
					DynamicMenuBarController.isMsgUpdate = true;
				}
				
				JSONArray objList = obj.getJSONArray("button_list");
				for (int i = 0; i < objList.length(); i++) {
					JSONObject listItem = objList.getJSONObject(i);
					id = listItem.getString("id");
					MenuResource menuRes = DynamicMenuBarController.menuList.get(id);

					// Buttons the server lists but menuList does not hold are skipped.
					if (menuRes == null)
						continue;
					
					// The status is stored for every known button, but images are handled only for
					// status 2.
					int _btnStatus  = listItem.getInt("btn_status");
					menuRes.setBtnStatus(_btnStatus);

					//当按钮状态为消息时,才进行图片状态的替换
					if(_btnStatus == 2) {
						noticeImg = listItem.getString("notice_img");
						name = FileParse.getInstance().getFileName(noticeImg);
						
						// The file name taken from notice_img works as a cache key. If it matches
						// the name stored on the button, the image is already set and nothing is
						// loaded.
						if(name.equals(menuRes.getNoticeImgName())) //缓存中已经有图片,则不用重新下载或加载图片
							continue;
						
						//本地加载
						RalnevanResource R =  RalnevanResource.getInstance();
						// A non-zero id means a bundled resource of that name exists, so it is
						// used instead of a download.
						if(R.getDrawableForId(name) != 0) {
							bitmap = R.getBitmap(name);
							menuRes.setNoticeImage(bitmap);
							menuRes.setNoticeImgName(name);
						}
						else{ //从服务器下载
							// A synchronous GET runs on this worker thread, and its stream is
							// decoded straight into a bitmap. The name is recorded afterwards
							// whatever the decode returns.
							config = new HttpConfig(noticeImg , HttpConfig.NetMethod.SYNC , HttpConfig.HttpMethod.GET,HttpConfig.ResponseMethod.RP_STREAM);
							inputstream = new HttpUtils().startSyncForStream(config);
							bitmap 		= BitmapFactory.decodeStream(inputstream);
							
							menuRes.setNoticeImage(bitmap);
							menuRes.setNoticeImgName(name);
						}
					}
				}
			}
			
			if(obj.has("freeze_info")) {
				JSONObject freeze_info = obj.optJSONObject("freeze_info");
				// Any freeze_status other than "0" counts as frozen, including a missing one,
				// because optString then yields "".
				GlobalVAR.userFreeze = !(freeze_info.optString("freeze_status").equals("0"));
				
				if((GlobalVAR.userFreeze == true) && 
				   (UserFreezeActivity.isLaunched == false)) {	
					String freeze_message = "";
					Intent intent = new Intent(ActivityStorage.getInstance().getCurrent(), 
		                 	                   com.ralnevan.android.cn.userfreeze.UserFreezeActivity.class);
					
					if(freeze_info.has("freeze_message")){
						freeze_message = freeze_info.optString("freeze_message");
						
						// An empty message is not attached, so the freeze screen gets no extra.
						if(!freeze_message.equals("")) {
							intent.putExtra("freeze_message", freeze_message);
						}
					}
					
					ActivityStorage.getInstance().getCurrent().startActivity(intent);
					UserFreezeActivity.isLaunched = true;
				}
			}
			
			if (obj != null) {
				// Broadcasts are processed only when the queue switch is on and the current
				// activity is not a RalnevanActivity. Otherwise the method returns without
				// queueing.
				if(AnnouncementQueue.isSwitchStatus()){
					if (ActivityStorage.getInstance().getCurrent() instanceof RalnevanActivity) {
						return;
					}
					JSONArray messageArray = obj.optJSONArray("broadcast_message");
					if (messageArray != null) {
						JSONObject content = null;
						for (int i = 0; i < messageArray.length(); i++) {
							content = messageArray.optJSONObject(i);
							String href = Uri.decode(content.optString("href", null));
							JSONArray textArray = content.optJSONArray("content");
							StringBuilder message = new StringBuilder();
							for (int k = 0; k < textArray.length(); k++) {
								JSONObject itemObj = textArray.optJSONObject(k);
								if (itemObj != null) {
									String color = itemObj.optString("color", "#FFFFFFFF");
									String text =itemObj.optString("text");
									/*process \\ue*/
									if(text.contains("\\ue")){
										text = text.substring(0,text.indexOf("\\ue")).toString();
									}
									// Each fragment is wrapped in its color as a tag. Color
									// "#FF00FF00" with text "Hi" gives
									// "<#FF00FF00>Hi</#FF00FF00>", and the color defaults to
									// "#FFFFFFFF".
									message.append("<" + color + ">");
									message.append(text);
									message.append("</" + color + ">");
								}
							}
							
							Announcement a = new Announcement();
							a.setContent(message.toString());
							a.setHref(href);
							// Every broadcast is queued first, and show is called once after the
							// loop.
							AnnouncementQueue.getInstance().offer(a);
						}
						AnnouncementQueue.getInstance().show();
						return;
					}
				}
			}
			

		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
}
