/*
 * Fetches the dynamic menu-bar configuration from the poll server with a synchronous GET that
 * carries the WebView cookies. It writes the JSON reply into shared static state: announcement
 * settings, share channel, share pop-up URL and, when the server marks the list updated, a freshly
 * built menu map. After a rebuild it notifies the menu UI handler and asks NotifyHandler to start
 * message polling and show the share pop-up. Any failure releases the menu list instead.
 */
package com.ralnevan.android.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.webkit.CookieManager;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.dynamicmenubar.MenuResource;
import com.ralnevan.android.cn.widget.SharedUtil;
import com.ralnevan.android.utils.FileParse;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * get menu from the server
 */
public class GetMenuListTask implements Runnable {
	private static String TAG = "GetMenuListTask";
	private static final String MENU_SERVER_PATH = "/_api_get_button_list?";
	/**
	 * The constructor fills these query parameters, and because this is a HashMap their order in
	 * the URL is not fixed.
	 */
	private Map<String , String> params =new HashMap<String, String> ();


	@Override
	public void run() {
		String result ="";
			try {
				String paramStr ="";
				String url =null;
				// The host is the cookie domain with "poll." in front, and the same domain is the
				// key for the cookies read below.
				url="http://poll."+GlobalVAR.COOKIE_DOMAIN+MENU_SERVER_PATH;
				if (params != null && !params.isEmpty()) {
							for (Map.Entry<String, String> entity : params.entrySet()) {
								// Each pair is appended as "&key=value" with no URL encoding, so
								// user_id=u1 and app_id=a2 give "&user_id=u1&app_id=a2", in
								// whatever order the map yields them.
								paramStr=paramStr+"&"+entity.getKey()+"="+entity.getValue();
						}
						// substring(1) drops the leading "&", which gives
						// "...?user_id=u1&app_id=a2".
						url=url+	paramStr.substring(1);	
				}
				//http请求
				HttpConfig config = new HttpConfig(url , HttpConfig.NetMethod.SYNC , HttpConfig.HttpMethod.GET,HttpConfig.ResponseMethod.RP_STRING);
				CookieManager cookieManager = CookieManager.getInstance();
				// Cookies that the WebView stored for the cookie domain are forwarded, so the
				// server sees the same session.
				String cookieString = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
				config.addCookie(HttpConfig.CookieMethod.COOKIE_STRING, null, cookieString);//增加cookie
				result=  new HttpUtils().startSyncForString(config);
													
				MLog.d(TAG, result);
				// 解析数据并显示菜单栏，暂时默认更新菜单栏
				JSONObject obj = new JSONObject(result);
				// These three shared settings are written on every successful parse, whether or
				// not the menu changed, and optString falls back to "" when a key is absent.
				AnnouncementQueue.initParams(obj.optJSONObject("broadcast_init"));
				SharedUtil.ShareJSONStr=obj.optString("share_channel","");
				SharedUtil.SharePopUpURL=obj.optString("invite_pop_url","");
				// getInt throws when "updated" is missing or not numeric, which lands in the catch
				// and releases the menu list.
				if (obj != null && obj.getInt("updated") == 1) {
					JSONArray objList = obj.getJSONArray("button_list");
					// A LinkedHashMap keeps the buttons in server order, and a repeated id
					// replaces the earlier entry while keeping its original position.
					DynamicMenuBarController.menuList = new LinkedHashMap<String , MenuResource>();
					MenuResource menuItem = null;
					JSONObject listItem =null;
					RalnevanResource R =  RalnevanResource.getInstance();
					 String name =null;
					 int id = 0;
					 Bitmap bitmap = null;
					 InputStream inputstream = null;
					for (int i = 0; i < objList.length(); i++) {
						//解析每一项菜单项数据
						listItem = objList.getJSONObject(i);
						menuItem = new MenuResource();
						menuItem.setId(listItem.getString("id"));
						menuItem.setUrl(listItem.getString("link_url"));
						menuItem.setOpenType(listItem.getInt("open_type"));
						menuItem.setBtnStatus(listItem.getInt("btn_status"));
						name = FileParse.getInstance().getFileName(listItem.getString("image_url"));
						
						MLog.d(TAG, "get img name  is " + name);
						
						// A nonzero id means a drawable named after the image file is bundled
						// locally, so no download is needed.
						id = R.getDrawableForId(name);
						
						MLog.d(TAG, "get id is " + id);
						
						if(id != 0){ //从本地加载按钮图片
							bitmap = R.getBitmap(name);
							
							if(bitmap != null) {
								menuItem.setNormalImage(bitmap);
							}
							else {
								// The item is still added to the map, just without a normal image.
								MLog.d(TAG, "get bitmap error");
							}
						}
						else{ //从服务器下载按钮图片
							MLog.d(TAG, "load img from url ==> " + listItem.getString("image_url"));
							
							url=listItem.getString("image_url");
							config = new HttpConfig(url , HttpConfig.NetMethod.SYNC , HttpConfig.HttpMethod.GET,HttpConfig.ResponseMethod.RP_STREAM);
							// The download blocks this thread, and if the stream does not decode
							// as an image the bitmap is null and is stored as is.
							inputstream = new HttpUtils().startSyncForStream(config);
							bitmap 		= BitmapFactory.decodeStream(inputstream);
							
							menuItem.setNormalImage(bitmap);
						}
						DynamicMenuBarController.menuList.put(menuItem.getId(),menuItem );
					}
					//更新主菜单页面
					if(DynamicMenuBarController.handlerRef != null) {
						Handler handler = DynamicMenuBarController.handlerRef.get();
						if(handler != null) {
							// The menu bar's handler decides what message 18 means, and it is sent
							// only while that handler is still reachable.
							handler.sendEmptyMessage(18);
						}
					}
					//启动消息查询功能
					NotifyHandler.getInstance().startGetMessage();
					//弹出分享窗口
					NotifyHandler.getInstance().popUpShareDialog();	
				} else {
					// Any value other than updated == 1 drops the current menu list.
					DynamicMenuBarController.releaseMenuList();
				}

			} catch (Exception e) {
				// Network, JSON and decode errors all end here, so a failed fetch also releases
				// the menu list.
				DynamicMenuBarController.releaseMenuList();
			} 
	}

	
	/**
	 * 构造函数，初始化参数
	 * */
	public GetMenuListTask(final String userId , final String appId , final String devId,
			final String version , final String affcode){
		// The keys become the query names sent to the server, and a null argument is concatenated
		// into the URL as the text "null".
		params.put("user_id", userId);
		params.put("app_id", appId);
		params.put("dev_id", devId);
		params.put("version", version);
		params.put("aff_code", affcode);
	}
	
}
