/*
 * Fetches the menu button list from the server with a GET request built from the five constructor
 * parameters, then parses the JSON reply. The share settings always go into SharedUtil statics.
 * When "updated" is 1, it rebuilds DynamicMenuBarController.menuList, tells the menu handler, and
 * starts NotifyHandler's message fetch and share popup. Otherwise, or on any exception, the menu
 * list is released.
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

/**
 * Task handler to load menu information 
 *
 */
public class GetMenuListTask implements Runnable
{
	/**
	 * The URL of the server which handles requests for load menu information.
	 */
	private final static String MENU_SERVER_PATH = GlobalVAR.API_SERVER
	+ "/_api_get_button_list?" ;
		
	/**
	 * Request parameters for get menu items.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	
	@Override
	public void run()
	{
		try
		{
			String result = HttpUtils.sendDataToServerByGet(MENU_SERVER_PATH, params);

			
			//JSON解析result	
			JSONObject obj = new JSONObject(result);
			// These are stored before the "updated" check, so they change even when the menu does
			// not; a missing key yields "".
			SharedUtil.ShareJSONStr = obj.optString("share_channel",  "");
			SharedUtil.SharePopUpURL = obj.optString("invite_pop_url",  "");
			// A missing or non-integer "updated" throws, and the catch releases the menu list.
			if (obj != null && obj.getInt("updated") == 1)
			{
				JSONArray objList = obj.getJSONArray("button_list");
				// A LinkedHashMap keeps the server's button order; a repeated id replaces the
				// earlier value but keeps its first position.
				DynamicMenuBarController.menuList = new LinkedHashMap<String, MenuResource>();
				
				RalnevanResource R = RalnevanResource.getInstance();

				for (int i = 0; i < objList.length(); i++) {
					JSONObject listItem = objList.getJSONObject(i);
					MenuResource menuItem = new MenuResource();
					
					menuItem.setId(listItem.getString("id"));
					menuItem.setUrl(listItem.getString("link_url"));
					menuItem.setOpenType(listItem.getInt("open_type"));
					menuItem.setBtnStatus(listItem.getInt("btn_status"));
					
					// A result of -1 means there is no bundled drawable with that file name, so
					// the image is downloaded instead.
					if(R.drawable.get(HttpUtils.getFileName(listItem.getString("image_url"))) != -1)
						menuItem.setNormalImage(BitmapFactory.decodeResource(GlobalVAR.gameActivity.getResources(),
								R.drawable.get(HttpUtils.getFileName(listItem.getString("image_url")))));
					else
						menuItem.setNormalImage(ImageDownloader.downloadBitmap(listItem.getString("image_url")));
					DynamicMenuBarController.menuList.put(menuItem.getId(), menuItem);
				}
				
				// The reference or its handler may be null, in which case no redraw message is
				// sent.
				if(DynamicMenuBarController.handlerRef != null){
					Handler handler = DynamicMenuBarController.handlerRef.get();
					if(handler != null)
						handler.sendEmptyMessage(18);
				}
				
				// These run only after the new menu list is complete.
				NotifyHandler.getInstance().startGetMessage();
				NotifyHandler.getInstance().popUpShareDialog();
				
			}
			else
			{
				DynamicMenuBarController.releaseMenuList();
			}

		}
		catch (Exception e)
		{
			// An exception occurred while fetching information over the network (or parsing it). Release any resources
			// we may have allocated prior to running into the exception.
			DynamicMenuBarController.releaseMenuList();
		}
	}
	
	public GetMenuListTask(String userId, String appId, String devId, String version, String affcode)
	{
		// Add request parameters for get menu items.
		params.put("user_id", userId);
		params.put("app_id", appId);
		params.put("dev_id", devId);
		params.put("version", version);
		params.put("aff_code", affcode);

	}
}
