/*
 * Runs login and OAuth token handling for the current app through a WebView: requests are built as
 * server URLs, several with OAuth query strings from mCredentials, and loaded hidden or visible
 * into a JPLoginDialog, while server replies come back as URLs to the handle...Response methods,
 * which read them with UrlUtils.parseUrl. Results are passed to native code as JSON messages
 * through JNIProxy.callNativeJPLogin. setAuthToken stores the token pair, may send a pending
 * remote notification registration, and starts a Timer that renews the token at 75% of its
 * lifetime. mCredentials, mIsPendingUpdateToken and the timer fields are shared state: feedbacks
 * read in handleSessionResponse set the pending flag that setAuthToken consumes, and onPause and
 * logout stop the timer. setSDKCookies runs before most requests so each one carries device and
 * package cookies for the web host.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.UserAgentConfig;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JPLoginController controls login UI and login details for the logged-in participant.
 */
public class JPLoginController extends LoginController {
    /**
     * Log tag
     */
    private static final String TAG = "JPLoginController";
    private JPLoginDialog mLoginDialog;    // login dialog for JP login processing
    private Credentials mCredentials;    // OAuth token information.
    private boolean mIsPendingUpdateToken;    // set when the server asks for a remote notification token update
    /**
     * Only ON_LAUNCH and ON_RESUME change a request, through createOAuthParams, which sends the
     * matching flag as 1; every other value sends both flags empty.
     */
    private enum State {
        DEFAULT,
        ON_LOGIN,
        ON_LAUNCH,
        ON_RESUME,
        ON_INIT
    }

    /**
     * Create a new JPLoginController.
     * @throws SDKException
     */
    public JPLoginController() throws SDKException {

        MLog.v(TAG, "constructor of JPLoginController called");
        // The dialog is tied to the Activity that ActivityStorage reports as current at
        // construction; a later change of the current Activity does not rebind it.
        mLoginDialog = new JPLoginDialog(ActivityStorage.getInstance().getCurrent());
        // Touches outside the dialog do not close it, so a page is left only through its own flow
        // or the dismiss calls in this class.
        mLoginDialog.setCanceledOnTouchOutside(false);

        mCredentials = new Credentials();
        mIsPendingUpdateToken = false;
    }

    /**
     * Sets the consumer key and consumer secret.
     * @param consumerKey
     * @param consumerSecret
     */
    @Override
    public void setConsumerInfo(String consumerKey, String consumerSecret) {
        MLog.v(TAG, "on setConsumerInfo(" + consumerKey + ")");

        // Key and secret go into the same Credentials object every OAuth request here is built
        // from, so they must be set before checkLoginStatus or any token request.
        mCredentials.setConsumerKey(consumerKey);
        mCredentials.setConsumerSecret(consumerSecret);
    }

    /**
     * Clear the auth token information.
     */
    private void clearAuthToken() {
        MLog.d(TAG, "on clearAuthToken()");
        // Empty strings, not null, mean no token; handleSessionResponse tests getToken().length()
        // == 0 and relies on this.
        mCredentials.setToken("");
        mCredentials.setTokenSecret("");
    }

    /**
     * Sets the access token and access token secret.
     * @param token access token
     * @param tokenSecret access token secret
     */
    @Override
    public void setAuthToken(String token, String tokenSecret, int expiresIn) {
        MLog.d(TAG, "on setAuthToken()");
        // The new pair replaces any earlier one before the notification step, so that step runs
        // with the new token stored. kickTokenUpdater returns at once while handleSessionResponse
        // has the updater switch off, so no timer starts during credential parsing.
        mCredentials.setToken(token);
        mCredentials.setTokenSecret(tokenSecret);

        _updateRemoteNotificationToken();

        // Refreshes the token periodically at 75% of its lifetime.
        kickTokenUpdater(expiresIn);
    }

    /**
     * Get a credentials object that contains consumer and user credentials.
     * @return Credentials
     */
    @Override
    public Credentials getCredentials() {
        // Returns the field itself, so callers see later token changes and clearing.
        return mCredentials;
    }
    
    /**
     * To be called when an application has become inactive.
     * */
    @Override
    public void onPause() {
        // Only kickTokenUpdater, called from setAuthToken, starts a timer; onResume requests a
        // token check but does not restart the timer itself.
        mLoginDialog.onPause();
        stopTokenUpdater(); // halt access token updater.
    }

