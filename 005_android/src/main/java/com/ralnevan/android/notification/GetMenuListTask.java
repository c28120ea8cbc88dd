/*
 * Fetches the dynamic menu button list from the API server with a GET carrying the five values
 * given to the constructor. When the JSON reply has "updated" equal to 1, it rebuilds
 * DynamicMenuBarController.menuList from "button_list". Each button image is decoded from a
 * bundled drawable when one matches the image file name, and is downloaded otherwise. After a
 * rebuild it sends message 18 to the controller's handler if that handler is still alive, then
 * asks NotifyHandler to start message polling and show the share pop-up. Any other reply, or any
 * exception, releases the menu list instead.
 */
package com.ralnevan.android.notification;

import android.graphics.BitmapFactory;
import android.os.Handler;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.dynamicmenubar.HttpUtils;
import com.ralnevan.android.cn.dynamicmenubar.MenuResource;
import com.ralnevan.android.cn.widget.SharedUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMenuListTask implements Runnable
{
	private Map<String,String> params;
	private static final String MENU_SERVER_PATH = GlobalVAR.API_SERVER
	                                        + "/_api_get_button_list?";
	@Override
	public void run() {
		try{
			String result =  HttpUtils.sendDataToServerByGet(MENU_SERVER_PATH,params);
			JSONObject obj = new JSONObject(result );
			// Both share fields are written before the update flag is checked, so they change even
			// when "updated" is 0; a missing key throws here and goes to the catch, which releases
			// the menu.
			SharedUtil.ShareJSONStr = obj.getString("share_channel");
			SharedUtil.SharePopUpURL = obj.getString("invite_pop_url");
			if(obj != null) {
				if(obj.getInt("updated")==1)
				{
					JSONArray objList=obj.getJSONArray("button_list");
					// A fresh LinkedHashMap replaces the old map, so buttons keep the server's
					// order; two items with the same id leave one entry holding the later item, at
					// the first item's position.
					DynamicMenuBarController.menuList = new LinkedHashMap<String, MenuResource>();
					RalnevanResource R = RalnevanResource.getInstance();
					for(int i=0;i<objList.length();i++)
					{
						JSONObject listItem = objList.getJSONObject(i);
						MenuResource menuItem = new MenuResource();
						menuItem.setId(listItem.getString("id"));
						menuItem.setUrl(listItem.getString("link_url"));
						menuItem.setOpenType(listItem.getInt("open_type"));
						menuItem.setBtnStatus(listItem.getInt("btn_status"));
					
						//判断图片是否已存在，如果存在则无需调用api获取。否则会浪费网络流量。
						if(R.drawable.get(HttpUtils.getFileName(listItem.getString("image_url")))!=-1){
							// A lookup result other than -1 is used as the drawable id, so the
							// bitmap comes from the app package and no download happens.
							menuItem.setNormalImage(BitmapFactory.decodeResource(GlobalVAR.gameActivity.getResources(),
									R.drawable.get(HttpUtils.getFileName(listItem.getString("image_url")))));
						}else{
							menuItem.setNormalImage(ImageDownloader.downloadBitmap(listItem.getString("image_url")));
						}
						DynamicMenuBarController.menuList.put(menuItem.getId(), menuItem);
					}

					// The controller's handler is held through a reference that can be cleared, so
					// both the holder and its content are checked before sending.
					if(DynamicMenuBarController.handlerRef != null){
						Handler handler = DynamicMenuBarController.handlerRef.get();
						if(handler != null){
							handler.sendEmptyMessage(18);
						}
					}
					

					// Polling and the share pop-up start only after a successful rebuild, so the
					// message task finds menuList filled.
					NotifyHandler.getInstance().startGetMessage();
					NotifyHandler.getInstance().popUpShareDialog();
				}
				else
				{
					//不更新标识，需释放menuList
					DynamicMenuBarController.releaseMenuList();
				}
							
							
			}else{
		  	  DynamicMenuBarController.releaseMenuList();
			}
		}catch(Exception e){
			DynamicMenuBarController.releaseMenuList();
		}
	}

	/**
	 * The values go into a HashMap, so their order in the query string is not fixed.
	 */
	public GetMenuListTask(String user_id, String app_id, String dev_id,
			String version, String aff_code) {
		params = new HashMap<String, String>();
		params.put("user_id", user_id);
		params.put("app_id", app_id);
		params.put("dev_id", dev_id);
		params.put("version", version);
		params.put("aff_code", aff_code);
	}
	
}
