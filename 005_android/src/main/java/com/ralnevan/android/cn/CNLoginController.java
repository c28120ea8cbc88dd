/*
 * Runs a login and access-token flow: it builds OAuth-signed server URLs, loads them through a
 * CNLoginProcess, and handles the callback URLs that come back. Each handler parses its URL into a
 * Bundle and passes the result to native code as a JSON request through
 * JNIProxy.callNativeCNLogin, where a JPLoginFunctions ordinal picks the native function. Shared
 * state is the Credentials object that signs every request, a login process that is recreated on
 * demand after release, and a Timer that asks for a new access token at 75% of the token lifetime.
 * Identification cookies are written into the WebView CookieManager before each auth request and
 * wiped on logout. The class also shows a splash screen and reports its completion after two
 * seconds.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.autoupdate.ForceUpgradeModel;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.jp.JPRemoteNotificationToken;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.UserAgentConfig;

import java.net.URI;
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
 * Every page load goes through the private loadUrl, and each handle*Response method takes the full
 * callback URL string.
 */
public class CNLoginController extends LoginController {

    /**
     * Intent extra key read by onResume; the bundle stored under it is only logged and then
     * removed.
     */
    static final String EXTRA_KEY = "RALNEVAN_API_CALL";
    private static final String TAG = "CNLoginController";

    /**
     * Built in the constructor and nulled by releaseResource; loadUrl creates it again when it is
     * null.
     */
    private CNLoginProcess mLoginProcess;

    /**
     * Holds the consumer key and secret plus the current token pair; the token pair is emptied
     * before each getAccessToken and on session deletion.
     */
    private Credentials mCredentials;

    /**
     * Set to true when a feedback entry asks for a remote notification token update, and reset to
     * false once a token has been sent for the TW or CN region.
     */
    private boolean mIsPendingUpdateToken;

    /**
     * Only ON_LAUNCH and ON_RESUME change the request; every other value sends empty launch and
     * resume flags.
     */
    private enum State {
        DEFAULT, ON_LOGIN, ON_LAUNCH, ON_RESUME, ON_INIT
    };

    /**
     * If the login process cannot be built here, the field stays null and the first loadUrl call
     * tries again.
     */
    public CNLoginController() throws SDKException {
        MLog.v(TAG, "constructor of CNLoginController called");
        createLoginProcess();
        mCredentials = new Credentials();
        mIsPendingUpdateToken = false;
    }