    /**
     * For JP
     */
    @Override
    public void checkLoginStatus() throws SDKException {
        MLog.v(TAG, "checking login status");

        // Clearing first means the launch check is built from consumer credentials only, with
        // empty token and secret.
        clearAuthToken();    // clear token information

        // Add SDK-related cookies to check device type on server side.
        setSDKCookies();

        // Both values stay empty if encoding fails; UTF-8 is always supported in Java, so the
        // empty catch is not expected to run.
        String SP_SDK_TYPE = "";
        String SP_SDK_BUNDLE_IDENTIFIER = "";
        try {
            UserAgentConfig SDK_TYPE = new UserAgentConfig();
            // Example: a getTarget() of x gives x-android, which URL encoding leaves unchanged
            // since hyphens are unreserved.
            SP_SDK_TYPE = URLEncoder.encode(SDK_TYPE.getTarget() + "-android", "UTF-8");
            SP_SDK_BUNDLE_IDENTIFIER =
                URLEncoder.encode(
                        ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
        }
        String method = "GET";
        String baseUrl = ServerConfig.getInstance().getSslWebUrl() + "/_sdk_chk_and_auth";

        OAuth oauth = new OAuth();

        // ON_LAUNCH gives on_launch=1 and an empty on_resume; the two SDK values join the same
        // TreeMap, which keeps all keys in sorted order.
        TreeMap<String, String> xoauthParams = createOAuthParams(State.ON_LAUNCH);
        xoauthParams.put("SP_SDK_BUNDLE_IDENTIFIER", SP_SDK_BUNDLE_IDENTIFIER);
        xoauthParams.put("SP_SDK_TYPE", SP_SDK_TYPE);

        oauth.setCredentials(mCredentials);
        oauth.completeRequest(method, baseUrl, xoauthParams);

        baseUrl = baseUrl + "?" + oauth.getQueryStrings();
        LoadUrlOption option = new LoadUrlOption();
        // Unlike showLoginDialog, which turns showWebView and showProgress on, this request keeps
        // every LoadUrlOption flag off.
        option.showWebView = false;
        option.showProgress = false;
        option.checkTimeout = false;
        option.waitingForNgCommand = false;
        loadUrl(baseUrl, option);
    }

    /**
     * Gets a new access token from ngcore.
     * Use setConsumerInfo method to set the consumer key and secret.
     *
     * @throws SDKException
     */
    public void getAccessToken(State autoUpdate) throws SDKException {
        MLog.d(TAG, "getting access token");
        // The current token is cleared before the request is built, so it is made with consumer
        // credentials alone, and getCredentials reports an empty token until a new pair is set.
        clearAuthToken();    // clear token information

        // Add SDK-related cookies
        setSDKCookies();

        String method = "GET";
        String baseUrl = ServerConfig.getInstance().getSslWebUrl() + "/_sdk_auth";

        OAuth oauth = new OAuth();

        TreeMap<String, String> xoauthParams = createOAuthParams(autoUpdate);
        // Only this request carries an oauth_callback parameter; checkLoginStatus and
        // updateAccessToken send none.
        xoauthParams.put("oauth_callback", "ngcore:///oauth_callback");

        oauth.setCredentials(mCredentials);
        oauth.completeRequest(method, baseUrl, xoauthParams);

        baseUrl = baseUrl + "?" + oauth.getQueryStrings();
        LoadUrlOption option = new LoadUrlOption();
        option.showWebView = false;
        option.showProgress = false;
        option.checkTimeout = false;
        option.waitingForNgCommand = false;
        loadUrl(baseUrl, option);
    }

    /**
     * Unlike getAccessToken, keeps the current token in mCredentials, so the /_sdk_chk2 request is
     * built with it, and turns checkTimeout and waitingForNgCommand on. onResume calls it with
     * ON_RESUME.
     */
    public void updateAccessToken(State autoUpdate) throws SDKException {
        MLog.d(TAG, "getting access token");

        // Add SDK-related cookies
        setSDKCookies();

        String method = "GET";
        String baseUrl = ServerConfig.getInstance().getSslWebUrl() + "/_sdk_chk2";
        OAuth oauth = new OAuth();
        TreeMap<String, String> xoauthParams = createOAuthParams(autoUpdate);
        oauth.setCredentials(mCredentials);
        oauth.completeRequest(method, baseUrl, xoauthParams);
        baseUrl = baseUrl + "?" + oauth.getQueryStrings();
        LoadUrlOption option = new LoadUrlOption();
        option.showWebView = false;
        option.showProgress = false;
        option.checkTimeout = true;
        option.waitingForNgCommand = true;
        loadUrl(baseUrl, option);
    }

    /**
     * Both flag keys are always present with 1 or an empty value, plus game_id from Platform;
     * example: ON_RESUME gives on_launch empty and on_resume 1. A new map is returned each call,
     * so callers can add their own keys.
     */
    private TreeMap<String, String> createOAuthParams(State onState) {
        TreeMap<String, String> xoauthParams = new TreeMap<String, String>();
        xoauthParams.put("on_launch", onState == State.ON_LAUNCH ? "1" : "");
        xoauthParams.put("on_resume", onState == State.ON_RESUME ? "1" : "");
        xoauthParams.put("game_id", Platform.getInstance().getAppId());
        return xoauthParams;
    }

    /**
     * For JP
     */
    @Override
    public void setSDKCookies() {
        // The raw device id is not sent; only its Crypt.sha1Hex result goes into the cookie and
        // into the notification token.
        String SP_SDK_DEVICE_ID = Crypt.sha1Hex(Platform.getInstance().getDeviceId());
        String SP_SDK_GAME_ID = Platform.getInstance().getAppId();
        int SP_SDK_VERSION_CODE = Platform.getInstance().getAppVersion();
        String api_domain = null;
        String WEB_DOMAIN = null;
        // If ServerConfig throws, no cookie is set at all; the method only logs and returns, and
        // callers go on without the cookies.
        try {
            api_domain = ServerConfig.getInstance().getWebUrl() + "/";
            WEB_DOMAIN = "." + ServerConfig.getInstance().getWebHost();
        } catch (SDKException e) {
            MLog.e(TAG, "ServerConfig is not initialized:", e);
            return;
        }
        UserAgentConfig SDK_TYPE = new UserAgentConfig();
        String SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER = Platform.getInstance().getCanonicalizedBundleIdentifier();

        CookieManager cookieManager = CookieManager.getInstance();
        // Each cookie is stored for the plain web URL with a domain attribute of a dot plus the
        // host, so it matches that host and its subdomains.
        cookieManager.setCookie(api_domain, "SP_SDK_DEVICE_ID=" + SP_SDK_DEVICE_ID + ";domain=" + WEB_DOMAIN);
        cookieManager.setCookie(api_domain, "SP_SDK_TYPE=" + SDK_TYPE.getTarget() + "-android" + ";domain=" + WEB_DOMAIN);
        cookieManager.setCookie(api_domain, "SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";domain=" + WEB_DOMAIN);
        cookieManager.setCookie(api_domain, "SP_SDK_GAME_ID=" + SP_SDK_GAME_ID + ";domain=" + WEB_DOMAIN);
        String SP_SDK_ANDROID_PACKAGE = ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName();
        cookieManager.setCookie(api_domain, "SP_SDK_ANDROID_PACKAGE=" + SP_SDK_ANDROID_PACKAGE + ";domain=" + WEB_DOMAIN);
        // SP_SDK_BUNDLE_IDENTIFIER and SP_SDK_APP_IDENTIFIER both reuse the package name; the
        // latter gets an android: prefix, so package a.b gives android:a.b.
        cookieManager.setCookie(api_domain, "SP_SDK_BUNDLE_IDENTIFIER=" + SP_SDK_ANDROID_PACKAGE + ";domain=" + WEB_DOMAIN);
        cookieManager.setCookie(api_domain, "SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER=" + SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER + ";domain=" + WEB_DOMAIN);
        cookieManager.setCookie(api_domain, "SP_SDK_APP_IDENTIFIER=android:" + SP_SDK_ANDROID_PACKAGE + ";domain=" + WEB_DOMAIN);
        // SP_SDK_A_ID holds the fixed text android_id, not a device value.
        cookieManager.setCookie(api_domain, "SP_SDK_A_ID=android_id" + ";domain=" + WEB_DOMAIN);
        cookieManager.setCookie(api_domain, "SP_SDK_VERSION_CODE=" + SP_SDK_VERSION_CODE + ";domain=" + WEB_DOMAIN);

        // Logs with the URL as tag and the combined Cookie header as message, showing the result
        // of all the calls above.
        MLog.d(api_domain, cookieManager.getCookie(api_domain));
    }

    /**
     * Display the UI to ask for login and allow password recovery or identity creation.
     */
    @Override
    public synchronized void showLoginDialog() throws SDKException {
        // A visible dialog is dismissed before the new page loads; loadUrl then reuses the same
        // mLoginDialog instance.
        if (mLoginDialog != null && mLoginDialog.isShowing()) {
            mLoginDialog.dismiss();
        }

        // Add SDK-related cookies
        setSDKCookies();

        // Begins Login Sequence
        String baseUrl = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=begin";
        // This request, the other_user branch and loginBySsoToken are the only ones here that set
        // showWebView on.
        LoadUrlOption option = new LoadUrlOption();
        option.showWebView = true;
        option.showProgress = true;
        option.checkTimeout = false;
        option.waitingForNgCommand = false;
        loadUrl(baseUrl, option);
    }

    /**
     * Remove the login dialog in case it is visible.
     */
    public synchronized void dismissLoginDialog() {
        if (mLoginDialog != null && mLoginDialog.isShowing()) {
            mLoginDialog.dismiss();
        }
    }

    /**
     * For JP
     */
    public void onLoginRequired() {
        try {
            JSONObject json = new JSONObject();
            // Native code selects the action by the ordinal of a JPLoginFunctions constant, so the
            // enum's order must match what the native side expects; failures are only logged.
            json.put("method", JNIProxy.JPLoginFunctions.ON_LOGIN_REQUIRED.ordinal());

            String ret = JNIProxy.callNativeJPLogin(json.toString());
            MLog.v(TAG, "onLoginRequired returns " + ret);
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Passed with each token update request; both outcomes are only logged, so a failed update
     * does not set mIsPendingUpdateToken again.
     */
    public class OnUpdateRemoteNotificationTokenComplete implements com.ralnevan.android.social.common.RemoteNotification.OnUpdateRemoteNotificationTokenComplete {
        /**
        * Log tag
        */
        private static final String TAG = "RemoteNotificationOnUpdateTokenComplete";

        public void onSuccess() {
            MLog.v(TAG, "Updated remote notification token.");
        }
        public void onError(com.ralnevan.android.Error e) {
            MLog.e(TAG, e.toString());
        }
    }

    private static void _updateToken(JPRemoteNotificationToken token, OnUpdateRemoteNotificationTokenComplete onComplete) {
        // The callback is registered first so the id it receives can be sent as request_id with
        // the request.
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        try {
            JSONObject json = new JSONObject();
            json.put("request_id", Integer.toString(requestId));
            json.put("namespace", "Social.Common.RemoteNotification");
            json.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_UPDATE_TOKEN.ordinal());
            json.put("token", token.toJsonObject());

            MLog.v(TAG, "sending social api request:"+json.toString());

            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    private void _updateRemoteNotificationToken() {
        // Sends only when a registration id exists and the server asked for an update; if either
        // is absent the flag stays as it is, so the update is tried again on the next
        // setAuthToken. The flag is cleared once the request is handed to JNIProxy, whatever the
        // reply.
        String regid = C2DMBaseReceiver.getRegistrationId();
        if (regid.length() > 0 && mIsPendingUpdateToken)
        {

            String SP_SDK_DEVICE_ID = Crypt.sha1Hex(Platform.getInstance().getDeviceId());
            // The token carries the registration id, the same hashed device id used in the
            // cookies, and the canonicalized bundle identifier.
            JPRemoteNotificationToken token = new JPRemoteNotificationToken(regid,SP_SDK_DEVICE_ID, Platform.getInstance().getCanonicalizedBundleIdentifier());
            _updateToken(token, new OnUpdateRemoteNotificationTokenComplete());
            MLog.v(TAG, "Sending registration id to send to the server.");
            mIsPendingUpdateToken = false;
        }
        else
        {
            MLog.v(TAG, "registration_id length="+regid.length()+" isPendingUpdateToken="+mIsPendingUpdateToken);
        }
    }

    @Override
    public void onLoginComplete(String userId) {
        // The dialog is closed, then a background getAccessToken tagged ON_LOGIN runs, which sends
        // both on_launch and on_resume empty; an SDKException is only logged.
        dismissLoginDialog();

        try {
            getAccessToken(State.ON_LOGIN);
        } catch (SDKException e) {
            MLog.e(TAG, "getAccessToken error:", e);
        }
    }

    public void onAlreadyLoggedIn(String userId) {
        // Same steps as onLoginComplete; userId is not used here, and handleSessionResponse has
        // already stored it when the URL had one.
        dismissLoginDialog();

        try {
            getAccessToken(State.ON_LOGIN);
        } catch (SDKException e) {
            MLog.e(TAG, "getAccessToken error:", e);
        }
    }

    public void parseCredentialsInfo(String credentialsInfo) {
        // The credentialsInfo text is passed through unparsed as one JSON field; the native return
        // value is ignored here.
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.JPLoginFunctions.PARSE_CREDENTIALS_INFO.ordinal());
            json.put("credentials_info", credentialsInfo);
            JNIProxy.callNativeJPLogin(json.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    public void parseAppInfo(String appInfo) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.JPLoginFunctions.PARSE_APP_INFO.ordinal());
            // appInfo is null when the URL has no appInfo key; org.json's put with a null value
            // leaves the key out of the message.
            json.put("app_info", appInfo);

            String ret = JNIProxy.callNativeJPLogin(json.toString());
            MLog.v(TAG, "parseAppInfo returns " + ret);
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    private void parseFeedbacks(String feedbacks){
        try {
            // Parse the feedback list.
            JSONArray  feedbacksJson = new JSONArray(feedbacks);

            for( int i=0;i < feedbacksJson.length(); i++) {
                JSONObject json = (JSONObject)feedbacksJson.get(i);
                if(json.has("type") ){
                    if( json.getString("type").equals("remote_notification_token_update")){
                        // Only the flag is set here; the update itself is sent from
                        // _updateRemoteNotificationToken on the next setAuthToken.
                        mIsPendingUpdateToken = true;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For JP
     */
    @Override
    public void handleSessionResponse(String url) throws SDKException {
        // Retrieve UrlParameters
        Bundle urlBundle = UrlUtils.parseUrl(url);

        // user_id and feedbacks are applied first for every response, then at most one branch
        // runs, chosen in the order please_login, login_complete, credentialsInfo, already_login.
        // A URL with both please_login and login_complete takes only the login branch; one with
        // none of the keys only updates user id and feedbacks.
        MLog.v(TAG, "urlBundle=" + urlBundle);

        // Check Login Status
        String userId = urlBundle.getString("user_id");
        if (userId != null) {
            setUserId(userId);
        }

        String feedbacks = urlBundle.getString("feedbacks");
        if (feedbacks != null ) {
            parseFeedbacks(feedbacks);
        }

        if (urlBundle.containsKey("please_login")) {
            MLog.v(TAG, "please_login received");

            // need to ask user to login
            if (urlBundle.containsKey("other_user")) {
                // other user already logged into game
                String baseUrl = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=begin";

                // other_user reopens the visible SSO login page, the same URL showLoginDialog
                // loads; without it native code is told that a login is needed.
                LoadUrlOption option = new LoadUrlOption();
                option.showWebView = true;
                option.showProgress = true;
                option.checkTimeout = false;
                option.waitingForNgCommand = false;
                loadUrl(baseUrl, option);
            } else {
                onLoginRequired();
            }
        } else if (urlBundle.containsKey("login_complete")) {
            MLog.v(TAG, "login_complete: user_id=[" + userId + "]");
            // userId is null here if the URL had no user_id, and is passed on as is.
            onLoginComplete(userId);
        } else if (urlBundle.containsKey("credentialsInfo")) {
            MLog.v(TAG, "updating credentials info...");

            String credentialsInfo = urlBundle.getString("credentialsInfo");
            String appInfo = urlBundle.getString("appInfo");

            // Clear Tokens
            mCredentials.setToken("");
            mCredentials.setTokenSecret("");
            // Keep the token updater from being restarted while the credentials are parsed.
            patchToggleTokenUpdater(false);

            parseCredentialsInfo(credentialsInfo);

            patchToggleTokenUpdater(true); // Again on with the token updater.

            parseAppInfo(appInfo);

            // The dialog closes whether or not a token arrived. mCredentials was cleared above, so
            // a non-empty token at this point means it was set again during the native calls in
            // between; that pair is then reported through onTokenUpdated with an empty appInfo.
            dismissLoginDialog();
            // Check if the user logged in
            if (mCredentials.getToken().length() == 0) {
                MLog.e(TAG, "No valid credential tokens.");
            } else {
                // lifetime defaults to 3600 seconds (1 hour)
                onTokenUpdated(mCredentials.getToken(), mCredentials.getTokenSecret(), 3600, "");
            }
        } else if (urlBundle.containsKey("already_login")) {
            MLog.v(TAG, "already_login: user_id=[" + userId + "]");
            // Dismissed here and again in onAlreadyLoggedIn; dismissLoginDialog does nothing when
            // the dialog is not showing.
            dismissLoginDialog();
            MLog.v(TAG, "already_login received");
            onAlreadyLoggedIn(userId);
        }
    }

    /**
     * For JP
     *
     * The method on 'onTokenUpdated' should be called from this method with the informations
     * for the updated tokens.
     *
     */
    @Override
    public void handleTokenUpdateResponse(String url) {
        // Reads oauth_token, oauth_token_secret, oauth_expires_in and app_info from the URL; the
        // values go to native code only, and mCredentials is not changed here.
        dismissLoginDialog();

        // Retrieve UrlParameters
        Bundle urlBundle = UrlUtils.parseUrl(url);

        // Check Login Status
        String userId = urlBundle.getString("user_id");
        if (userId != null) {
            setUserId(userId);
        }

        String token = urlBundle.getString("oauth_token");
        String tokenSecret = urlBundle.getString("oauth_token_secret");
        // A missing or non-numeric oauth_expires_in makes Integer.parseInt throw
        // NumberFormatException, which this method does not catch.
        int expiresIn = Integer.parseInt(urlBundle.getString("oauth_expires_in"));
        String appInfo = urlBundle.getString("app_info");

        MLog.v(TAG, "at handleTokenUpdateResponse:" + "appInfo:" + appInfo);

        onTokenUpdated(token, tokenSecret, expiresIn, appInfo);
    }

    /**
     * Every SSO login response is handled exactly like a session response.
     */
    @Override
    public void handleSsoLoginResponse(String url) throws SDKException {
        // always assume JP in this class
        handleSessionResponse(url);
    }

    /**
     * For JP
     */
    @Override
    public void handleLoginCancelResponse(String url) throws SDKException {
        // Cancelling only closes the dialog; tokens, user id and timer are left as they are.
        dismissLoginDialog();
    }

    /**
     * OS Launch Response.
     *
     * @param url
     */
    @Override
    public void handleLaunchingResponse(String url) {
        // Retrieve UrlParameters
        Bundle urlBundle = UrlUtils.parseUrl(url);

        MLog.d(TAG, "urlBundle=" + urlBundle);
        // canlaunch is 0 when nothing can open the URL, 1 when no package list was given and some
        // app can, or else the 1-based position of the first listed package that is installed.
        // Example: packages a:b:c with only b handling the URL gives 2.
        int canlaunch = 0;

        // Send can_launch
        if (urlBundle.containsKey("url")) {
            String URL = urlBundle.getString("url");
            Uri uri = Uri.parse(URL);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Lists activities that handle ACTION_VIEW for this URL; only their package names are
            // compared below.
            List<ResolveInfo> installAppList = ActivityStorage.getInstance().getCurrent().getPackageManager().queryIntentActivities(intent, 0);
            MLog.d(TAG, "installAppList" + installAppList);
            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo resolveInfo : installAppList) {
                packageNameList.add(resolveInfo.activityInfo.packageName);
            }
            String[] packages = null;
            if (urlBundle.containsKey("packages")) {
                String pakages = urlBundle.getString("packages");
                // An empty packages value counts as no list, since split runs only on non-empty
                // text.
                if (pakages != null && pakages.length() > 0) {
                    packages = pakages.split(":");
                }
            }

            if (packages != null) {
                for (int i = 0; i < packages.length; i++) {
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

            // The answer goes back by running the page's can_launch function through a javascript:
            // URL in the same dialog; with no url key, no answer is sent.
            String baseUrl = "javascript:can_launch(" + canlaunch + ");";

            LoadUrlOption option = new LoadUrlOption();
            option.showWebView = false;
            option.showProgress = true;
            option.checkTimeout = true;
            option.waitingForNgCommand = false;
            loadUrl(baseUrl, option);
        }
    }

    /**
     * The Requested Out Going Framework handles the LINK, to open the view or launch the application if present.
     */
    @Override
    public void handleOutgoingResponse(String url) {
        // Retrieve UrlParameters
        Bundle urlBundle = UrlUtils.parseUrl(url);
        // Does nothing unless the response has a url parameter.
        MLog.d(TAG, "urlBundle=" + urlBundle);
        if (urlBundle.containsKey("url")) {
            Activity activity = ActivityStorage.getInstance().getCurrent();
            String URL = urlBundle.getString("url");
            Uri uri = Uri.parse(URL);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            
            String appId = Platform.getInstance().getAppId();
            
            // Check if the scheme is a call back URLscheme.
            if (intent.getScheme().equals("ralnevan-jp-" + appId)) {
                try {
					// A scheme made of the prefix checked here plus this app id, such as the
					// prefix followed by 42 when getAppId returns 42, counts as a completed login
					// for Platform's current user id, and no activity is started.
					LoginController.getInstance().onLoginComplete(Platform.getInstance().getUserId());
				} catch (SDKException e) {
					e.printStackTrace();
				}
                return;
            } else if (intent.getScheme().equals("ralnevan-jp")) {
                // For the bare scheme, this app's package name is added as a packageName parameter
                // and the intent is rebuilt from the changed URL; the text is joined with &, so it
                // extends an existing query string.
                URL += "&packageName=" + activity.getPackageName();
                uri = Uri.parse(URL);
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }

            MLog.d(TAG, "handleNgcoreCommand out uri=" + uri);
            MLog.d(TAG, "handleNgcoreCommand out intent=" + intent);

            List<ResolveInfo> installAppList = activity.getPackageManager().queryIntentActivities(intent, 0);
            MLog.d(TAG, "installAppList" + installAppList);
            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo resolveInfo : installAppList) {
                packageNameList.add(resolveInfo.activityInfo.packageName);
                MLog.d(TAG, " packageNameList.add(" + resolveInfo.activityInfo.packageName);
            }

            String[] packages = null;
            if (urlBundle.containsKey("packages")) {
                String pakages = urlBundle.getString("packages");
                if (pakages != null && pakages.length() > 0) {
                    packages = pakages.split(":");
                }
            }

            // With no package list, the intent starts only if some app handles it and Android
            // picks the target; with a list, setPackage pins it to the first listed package that
            // is installed, and nothing starts if none is.
            if (packages == null) {
                if (packageNameList.size() > 0) {
                    activity.startActivity(intent);
                }
                return;
            }

            for (int i = 0; i < packages.length; i++) {
                MLog.d(TAG, "startActivity packageName=" + packages[i]);
                if (packageNameList.contains(packages[i])) {
                    MLog.d(TAG, "startActivity packageName found");
                    intent.setPackage(packages[i]);
                    activity.startActivity(intent);
                    return;
                }
            }
        }
    }

    /**
     * Native code is told first, then Platform's copy is set; Platform is updated even if the
     * native call failed, since the catch only logs.
     */
    private void setUserId(String userId) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.JPLoginFunctions.SET_USER_ID.ordinal());
            json.put("user_id", userId);

            String ret = JNIProxy.callNativeJPLogin(json.toString());
            MLog.v(TAG, "setUserId returns " + ret);
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }

        Platform.getInstance().setUserId(userId);
    }

    /**
     * Reports a token pair, its lifetime in seconds and app info to native code; mCredentials and
     * the timer are not touched here.
     */
    public void onTokenUpdated(String token, String tokenSecret, int expiresIn, String appInfo) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.JPLoginFunctions.ON_TOKEN_UPDATED.ordinal());
            json.put("token", token);
            json.put("token_secret", tokenSecret);
            json.put("expires_in", expiresIn);
            json.put("app_info", appInfo);
            String ret = JNIProxy.callNativeJPLogin(json.toString());
            MLog.v(TAG, "onTokenUpdated returns " + ret);
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }

    }

    /**
     * While false, kickTokenUpdater returns at once and leaves any running timer alone;
     * handleSessionResponse turns it off only around parseCredentialsInfo.
     */
    boolean mTokenUpdaterSwitch = true;
    private void patchToggleTokenUpdater( boolean toggle ){
        mTokenUpdaterSwitch = toggle;
    }
    /**
     * Created on the thread that calls kickTokenUpdater and used to move each timer tick back to
     * that thread.
     */
    Handler mTokenUpdaterHandler = null;
    /**
     * Non-null only while a renewal timer is scheduled; stopTokenUpdater sets it and the handler
     * back to null.
     */
    Timer mTokenUpdateTimer = null;

    /**
     * Any earlier timer is cancelled first, so at most one renewal timer exists. Example:
     * expiresIn 3600 gives 3600 x 1000 x 0.75 = 2,700,000 ms, so renewal comes after 45 minutes
     * and then every 45 minutes. expiresIn must be positive, since an interval of 0 or less makes
     * scheduleAtFixedRate throw IllegalArgumentException, and the calling thread needs a Looper
     * for new Handler().
     */
    private synchronized void kickTokenUpdater(int expiresIn) {
        if( !mTokenUpdaterSwitch ){
            MLog.w(TAG, "kickTokenUpdater() called, but this is disabled.");
            return;
        }

        if (mTokenUpdateTimer != null) {
            stopTokenUpdater();
        }
        mTokenUpdaterHandler = new Handler();
        mTokenUpdateTimer = new Timer(false);
        long interval = (long)(expiresIn * 1000 * 0.75); // expires_in is sec unit. Need to multiplied by 1000 to be mill-sec order.

        mTokenUpdateTimer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run(){
                // The Timer thread does no work itself; the renewal runs on the Handler's thread
                // through getAccessToken(State.DEFAULT), which first clears the current token.
                // Errors are only printed and the timer keeps firing.
                mTokenUpdaterHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        try {
                            MLog.d(TAG, "The access token updating now...");
                            getAccessToken(State.DEFAULT);
                        } catch (SDKException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, interval, interval);
    }

    /**
     * cancel stops future ticks and purge drops cancelled tasks from the queue; a tick already
     * posted to the Handler can still run.
     */
    private synchronized void stopTokenUpdater() {
        if (mTokenUpdateTimer == null)
            return;
        
        MLog.d(TAG, "Stop tokenUpdater.");
        mTokenUpdateTimer.cancel();
        mTokenUpdateTimer.purge();
        mTokenUpdaterHandler = null;
        mTokenUpdateTimer = null;
    }

    /**
     * Lets hideSplashScreen reach the view added by showSplashScreen; null until showSplashScreen
     * first runs.
     */
    View mSplashView = null;
    Handler mSplashHandler;
    @Override
    public void showSplashScreen(int resId) {
        MLog.v(TAG, "showing splash screen");
        Activity activity = ActivityStorage.getInstance().getCurrent();
        // The layout is inflated without a parent and added over the Activity's existing content,
        // filling it.
        mSplashView = activity.getLayoutInflater().inflate(resId, null);
        activity.addContentView(mSplashView,
                new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                                   android.view.ViewGroup.LayoutParams.FILL_PARENT));

        mSplashHandler = new Handler();
        // Platform.onSplashComplete runs 2 seconds later on the thread that called
        // showSplashScreen, whether or not hideSplashScreen has run.
        mSplashHandler.postDelayed(new Runnable() {
            public void run() {
                Platform.getInstance().onSplashComplete();
            }
        }, 2 * 1000 /* 2 seconds */);
    }

    @Override
    public void hideSplashScreen() {
        MLog.v(TAG, "hides splash screen");
        // The view is made invisible but stays attached; calling this before showSplashScreen does
        // nothing.
        if (mSplashView != null) {
            mSplashView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Splits the Cookie header for url on ; and each part on =. Example: A=1; B maps A to 1 and B
     * to empty, while C=x=y splits into three pieces and is skipped. A null header gives an empty
     * map.
     */
    private static HashMap<String, String> getUrlCookies(final String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        final HashMap<String, String> kvs = new HashMap<String, String>();
        if (cookies == null){
            return kvs;
        }
        for (String cookie: cookies.split(";")) {
            String[] kv = cookie.split("=");
            if (kv.length == 1) {
                kvs.put(kv[0].trim(), "");
            }
            if (kv.length == 2) {
                kvs.put(kv[0].trim(), kv[1].trim());
            }
        }
        return kvs;
    }

    private void eraseSdkCookie(){
        String api_domain;
        String WEB_DOMAIN;
        
        try {
            api_domain = "http://" + ServerConfig.getInstance().getWebHost() + "/";
            WEB_DOMAIN = "." + ServerConfig.getInstance().getWebHost();
        } catch (SDKException e) {
            MLog.e(TAG, "eraseSdkCookie error:", e);
            return;
        }

        CookieManager cookieManager = CookieManager.getInstance();
        MLog.d(TAG, "cookies pre:" + cookieManager.getCookie(api_domain));
        final HashMap<String, String> cookies = getUrlCookies(api_domain);
        // Every cookie found, SDK or not, is rewritten with a 1970 expiry so it is already
        // expired, and removeExpiredCookie then deletes it from the store.
        for (String key: cookies.keySet()) {
                MLog.v(TAG, "removing:" + key);
            cookieManager.setCookie(api_domain, key + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT;domain=" + WEB_DOMAIN);
        }
        cookieManager.removeExpiredCookie();
        MLog.d(TAG, "cookies post:" + cookieManager.getCookie(api_domain));
    }

    @Override
    public void logout() {
        String baseUrl;
        try {
            baseUrl = ServerConfig.getInstance().getSslWebUrl() + "/_logout";
        } catch (SDKException e) {
            e.printStackTrace();
            return;
        }
        // The server logout page is only started here; the local session and cookies are cleared
        // right after without waiting for the page, and setSDKCookies then puts the device cookies
        // back so later requests still carry them.
        LoadUrlOption option = new LoadUrlOption();
        option.showWebView = false;
        option.showProgress = true;
        option.checkTimeout = true;
        option.waitingForNgCommand = false;
        loadUrl(baseUrl, option);

        /**
         * Delete User Session.
         */
        deleteUserSession();
        eraseSdkCookie();

        // Add SDK-related cookies again
        setSDKCookies();
    }

    @Override
    public void onResume() {
        // Reads the Intent that launched the current Activity. A uri extra takes priority: its
        // token query value starts SSO login and the method returns with no token check; the extra
        // is removed first so a later resume does not reuse it.
        Activity activity = ActivityStorage.getInstance().getCurrent();
        Intent intent = activity.getIntent();
        MLog.d(TAG,"onResume() intent=" + intent);
        MLog.d(TAG,"onResume() data=" + intent.getDataString());
        Bundle bundle = intent.getExtras();
        MLog.d(TAG,"Invoking intent=" + intent.toString());
        MLog.d(TAG,"Intent data=" + intent.getDataString());
        MLog.d(TAG,"Intent extras=" + intent.getExtras());
        if (bundle != null) {
            for (String key : intent.getExtras().keySet()) {
                MLog.d(TAG,key + ":" + intent.getExtras().get(key).toString());
            }
        }

        if (bundle != null) {
            MLog.d(TAG,"onResume() uri=" + bundle.getString("uri"));
            try {
                if (bundle.getString("uri") != null) {
                    // A uri that URI rejects, or one with no query, throws into the catch below,
                    // which logs and falls through to the token check.
                    URI uri = new URI(bundle.getString("uri"));
                    String query = uri.getQuery();
                    Map<String, String> queryMap = getQueryMap(query);
                    intent.removeExtra("uri");
                    loginBySsoToken(queryMap.get("token"));
                    return;
                }   
            } catch (Exception e) {
                MLog.e(TAG,"failed to get token",e);
            }
        }
        
        // A bundle under EXTRA_KEY is only logged and removed, so it is seen at most once.
        bundle = intent.getBundleExtra(EXTRA_KEY);
        if (bundle != null) {
            MLog.w(TAG,"NOT IMPLEMENTED YET!  onResume() bundle=" + bundle.toString());
            intent.removeExtra(EXTRA_KEY);
        }
        try
        {
            // Every resume that does not take the SSO path ends by asking the server to check the
            // current token, flagged ON_RESUME.
            updateAccessToken(State.ON_RESUME);
        }
        catch( SDKException e )
        {
            MLog.w(TAG, "updateAccessToken() failed.", e );
        }
    }

    /**
     * Name of the Intent extra holding a Bundle; onResume logs and removes it.
     */
    static final String EXTRA_KEY = "RALNEVAN_API_CALL";

    /**
     * login by SSO token
     * 
     * @param token
     */
    private void loginBySsoToken(String token) {
        String baseUrl;
        try {
            // The token text is added to the query exactly as getQueryMap returned it.
            baseUrl = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=end&token=" + token;
        } catch (SDKException e) {
            e.printStackTrace();
            return;
        }
        boolean isNewWebView = true;
        boolean isNgCoreCommand = true;
        boolean isWaitingForNgCommand = false;

        // Loads the sso=end step of the URL that showLoginDialog opens with sso=begin, shown
        // visibly like that page.
        LoadUrlOption option = new LoadUrlOption();
        option.showWebView = true;
        option.showProgress = true;
        option.checkTimeout = false;
        option.waitingForNgCommand = false;
        loadUrl(baseUrl, option);
    }

    /**
     * split query string into key-value pairs.
     */
    private static Map<String, String> getQueryMap(String query) {
        // Example: token=abc&x maps token to abc and x to empty; in a=b=c only b is kept as the
        // value. Values are not URL-decoded, a later duplicate key replaces an earlier one, and a
        // null query throws NullPointerException.
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            String name = param.split("=")[0];
            String value = (param.split("=").length > 1) ? param.split("=")[1]: "";
            map.put(name, value);
        }
        return map;
    }

    /**
     * load url with webview
     * @param baseUrl url for webview
     * @param option how the login dialog shows and handles the page
     */
    private void loadUrl(String baseUrl, LoadUrlOption option) {
        // Every request in this class goes through here into the one mLoginDialog created in the
        // constructor.
        MLog.d(TAG, "loading url:" + baseUrl);
        mLoginDialog.loadUrl(baseUrl, option);
    }

    /**
     * User logged out. Need to remove user session.
     */
    private void deleteUserSession() {
        // Tokens are emptied and the timer stopped, Platform's user id is set to empty, and native
        // code is then told to delete its session.
        mCredentials.setToken("");
        mCredentials.setTokenSecret("");
        stopTokenUpdater();
        Platform.getInstance().setUserId("");

        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.JPLoginFunctions.DELETE_USER_SESSION.ordinal());

            JNIProxy.callNativeJPLogin(json.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }
}
