/*
 * Handles the portal WebView's custom command URLs by turning them into Android actions: opening
 * external apps or the browser, launching the game, telling page JavaScript whether an app can be
 * launched, switching accounts, starting in-app purchases and sending events and errors to native
 * code. handleNgcoreCommand tests the URL against each command prefix in turn, and the first
 * prefix that matches decides the branch. Several branches finish the hosting Activity held in
 * mActivity, which onDestroy sets to null. Messages to native code go through JNIProxy.callNative
 * as a JSON string whose "method" is the ordinal of a NativeFunctions constant. Every load made
 * through loadUrl sets the SDK cookies first.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sydelix.account.model.Sso;
import com.sydelix.account.utils.Utility;
import com.sydelix.alliance.RalnevanAlliance;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.iab.Billing;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.cn.LBS;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CNPortalWebViewClient extends CNWebViewClient {
    private static final String TAG = "CNPortalWebViewClient";

    /**
     * Hosting Activity of the portal; commands finish it or start activities from it, and
     * onDestroy clears it.
     */
    private Activity mActivity = null;

    /**
     * CNPortalWebViewClient Constructor.
     * @param webView WebView.
     * @param activity Activity.
     * @throws SDKException SDKException.
     */
    public CNPortalWebViewClient(final WebView webView, final Activity activity) throws SDKException {
        // The base constructor may throw SDKException, which is passed on unchanged to the caller.
        super(webView);
        mActivity = activity;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {        
        // Only URLs that begin with "file:" take this path; a "file:" appearing later in the URL
        // does not.
        if (url.contains("file:") && url.indexOf("file:") == 0) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            String url_download = url.substring(url.indexOf("file://") + "file://".length());
            MLog.d(TAG, "Download URL ==> " + url);
            Uri content_uri_browsers = Uri.parse(url_download);
            intent.setData(content_uri_browsers);
            // Returning true marks the URL as handled, so the WebView does not navigate to the
            // file: URL.
            return true;
        }   
        return super.shouldOverrideUrlLoading(view, url);
    }
    
    /**
     * Open Game.
     */
    public void startGameInPortal() {
        // The portal Activity is finished before the user id is checked, so with no user id the
        // portal closes and no game is started.
        MLog.d(TAG, "startGame() start");
        // Close CnPortal.
        mActivity.finish();
        // Start Game
        String userId = Platform.getInstance().getUserId();
        if (userId == null || userId.length() == 0) {
            MLog.w(TAG, "startGame() invalid user_id");
            return;
        }
        // The game is started from GlobalVAR.gameActivity rather than from mActivity, which has
        // just been finished.
        Intent mIntent = new Intent(GlobalVAR.gameActivity, GlobalVAR.gameActivityClass);
        GlobalVAR.gameActivity.startActivity(mIntent);
        MLog.d(TAG, "startGame() done");
    }
    
    /**
     * Returns true only for a non-null string that is neither empty nor the literal "null", so
     * "null" gives false and "abc" gives true; used to decide whether a switch-account token is
     * stored.
     */
    public static boolean checkStr(String str) {
        boolean Flag;
        if((str != null) && !str.equals("") && !str.equals("null")){
            Flag = true;
        } else {
            Flag = false;
        }
        return Flag;
    }
        
    @Override
    protected void handleNgcoreCommand(final String url, final Bundle intentBundle) throws SDKException {
        MLog.d(TAG, "url=" + url);
        
        // Opens the decoded "url" parameter with ACTION_VIEW from the portal Activity; when the
        // parameter is missing, nothing happens.
        if (url.startsWith(NgCommands.NGCOMMAND_OUT_BROWSER)) {
            // take apart the url
            Bundle urlBundle = UrlUtils.parseUrl(url);
            MLog.d(TAG, "urlBundle=" +  urlBundle);
            
            if (urlBundle.containsKey("url")) {
                String outUrl = urlBundle.getString("url");
                // The parameter arrives percent-encoded; the one-argument URLDecoder.decode uses
                // the platform default charset.
                outUrl = URLDecoder.decode(outUrl);
                Uri uri = Uri.parse(outUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);                
                mActivity.startActivity(intent);
            }
        }
        else if (url.startsWith(NgCommands.NGCOMMAND_OUT)) {
            // take apart the url
            Bundle urlBundle = UrlUtils.parseUrl(url);
            MLog.d(TAG, "urlBundle=" +  urlBundle);
            
            if (urlBundle.containsKey("url")) {
                String outUrl = urlBundle.getString("url");
                outUrl = URLDecoder.decode(outUrl);

                // URLs carrying "#Intent" are handed over to the alliance module
                if(outUrl.contains("#Intent")){
                    RalnevanAlliance.getInstance().execute(mActivity, outUrl, GlobalVAR.userAgent, GlobalVAR.COOKIE_DOMAIN);
                    return;
                }

                Uri uri = Uri.parse(outUrl);                
                MLog.d(TAG, "uri=" + uri);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);                
                // In the CN region the game's own scheme is "ralnevan-cn-" plus the game id and
                // the portal scheme is "ralnevan-cn"; every other region uses the "ralnevan-tw"
                // forms.
                if (GlobalVAR.REGION == Ralnevan.Region.CN) {
                    // A URL in this game's own scheme closes the portal and starts the game
                    // instead of going to another app.
                    if (intent.getScheme().equals("ralnevan-cn-" + GlobalVAR.gameId)) {
                        // start game in portal
                        startGameInPortal();
                        return;
                    }
                    else if (intent.getScheme().equals("ralnevan-cn")) {
                        // add param
                        uri = Uri.parse(outUrl + "&packageName=" + GlobalVAR.gameActivity.getComponentName().getPackageName());
                        intent = new Intent(Intent.ACTION_VIEW, uri); 
                    }
                }
                else {
                    if (intent.getScheme().equals("ralnevan-tw-" + GlobalVAR.gameId)) {
                        // start game in portal
                        startGameInPortal();
                        return;
                    }
                    else if (intent.getScheme().equals("ralnevan-tw")) {
                        // add param
                        uri = Uri.parse(outUrl + "&packageName=" + GlobalVAR.gameActivity.getComponentName().getPackageName());
                        intent = new Intent(Intent.ACTION_VIEW, uri); 
                    }
                }
                MLog.d(TAG, "handleNgcoreCommand out uri=" + uri);                
                MLog.d(TAG, "handleNgcoreCommand out intent=" + intent);             
                // Lists the installed activities that can handle the intent and collects their
                // package names for the checks below.
                List<ResolveInfo> installAppList = GlobalVAR.gameActivity.getPackageManager().queryIntentActivities(intent, 0);
                MLog.d(TAG, "installAppList" + installAppList);                
                List<String> packageNameList = new ArrayList<String>();
                for (ResolveInfo resolveInfo : installAppList) {
                    packageNameList.add(resolveInfo.activityInfo.packageName);
                    MLog.d(TAG, " packageNameList.add(" + resolveInfo.activityInfo.packageName);
                }
                
                String[] packages = null;
                if (urlBundle.containsKey("packages")) {
                    String pakagesString = urlBundle.getString("packages");
                    if (pakagesString != null && pakagesString.length() > 0) {
                        // "packages" is a colon-separated list in order of preference, so
                        // "a.b:c.d" gives ["a.b", "c.d"].
                        packages = pakagesString.split(":");
                    }
                }

                // With a package list, the first listed package that is also installed gets the
                // intent via setPackage and is started from the game Activity; when none is
                // installed nothing is launched. Without a list, any installed handler is enough
                // and the intent is started from the portal Activity.
                if (packages != null) {
                    for (int i=0;i<packages.length;i++) {
                        MLog.d(TAG, "startActivity packageName=" + packages[i]);
                        if (packageNameList.contains(packages[i])) {
                            MLog.d(TAG, "startActivity packageName found");
                            intent.setPackage(packages[i]);
                            GlobalVAR.gameActivity.startActivity(intent);
                            return;
                        }
                    }
                } else {
                    if (packageNameList.size() > 0) {                       
                        mActivity.startActivity(intent);
                        return;
                    }
                }
            }
        }
        else if (url.startsWith(NgCommands.NGCOMMAND_CAN_LAUNCH)) {
            // take apart the url
            Bundle urlBundle = UrlUtils.parseUrl(url);
            MLog.d(TAG, "urlBundle=" +  urlBundle);
            if (urlBundle.containsKey("url")) {
                int canlaunch = 0;
                // Unlike the out command, this branch uses the "url" parameter as parsed and does
                // not URL-decode it.
                String outUrl = urlBundle.getString("url");
                Uri tmpUri = Uri.parse(outUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, tmpUri); 
                List<ResolveInfo> installAppList = GlobalVAR.gameActivity.getPackageManager().queryIntentActivities(intent, 0);
                MLog.d(TAG, "installAppList" + installAppList);
                List<String> packageNameList = new ArrayList<String>();
                for (ResolveInfo resolveInfo : installAppList) {
                    packageNameList.add(resolveInfo.activityInfo.packageName);
                }
                // index + 1 of the first installed package, 0 if none
                String[] packages = null;
                if (urlBundle.containsKey("packages")) {
                    String pakagesString = urlBundle.getString("packages");
                    if (pakagesString != null && pakagesString.length() > 0) {
                        packages = pakagesString.split(":");
                    }
                }
                // With packages "x:y:z" and only "y" installed, the loop stops at index 1 and
                // reports 2; with no list, any installed handler reports 1.
                if (packages != null) {
                    for (int i=0;i<packages.length;i++) {
                        MLog.d(TAG, "packageName=" + packages[i]);
                        if (packageNameList.contains(packages[i])) {
                            canlaunch = i + 1;
                            break;
                        }
                    }
                } else {
                    if (packageNameList.size() > 0) {
                        canlaunch = 1;
                    }
                } 
                // pass result to portal content through javascript
                super.loadUrl("javascript:can_launch(" + canlaunch + ");");
                return;
            }
            // Intent
            if (urlBundle.containsKey("action")) {
                // Reached only when there is no "url" parameter, because that branch always
                // returns; reports 1 if some activity resolves the action with the DEFAULT
                // category, otherwise 0.
                int canlaunch = 0;
                String action = urlBundle.getString("action");
                Intent intent = new Intent(action);
                intent.addCategory("android.intent.category.DEFAULT");
                
                ResolveInfo ri = GlobalVAR.gameActivity.getPackageManager().resolveActivity(intent,0);
                if(ri!=null){
                    canlaunch = 1;
                }
                // pass result to portal content through javascript
                super.loadUrl("javascript:can_launch(" + canlaunch + ");");
                return;
            }
            // With neither "url" nor "action", no can_launch callback is sent to the page.
            return;
        }
        else if (url.startsWith(NgCommands.NGCOMMAND_GAME_LAUNCH)) {
            // take apart the url
            Bundle urlBundle = UrlUtils.parseUrl(url);
            // Starts an activity for the given action; ActivityNotFoundException is caught, so an
            // action with no handler does nothing.
            if (urlBundle.containsKey("action")) {
                String action = urlBundle.getString("action");
                Intent intent = new Intent(action);
                try {
                    GlobalVAR.gameActivity.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // nothing
                }
            }
        }
        else if (url.startsWith(NgCommands.NGCOMMAND_USERS_PICKED)) {
            // take apart the url
        	Uri uri = Uri.parse(url);
            // The command name is the URL path without its leading slash, so the path "/picked"
            // becomes "picked".
            String path = uri.getPath();
            String command = path;
            if (path.indexOf("/") == 0) {
                command = path.substring(1, path.length());
            }
            // The fragment's key-value pairs become the event parameters passed to native code by
            // handleOnNgCommand.
            HashMap<String,String> map = parseFragment(uri.getEncodedFragment());
            // send back event notification message
            handleOnNgCommand(command, map);
            // regular response
            handleUsersPickedResponse(url);
        }
        else if (url.startsWith(NgCommands.NGCOMMAND_OPEN_WITH_NEW_VIEW)) {
            // take apart the url
        	Uri uri = Uri.parse(url);
            // Loads the fragment's "url" value in this client's WebView through the loadUrl
            // override, so the SDK cookies are set first; with no "url" nothing happens.
            HashMap<String,String> map = parseFragment(uri.getEncodedFragment());
            String urlParam = map.get("url");
            if (urlParam != null) {
                loadUrl(urlParam);
            }
        }
        else if (url.startsWith(NgCommands.NGCOMMAND_SWITCHACCOUT)) {
            Bundle urlBundle = UrlUtils.parseUrl(url);
            // Acts only when "switch_complete" is present; the new session is stored only when
            // checkStr accepts the token, but the SDK cookie is erased either way.
            if (urlBundle.containsKey("switch_complete")) {

                String user_id = urlBundle.getString("user_id");
                String token = urlBundle.getString("token");
                String username = urlBundle.getString("nickname");
                
                if(checkStr(token)){
                    Utility.writeToken(new Sso(token, user_id, username));
                }
                CNLoginController.eraseSdkCookie();
                
                // The dialog is shown on the current foreground Activity; its texts are looked up
                // by resource key, and pressing OK finishes the portal and then notifies the
                // platform of the account switch.
                final AlertDialog dialog = new AlertDialog.Builder(Ralnevan.getCurrentActivity())
                        .setTitle(RalnevanResource.getInstance().getString("mbga_CNPortalWebViewClient_switchAccount_Dialogtitle"
                                ))
                        .setMessage(RalnevanResource.getInstance().getString("mbga_CNPortalWebViewClient_switchAccount"))
                        .setPositiveButton(RalnevanResource.getInstance().getString("mbga_CNPortalWebViewClient_switchAccount_OK"), 
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int whichButton) {    
                                        mActivity.finish();
                                        Platform.getInstance().onSwitchAccount();
                                    }
                                }).show();
                
                // swallow the back key so the dialog cannot be dismissed
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                     // Only the back key is consumed; every other key returns false and is handled
                     // as usual.
                     if (keyCode == KeyEvent.KEYCODE_BACK) {
                      return true;
                     } else {
                      return false;
                     }
                    }
                   });
            }
        }
        else if (url.startsWith(NgCommands.NGCOMMAND_PLACES_SETTINGS_CALLBACK)) {
            // Reruns the location update and then finishes the portal through
            // handleLBSPageConfirmedResponse.
            MLog.d(TAG, "Recall Update LBS");
            LBS.recallUpdateLBS();
            handleLBSPageConfirmedResponse(url);
        }
        else if (url.startsWith(NgCommands.NGCOMMAND_LAUNCH_ALIYUNPAY)) {
            // take apart the url
            Bundle urlBundle = UrlUtils.parseUrl(url);
            // Builds an intent for the given action and attaches "url" as an extra only when that
            // parameter is non-empty; a missing handler only prints the stack trace.
            if (urlBundle.containsKey("action")) {
                String action = urlBundle.getString("action");
                MLog.i("Tag", "@!action:com.aliyun.intent.CLOUDAPP_LAUNCH");
                MLog.i("Tag", "@!action:"+action);
                Intent intent = new Intent(action);
                
                String yunUrl = urlBundle.getString("url");
                
                if(yunUrl!=null&&!yunUrl.equals("")){
                    
                    MLog.i("Tag", "@!url:203.0.113.7/manifest/id/1");
                    MLog.i("Tag", "@!url:"+yunUrl);
                    
                    intent.putExtra("url", yunUrl);
                }
                try {
                    mActivity.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (url.startsWith(NgCommands.NGCOMMAND_IAB_PURCHASE)) {
            // Purchase commands are passed with the whole URL, whose fragment carries the product
            // data.
            handleInAppBillingResponse(url);
        }
    }
        
    /**
     * Sends a native event as JSON with "method", "command" and a "params" object holding each map
     * entry as a string field; any exception is logged instead of thrown.
     */
    void handleOnNgCommand(final String command, final HashMap<String,String> params) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.NativeFunctions.CN_PORTAL_ON_NG_COMMAND.ordinal());
            
            JSONObject paramMap = new JSONObject();
            Iterator<Map.Entry<String, String>> ite = params.entrySet().iterator();  
            while (ite.hasNext()) {  
                Map.Entry<String, String> entry = ite.next();  
                paramMap.put(entry.getKey(), entry.getValue());
           
            }  
            
            json.put("command", command);
            json.put("params", paramMap);
            JNIProxy.callNative(json.toString());
        }
        catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }
    
    /**
     * Android webView callback : onReceivedError.
     * @param view WebView.
     * @param errorCode int.
     * @param description String.
     * @param failingUrl String.
      */
    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        // Turns the WebView error code and description into an SDK Error and reports it through
        // onError.
        com.ralnevan.android.Error error = new com.ralnevan.android.Error();
        error.setCode(errorCode);
        error.setDescription(description);
        onError(error);
    }
    
    /**
     * Web Dialog onError callback.
     * @param error com.ralnevan.android.Error.
     */
    public void onError(final com.ralnevan.android.Error error) {
        // Reports the error to native code as JSON with "method" and the error's own JSON; any
        // exception is dropped without logging.
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_ERROR.ordinal());
            json.put("error", error.toJson());
            JNIProxy.callNative(json.toString());
        }
        catch (Exception e) {
            // can't handle at this point
        }
    }
    
    @Override
    public void loadUrl(final String url) {
        try {
            // SDK cookies are set before every load; if that fails the exception is printed and
            // the page still loads.
            LoginController.getInstance().setSDKCookies();
        }
        catch (SDKException e) {
            e.printStackTrace();
        }
        super.loadUrl(url);
    }
    
    /**
     * This override and the five that follow have empty bodies, so session, token update, SSO
     * login, login cancel, outgoing and launching responses have no effect in the portal.
     */
    @Override
    protected void handleSessionResponse(final String url) throws SDKException {
        // do nothing.
    }
    
    @Override
    protected void handleTokenUpdateResponse(final String url) throws SDKException {
        // do nothing.
    }
    
    @Override
    protected void handleSsoLoginResponse(final String url) throws SDKException {
        // do nothing.
    }
    
    @Override
    protected void handleLoginCancelResponse(final String url) throws SDKException {
        // do nothing.
    }
    
    @Override
    protected void handleOutgoingResponse(final String str) throws SDKException {
        // do nothing.
    }
    
    @Override
    protected void handleLaunchingResponse(final String url) throws SDKException {
        // do nothing.
    }
    
    @Override
    protected void handleInAppBillingResponse(final String url) throws SDKException {
        MLog.d(TAG, "CNPortalWebViewClient::handleInAppBillingResponse");
        // Product id and unit price are read from the URL fragment and passed to the shared
        // Billing instance together with a fixed second argument.
        Bundle urlBundle = UrlUtils.parseFragment(url);
        MLog.d(TAG, "urlBundle=" + urlBundle);
        
        Billing.getInstance().purchaseItem(
                urlBundle.getString("product_id"),
                "4",
                urlBundle.getString("unit_price"),
                new Service.OnDialogComplete(){
                    @Override
                    public void onDismiss(){
                        // After the purchase dialog closes, a success loads the region's success
                        // page through loadUrl, so cookies are set first; a failure, or a region
                        // that is neither CN nor TW, leaves the page unchanged.
                        if(Billing.getInstance().isPruchaseSuccess){
                            // CnPortal payment success
                            if (GlobalVAR.REGION == Ralnevan.Region.CN) {
                                loadUrl("http://pay.portal-cn.example:9005/pay/successMsg.do");
                                return;
                            } 
                            else if (GlobalVAR.REGION == Ralnevan.Region.TW) {
                                loadUrl("http://pay.portal-tw.example:9005/pay/successMsg.do");
                                return;
                            }
                            
                            return;
                        } else {
                            // CnPortal payment failed
                        }
                    }
                }
              );
    }
    
    @Override
    protected void handleUsersPickedResponse(final String url) throws SDKException {        
        MLog.d(TAG, "CNPortalWebViewClient::handleUsersPickedResponse");
        // The parsed parameters are only logged; the visible effect is that the portal Activity is
        // finished.
        Bundle urlBundle = UrlUtils.parseUrl(url);
        MLog.v(TAG, "urlBundle=" +  urlBundle);
        
        // The null check skips the finish once onDestroy has cleared the Activity.
        if (mActivity != null){
            mActivity.finish(); 
        }
    }
    
    protected void handleLBSPageConfirmedResponse(final String url) throws SDKException {        
        MLog.d(TAG, "CNPortalWebViewClient::handlePageComfirmedResponse");
        // As with users-picked, the parameters are only logged and the portal Activity is finished
        // when it is still set.
        Bundle urlBundle = UrlUtils.parseUrl(url);
        MLog.v(TAG, "urlBundle=" +  urlBundle);
        
        if (mActivity != null){
            mActivity.finish(); 
        }
    }

    @Override
    public void onDestroy(){
        // The base teardown runs first, and then the Activity reference is dropped.
        super.onDestroy();
        mActivity = null;
    }
}