    /**
     * Uses the application context of the current activity; an SDKException is printed and leaves
     * mLoginProcess null.
     */
    private void createLoginProcess() {
        try {
            mLoginProcess = new CNLoginProcess(ActivityStorage.getInstance().getCurrent().getApplicationContext());
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setConsumerInfo(String key, String secret) {
        // Only the key is logged; the secret is masked.
        MLog.v(TAG, "on setConsumerInfo(" + key + ",***)");
        mCredentials.setConsumerKey(key);
        mCredentials.setConsumerSecret(secret);
    }

    /**
     * Uses empty strings rather than null, so later checks such as getToken().length() stay valid.
     */
    private void clearAuthToken() {
        MLog.d(TAG, "on clearAuthToken()");
        mCredentials.setToken("");
        mCredentials.setTokenSecret("");
    }

    @Override
    public void setAuthToken(String token, String secret, int expiresIn) {
        MLog.d(TAG,
                "on setAuthToken(" + token + ",***)");
        mCredentials.setToken(token);
        mCredentials.setTokenSecret(secret);

        _updateRemoteNotificationToken();

        kickTokenUpdater(expiresIn);
    }

    public void checkLoginStatus() throws SDKException {
    }

    /**
     * Asks for a fresh token through a hidden page load with no timeout check. No result is
     * returned here; the outcome arrives through the loaded page.
     */
    public void getAccessToken(State onWhichState) throws SDKException {
        MLog.d(TAG, "getting access token");

        // The token pair is emptied first, so the signature is built from the consumer credentials
        // and an empty token pair.
        clearAuthToken();

        // Cookies are written before the load so the request carries them.
        setSDKCookies();

        String method = "GET";
        String url = ServerConfig.getInstance().getSslWebUrl() + "/_sdk_auth";

        // Append SDK request API access token : _sdk_auth
        OAuth oauthAuth = new OAuth();

        TreeMap<String, String> parameters = createOAuthParams(onWhichState);
        // Only this first-time auth request carries an oauth_callback; the _sdk_chk2 check does
        // not.
        parameters.put("oauth_callback", NgCommands.NGCOMMAND_OAUTH_CALLBACK);
        oauthAuth.setCredentials(mCredentials);
        oauthAuth.completeRequest(method, url, parameters);

        // Signing used the bare URL plus the parameters, so the signed query string is appended
        // only afterwards.
        url += "?" + oauthAuth.getQueryStrings();

        LoadUrlOption option = new LoadUrlOption();
        option.showWebView = false;
        option.showProgress = false;
        option.checkTimeout = false;
        option.waitingForNgCommand = false;

        loadUrl(url, option);
    }

    /**
     * Checks the existing token instead of clearing it. It targets API_SERVER rather than the SSL
     * web URL and sends no callback, and its load both checks for timeout and waits for an Ng
     * command.
     */
    public void updateAccessToken(State onWhichState) throws SDKException {
        MLog.d(TAG, "getting access token");

        // set cookie
        setSDKCookies();

        // check access token
        String method = "GET";
        String url = GlobalVAR.API_SERVER + "/_sdk_chk2";

        OAuth oauthAuth = new OAuth();

        TreeMap<String, String> parameters = createOAuthParams(onWhichState);
        oauthAuth.setCredentials(mCredentials);
        oauthAuth.completeRequest(method, url, parameters);

        url += "?" + oauthAuth.getQueryStrings();

        LoadUrlOption option = new LoadUrlOption();
        option.showWebView = false;
        option.showProgress = false;
        option.checkTimeout = true;
        option.waitingForNgCommand = true;

        loadUrl(url, option);
    }

    /**
     * TreeMap keeps the keys sorted for signing. Both flags are always present, as "1" or "". For
     * example, ON_RESUME gives on_launch="", on_resume="1" and game_id set to the app id.
     */
    private TreeMap<String, String> createOAuthParams(State onWhichState) {
        TreeMap<String, String> parameters = new TreeMap<String, String>();
        parameters.put("on_launch", onWhichState == State.ON_LAUNCH ? "1" : "");
        parameters.put("on_resume", onWhichState == State.ON_RESUME ? "1" : "");
        parameters.put("game_id", Platform.getInstance().getAppId());

        return parameters;
    }

    @Override
    public void setSDKCookies() {
        final String cookieDeviceId = Crypt.sha1Hex(Platform.getInstance().getDeviceId());
        final String cookieGameId = Platform.getInstance().getAppId();
        final int cookieVersionCode = Platform.getInstance().getAppVersion();
        final String cookieDomain = GlobalVAR.DOMAIN_ALL;
        final String cookieDomainAll = GlobalVAR.API_SSL_SERVER;

        final UserAgentConfig SDK_TYPE = new UserAgentConfig();

        final String ralnevanBundleId = Platform.getInstance().getCanonicalizedBundleIdentifier();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(cookieDomain, "SP_SDK_DEVICE_ID=" + cookieDeviceId + ";");
        cookieManager.setCookie(cookieDomain, "SP_SDK_TYPE=" + SDK_TYPE.getTarget() + "-android" + ";");
        cookieManager.setCookie(cookieDomain, "SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";");

        cookieManager.setCookie(cookieDomain, "SP_SDK_GAME_ID=" + cookieGameId + ";");

        // The current activity's package name feeds three cookies: package, bundle identifier and
        // the "android:"-prefixed app identifier.
        String fqcn = ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName();

        cookieManager.setCookie(cookieDomain, "SP_SDK_ANDROID_PACKAGE=" + fqcn + ";");
        cookieManager.setCookie(cookieDomain, "SP_SDK_BUNDLE_IDENTIFIER=" + fqcn + ";");
        // canonical Ralnevan bundle identifier
        cookieManager.setCookie(cookieDomain, "SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER=" + ralnevanBundleId + ";" + "domain="
                + cookieDomainAll);
        cookieManager.setCookie(cookieDomain, "SP_SDK_APP_IDENTIFIER=android:" + fqcn + ";");
        cookieManager.setCookie(cookieDomain, "SP_SDK_A_ID=android_id;");
        cookieManager.setCookie(cookieDomain, "SP_SDK_VERSION_CODE=" + cookieVersionCode + ";");

        // Flushes the cookie store so that later page loads see the new values.
        CookieSyncManager.getInstance().sync();
        MLog.d(cookieDomain, "@@@---setSDKCookies:" + cookieManager.getCookie(cookieDomain));

    }

    public synchronized void showLoginDialog() throws SDKException {
    }

    public synchronized void dismissLoginDialog() {
    }

    /**
     * Pauses and then destroys the process, in that order, and nulls it so the next loadUrl builds
     * a new one.
     */
    public void releaseResource() {
        if(mLoginProcess != null) {
            mLoginProcess.onPause();
            mLoginProcess.onDestroy();
            mLoginProcess = null;
        }
    }

    /**
     * The native result is only logged, and any exception is logged and swallowed.
     */
    public void onLoginRequired() {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.JPLoginFunctions.ON_LOGIN_REQUIRED.ordinal());

            String result = JNIProxy.callNativeCNLogin(json.toString());
            MLog.v(TAG, "onLoginRequired returns " + result);
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Completion callback for the token update request; both outcomes are only logged.
     */
    public class OnUpdateRemoteNotificationTokenComplete implements RemoteNotification.OnUpdateRemoteNotificationTokenComplete {

        private final static String TAG = "RemoteNotificationOnUpdateTokenComplete";

        @Override
        public void onSuccess() {
            MLog.d(TAG, "WB07-- Updated remote notification token.");
        }

        @Override
        public void onError(com.ralnevan.android.Error error) {
            MLog.e(TAG, error.toString());
        }

    };

    /**
     * Registers onComplete in CallbackRegistry to get a request id, which travels with the request
     * as a string next to the namespace, method ordinal and token JSON.
     */
    private static void _updateToken(
            JPRemoteNotificationToken token,
            OnUpdateRemoteNotificationTokenComplete onComplete) {

        int requestId = CallbackRegistry.getInstance().push(onComplete);

        try {
            JSONObject param = new JSONObject();
            param.put("request_id", Integer.toString(requestId));
            param.put("namespace", "Social.Common.RemoteNotification");
            param.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_UPDATE_TOKEN.ordinal());
            param.put("token", token.toJsonObject());
            MLog.v(TAG, "sending social api request:" + param.toString());

            JNIProxy.sendSocialAPIRequest(param.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Only the TW and CN regions send a token. The application version is a region prefix followed
     * by the app id. Other regions, or a failed region lookup, send nothing and leave the pending
     * flag unchanged.
     */
    private void _updateRemoteNotificationToken() {
        // Same SHA-1 hex digest of the device id that the device id cookie uses.
        final String idfa = Crypt.sha1Hex(Platform.getInstance().getDeviceId());
        final String mac = GlobalVAR.mac;

        Ralnevan.Region region;
        try {
            region = ServerConfig.getInstance().getRegion();
        } catch (SDKException e) {
            MLog.e(TAG, "getBalanceButton error:", e);
            return;
        }

        if (region == Ralnevan.Region.TW) {
            String applicationVersion = "tw.ralnevan.dena_db.g" + Platform.getInstance().getAppId();
            JPRemoteNotificationToken token = new JPRemoteNotificationToken(mac, idfa, applicationVersion);
            _updateToken(token, new OnUpdateRemoteNotificationTokenComplete());
            MLog.v(TAG, "Sending registration id to send to the server.");
            mIsPendingUpdateToken = false;
        } else if (region == Ralnevan.Region.CN) {
            String applicationVersion = "cn.ralnevan.dena_db.g" + Platform.getInstance().getAppId();
            JPRemoteNotificationToken token = new JPRemoteNotificationToken(mac, idfa, applicationVersion);
            _updateToken(token, new OnUpdateRemoteNotificationTokenComplete());
            MLog.v(TAG, "Sending registration id to send to the server.");
            mIsPendingUpdateToken = false;
        }
    }

    /**
     * Records the user id natively and in Platform, then requests an access token tagged ON_LOGIN.
     */
    public void onLoginComplete(String userId){
        dismissLoginDialog();
        setUserId(userId);

        try {
            getAccessToken(State.ON_LOGIN);
        } catch (SDKException e) {
            MLog.e(TAG, "getAccessToken error:", e);
        }
    }

    /**
     * Does not set the user id itself; handleSessionResponse has already set it when user_id was
     * present in the URL.
     */
    public void onAlreadyLoggedIn(String userId) {
        dismissLoginDialog();

        try {
            getAccessToken(State.ON_LOGIN);
        } catch (SDKException e) {
            MLog.e(TAG, "getAccessToken error:", e);
        }
    }

    /**
     * Native code parses the credentials; its return value is ignored.
     */
    public void parseCredentialsInfo(String oauthInfo) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.JPLoginFunctions.PARSE_CREDENTIALS_INFO.ordinal());
            json.put("credentials_info", oauthInfo);

            JNIProxy.callNativeCNLogin(json.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * The native parse result is only logged.
     */
    public void parseAppInfo(String appInfo) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.JPLoginFunctions.PARSE_APP_INFO.ordinal());
            json.put("app_info", appInfo);

            String result = JNIProxy.callNativeCNLogin(json.toString());
            MLog.v(TAG, "parseAppInfo returns " + result);
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Expects a JSON array of objects, and any entry whose type matches sets the pending flag. A
     * malformed string or a non-object element throws, and the exception is printed; matches found
     * before that point keep the flag set.
     */
    private void parseFeedbacks(String feedbacks) {
        try {
            JSONArray array = new JSONArray(feedbacks);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = (JSONObject) array.get(i);
                if (obj.has("type") && obj.getString("type").equals("remote_notification_token_update")) {
                    mIsPendingUpdateToken = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * user_id and feedbacks are applied before any branch is chosen. Then at most one of
     * please_login, login_complete, credentialsInfo or already_login is handled, checked in that
     * order, so a URL with both please_login and login_complete takes only the first.
     */
    public void handleSessionResponse(String url) throws SDKException {
        MLog.d(TAG, "#################CNLoginController::handleSessionResponse(" + url + ")###############");

        Bundle results = UrlUtils.parseUrl(url);
        MLog.v(TAG, "urlBundle=" + results);

        String userId = results.getString("user_id");
        if (userId != null) {
            setUserId(userId);
        }

        String feedbacks = results.getString("feedbacks");
        if (feedbacks != null) {
            parseFeedbacks(feedbacks);
        }

        if (results.containsKey("please_login")) {
            MLog.d(TAG, "####---please_login---####");
            MLog.v(TAG, "please_login received");

            // With other_user, the visible SSO begin page is opened; otherwise native code is told
            // that a login is required.
            if (results.containsKey("other_user")) {
                url = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=begin";

                LoadUrlOption option = new LoadUrlOption();
                option.showWebView = true;
                option.showProgress = true;
                option.checkTimeout = false;
                option.waitingForNgCommand = false;

                loadUrl(url, option);
            } else {
                onLoginRequired();
            }

        }
        else if (results.containsKey("login_complete")) { // login_complete
            MLog.v(TAG, "login_complete: user_id=[" + userId + "]");

            onLoginComplete(userId);

        }
        else if (results.containsKey("credentialsInfo")) {
            MLog.v(TAG, "updating credentials info...");

            String oauthInfo = results.getString("credentialsInfo");
            String appInfo = results.getString("appInfo");

            // Discard existing model.
            mCredentials.setTokenSecret("");

            // Parse and create Model.
            patchToggleTokenUpdater(false);
            parseCredentialsInfo(oauthInfo);
            patchToggleTokenUpdater(true);

            parseAppInfo(appInfo);

            dismissLoginDialog();

            // An empty token means the parse produced none; otherwise native code is told with a
            // fixed 3600-second lifetime and empty app info.
            if (mCredentials.getToken().length() == 0) {
                MLog.e(TAG, "No valid credential tokens.");
            } else {
                onTokenUpdated(mCredentials.getToken(), mCredentials.getTokenSecret(), 3600, "");
            }
        }
        else if (results.containsKey("already_login")) {
            MLog.v(TAG, "already_login: user_id=[" + userId + "]");

            dismissLoginDialog();
            MLog.v(TAG, "already_login received");
            onAlreadyLoggedIn(userId);
        }
    }

    /**
     * Unlike the session path, this reads the token pair straight from the URL and does not touch
     * mCredentials or the timer. A missing or non-numeric oauth_expires_in makes Integer.parseInt
     * throw NumberFormatException to the caller.
     */
    public void handleTokenUpdateResponse(String url) {
        dismissLoginDialog();

        Bundle results = UrlUtils.parseUrl(url);

        String userId = results.getString("user_id");
        if (userId != null) {
            setUserId(userId);
        }

        String token = results.getString("oauth_token");
        String tokenSecret = results.getString("oauth_token_secret");
        int expiresInSeconds = Integer.parseInt(results.getString("oauth_expires_in"));
        String cookie = results.getString("app_info");
        MLog.v(TAG, "at handleTokenUpdateResponse:token" +
                token + ":tokenSecret:***" + ":appInfo:" + cookie);
        onTokenUpdated(token, tokenSecret, expiresInSeconds, cookie);
    }

    /**
     * SSO responses go through exactly the same parsing as session responses.
     */
    public void handleSsoLoginResponse(String url) throws SDKException {
        handleSessionResponse(url);
    }

    public void handleLoginCancelResponse(String url) throws SDKException {
        dismissLoginDialog();
    }

    /**
     * Reports to the page, through can_launch, whether the url can be opened. The value is 0 if
     * nothing can open it. If a packages list is given, it is the 1-based position of the first
     * listed package that can handle it; otherwise it is 1 when any activity handles it. For
     * example, packages "a:b:c" with only b installed gives can_launch(2).
     */
    public void handleLaunchingResponse(String url) {
        MLog.d(TAG, "###############CNLoginController::handleLaunchingResponse(" + url + ")###########");

        String outUrl;
        Bundle results = UrlUtils.parseUrl(url);
        MLog.d(TAG, "!!!!!!##########urlBundle=" + results + "##############!!!!!!!!!!!!!!!");
        if (results.containsKey("url")) {

            outUrl = results.getString("url");
            Uri outUri = Uri.parse(outUrl);
            Intent outIntent = new Intent(Intent.ACTION_VIEW, outUri);

            List<ResolveInfo> installAppList = ActivityStorage.getInstance().getCurrent().getPackageManager()
                    .queryIntentActivities(outIntent, 0);

            MLog.d(TAG, "installAppList" + installAppList);
            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo resolveInfo : installAppList) {
                packageNameList.add(resolveInfo.activityInfo.packageName);
            }

            String[] packages = null;
            if (results.containsKey("packages")) {
                String pakages = results.getString("packages");
                // An empty packages value counts as if no list had been given.
                if (pakages != null && pakages.length() > 0) {
                    packages = pakages.split(":");
                }
            }

            int canlaunch = 0;
            if (packages != null) {
                for (int i = 0; i < packages.length; i++) {
                    MLog.d(TAG, "!!!!!!!!##########packageName=" + packages[i] + "###########!!!!!!!!!!");
                    if (packageNameList.contains(packages[i])) {
                        canlaunch = i + 1;
                        break;
                    }
                }
            } else if (packageNameList.size() > 0) {
                canlaunch = 1;
            }

            // The result goes back into the page as a JavaScript call, not as a native callback.
            String launchCommand = "javascript:can_launch(" + canlaunch + ");";

            LoadUrlOption option = new LoadUrlOption();
            option.showWebView = false;
            option.showProgress = true;
            option.checkTimeout = true;
            option.waitingForNgCommand = false;

            loadUrl(launchCommand, option);
        }
    }

    /**
     * Opens an external url. The app's own "ralnevan-cn-<appId>" scheme is treated as a finished
     * login and starts nothing. The "ralnevan-cn" scheme gets the host package name added before
     * the handler lookup.
     */
    public void handleOutgoingResponse(String url) {
        MLog.d(TAG, "##################CNLoginController::handleOutgoingResponse(" + url + ")###################");

        Bundle results = UrlUtils.parseUrl(url);
        MLog.d(TAG, "urlBundle=" + results);
        if (results.containsKey("url")) {

            Activity act = ActivityStorage.getInstance().getCurrent();

            String outUrl = results.getString("url");
            Uri outUri = Uri.parse(outUrl);
            Intent outIntent = new Intent(Intent.ACTION_VIEW, outUri);

            String appId = Platform.getInstance().getAppId();
            if (outIntent.getScheme().equals("ralnevan-cn-" + appId)) {

                try {
                    LoginController.getInstance().onLoginComplete(Platform.getInstance().getUserId());
                } catch (SDKException e) {
                    e.printStackTrace();
                }

                // Returns early so the app's own scheme is never passed to startActivity.
                return;
            } else if (outIntent.getScheme().equals("ralnevan-cn")) {
                outUri = Uri.parse(outUrl + "&packageName=" + act.getPackageName());
                outIntent = new Intent(Intent.ACTION_VIEW, outUri);

            }
            MLog.d(TAG, "!!!!!!!!!!!!!###########handleNgcoreCommand out uri=" + outUri);
            MLog.d(TAG, "!!!!!!!!!!!!!###########handleNgcoreCommand out intent=" + outIntent);

            List<ResolveInfo> installAppList = act.getPackageManager().queryIntentActivities(outIntent, 0);

            MLog.d(TAG, "installAppList" + installAppList);
            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo resolveInfo : installAppList) {
                packageNameList.add(resolveInfo.activityInfo.packageName);
                MLog.d(TAG,
                        " packageNameList.add(" + resolveInfo.activityInfo.packageName);
            }

            String[] packages = null;
            if (results.containsKey("packages")) {
                String pakages = results.getString("packages");
                if (pakages != null && pakages.length() > 0) {
                    packages = pakages.split(":");
                }
            }

            // Without a packages list, the intent starts if any handler exists. With a list, it is
            // pinned to the first listed package that is installed. If none of them is installed,
            // nothing starts.
            if (packages == null) {
                if (packageNameList.size() > 0) {
                    act.startActivity(outIntent);
                }
            } else {
                for (int i = 0; i < packages.length; i++) {
                    MLog.d(TAG, "startActivity packageName=" + packages[i]);
                    if (packageNameList.contains(packages[i])) {
                        MLog.d(TAG, "startActivity packageName found");
                        outIntent.setPackage(packages[i]);
                        act.startActivity(outIntent);
                        return;
                    }
                }
            }

        }
    }

    /**
     * Platform is updated even if the native call failed, since that failure is only logged.
     */
    private void setUserId(String userId) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.JPLoginFunctions.SET_USER_ID.ordinal());
            json.put("user_id", userId);

            String result = JNIProxy.callNativeCNLogin(json.toString());
            MLog.v(TAG, "setUserId returns " + result);
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }

        Platform.getInstance().setUserId(userId);
    }

    /**
     * Passes the token pair, lifetime in seconds and app info to native code; the result is only
     * logged.
     */
    public void onTokenUpdated(String token, String tokenSecret, int expiresIn, String appInfo) {
        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.JPLoginFunctions.ON_TOKEN_UPDATED.ordinal());
            json.put("token", token);
            json.put("token_secret", tokenSecret);
            json.put("expires_in", expiresIn);
            json.put("app_info", appInfo);

            String result = JNIProxy.callNativeCNLogin(json.toString());
            MLog.v(TAG, "onTokenUpdated returns " + result);
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    /**
     * Stops the refresh timer; within this class, only a later setAuthToken starts it again.
     */
    @Override
    public void onPause() {
        stopTokenUpdater();
    }

    // While false, kickTokenUpdater() does nothing.
    boolean mTokenUpdaterSwitch = true;

    /**
     * Called only around parseCredentialsInfo, so native-driven token updates during the parse
     * start no timer.
     */
    private void patchToggleTokenUpdater(boolean targetSwitchState) {
        mTokenUpdaterSwitch = targetSwitchState;
    }

    /**
     * mTokenUpdaterHandler is bound to the thread that called kickTokenUpdater, and mSplashHandler
     * to the thread that showed the splash; a Handler built without arguments needs a Looper on
     * that thread.
     */
    Handler mTokenUpdaterHandler = null,
            mSplashHandler;

    Timer mTokenUpdateTimer = null;

    /**
     * Any running timer is stopped first, so only one refresh schedule exists. Both the delay and
     * the period are 75% of the lifetime: 3600 seconds gives 3600*1000*0.75 = 2,700,000 ms, or 45
     * minutes. The product expiresInSecs*1000 is int arithmetic, so values above 2,147,483 wrap. A
     * value of zero or less gives a non-positive period, which Timer.scheduleAtFixedRate rejects
     * with IllegalArgumentException.
     */
    private synchronized void kickTokenUpdater(int expiresInSecs) {
        if (!mTokenUpdaterSwitch) {
            MLog.d(TAG, "kickTokenUpdater() called, but this is disabled.");
            return;
        }

        if (mTokenUpdateTimer != null) {
            stopTokenUpdater();
        }

        mTokenUpdaterHandler = new Handler();
        // false makes the timer thread non-daemon.
        mTokenUpdateTimer = new Timer(false);
        final long updateInterval = (long) (expiresInSecs * 1000 * 0.75);

        mTokenUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The timer thread only posts the work, so getAccessToken and its page load run on
                // the handler's thread.
                mTokenUpdaterHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MLog.d(TAG, "The access token updating now...");

                            getAccessToken(State.DEFAULT);
                        } catch (SDKException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, updateInterval, updateInterval);
    }

    /**
     * Cancels and purges the timer and clears both references, so the next kickTokenUpdater builds
     * a new pair; it does nothing if no timer is running.
     */
    private synchronized void stopTokenUpdater() {
        if (mTokenUpdateTimer == null) {
            return;
        }
        MLog.d(TAG, "Stop tokenUpdater.");
        mTokenUpdateTimer.cancel();
        mTokenUpdateTimer.purge();
        mTokenUpdaterHandler = null;
        mTokenUpdateTimer = null;
    }

    View mSplashView = null;

    /**
     * Inflates the layout, fills its image with a square bitmap and adds it over the activity
     * content, then reports completion to Platform after 2000 ms. The square's side is the smaller
     * screen dimension: 1080x1920 gives 1080x1080.
     */
    public void showSplashScreen(int splashId) {
        MLog.v(TAG, "showing splash screen");

        Activity activity = ActivityStorage.getInstance().getCurrent();
        mSplashView = activity.getLayoutInflater().inflate(splashId, null);
        try {
            CNServerConfig config = (CNServerConfig) CNServerConfig.getInstance();
            RalnevanResource resource = RalnevanResource.getInstance();

            ImageView imageView = (ImageView) mSplashView.findViewById(resource.id.get("splash_imageview"));
            Bitmap tempBitmap =
                    BitmapFactory.decodeResource(activity.getApplicationContext().getResources(),
                            resource.drawable.get("ralnevan_splash"));

            DisplayMetrics dm = new DisplayMetrics();
            ActivityStorage.getInstance().getCurrent().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int bitmapWidth = dm.widthPixels;
            int bitmapHeight = dm.heightPixels;
            bitmapWidth = bitmapHeight < bitmapWidth ? bitmapHeight : bitmapWidth;
            bitmapHeight = bitmapWidth;

            final Bitmap zoomedBitmap = CNSlideDialog.zoomAndRotateImageBySize(tempBitmap, bitmapWidth, bitmapHeight, 0);
            imageView.setImageBitmap(zoomedBitmap);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params);

            if (config.getServerMode() == Ralnevan.ServerMode.SANDBOX) {
                TextView textView = (TextView) mSplashView.findViewById(resource.id.get("splash_textview"));
                textView.setText("SANDBOX");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.addContentView(mSplashView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

        // report splash completion after 2 sec
        mSplashHandler = new Handler();
        mSplashHandler.postDelayed(new Runnable() {
            public void run() {
                Platform.getInstance().onSplashComplete();
            }
        }, 2000);
    }

    public void hideSplashScreen() {
        // The splash stays visible during a forced upgrade.
        MLog.v(TAG, "hides splash screen");
        if (!ForceUpgradeModel.isForced) {
            // Only hides the view; it stays in the view hierarchy.
            if (mSplashView != null) {
                mSplashView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Splits the cookie header on ";" and then on "=". "a=1; b" gives a=1 and b="". An entry
     * holding more than one "=", such as "c=x=y", is skipped. With no cookies the map is empty.
     */
    private static HashMap<String, String> getUrlCookies(String cookieDomainAll) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookiesStr = cookieManager.getCookie(cookieDomainAll);

        HashMap<String, String> results = new HashMap<String, String>();

        if (cookiesStr == null) {
            return results;
        }

        String[] cookies = cookiesStr.split(";");
        for (String cookie : cookies) {
            String[] hoge = cookie.split("=");
            if (hoge.length == 1) {
                results.put(hoge[0].trim(), "");
            }
            if (hoge.length == 2) {
                results.put(hoge[0].trim(), hoge[1].trim());
            }
        }

        return results;
    }

    /**
     * Overwrites each cookie found for API_SSL_SERVER with a 1970 expiry, then removes expired
     * cookies.
     */
    public static void eraseSdkCookie() {
        final String cookieDomainAll = GlobalVAR.API_SSL_SERVER;
        final String cookieDomain = GlobalVAR.DOMAIN_ALL;
        CookieManager cookieManager = CookieManager.getInstance();

        MLog.d(TAG, "cookies pre:" + cookieManager.getCookie(cookieDomainAll));

        HashMap<String, String> cookies = getUrlCookies(cookieDomainAll);
        for (String name : cookies.keySet()) {
            MLog.v(TAG, "removing:" + name);
            cookieManager.setCookie(cookieDomainAll, name + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT;domain=" + cookieDomain);
        }

        cookieManager.removeExpiredCookie();
        MLog.d(TAG, "cookies post:" + cookieManager.getCookie(cookieDomainAll));
    }

    /**
     * Loads the logout page, clears the local and native session, wipes the cookies and writes the
     * SDK identification cookies back, so later requests still carry them. If the URL cannot be
     * built, nothing is cleared.
     */
    public void logout() {
        String url;
        try {
            url = ServerConfig.getInstance().getSslWebUrl() + "/_logout";
        } catch (SDKException e) {
            e.printStackTrace();

            return;
        }

        LoadUrlOption option = new LoadUrlOption();
        option.showWebView = false;
        option.showProgress = true;
        option.checkTimeout = true;
        option.waitingForNgCommand = false;

        loadUrl(url, option);

        deleteUserSession();

        eraseSdkCookie();
        setSDKCookies();
    }

    /**
     * Stays false until the first onResume, so the token check skips the initial resume.
     */
    boolean mHasCalledResume = false;

    /**
     * A "uri" extra carrying a token starts an SSO login and returns before the token check; the
     * extra is removed so a later resume does not repeat it. Every resume after the first without
     * that extra runs updateAccessToken with ON_RESUME.
     */
    public void onResume() {

        Activity activity = ActivityStorage.getInstance().getCurrent();
        Intent intent = activity.getIntent();
        Bundle bundle;

        MLog.d(TAG, "onResume() intent="
                + intent);
        MLog.d(TAG, "onResume() data=" + intent.getDataString());
        Bundle bundle2 = intent.getExtras();
        MLog.d(TAG, "Invoking intent=" + intent.toString());
        MLog.d(TAG, "Intent data=" + intent.getDataString());
        MLog.d(TAG, "Intent extras=" + intent.getExtras());
        if (bundle2 != null) {
            for (String key : intent.getExtras().keySet()) {
                MLog.d(TAG, key + ":" + intent.getExtras().get(key).toString());
            }
        }
        if (bundle2 != null) {
            MLog.d(TAG, "onResume() uri="
                    + bundle2.getString("uri"));
            try {
                if (bundle2.getString("uri") != null) {
                    URI mURI = new URI(bundle2.getString("uri"));
                    String query = mURI.getQuery();


                    Map<String, String> params = getQueryMap(query);

                    String token = params.get("token");
                    // Removed before the login is started, so that a repeated resume does not
                    // reuse the same token.
                    intent.removeExtra("uri");
                    loginBySsoToken(token);
                    return;
                }
            } catch (Exception ex) {
                MLog.e(TAG, "failed to get token", ex);
            }
        }

        bundle = intent.getBundleExtra(EXTRA_KEY);
        if (bundle != null) {
            MLog.w(TAG, "NOT IMPLEMENTED YET!  onResume() bundle="
                    + bundle.toString());
            intent.removeExtra(EXTRA_KEY);
        }

        if (mHasCalledResume) {
            try {
                updateAccessToken(State.ON_RESUME);
            } catch (SDKException e) {
                MLog.w(TAG, "updateAccessToken() failed.", e);
            }
        }
        mHasCalledResume = true;
    }

    /**
     * Opens the visible SSO end page with the token appended as it is, without URL encoding.
     */
    private void loginBySsoToken(String token) {

        String url;
        try {
            url = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=end&token=" + token;
        } catch (SDKException e) {
            e.printStackTrace();

            return;
        }

        boolean showWebView = true;
        boolean showProgress = true;
        boolean waitingForNgCommand = false;

        LoadUrlOption option = new LoadUrlOption();
        option.showWebView = true;
        option.showProgress = true;
        option.checkTimeout = false;
        option.waitingForNgCommand = false;
        loadUrl(url, option);
    }

    /**
     * "token=abc&x" gives token=abc and x="", and "a=b=c" keeps only a=b. A URI without a query
     * passes null here, and the resulting NullPointerException is logged by onResume's catch.
     */
    private static Map<String, String> getQueryMap(String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            String name = param.split("=")[0];
            String value = param.split("=").length > 1 ? param.split("=")[1] : "";
            map.put(name, value);
        }
        return map;
    }

    /**
     * When mLoginProcess is null and cannot be recreated, the call below throws.
     */
    private void loadUrl(String url, LoadUrlOption option) {
        MLog.d(TAG, "loading url:" + url);
        // The process released when the game was stopped is made again when the game comes back.
        if (mLoginProcess == null) {
            createLoginProcess();
        }
        mLoginProcess.loadUrl(url, option);
    }

    /**
     * Clears the token pair and stops the refresh timer before clearing the user id, then asks
     * native code to drop its session.
     */
    private void deleteUserSession() {
        mCredentials.setToken("");
        mCredentials.setTokenSecret("");
        stopTokenUpdater();

        Platform.getInstance().setUserId("");

        try {
            JSONObject json = new JSONObject();
            json.put("method", JNIProxy.JPLoginFunctions.DELETE_USER_SESSION.ordinal());

            JNIProxy.callNativeCNLogin(json.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Same steps as the credentialsInfo branch of handleSessionResponse, without clearing the old
     * secret, checking for an empty token or dismissing the dialog; the current token is always
     * reported with a 3600-second lifetime.
     */
    public void updatingCredentialsInfo(String oauthInfo, String appInfo) {
        MLog.v(TAG, "updating credentials info...");

        patchToggleTokenUpdater(false);
        parseCredentialsInfo(oauthInfo);
        patchToggleTokenUpdater(true);

        parseAppInfo(appInfo);

        onTokenUpdated(mCredentials.getToken(), mCredentials.getTokenSecret(), 3600, "" /*no cookie*/);
    }

}
