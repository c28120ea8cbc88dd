/*
 * Routes the URLs a portal web page navigates to: command URLs are matched by prefix in
 * handleNgcoreCommand and turned into intents, native calls, dialogs, downloads, notifications,
 * purchases or shares, while other URLs go to CNWebViewClient's own handling. Command parameters
 * arrive as Bundles that UrlUtils parses from the command URL. Results go back to the page as
 * javascript: URLs, or to native code as JSON strings carrying an ordinal of
 * JNIProxy.NativeFunctions. The hosting activity lives in mActivity; several handlers finish it
 * and onDestroy clears it, while GlobalVAR supplies the game activity, region, game id and server
 * values shared by many branches.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.sydelix.account.model.Sso;
import com.sydelix.account.utils.Utility;
import com.sydelix.alliance.RalnevanAlliance;
import com.sydelix.androidpn.client.NotifacationQueue;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.downloadmanager.AppManager;
import com.ralnevan.android.cn.downloadmanager.DmDataOperator;
import com.ralnevan.android.cn.downloadmanager.DmService;
import com.ralnevan.android.cn.downloadmanager.DownloadInfo;
import com.ralnevan.android.cn.shortcut.ShortCutUtils;
import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.cn.widget.SharedUtil;
import com.ralnevan.android.iab.Billing;
import com.ralnevan.android.iab.v3.IABV3Helper;
import com.ralnevan.android.iab.v3.IabException;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.cn.LBS;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CNCommunityWebViewClient extends CNWebViewClient
{
    /**
     * Tag used for every MLog call in this class.
     */
    private static final String TAG = "CNPortalWebViewClient";
    /**
     * The activity hosting the web view. It starts intents, owns the dialogs and is finished by
     * several commands. onDestroy sets it to null.
     */
    private Activity mActivity;
    
    /**
     * The web view goes to CNWebViewClient, whose constructor may throw SDKException. The activity
     * is kept for the command handlers.
     */
    public CNCommunityWebViewClient(WebView webview, Activity activity)
            throws SDKException
    {
        super(webview);
        mActivity = activity;
    }

    /**
     * A URL that starts with "file:" is consumed here by returning true, so the web view does not
     * load it. Every other URL goes to the superclass.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if(url.contains("file:") && url.indexOf("file:") == 0){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			String url_download = url.substring(url.indexOf("file://")
					+ "file://".length());
			MLog.d(TAG, "Download URL ==> " + url);
			Uri content_uri_browsers = Uri.parse(url_download);
			intent.setData(content_uri_browsers);
			return true;
        }
        return super.shouldOverrideUrlLoading(view,url);
    }

    /**
     * Finishes the hosting activity first, whether or not a user is logged in. The game activity
     * is started only when Platform reports a non-empty user id.
     */
    public void startGameInPortal()
    {
        MLog.d(TAG, "startGame() start");
        // Close the hosting activity
        mActivity.finish();

        String user_id = Platform.getInstance().getUserId();
        if ((user_id == null) || (user_id.length() == 0))
        {
            MLog.w(TAG, "startGame() invalid user_id");
            return;
        }

        // Launches from GlobalVAR.gameActivity rather than mActivity, which was just finished
        // above.
        Intent intent = new Intent(GlobalVAR.gameActivity, GlobalVAR.gameActivityClass);
        GlobalVAR.gameActivity.startActivity(intent);
        MLog.d(TAG, "startGame() done");
    }
    

    /**
     * Returns false for null, for the empty string and for the literal text "null", the way an
     * absent value can appear after URL parsing. For example "null" gives false and "0" gives
     * true.
     */
    public static boolean checkStr(String str) {
		if (str == null || str.equals("") || str.equals("null"))
			return false;
		else
			return true;
	}
    
    /*
     * Handles ng commands: opening new views, starting the game or other apps.
     */
    protected void handleNgcoreCommand(String url,Bundle intentBundle) throws SDKException {
        // Only the first branch whose prefix matches runs, and a URL matching no prefix does
        // nothing here. When two command prefixes start the same way, the longer one must be
        // tested first, or the shorter branch would take its URLs.
        MLog.d(TAG,"url="+url);
        // Decodes the "url" parameter and hands it to ACTION_VIEW through mActivity, so the system
        // picks the handler. A null or empty value ends the method.
        if(  url.startsWith(NgCommands.NGCOMMAND_OUT_BROWSER) ) {
            Bundle urlBundle  = UrlUtils.parseUrl(url);
            MLog.d(TAG,"urlBundle="+urlBundle);
            if( urlBundle.containsKey("url") ) {
                String out_browser_url = urlBundle.getString("url");
                if(out_browser_url == null || out_browser_url.equals(""))
            		return;
                    out_browser_url = URLDecoder.decode(out_browser_url);

                    Uri uri = Uri.parse(out_browser_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mActivity.startActivity(intent);
            }
        }else if( url.startsWith(NgCommands.NGCOMMAND_OUT) ) {
        	Bundle urlBundle  = UrlUtils.parseUrl(url);
            MLog.d(TAG,"urlBundle="+urlBundle);
            if( urlBundle.containsKey("url") ) {
                String out_browser_url = urlBundle.getString("url");
                if(out_browser_url == null || out_browser_url.equals("")){
                	return;
                }
                
                out_browser_url = URLDecoder.decode(out_browser_url);
            	// Intent-style links are handled by RalnevanAlliance
            	if (out_browser_url.contains("#Intent")) {
            		// Links containing "#Intent" are handed over whole, with the user agent and
            		// cookie domain, and none of the scheme or package logic below runs.
            		RalnevanAlliance.getInstance().execute(mActivity, out_browser_url, GlobalVAR.userAgent, GlobalVAR.COOKIE_DOMAIN);
            		return;
            	}
            	
            	Uri uri = Uri.parse(out_browser_url);
            	MLog.d(TAG,"uri="+uri );
            	Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                // The region selects the scheme family. A scheme of "ralnevan-cn-" or
                // "ralnevan-tw-" followed by the game id (e.g. "ralnevan-cn-12" for game 12)
                // closes the portal and starts this game. A bare "ralnevan-cn" or "ralnevan-tw"
                // link is rebuilt with this game's package name appended.
                if (GlobalVAR.REGION == Ralnevan.Region.CN){
                    if( intent.getScheme().equals("ralnevan-cn-"+GlobalVAR.gameId) ) {
                        startGameInPortal();
                        return;
                    }
                    else if( intent.getScheme().equals("ralnevan-cn") ) {
                    	uri = Uri.parse(out_browser_url+"&packageName=" + GlobalVAR.gameActivity.getComponentName().getPackageName());
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                    }
                }
                else{
                    if( intent.getScheme().equals("ralnevan-tw-"+GlobalVAR.gameId) ) {
                        startGameInPortal();
                        return;
                    }
                    else if( intent.getScheme().equals("ralnevan-tw") ) {
                    	uri = Uri.parse(out_browser_url+"&packageName=" + GlobalVAR.gameActivity.getComponentName().getPackageName());
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                    }
                }
                
                MLog.d(TAG, "handleNgcoreCommand out uri=" +uri);
                MLog.d(TAG, "handleNgcoreCommand out intent="+intent);
                
        		PackageManager pm = GlobalVAR.gameActivity.getPackageManager();

        		// Lists every installed activity that can take this VIEW intent. Their package
        		// names are the set that the "packages" preferences are checked against.
        		List<ResolveInfo> installAppList = pm.queryIntentActivities(intent, 0);
                MLog.d(TAG,  "installAppList"+installAppList );
                List<String> packageNameList = new ArrayList<String>();
                for(ResolveInfo ri : installAppList){
                	packageNameList.add( ri.activityInfo.packageName );
                	MLog.d(TAG, " packageNameList.add("+ ri.activityInfo.packageName );
                	
                }

                // "packages" is a colon-separated preference list, so "a.b:c.d" gives ["a.b",
                // "c.d"]. An empty value counts the same as an absent one.
                String[] packages = null;
                if( urlBundle.containsKey("packages") ) {
                    String pakagesString  = urlBundle.getString("packages");
                    if( (pakagesString != null) && (pakagesString.length() > 0) ) {
                        packages = pakagesString.split(":");
                    }else {
                        packages = null;
                    }
                }
                int canlaunch = 0;
                // Without a list, the intent starts only when at least one handler exists. With a
                // list, the first listed package that also handles the intent is pinned with
                // setPackage and started. If none matches, nothing is launched.
                if( packages == null ) {
                	if ( packageNameList.size() > 0 ){
                    	mActivity.startActivity(intent);
                    }
                }else {
                    for(int i=0; i<packages.length; i++ ) {
                    	MLog.d(TAG, "startActivity packageName="+packages[i]);
                        if ( packageNameList.contains( packages[i] ) ){
                        	MLog.d(TAG, "startActivity packageName found");
                            intent.setPackage(packages[i]);

                        	GlobalVAR.gameActivity.startActivity(intent);
                        	
                        	break;
                        }
                    }
                }
            }
        }else if( url.startsWith(NgCommands.NGCOMMAND_CAN_LAUNCH) ) {
            Bundle urlBundle  = UrlUtils.parseUrl(url);
            MLog.d(TAG,"urlBundle="+urlBundle);
            if( urlBundle.containsKey("url") ) {
                String data = urlBundle.getString("url");
                final List<ResolveInfo> mApps;
                Uri tmpUri = Uri.parse(data);
                Intent tmpIent = new Intent(Intent.ACTION_VIEW, tmpUri);
        		PackageManager pm = GlobalVAR.gameActivity.getPackageManager();
                mApps  = pm.queryIntentActivities(tmpIent, 0);
                MLog.d(TAG, "installAppList"+mApps );

                List<String> packageNameList = new ArrayList<String>();
                for(ResolveInfo ri : mApps){
                	packageNameList.add( ri.activityInfo.packageName );
                	
                }
                String[] packages = null;
                if( urlBundle.containsKey("packages") ) {
                    String pakagesString  = urlBundle.getString("packages");
                    if( (pakagesString != null) && (pakagesString.length() > 0) ) {
                        packages = pakagesString.split(":");
                    }else {
                        packages = null;
                    }
                }
                // With a list, canlaunch is the 1-based position of the first installed match,
                // e.g. "a:b:c" with only b installed gives 2, and 0 means none. Without a list it
                // is 1 when any handler exists.
                int canlaunch = 0;
                if( packages != null ) {
                    for(int i=0; i<packages.length; i++ ) {
                        MLog.d(TAG,"packageName="+packages[i] );
                        if( packageNameList.contains( packages[i] ) ){
                            canlaunch = i+1;//java js offset is 1.
                            break;
                        }
                    }
                }else if(mApps.size() > 0 ){
                    canlaunch = 1;
                }              
                // Calls the superclass loadUrl directly, so this class's override does not set SDK
                // cookies for this javascript: call.
                super.loadUrl("javascript:can_launch("+canlaunch+");");

            }else if( urlBundle.containsKey("action") ) {
                int canlaunch = 0;
                String action = urlBundle.getString("action");
                Intent intent = new Intent(action);
                // CATEGORY_DEFAULT is added so the lookup matches how startActivity treats
                // implicit intents. A non-null result reports 1.
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                ResolveInfo ri = GlobalVAR.gameActivity.getPackageManager().resolveActivity(intent, 0);
                if(ri!=null){
                    canlaunch = 1;
                }
                
                super.loadUrl("javascript:can_launch("+canlaunch+");");
            }
        }else if(url.startsWith(NgCommands.NGCOMMAND_GAME_LAUNCH) ) {
            Bundle urlBundle  = UrlUtils.parseUrl(url);
            if( urlBundle.containsKey("action") ) {
                String action = urlBundle.getString("action");
                Intent intent = new Intent(action);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try{
                    GlobalVAR.gameActivity.startActivity(intent);
                }catch(ActivityNotFoundException e){

                }

            } 
        }else if(  url.startsWith(NgCommands.NGCOMMAND_USERS_PICKED) ) {
            // The URL path without its leading slash becomes the command name, e.g. "/pick" gives
            // "pick". The fragment becomes the parameter map.
            Uri uri = Uri.parse(url);
            String ngCommand = uri.getPath();
            if (ngCommand.indexOf("/") == 0) {
                ngCommand = ngCommand.substring(1, ngCommand.length());
            }
            
            HashMap<String,String> paramsMap = parseFragment(uri.getEncodedFragment());
            // The command must reach native code before handleUsersPickedResponse finishes the
            // activity.
            handleOnNgCommand(ngCommand, paramsMap);
            handleUsersPickedResponse(url);
        }else if( url.startsWith(NgCommands.NGCOMMAND_OPEN_WITH_NEW_VIEW) ) {
			// Loads the fragment's "url" into this same web view through the overridden loadUrl,
			// so SDK cookies are set first. A missing value is ignored.
			Uri uri = Uri.parse(url);
            HashMap<String, String> hashmap = parseFragment(uri.getEncodedFragment());
            String urlParam = hashmap.get("url");
            if (urlParam != null)
            	loadUrl(urlParam);
		}else if (url.startsWith(NgCommands.NGCOMMAND_SWITCHACCOUT)) {
			// Acts only when "switch_complete" is present. The SSO token is stored only if
			// checkStr accepts it, but the SDK cookie is erased either way.
			Bundle urlBundle = UrlUtils.parseUrl(url);
			if (urlBundle.containsKey("switch_complete")) {
				String user_id = urlBundle.getString("user_id");
				String token = urlBundle.getString("token");
				String username = urlBundle.getString("nickname");
				if (checkStr(token))
					Utility.writeToken(new Sso(token, user_id, username));
				CNLoginController.eraseSdkCookie();
				// Built on Ralnevan.getCurrentActivity rather than mActivity. Its OK button
				// finishes the portal before Platform switches the account.
				AlertDialog dialog = new AlertDialog.Builder(Ralnevan.getCurrentActivity())
				.setTitle(RalnevanResource.getInstance().getString("mbga_CNPortalWebViewClient_switchAccount_Dialogtitle"))
				.setMessage(RalnevanResource.getInstance().getString("mbga_CNPortalWebViewClient_switchAccount"))
				.setPositiveButton(RalnevanResource.getInstance().getString("mbga_CNPortalWebViewClient_switchAccount_OK"), new DialogInterface.OnClickListener(){ 
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                	 mActivity.finish();
	                	 Platform.getInstance().onSwitchAccount();
	                 }})
				.show();
	
				// Makes the dialog non-cancelable, so back or an outside touch cannot close it;
				// the user has to press OK.
				dialog.setCancelable(false);
			}
		} else if (url
                .startsWith(NgCommands.NGCOMMAND_PLACES_SETTINGS_CALLBACK)) {
            // Reruns the LBS update, then handleLBSPageConfirmedResponse finishes the portal.
            MLog.d(TAG, "Recall Update LBS");
            LBS.recallUpdateLBS();
            handleLBSPageConfirmedResponse(url);
        } else if (url.startsWith(NgCommands.NGCOMMAND_LAUNCH_ALIYUNPAY)) {
			// Starts the activity for the "action" parameter, with the optional "url" parameter as
			// an extra named "url". A missing handler is only printed.
			Bundle urlBundle = UrlUtils.parseUrl(url);
			// 获取ngcommand的action组件
			if (urlBundle.containsKey("action")) {
				String action = urlBundle.getString("action");
				
				MLog.i("Tag", "@!action:com.aliyun.intent.CLOUDAPP_LAUNCH");
				MLog.i("Tag", "@!action:" + action);
				// 生成启动intent
				Intent intent = new Intent(action);
				// 获取ngcommand的url组件
				String yunUrl = urlBundle.getString("url");
				
				if (yunUrl != null && !yunUrl.equals("")) {
					MLog.i("Tag", "@!url:10.249.195.165/queqiao/manifest/id/60558");
					MLog.i("Tag", "@!url:" + yunUrl);
					intent.putExtra("url", yunUrl);
				}
				// 启动intent
				try {
					mActivity.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
			}
		} else if (url.startsWith(NgCommands.NGCOMMAND_IAB_PURCHASE)) {
			// The purchase details are read from the URL fragment in handleInAppBillingResponse.
			handleInAppBillingResponse(url);
        } else if (url.startsWith(NgCommands.NGCOMMAND_DATA_UPLOADER)) {
            // Only type "1" with a RalnevanActivity host does anything. The whole bundle is passed
            // to the static selectPic.
            Bundle urlBundle = UrlUtils.parseUrl(url);
            if (urlBundle.containsKey("type")) {
                String type = urlBundle.getString("type");
                if ("1".equals(type) && mActivity instanceof RalnevanActivity) {
                	RalnevanActivity.selectPic(urlBundle);
                }
            }
            
        } else if (url.startsWith(NgCommands.NGCOMMAND_DOWNLOAD_MANAGER)) {
			// Reuses the stored DownloadInfo for the same download URL, or creates one with status
			// 0. A stored record with status 8 whose app and version are installed is moved to
			// status 11. A missing or non-numeric "appId" makes Integer.parseInt throw
			// NumberFormatException out of this method.
			Bundle urlBundle = UrlUtils.parseUrl(url);
			MLog.i(TAG, "Download Manager  bundle: " + urlBundle);
			if (urlBundle.containsKey("url")) {
				int appId = Integer.parseInt(urlBundle.getString("appId"));
				String appName = urlBundle.getString("appName");
				String iconUrl = urlBundle.getString("iconUrl");
				String downloadUrl = urlBundle.getString("url");
				DownloadInfo di = DmDataOperator.getInstance(mActivity)
						.getDownloadInfo(downloadUrl);
				if (di == null) {
					di = new DownloadInfo(appId, appName, iconUrl, downloadUrl,
							0);
				} else if (8 == di.getStatus()
						&& AppManager.getInstance(mActivity).isAppInstalled(
								di.getPackageName(), di.getVersionCode())) {
					di.setStatus(11);
				}
				// On a mobile connection, confirmDownload may ask the user first. Otherwise the
				// service starts right away with mobile status 0.
				if (DmService.isMobileConnected(mActivity)) {
					confirmDownload(di);
				} else {
					webStartDmService(di, 0);
				}
			}
		} else if (url.startsWith(NgCommands.NGCOMMAND_ADD_SHORTCUT)) {
			new ShortCutUtils(mActivity).createShortCut();
		} else if (url.startsWith(NgCommands.NGCOMMAND_PUSH_TOAST)) {
			Bundle urlBundle = UrlUtils.parseUrl(url);
			// Builds a notification from "text" and an optional "_mUrl" extra. It is queued before
			// scheduleView so the scheduled view can find it.
			RemoteNotificationPayload payload = new RemoteNotificationPayload();
			if (urlBundle.containsKey("text")) {
				String message = urlBundle.getString("text");
				payload.setMessage(message);
			}
			if (urlBundle.containsKey("_mUrl")){
				Map<String,String> extras = new HashMap<String,String>();
				extras.put("_mUrl", urlBundle.getString("_mUrl"));			
				payload.setExtras(extras);
			}
			NotifacationQueue.getInstance().offer(payload);
			NotifacationQueue.getInstance().scheduleView();
		} else if (url
				.startsWith(NgCommands.NGCOMMAND_INVITE_CHANNEL)) {
			// Builds the share-analysis URL from the API server, SharedUtil.SHARE_ANALYSE_URL and
			// device, game, affiliate and user ids, appended without encoding. String.valueOf
			// turns a null server into "null".
			String analyseUrl = new StringBuilder(String.valueOf(GlobalVAR.API_SERVER))
					.append(SharedUtil.SHARE_ANALYSE_URL).append("device_id=")
					.append(Platform.getInstance().getDeviceId())
					.append("&game_id=")
					.append(Platform.getInstance().getAppId())
					.append("&aff_code=")
					.append(GlobalVAR.affcode)
					.append("&user_id=")
					.append(Platform.getInstance().getUserId()).toString();
			SharedUtil.getInstance().share(SharedUtil.ShareJSONStr,analyseUrl);
        }

    }

	private void confirmDownload(DownloadInfo di) {
		// Only status 0 asks for confirmation. Any other status starts the service with mobile
		// status 0.
		if (0 == di.getStatus()) {
			confirmMobileDownloadDialog(di);
		} else {
			webStartDmService(di, 0);
		}
	}
	
	
	// Confirm download if using mobile (GSM, 3G or EDGE etc).
	private void confirmMobileDownloadDialog(final DownloadInfo di) {
		// Yes starts the service with mobile status 1 and Cancel with -1. No cancel listener is
		// set, so closing the dialog any other way starts nothing.
		AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
		dialog.setMessage(RalnevanResource.getInstance().getString("mbga_DmService_network_mobile_download"));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				webStartDmService(di, 1);
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					webStartDmService(di, -1);
				}
			});
		dialog.show();
	}
	
	private void webStartDmService(final DownloadInfo di, int mobileStatus) {
		// Uses the context DmService provides, then broadcasts the URL so listeners know this
		// download was requested.
		Context context = DmService.getServiceContext(mActivity);
		DmService.startDmService(context, di, mobileStatus);
		checkRalnevanDownloadSign(mActivity, di.getUrl());
	}
	
	private void checkRalnevanDownloadSign(Context context, String url) {
		// Any receiver registered for this action gets the download URL as the "url" extra.
		Intent intent = new Intent(
				"com.ralnevan.android.RalnevanActivity_download_sign");
		intent.putExtra("url", url);
		context.sendBroadcast(intent);
	}
    
    /**
     * Sends JSON such as {"method":N,"command":"pick","params":{"a":"1"}} to native code, where N
     * is the enum's ordinal. Reordering NativeFunctions changes N for the native side. Errors are
     * logged and dropped.
     */
    void handleOnNgCommand(String ngCommand, HashMap<String,String> ngParams){
        try {
            JSONObject map = new JSONObject();
            map.put("method", JNIProxy.NativeFunctions.CN_PORTAL_ON_NG_COMMAND.ordinal());
            JSONObject param = new JSONObject();
            Iterator<Map.Entry<String,String>> ite = ngParams.entrySet().iterator();
            while(ite.hasNext()){
                Map.Entry<String,String> entry = ite.next();
                param.put(entry.getKey(), entry.getValue());
            }
            map.put("command", ngCommand );
            map.put("params", param );
            JNIProxy.callNative(map.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Only the code and description are forwarded; failingUrl is not passed on.
     */
    public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
    	com.ralnevan.android.Error error = new com.ralnevan.android.Error();
        error.setCode(errorCode);
        error.setDescription(description);
        onError(error);
    }
    
    /**
     * Reports the error to native code under WEBVIEW_DIALOG_ON_ERROR. Any serialization or
     * native-call exception is swallowed.
     */
    public void onError(com.ralnevan.android.Error error)
    {
        try
        {
            JSONObject out = new JSONObject();
            out.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_ERROR.ordinal());
            out.put("error", error.toJson());
            JNIProxy.callNative(out.toString());
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Sets SDK cookies before every load through this method. If that fails, the trace is printed
     * and the URL still loads.
     */
    public void loadUrl(String url){
    	try {
			LoginController.getInstance().setSDKCookies();
		} catch (SDKException e) {
			e.printStackTrace();
		}
    	
    	super.loadUrl(url); 
    }
    
    /**
     * These response hooks are empty, so this client does nothing for those responses.
     */
    protected void handleSessionResponse(String url) throws SDKException {
    }
    protected void handleTokenUpdateResponse(String url) throws SDKException {

    }
    
    protected void handleSsoLoginResponse(String url) throws SDKException {

    }
    protected void handleLoginCancelResponse(String url) throws SDKException {

    }
    
    protected void handleOutgoingResponse(String url) throws SDKException {
       
    }
    
    protected void handleLaunchingResponse(String url) throws SDKException {
        
    }
    
    
    /**
     * Reads the purchase from the fragment and stops if product_id or unit_price is empty. The V3
     * helper is used only when the com.android.vending package passes the version check and
     * order_id is non-empty and not "1". Otherwise the older Billing flow runs. Both pass "4" as
     * the second argument.
     */
    protected void handleInAppBillingResponse(String url) throws SDKException {
        MLog.d(TAG, "CNPortalWebViewClient::handleInAppBillingResponse");
        Bundle urlBundle = UrlUtils.parseFragment(url);
        MLog.d(TAG, "urlBundle=" + urlBundle);
        
        String order_id = urlBundle.getString("order_id");
        String product_id = urlBundle.getString("product_id");
        urlBundle.getString("type");
        String unit_price = urlBundle.getString("unit_price");
        boolean isClientSupportV3 = false;
        if (TextUtils.isEmpty(product_id) || TextUtils.isEmpty(unit_price)) {
            return;
        }
        
        Intent marketIntent = new Intent();
        marketIntent.setAction(Intent.ACTION_VIEW);
        // The search URI only serves to list which installed packages handle market: links.
        marketIntent.setData(Uri.parse("market://search?q=foo"));
        Context context = mActivity;
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(marketIntent, 0);
        for(ResolveInfo resolveInfo : list) {
            if (resolveInfo.activityInfo.packageName.equals("com.android.vending")) {
                PackageInfo info;
                try {
                    info = mActivity.getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, 0);
                    String version_code = info.versionName;
                    // isClientSupportV3 is set when Utils.compareKey returns 0 or -1 against
                    // "3.9.16". A missing package info leaves it false.
                    int ret = Utils.compareKey(version_code, "3.9.16");
                    if (ret == 0 || ret == -1) {
                        isClientSupportV3 = true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if (isClientSupportV3 && !TextUtils.isEmpty(order_id) && !order_id.equals("1")) {
            try {
                IABV3Helper.getInstance().purchaseItem(order_id, product_id, "4", unit_price, new IABV3Helper.OnPurchaseComplete() {
                    
                    @Override
                    public void onSuccess(int statusCode, String msg) {
                        // Success loads the region's payment success page. A region that is
                        // neither CN nor TW loads nothing.
                        if (GlobalVAR.REGION == Ralnevan.Region.CN) {
                            loadUrl("http://pay.cn-portal.example:9005/pay/successMsg.do");
                        } else if (GlobalVAR.REGION == Ralnevan.Region.TW) {
                            loadUrl("http://pay.tw-portal.example:9005/pay/successMsg.do");
                        }
                    }
                    
                    @Override
                    public void onAlreadyProcessed(int statusCode, String statusMsg) {
                        MLog.e(TAG, "already processed");
                        
                    }
                    
                    @Override
                    public void onError(int statusCode, String statusMsg) {
                        MLog.e(TAG, "on error");
                    }
                    
                    @Override
                    public void onCancel(int statusCode, String statusMsg) {
                        MLog.e(TAG, "on cancel");
                    }
                    
                    @Override
                    public void onRedirect(int statusCode, String url) {
                        MLog.w(TAG, "on redirect");
                        // Appends the status with "?" or "&" depending on the URL, so "pay/r?a=1"
                        // with status 7 becomes "pay/r?a=1&statusCode=7".
                        loadUrl(url + (url.contains("?") ? "&" : "?" ) + "statusCode=" + statusCode);
                    }
                });
            } catch (IabException e) {
                e.printStackTrace();
            }
        } else {
            Billing.getInstance().purchaseItem(urlBundle.getString("product_id"), "4",urlBundle.getString("unit_price"),
        		new Service.OnDialogComplete() {
					
					@Override
					public void onDismiss() {
						// Runs when the billing dialog closes. The success page loads only if
						// Billing flagged the purchase as successful.
						if (Billing.getInstance().isPruchaseSuccess) {
	                        if (GlobalVAR.REGION == Ralnevan.Region.CN) {
	                            loadUrl("http://pay.cn-portal.example:9005/pay/successMsg.do");
	                        } else if (GlobalVAR.REGION == Ralnevan.Region.TW) {
	                            loadUrl("http://pay.tw-portal.example:9005/pay/successMsg.do");
	                        }
	                    }
					}
				});
        }
        
        
        
    }
    
    protected void handleUsersPickedResponse(String url) throws SDKException {
        MLog.d(TAG, "CNPortalWebViewClient::handleUsersPickedResponse");
        // The bundle is parsed only for logging. The handler's effect is to finish the portal
        // activity if one is still held.
        Bundle urlBundle = UrlUtils.parseUrl(url);
        MLog.v(TAG, "urlBundle=" + urlBundle);
        if( mActivity != null ) {
            mActivity.finish();
        }
    }
    
    protected void handleLBSPageConfirmedResponse(String url)
            throws SDKException {
        MLog.d(TAG, "CNPortalWebViewClient::handlePageComfirmedResponse");
        // Logs the parsed bundle, then finishes the portal so the user returns after confirming
        // the LBS settings.
        Bundle urlBundle = UrlUtils.parseUrl(url);
        MLog.v(TAG, "urlBundle=" + urlBundle);
        if (mActivity != null) {
            mActivity.finish();
        }
    }
    
    @Override
    public void onDestroy() {
        // Drops the activity reference after the superclass cleanup, so the client no longer holds
        // the activity.
        super.onDestroy();
        mActivity = null;
    }
    
}
