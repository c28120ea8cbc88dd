/*
 * Routes JSON messages between Java and the native ralnevan library. Native code calls callJava,
 * whose method ordinal picks a branch. A branch either installs the region's server, login and
 * dialog singletons, or hands login, logout and dialog events to listeners kept in
 * CallbackRegistry under a request_id. Social, bank and location results arrive in
 * onCompleteSocialAPIRequest, which indexes the msOnCompletes table by method ordinal. Each
 * handler builds typed results for the stored callback and reports whether its entry may be
 * popped. Java answers user actions through callNative with a NativeFunctions ordinal, so each
 * enum's order is part of the wire format.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sydelix.androidpn.client.NotificationHandler;
import com.sydelix.androidpn.client.ServiceManager;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.cn.CNConfirmDialogController;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.CNServerConfig;
import com.ralnevan.android.cn.CNWebDialogController;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.SdkChkAndAuthTask;
import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.ralnevan.android.jp.JPConfirmDialogController;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JPServerConfig;
import com.ralnevan.android.jp.JPWebDialogController;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotifyHandler;
import com.ralnevan.android.social.LBSUser;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.cn.LBS;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Textdata;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between Java and the native "ralnevan" library. Messages in both directions are JSON
 * strings whose "method" field holds an enum ordinal, so both sides must agree on the enum order
 * below.
 */
public class JNIProxy {

    /**
     * Synchronous call into native code with one JSON message whose method field is a
     * NativeFunctions ordinal. It returns a String, which the dialog and dismiss replies built in
     * this class do not read.
     */
    public static native String callNative(String _str);

    public static native String callNativeJPLogin(String _str);

    public static native String callNativeCNLogin(String _str);

    /**
     * Returns nothing, so a request's result has to come back through a separate entry point. Here
     * that entry point is onCompleteSocialAPIRequest, which finds the waiting callback by
     * request_id.
     */
    public static native void sendSocialAPIRequest(String _str);

    public static native void tick();

    private static final String TAG = "JNIProxy";
    /**
     * Set once in the static initializer below. Static initializers run in textual order, so this
     * null initializer runs first and is then replaced. After class loading, getInstance returns
     * the object built there.
     */
    private static JNIProxy instance = null;

    /**
     * Returns the single object made during class initialization; no instance is created lazily
     * here.
     */
    public static JNIProxy getInstance() {
        return instance;
    }

    static {
        // Loads the native library while the class initializes and before instance is created. The
        // native methods declared above are therefore bound before any static method of this class
        // can be called.
        System.loadLibrary("ralnevan");
        instance = new JNIProxy();
    }

    /**
     * Private, so the static initializer is the only place an instance is made. Every method in
     * the class is static, so the object exists only for getInstance callers.
     */
    private JNIProxy() {
        MLog.v(TAG, "constructor of JNIProxy called");
    }

    /**
     * callJava calls this for INITIALIZE_JAVA. The branch is chosen by comparing region with
     * Ralnevan.Region ordinals. Each branch installs a ServerConfig in the given server mode, then
     * the login, confirm-dialog and web-dialog controllers, and stores the region name under
     * XMPP_REGION. JP uses the JP classes. CN and TW both use the CN classes and differ only in
     * the region passed on.
     */
    public static void initialize(int region, int serverMode, String consumerKey, String consumerSecret, String appId) {

        // JP writes XMPP_REGION before building its controllers, while CN and TW write it
        // afterwards. In every branch, an SDKException during controller setup leaves the
        // ServerConfig and the stored region in place.
        if (region == Ralnevan.Region.JP.ordinal()) {
            JPServerConfig serverConfig = new JPServerConfig(Ralnevan.Region.fromInt(region));
            serverConfig.setServerMode(Ralnevan.ServerMode.fromInt(serverMode));
            ServerConfig.setInstance(serverConfig);
            // The push receiver and the message queue read the region here when the SDK is not initialized.
            ActivityStorage.getInstance().getCurrent().getApplicationContext().getSharedPreferences("client_preferences",
                    Context.MODE_PRIVATE).edit().putString("XMPP_REGION", Ralnevan.Region.JP.name()).commit();
            // Same key and region name, stored a second time through PreferencesUtils so readers
            // of either store see JP.
            new PreferencesUtils(ActivityStorage.getInstance().getCurrent()).setCommonString("XMPP_REGION", Ralnevan.Region.JP.name());
            try {
                // Order matters inside the try. The login controller gets its consumer key and
                // secret and shows the splash layout before setInstance publishes it. If any step
                // throws SDKException, the controllers after it are not installed, because the
                // catch only logs.
                JPLoginController loginController = new JPLoginController();
                loginController.setConsumerInfo(consumerKey, consumerSecret);
                loginController.showSplashScreen(Platform.getInstance().getSplashLayoutId());
                // Later calls such as the ON_LOGOUT, ON_SET_AUTH_TOKEN and HANDLE_SSO_RESPONSE
                // branches reach this controller through LoginController.getInstance.
                LoginController.setInstance(loginController);
                JPConfirmDialogController confirm = new JPConfirmDialogController();
                ConfirmDialogController.setInstance(confirm);
                JPWebDialogController webDialog = new JPWebDialogController();
                webDialog.registerResources(Platform.getInstance().getCloseButtonId());
                // The web dialog is installed last. loadUrlWebviewDialog, showWebviewDialog and
                // dismissWebviewDialog all work on whatever instance is set here.
                WebDialogController.setInstance(webDialog);
            } catch (SDKException e) {
                MLog.e(TAG, "initialize error:", e);
            }
        } else if (region == Ralnevan.Region.CN.ordinal()) {

            // CN first passes its region to a new GlobalVAR. It then builds the CN server config
            // and controllers and finally stores the region name in both preference stores.
            GlobalVAR GlobalVAR=new GlobalVAR();
            GlobalVAR.setRegion(Ralnevan.Region.CN);

            // The region is converted back from its ordinal, so for CN it is the same enum value
            // that selected this branch.
            CNServerConfig serverConfig = new CNServerConfig(Ralnevan.Region.fromInt(region));
            serverConfig.setServerMode(Ralnevan.ServerMode.fromInt(serverMode));
            ServerConfig.setInstance(serverConfig);
            // Same controller sequence as JP with the CN classes. An SDKException stops the
            // remaining controller setup but still lets the preference writes below run.
            try {
                CNLoginController loginController = new CNLoginController();
                loginController.setConsumerInfo(consumerKey, consumerSecret);
                loginController.showSplashScreen(Platform.getInstance().getSplashLayoutId());
                LoginController.setInstance(loginController);
                CNConfirmDialogController confirm = new CNConfirmDialogController();
                ConfirmDialogController.setInstance(confirm);
                CNWebDialogController webDialog = new CNWebDialogController();
                webDialog.registerResources(Platform.getInstance().getCloseButtonId());
                WebDialogController.setInstance(webDialog);
            } catch (SDKException e) {
                MLog.e(TAG, "initialize error:", e);
            }

      /*
       * Set region config into preferences for XMPP service.
       */
            SharedPreferences sharedPrefs = ActivityStorage.getInstance().getCurrent().getApplicationContext()
                      .getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
            // The editor's putString is committed only at the end, after the PreferencesUtils
            // write, so the raw SharedPreferences value becomes visible last. commit writes
            // synchronously.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("XMPP_REGION", Ralnevan.Region.fromInt(region).name());
            // The push and login readers read it through PreferencesUtils, so it is written there too.
            new PreferencesUtils(ActivityStorage.getInstance().getCurrent()).setCommonString("XMPP_REGION", Ralnevan.Region.fromInt(region).name());
            editor.commit();
        } else if (region == Ralnevan.Region.TW.ordinal()) {

            // TW repeats the CN setup step for step, including the CN server config and CN
            // controllers. Only the region value differs, so edits to one branch must be mirrored
            // in the other to keep them alike.
            GlobalVAR GlobalVAR=new GlobalVAR();
            GlobalVAR.setRegion(Ralnevan.Region.TW);

            CNServerConfig serverConfig = new CNServerConfig(Ralnevan.Region.fromInt(region));
            serverConfig.setServerMode(Ralnevan.ServerMode.fromInt(serverMode));
            ServerConfig.setInstance(serverConfig);
            try {
                CNLoginController loginController = new CNLoginController();
                loginController.setConsumerInfo(consumerKey, consumerSecret);
                loginController.showSplashScreen(Platform.getInstance().getSplashLayoutId());
                LoginController.setInstance(loginController);
                CNConfirmDialogController confirm = new CNConfirmDialogController();
                ConfirmDialogController.setInstance(confirm);
                CNWebDialogController webDialog = new CNWebDialogController();
                webDialog.registerResources(Platform.getInstance().getCloseButtonId());
                WebDialogController.setInstance(webDialog);
            } catch (SDKException e) {
                MLog.e(TAG, "initialize error:", e);
            }

      /*
       * Set region config into preferences for XMPP service.
       */
            SharedPreferences sharedPrefs = ActivityStorage.getInstance().getCurrent().getApplicationContext()
                      .getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
            // As in the CN branch, the value is committed only after the PreferencesUtils copy has
            // been written.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("XMPP_REGION", Ralnevan.Region.fromInt(region).name());
            // The push and login readers read it through PreferencesUtils, so it is written there too.
            new PreferencesUtils(ActivityStorage.getInstance().getCurrent()).setCommonString("XMPP_REGION", Ralnevan.Region.fromInt(region).name());
            editor.commit();
        }
        // Runs after whichever branch was taken, including a caught SDKException and a region that
        // matches none of the three. Platform is therefore marked ready in each of those cases.
        Platform.getInstance().setReady(true);
    }

    /**
     * Creates and executes a new SdkChkAndAuthTask on each call; the task object is not kept by
     * this class.
     */
    public static void checkLoginStatus() {
        SdkChkAndAuthTask checkTask = new SdkChkAndAuthTask();
        checkTask.execute();
        MLog.v(TAG, "check login status called");
    }

    /**
     * Opens the URL through LaunchDashBoardItem with the flag false. OnUpdateLBSComplete makes the
     * same call for its settings page when it gets a 403.
     */
    public static void loadUrlInPortal(String _url) {
        MLog.d(TAG, "loadUrlInPortal:" + _url);
        LaunchDashBoardItem.launchDashboardURL(_url, false);
    }

    /**
     * Loads a URL into the installed web dialog, passing null as the second argument. An
     * SDKException from the lookup or the load is printed and swallowed, and the log line runs
     * either way.
     */
    public static void loadUrlWebviewDialog(String _url) {
        try {
            WebDialogController.getInstance().loadUrl(_url, null);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        MLog.v(TAG, "show webview dialog called");
    }

    /**
     * Shows the installed web dialog. An SDKException is printed only, and nothing is reported
     * back to native code.
     */
    public static void showWebviewDialog() {
        try {
            WebDialogController.getInstance().show();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        MLog.v(TAG, "show webview dialog called");
    }

    /**
     * Dismisses the installed web dialog, with the same print-and-continue handling of
     * SDKException.
     */
    public static void dismissWebviewDialog() {
        try {
            WebDialogController.getInstance().dismiss();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        MLog.v(TAG, "dismiss webview dialog called");
    }

    /**
     * Native code reports a finished social, bank or location request here. The message must carry
     * request_id, method and result. The handler for the method ordinal gets the result flag, the
     * whole JSON and the registered callback. Its return value decides whether the registry entry
     * is popped.
     */
    public static void onCompleteSocialAPIRequest(String _str) {
        MLog.d(TAG, "WB07-- onCompleteSocialAPIRequest:" + _str);
        JSONObject json;
        try {
            json = new JSONObject(_str);
            String requestId = json.getString("request_id");
            Object callback_ = CallbackRegistry.getInstance().get(requestId);
            // With no callback under this request_id there is nothing to deliver, so the method
            // returns before method or result are even read.
            if (callback_ == null) {
                return;
            }
            int method = json.getInt("method");
            boolean result = json.getBoolean("result");
            // Only ordinals strictly between BEGIN (0) and END (50) are dispatched, i.e. 1 to 49,
            // and all of these fit the 50-slot msOnCompletes array. An out-of-range method is
            // logged, but its callback stays registered, unlike the missing-handler case below.
            if (SocialAPIs.BEGIN.ordinal() < method && method < SocialAPIs.END.ordinal()) {
                // Some in-range ordinals have no handler, for example
                // COMMON_CONFIG_GET_SERVER_ENVIRONMENT (6). That callback is popped without being
                // called.
                if (msOnCompletes[method] == null) {
                    Log.e(TAG, "WB07-- no handler for method:" + _str);
                    CallbackRegistry.getInstance().pop(requestId);
                    return;
                }
                // Each handler casts the callback to its own listener type, so the object
                // registered for a request must match the method's handler; only JSONException is
                // caught here. A handler returns false only when more messages will follow for the
                // same request, as the friend picker does, and the entry then stays for the next
                // one.
                boolean done = msOnCompletes[method].doit(result, json, callback_);
                if (done) {
                    CallbackRegistry.getInstance().pop(requestId);
                }
            } else {
                Log.e(TAG, "WB07-- unknown method:" + _str);
            }
        } catch (JSONException e) {
            // A malformed message, or one missing request_id, method or result, ends here with the
            // stack trace printed and no callback touched.
            e.printStackTrace();
        }
    }

    /**
     * Entry point for native-to-Java commands. The method field holds a NativeToJavaFunctions
     * ordinal, and each branch reads its own keys. For example, {"method":1,...} reaches
     * INITIALIZE_JAVA and {"method":12} reaches ON_LOGOUT. A missing or mistyped key throws
     * JSONException, which is caught at the end, so the branch stops before its action runs.
     */
    public static void callJava(String _json) {
        MLog.v(TAG, "callJava:" + _json);
        JSONObject json;
        try {
            json = new JSONObject(_json);
            int func = json.getInt("method");

            // All five keys are read before initialize is called, so a message missing any of them
            // installs nothing.
            if (func == NativeToJavaFunctions.INITIALIZE_JAVA.ordinal()) {
                int region = json.getInt("region");
                int serverMode = json.getInt("server_mode");
                String consumerKey = json.getString("consumer_key");
                String consumerSecret = json.getString("consumer_secret");
                String appId = json.getString("app_id");

                initialize(region, serverMode, consumerKey, consumerSecret, appId);
            } else if (func == NativeToJavaFunctions.ON_LOGIN_COMPLETE.ordinal()) {

                // Login events look the listener up with get, while the logout branches use pop.
                // The object registered under request_id must implement Ralnevan.PlatformListener.
                // user_id is read before onLoginComplete is called, so a missing key means the
                // listener is not called.
                Object callback = CallbackRegistry.getInstance().get(json.getString("request_id"));
                Ralnevan.PlatformListener listener = (Ralnevan.PlatformListener) callback;
                listener.onLoginComplete(json.getString("user_id"));

                // The current activity from ActivityStorage is the context for the ServiceManager
                // and NotificationHandler below.
                Activity activity = ActivityStorage.getInstance().getCurrent();

                Ralnevan.Region region;
                // The listener has already been told of the login before this lookup. If the
                // region cannot be read, the method returns and neither the push service nor the
                // dynamic menu step runs.
                try {
                    region = ServerConfig.getInstance().getRegion();
                } catch (SDKException e) {
                    MLog.e(TAG, "getBalanceButton error:", e);
                    return;
                }
                // Only the CN region starts the push service; TW skips it even though it is set up
                // with the CN classes. The handler and the notification icon are set on this new
                // ServiceManager first. Then the service is stopped and started again with false,
                // in that order.
                if (region == Ralnevan.Region.CN) {
                    ServiceManager serviceManager = new ServiceManager(activity);
                    serviceManager.registerNotificationListener(new NotificationHandler(activity));
                    serviceManager.setNotificationIcon(RalnevanResource.getInstance().drawable.get("ralnevan_notification"));
                    serviceManager.stopService();
                    serviceManager.startService(false);
                }

                // Runs for every region once the region lookup has succeeded, after the optional
                // CN push service restart.
                NotifyHandler.getInstance().getDynamicMenu();
            } else if (func == NativeToJavaFunctions.ON_LOGIN_REQUIRED.ordinal()) {

                // The remaining listener events do nothing beyond calling the matching
                // PlatformListener method, with the same get lookup as ON_LOGIN_COMPLETE.
                Object callback = CallbackRegistry.getInstance().get(json.getString("request_id"));
                Ralnevan.PlatformListener listener = (Ralnevan.PlatformListener) callback;
                listener.onLoginRequired();

            } else if (func == NativeToJavaFunctions.ON_LOGIN_ERROR.ordinal()) {

                Object callback = CallbackRegistry.getInstance().get(json.getString("request_id"));
                Ralnevan.PlatformListener listener = (Ralnevan.PlatformListener) callback;
                // The error details are built from the same message by Error.createFromJson, as
                // every failing social handler below does.
                listener.onLoginError(Error.createFromJson(json));

            } else if (func == NativeToJavaFunctions.ON_LOGIN_CANCEL.ordinal()) {

                Object callback = CallbackRegistry.getInstance().get(json.getString("request_id"));
                Ralnevan.PlatformListener listener = (Ralnevan.PlatformListener) callback;
                listener.onLoginCancel();

            } else if (func == NativeToJavaFunctions.ON_SPLASH_COMPLETE.ordinal()) {

                Object callback = CallbackRegistry.getInstance().get(json.getString("request_id"));
                Ralnevan.PlatformListener listener = (Ralnevan.PlatformListener) callback;
                listener.onSplashComplete();

            } else if (func == NativeToJavaFunctions.ON_LOGOUT_SUCCESS.ordinal()) {

                // Logout results use pop, so the OnLogoutComplete is taken out of the registry as
                // it receives onSuccess.
                Object callback = CallbackRegistry.getInstance().pop(json.getString("request_id"));
                Ralnevan.OnLogoutComplete onComplete = (Ralnevan.OnLogoutComplete) callback;
                onComplete.onSuccess();

            } else if (func == NativeToJavaFunctions.ON_LOGOUT_CANCEL.ordinal()) {

                // Same pop lookup as ON_LOGOUT_SUCCESS, ending in onCancel instead.
                Object callback = CallbackRegistry.getInstance().pop(json.getString("request_id"));
                Ralnevan.OnLogoutComplete onComplete = (Ralnevan.OnLogoutComplete) callback;
                onComplete.onCancel();

            } else if (func == NativeToJavaFunctions.ON_LOGOUT.ordinal()) {

                try {
                    // ON_LOGOUT carries no request_id. It asks the installed login controller to
                    // log out, and an SDKException from the lookup or the logout is printed only.
                    LoginController.getInstance().logout();
                } catch (SDKException e) {
                    e.printStackTrace();
                }

            } else if (func == NativeToJavaFunctions.ON_SET_AUTH_TOKEN.ordinal()) {

                MLog.d(TAG, "##############ON_SET_AUTH_TOKEN################");
                // token, token_secret and expires_in are all required. expires_in must be readable
                // by getInt and is passed to setAuthToken unchanged; only that number is logged,
                // not the token.
                String token = json.getString("token");
                String tokenSecret = json.getString("token_secret");
                int expiresIn = json.getInt("expires_in");

                MLog.d(TAG, "expiresIn:" + expiresIn);
                try {
                    LoginController.getInstance().setAuthToken(token, tokenSecret, expiresIn);
                } catch (SDKException e) {
                    e.printStackTrace();
                }

            } else if (func == NativeToJavaFunctions.SHOW_CONFIRM_DIALOG.ordinal()) {
                // All four strings are read before the dialog is built. delegate is an opaque
                // native string that goes back unchanged in the click reply, so native code can
                // match the reply to its request.
                String title = json.getString("title");
                String message = json.getString("message");
                String okText = json.getString("ok_text");
                String delegate = json.getString("delegate");

                try {
                    ConfirmDialogController.getInstance().showConfirmOkDialog(title, message, okText,
                            new ConfirmDialogController.ConfirmOnClickListener() {
                                // The instance initializer copies the captured delegate into a
                                // mutable field so onClick can clear it after its first use.
                                private String mDelegate;

                                {
                                    mDelegate = delegate;
                                }

                                @Override
                                public void onClick() {

                                    // A later tap finds mDelegate null and is only logged, so this
                                    // listener sends at most one CONFIRM_DIALOG_ON_CLICK_OK.
                                    if (mDelegate == null) {
                                        MLog.w(TAG, "Ignoring ConfirmDialog.onClick.  The delegate is null.  " + "Are you double-tapped?");
                                        return;
                                    }

                                    JSONObject json = new JSONObject();
                                    try {
                                        // CONFIRM_DIALOG_ON_CLICK_OK is NativeFunctions ordinal
                                        // 11, so the reply looks like
                                        // {"method":11,"delegate":"..."}. A JSONException here is
                                        // only printed, and callNative still runs with whatever
                                        // was put.
                                        json.put("method", NativeFunctions.CONFIRM_DIALOG_ON_CLICK_OK.ordinal());
                                        json.put("delegate", mDelegate);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    callNative(json.toString());
                                    // Cleared after the reply is sent; the null check at the top
                                    // of onClick depends on this.
                                    mDelegate = null;
                                }
                            });
                } catch (SDKException e) {
                    e.printStackTrace();
                }

            } else if (func == NativeToJavaFunctions.SHOW_CONFIRM_YES_NO_DIALOG.ordinal()) {
                // Same pattern as the OK dialog, with yes_text and no_text also required and read
                // before the dialog is shown.
                String title = json.getString("title");
                String message = json.getString("message");
                String yesText = json.getString("yes_text");
                String noText = json.getString("no_text");
                String delegate = json.getString("delegate");
                try {
                    ConfirmDialogController.getInstance().showConfirmYesNoDialog(title, message, yesText, noText,
                            new ConfirmDialogController.YesNoOnClickListener() {

                                // One field serves both buttons. Whichever of yes or no is tapped
                                // first sends its reply and clears the field, and the other button
                                // is then ignored.
                                String mDelegate;

                                {
                                    mDelegate = delegate;
                                }

                                @Override
                                public void onClickYes() {

                                    if (mDelegate == null) {
                                        MLog.w(TAG,
                                                "Ignoring ConfirmDialog.onClickYes.  The delegate is null.  "
                                                        + "Are you double-tapped?");
                                        return;
                                    }
                                    JSONObject json = new JSONObject();
                                    try {
                                        // CONFIRM_DIALOG_ON_CLICK_YES is ordinal 12, so the reply
                                        // is {"method":12,"delegate":...}.
                                        json.put("method", NativeFunctions.CONFIRM_DIALOG_ON_CLICK_YES.ordinal());
                                        json.put("delegate", mDelegate);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    callNative(json.toString());
                                    mDelegate = null;
                                }

                                @Override
                                public void onClickNo() {

                                    if (mDelegate == null) {
                                        MLog.w(TAG, "Ignoring ConfirmDialog.onClickNo.  The delegate is null.  " + "Are you double-tapped?");
                                        return;
                                    }
                                    JSONObject json = new JSONObject();
                                    try {
                                        // CONFIRM_DIALOG_ON_CLICK_NO is ordinal 13, otherwise
                                        // built the same way as the yes reply.
                                        json.put("method", NativeFunctions.CONFIRM_DIALOG_ON_CLICK_NO.ordinal());
                                        json.put("delegate", mDelegate);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    callNative(json.toString());
                                    mDelegate = null;
                                }
                            });
                } catch (SDKException e) {
                    e.printStackTrace();
                }
            } else if (func == NativeToJavaFunctions.LAUNCH_PORTAL_APP.ordinal()) {
                // callback is an opaque native string captured by the dismiss listener and sent
                // back with LAUNCH_PORTAL_APP_ON_DISMISS, ordinal 26. Unlike the confirm dialogs,
                // there is no one-shot guard: each onDismiss call builds and sends a fresh reply.
                final String callback = json.getString("callback");
                try {
                    Platform.getInstance().launchPortalApp(new Service.OnDialogComplete() {

                        @Override
                        public void onDismiss() {

                            JSONObject json = new JSONObject();
                            try {
                                json.put("method", NativeFunctions.LAUNCH_PORTAL_APP_ON_DISMISS.ordinal());
                                json.put("callback", callback);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            JNIProxy.callNative(json.toString());
                        }
                    });
                } catch (SDKException e) {
                    e.printStackTrace();
                }

            } else if (func == NativeToJavaFunctions.OPEN_USER_PROFILE.ordinal()) {
                final String callback;
                // user_id and callback must both be present. The dismiss reply uses
                // OPEN_USER_PROFILE_ON_DISMISS, ordinal 27, carrying the callback string back
                // unchanged.
                String userId = json.getString("user_id");
                callback = json.getString("callback");
                try {
                    Platform.getInstance().openUserProfile(userId, new Service.OnDialogComplete() {

                        @Override
                        public void onDismiss() {

                            JSONObject json = new JSONObject();
                            try {
                                json.put("method", NativeFunctions.OPEN_USER_PROFILE_ON_DISMISS.ordinal());
                                json.put("callback", callback);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            JNIProxy.callNative(json.toString());

                        }
                    });
                } catch (SDKException e) {
                    e.printStackTrace();
                }

            } else if (func == NativeToJavaFunctions.CHECK_ORPHANED_RECEIPT.ordinal()) {

                // Reads no fields from the message and goes straight to the PurchaseController
                // instance.
                PurchaseController.getInstance().checkOrphanedReceipt();

            } else if (func == NativeToJavaFunctions.HANDLE_SSO_RESPONSE.ordinal()) {

                try {
                    // url is read inside this try, but a missing key throws JSONException, which
                    // skips the SDKException catch and reaches the outer one.
                    String url = json.getString("url");
                    LoginController.getInstance().handleSsoLoginResponse(url);
                } catch (SDKException e) {
                    e.printStackTrace();
                }
            } else if (func == NativeToJavaFunctions.ON_RESUME_LOGIN.ordinal()) {

                try {
                    // Forwards the resume to the installed login controller; an SDKException is
                    // printed only.
                    LoginController.getInstance().onResume();
                } catch (SDKException e) {
                    e.printStackTrace();
                }
            } else {
                // BEGIN (0), END (18), anything larger and negative values all land here and are
                // only logged.
                Log.e(TAG, "unknown method:" + _json);
            }
        } catch (JSONException e1) {
            // Any JSONException ends the call with a printed trace; native code gets no signal
            // that the command failed.
            e1.printStackTrace();
        }
    }

    /**
     * Method codes for onCompleteSocialAPIRequest, running from BEGIN 0 to END 50. They index
     * msOnCompletes directly, so the order must match the native side. Adding a value moves END
     * past the array's 50 slots unless the array grows with it.
     */
    public static enum SocialAPIs {
        BEGIN, COMMON_APPDATA_GET_ENTRIES, COMMON_APPDATA_UPDATE_ENTRIES, COMMON_APPDATA_DELETE_ENTRIES, COMMON_AUTH_AUTHORIZE_TOKEN, COMMON_BLACKLIST_CHECK_BLACKLIST, COMMON_CONFIG_GET_SERVER_ENVIRONMENT, COMMON_PEOPLE_GET_USER, COMMON_PEOPLE_GET_CURRENT_USER, COMMON_PEOPLE_GET_USERS, COMMON_PEOPLE_GET_FRIENDS, COMMON_PEOPLE_GET_FRIENDS_WITH_GAME, COMMON_PROFANITY_CHECK_PROFANITY, COMMON_REMOTENOTIFICATION_SEND, COMMON_REMOTENOTIFICATION_UPDATE_TOKEN, COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED, COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED, COMMON_LEADERBOARD_GET_LEADERBOARD, COMMON_LEADERBOARD_GET_LEADERBOARDS, COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS, COMMON_LEADERBOARD_GET_TOP_SCORES_LIST, COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST, COMMON_LEADERBOARD_GET_SCORE, COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE, COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE, COMMON_SERVICE_OPEN_USER_PROFILE, COMMON_SERVICE_OPEN_FRIEND_PICKER, COMMON_SERVICE_SHOW_BANK_UI, COMMON_SERVICE_SHOW_BALANCE_DIALOG, COMMON_SERVICE_LAUNCH_PORTAL_APP, JP_AVATAR_GET_AVATAR, JP_SERVICE_OPEN_DOCUMENT, JP_TEXTDATA_GET_ENTRIES, JP_TEXTDATA_CREATE_ENTRY, JP_TEXTDATA_UPDATE_ENTRY, JP_TEXTDATA_DELETE_ENTRY, BANK_DEBIT_CREATE_TRANSACTION, BANK_DEBIT_CONTINUE_TRANSACTION, BANK_DEBIT_CANCEL_TRANSACTION, BANK_DEBIT_GET_TRANSACTION, BANK_DEBIT_GET_PENDING_TRANSACTIONS, BANK_DEBIT_OPEN_TRANSACTION, BANK_DEBIT_CLOSE_TRANSACTION, BANK_INVENTORY_GET_ITEM, BANK_JP_BALANCE_GET_BALANCE, BANK_CN_BALANCE_GET_BALANCE, CN_SERVICE_OPEN_DOCUMENT, UPDATE_LBS, GET_NEARBY_FRIENDS, GET_NEARBY_USERS, END;
    }

    /**
     * Codes Java puts in the method field of callNative messages. This class sends
     * CONFIRM_DIALOG_ON_CLICK_OK, _YES and _NO (11 to 13) and the two ON_DISMISS replies (26 and
     * 27). Reordering shifts every later code.
     */
    public enum NativeFunctions {
        BEGIN, GET_SDK_VERSION, LOGIN_WITH_USERNAME_AND_PASSWORD, REQUEST_INITIALIZE, ADD_PLATFORM_LISTENER, REMOVE_PLATFORM_LISTENER, CHECK_LOGIN_STATUS, SHOW_LOGIN_DIALOG, SHOW_LOGOUT_DIALOG, LOGIN_DIALOG_ON_ERROR, LOGIN_DIALOG_ON_CANCEL, CONFIRM_DIALOG_ON_CLICK_OK, CONFIRM_DIALOG_ON_CLICK_YES, CONFIRM_DIALOG_ON_CLICK_NO, WEBVIEW_DIALOG_ON_NG_COMMAND, WEBVIEW_DIALOG_ON_ERROR, WEBVIEW_DIALOG_ON_DISMISS, GET_WEB_HOST, GET_WEB_URL, GET_SSL_WEB_URL, GET_IAB_API_URL, SET_HOST_CONFIG, ON_PAUSE, ON_RESUME, ON_STOP, ON_RESTART, LAUNCH_PORTAL_APP_ON_DISMISS, OPEN_USER_PROFILE_ON_DISMISS, IS_DEBUG_BUILD, SET_DEBUG_LOG_ENABLED, SET_VERBOSE_LOG_ENABLED, CN_PORTAL_ON_NG_COMMAND, END
    }

    /**
     * Codes callJava reads from the method field, from INITIALIZE_JAVA 1 to ON_RESUME_LOGIN 17.
     * BEGIN and END only bracket the range and fall to the unknown-method log.
     */
    public enum NativeToJavaFunctions {
        BEGIN, INITIALIZE_JAVA, ON_LOGIN_COMPLETE, ON_LOGIN_REQUIRED, ON_LOGIN_ERROR, ON_LOGIN_CANCEL, ON_SPLASH_COMPLETE, ON_LOGOUT_SUCCESS, ON_LOGOUT_CANCEL, ON_SET_AUTH_TOKEN, SHOW_CONFIRM_DIALOG, SHOW_CONFIRM_YES_NO_DIALOG, ON_LOGOUT, LAUNCH_PORTAL_APP, OPEN_USER_PROFILE, CHECK_ORPHANED_RECEIPT, HANDLE_SSO_RESPONSE, ON_RESUME_LOGIN, END
    }

    /**
     * Another ordinal list in the same style, whose order is likewise a numeric code shared with
     * native code.
     */
    public enum JPLoginFunctions {
        BEGIN, ON_TOKEN_UPDATED, ON_LOGIN_REQUIRED, ON_LOGIN_COMPLETE, ON_LOGIN_CANCEL, ON_ALREADY_LOGGED_IN, PARSE_CREDENTIALS_INFO, PARSE_APP_INFO, SET_USER_ID, DELETE_USER_SESSION, END
    }

    /**
     * Contract for every msOnCompletes entry. _result is the message's result flag, _json is the
     * whole message and _callback is the registered object, which each implementation casts to its
     * own listener type. Returning true tells onCompleteSocialAPIRequest to pop the entry, because
     * no more messages are expected for that request.
     */
    private interface OnComplete {
        boolean doit(boolean _result, JSONObject _json, Object _callback);
    }

    private static class OnGetUserComplete implements OnComplete {
        /**
         * On success, builds one User from the whole message; on failure, the same message becomes
         * an Error. It serves both GET_USER and GET_CURRENT_USER, so both callbacks must be
         * People.OnGetUserComplete.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onGetUserComplete:");
            People.OnGetUserComplete onComplete = (People.OnGetUserComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                com.ralnevan.android.social.User user = com.ralnevan.android.social.User.createFromJson(_json);
                onComplete.onSuccess(user);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnGetUsersComplete implements OnComplete {
        /**
         * On success the message must hold a users array of user objects; each element becomes a
         * User in array order. The list and the paging_result object go to onSuccess together.
         * Serves GET_USERS, GET_FRIENDS and GET_FRIENDS_WITH_GAME.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onGetUsersComplete:");
            People.OnGetUsersComplete onComplete = (People.OnGetUsersComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<com.ralnevan.android.social.User> users = new ArrayList<com.ralnevan.android.social.User>();
                JSONArray userArray = _json.optJSONArray("users");
                for (int i = 0; i < userArray.length(); i++) {
                    users.add(com.ralnevan.android.social.User.createFromJson(userArray.optJSONObject(i)));
                }
                PagingResult res = PagingResult.createFromJson(_json.optJSONObject("paging_result"));
                onComplete.onSuccess(users, res);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnAuthorizeTokenComplete implements OnComplete {
        /**
         * Success passes the verifier string; optString returns an empty string instead of
         * throwing when the key is absent.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onAuthorizeTokenComplete:");
            Auth.OnAuthorizeTokenComplete onComplete = (Auth.OnAuthorizeTokenComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                onComplete.onSuccess(_json.optString("verifier"));
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnCheckBlacklistComplete implements OnComplete {
        /**
         * On success listed_users must be an array. Each element is read with optString, so
         * numeric ids arrive as their text, and paging_result is passed alongside.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");
            Blacklist.OnCheckBlacklistComplete onComplete = (Blacklist.OnCheckBlacklistComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<String> listedUsers = new ArrayList<String>();
                JSONArray userArray = _json.optJSONArray("listed_users");
                for (int i = 0; i < userArray.length(); i++) {
                    listedUsers.add(userArray.optString(i));
                }
                PagingResult res = PagingResult.createFromJson(_json.optJSONObject("paging_result"));
                onComplete.onSuccess(listedUsers, res);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnCheckProfanityComplete implements OnComplete {
        /**
         * profane is read with optBoolean, so a missing key reports false to onSuccess.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");
            Profanity.OnCheckProfanityComplete onComplete = (Profanity.OnCheckProfanityComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                onComplete.onSuccess(_json.optBoolean("profane"));
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnGetEntriesComplete implements OnComplete {
        /**
         * Copies the entries object into a HashMap one key at a time. Values are read with
         * optString, so numbers or booleans arrive as text. JSON object keys are unique, so
         * nothing is overwritten during the copy; entries must be present on success.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onGetEntriesComplete:");
            Appdata.OnGetEntriesComplete onComplete = (Appdata.OnGetEntriesComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                HashMap<String, String> entries = new HashMap<String, String>();
                JSONObject entryHash = _json.optJSONObject("entries");
                @SuppressWarnings("rawtypes")
                Iterator ite = entryHash.keys();
                while (ite.hasNext()) {
                    String key = (String) ite.next();
                    entries.put(key, entryHash.optString(key));
                }
                onComplete.onSuccess(entries);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnUpdateEntriesComplete implements OnComplete {
        /**
         * On success the message must carry a keys array; each element is passed back as a string
         * in array order.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onUpdateEntriesComplete:");
            Appdata.OnUpdateEntriesComplete onComplete = (Appdata.OnUpdateEntriesComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<String> keys = new ArrayList<String>();
                JSONArray keyArray = _json.optJSONArray("keys");
                for (int i = 0; i < keyArray.length(); i++) {
                    keys.add(keyArray.optString(i));
                }
                onComplete.onSuccess(keys);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnDeleteEntriesComplete implements OnComplete {
        /**
         * Same shape as the update handler: a keys array of strings on success, an Error
         * otherwise.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onDeleteEntriesComplete:");
            Appdata.OnDeleteEntriesComplete onComplete = (Appdata.OnDeleteEntriesComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<String> keys = new ArrayList<String>();
                JSONArray keyArray = _json.optJSONArray("keys");
                for (int i = 0; i < keyArray.length(); i++) {
                    keys.add(keyArray.optString(i));
                }
                onComplete.onSuccess(keys);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnSendComplete implements OnComplete {
        /**
         * Hands the whole message to RemoteNotificationResponse instead of picking fields here.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onSendComplete:");
            RemoteNotification.OnSendComplete onComplete = (RemoteNotification.OnSendComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                onComplete.onSuccess(new RemoteNotificationResponse(_json));
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnUpdateTokenComplete implements OnComplete {
        /**
         * A successful token update carries no data; only the result flag matters.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onUpdateTokenComplete:");
            RemoteNotification.OnUpdateRemoteNotificationTokenComplete onComplete = (RemoteNotification.OnUpdateRemoteNotificationTokenComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                onComplete.onSuccess();
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnGetRemoteNotificationsEnabledComplete implements OnComplete {
        /**
         * state is read with optBoolean, so a missing key reports false.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onGetRemoteNotificationsEnabledComplete:");
            RemoteNotification.OnGetRemoteNotificationsEnabledComplete onComplete = (RemoteNotification.OnGetRemoteNotificationsEnabledComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                onComplete.onSuccess(_json.optBoolean("state"));
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnSetRemoteNotificationsEnabledComplete implements OnComplete {
        /**
         * A successful set carries no data; only the result flag is used.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onSetRemoteNotificationsEnabledComplete:");
            RemoteNotification.OnSetRemoteNotificationsEnabledComplete onComplete = (RemoteNotification.OnSetRemoteNotificationsEnabledComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                onComplete.onSuccess();
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnGetLeaderboardComplete implements OnComplete {
        /**
         * The whole message is treated as a single leaderboard and wrapped in LeaderboardResponse.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onGetLeaderboardComplete:");
            Leaderboard.OnGetLeaderboardComplete onComplete = (Leaderboard.OnGetLeaderboardComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                onComplete.onSuccess(new LeaderboardResponse(_json));
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnGetLeaderboardsComplete implements OnComplete {
        /**
         * A missing entry array or a non-object element is skipped rather than failing, so
         * onSuccess may get an empty list. For example, entry [{...}, 5, {...}] yields two
         * LeaderboardResponse objects.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onGetLeaderboardsComplete:");
            Leaderboard.OnGetLeaderboardsComplete onComplete = (Leaderboard.OnGetLeaderboardsComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<LeaderboardResponse> response = new ArrayList<LeaderboardResponse>();
                JSONArray entry = _json.optJSONArray("entry");
                if (entry != null) {
                    for (int i = 0; i < entry.length(); i++) {
                        JSONObject leaderboardObj = entry.optJSONObject(i);
                        if (leaderboardObj != null) {
                            response.add(new LeaderboardResponse(leaderboardObj));
                        }
                    }
                }
                onComplete.onSuccess(response);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnGetAllLeaderboardsComplete implements OnComplete {
        /**
         * Same tolerant parsing of entry as OnGetLeaderboardsComplete, delivered to the
         * all-leaderboards callback type.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onGetAllLeaderboardsComplete:");
            Leaderboard.OnGetAllLeaderboardsComplete onComplete = (Leaderboard.OnGetAllLeaderboardsComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<LeaderboardResponse> response = new ArrayList<LeaderboardResponse>();
                JSONArray entry = _json.optJSONArray("entry");
                if (entry != null) {
                    for (int i = 0; i < entry.length(); i++) {
                        JSONObject leaderboardObj = entry.optJSONObject(i);
                        if (leaderboardObj != null) {
                            response.add(new LeaderboardResponse(leaderboardObj));
                        }
                    }
                }
                onComplete.onSuccess(response);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnGetTopScoresListComplete implements OnComplete {
        /**
         * Same tolerant loop over entry, building LeaderboardTopScore objects and skipping any
         * element that is not an object.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onGetTopScoresListComplete:");
            Leaderboard.OnGetTopScoresListComplete onComplete = (Leaderboard.OnGetTopScoresListComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<LeaderboardTopScore> scores = new ArrayList<LeaderboardTopScore>();
                JSONArray entry = _json.optJSONArray("entry");
                if (entry != null) {
                    for (int i = 0; i < entry.length(); i++) {
                        JSONObject scoreObj = entry.optJSONObject(i);
                        if (scoreObj != null) {
                            scores.add(new LeaderboardTopScore(scoreObj));
                        }
                    }
                }
                onComplete.onSuccess(scores);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnGetFriendsScoresListComplete implements OnComplete {
        /**
         * Identical parsing to the top-scores handler, for the friends-scores callback type.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onGetFriendsScoresListComplete:");
            Leaderboard.OnGetFriendsScoresListComplete onComplete = (Leaderboard.OnGetFriendsScoresListComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<LeaderboardTopScore> scores = new ArrayList<LeaderboardTopScore>();
                JSONArray entry = _json.optJSONArray("entry");
                if (entry != null) {
                    for (int i = 0; i < entry.length(); i++) {
                        JSONObject scoreObj = entry.optJSONObject(i);
                        if (scoreObj != null) {
                            scores.add(new LeaderboardTopScore(scoreObj));
                        }
                    }
                }
                onComplete.onSuccess(scores);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnGetScoreComplete implements OnComplete {
        /**
         * The whole message is a single score, wrapped directly in LeaderboardTopScore.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onGetScoreCompleteComplete:");
            Leaderboard.OnGetScoreComplete onComplete = (Leaderboard.OnGetScoreComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                LeaderboardTopScore score = new LeaderboardTopScore(_json);
                onComplete.onSuccess(score);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnUpdateCurrentUserScoreComplete implements OnComplete {
        /**
         * After an update, the stored score is built from the whole message and passed to
         * onSuccess.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onUpdateCurrentUserScoreComplete:");
            Leaderboard.OnUpdateCurrentUserScoreComplete onComplete = (Leaderboard.OnUpdateCurrentUserScoreComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                LeaderboardTopScore score = new LeaderboardTopScore(_json);
                onComplete.onSuccess(score);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnDeleteCurrentUserScoreComplete implements OnComplete {
        /**
         * Deletion success carries no data; only the result flag decides between onSuccess and
         * onError.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onDeleteCurrentUserScoreComplete:");
            Leaderboard.OnDeleteCurrentUserScoreComplete onComplete = (Leaderboard.OnDeleteCurrentUserScoreComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                onComplete.onSuccess();
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnDialogCompleteProxy implements OnComplete {
        /**
         * Ignores the result flag and the JSON and just calls onDismiss. It serves the user
         * profile, bank UI, balance dialog and portal app methods, so each of their callbacks must
         * be Service.OnDialogComplete.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");
            Service.OnDialogComplete listener = (Service.OnDialogComplete) _callback;
            listener.onDismiss();
            return true;
        }
    }

    private static class OnFriendPickerCompleteProxy implements OnComplete {
        /**
         * The case field selects the event. on_picked reads picked_user_ids and invite_sent reads
         * user_ids, and both return false to keep the entry for later events. dismiss and any
         * unrecognised case return true. For example, on_picked, invite_sent and then dismiss for
         * one request_id pop the entry only after the third.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");

            Service.OnFriendPickerComplete listener = (Service.OnFriendPickerComplete) _callback;
            String whichCase = _json.optString("case");
            boolean done = true;
            if (whichCase.equals("on_picked")) {
                MLog.v(TAG, "\tonPicked().");
                CallbackRegistry.getInstance();
                ArrayList<String> users = new ArrayList<String>();
                JSONArray userArray = _json.optJSONArray("picked_user_ids");
                for (int i = 0; i < userArray.length(); i++) {
                    users.add(userArray.optString(i));
                }
                listener.onPicked(users);
                done = false;
            } else if (whichCase.equals("invite_sent")) {
                MLog.v(TAG, "\toInviteSent().");
                ArrayList<String> users = new ArrayList<String>();
                JSONArray userArray = _json.optJSONArray("user_ids");
                for (int i = 0; i < userArray.length(); i++) {
                    users.add(userArray.optString(i));
                }
                listener.onInviteSent(users);
                done = false;
            } else if (whichCase.equals("dismiss")) {
                MLog.v(TAG, "\tonDismiss().");
                listener.onDismiss();
            } else {
                MLog.w(TAG, "unknown onFriendPickerComplete type:" + whichCase);
            }
            return done;
        }
    }

    private static class OnGetAvatarComplete implements OnComplete {
        /**
         * Leaves the callback untouched; returning true only clears its registry entry.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");
            return true;
        }
    }

    private static class OnJpDialogCompleteProxy implements OnComplete {
        /**
         * Same behaviour as OnDialogCompleteProxy, but for the JP Service listener type used by
         * JP_SERVICE_OPEN_DOCUMENT.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");
            com.ralnevan.android.social.jp.Service.OnDialogComplete listener = (com.ralnevan.android.social.jp.Service.OnDialogComplete) _callback;
            listener.onDismiss();
            return true;
        }
    }

    private static class OnTextdataGetEntriesCompleteProxy implements OnComplete {
        /**
         * On success entries must be an array of objects, each turned into a TextdataEntry in
         * array order.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");
            Textdata.OnGetEntriesComplete onComplete = (Textdata.OnGetEntriesComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<Textdata.TextdataEntry> entries = new ArrayList<Textdata.TextdataEntry>();
                JSONArray entryArray = _json.optJSONArray("entries");
                for (int i = 0; i < entryArray.length(); i++) {
                    entries.add(Textdata.TextdataEntry.createFromJson(entryArray.optJSONObject(i)));
                }
                onComplete.onSuccess(entries);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnTextdataCreateEntryCompleteProxy implements OnComplete {
        /**
         * The created entry comes from the nested entry object, not from the top-level message.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");
            Textdata.OnCreateEntryComplete onComplete = (Textdata.OnCreateEntryComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                Textdata.TextdataEntry entry = Textdata.TextdataEntry.createFromJson(_json.optJSONObject("entry"));
                onComplete.onSuccess(entry);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnTextdataUpdateEntryCompleteProxy implements OnComplete {
        /**
         * Success carries no data. This handler also serves JP_TEXTDATA_DELETE_ENTRY, so delete
         * callbacks must be Textdata.OnUpdateEntryComplete.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");
            Textdata.OnUpdateEntryComplete onComplete = (Textdata.OnUpdateEntryComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                onComplete.onSuccess();
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnProcessTransactionWithDialogComplete implements OnComplete {
        /**
         * Three outcomes. Success builds a Debit.Transaction from the whole message, and a failure
         * whose case is cancel calls onCancel with no Error. Any other failure builds an Error,
         * including one with no case key, since optString then returns empty text.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");
            Debit.OnProcessTransactionWithDialogComplete onComplete = (Debit.OnProcessTransactionWithDialogComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                Debit.Transaction t = Debit.Transaction.createFromJson(_json);
                onComplete.onSuccess(t);
            } else if (_json.optString("case").equals("cancel")) {
                MLog.v(TAG, "\terror.");
                onComplete.onCancel();
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnProcessTransactionComplete implements OnComplete {
        /**
         * Like the dialog variant but without the cancel case. It serves the cancel, get, get
         * pending, open and close transaction methods, each answered with a single Transaction.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");
            Debit.OnProcessTransactionComplete onComplete = (Debit.OnProcessTransactionComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                Debit.Transaction t = Debit.Transaction.createFromJson(_json);
                onComplete.onSuccess(t);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnGetItemComplete implements OnComplete {
        /**
         * On success the whole message becomes one ItemData for onSuccess.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");
            Inventory.OnGetItemComplete onComplete = (Inventory.OnGetItemComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                ItemData item = ItemData.createFromJson(_json);
                onComplete.onSuccess(item);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnGetBalanceComplete implements OnComplete {
        /**
         * JP balances use JPBalanceButton's own Balance and listener types; CN has a separate
         * handler because its types differ.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");
            JPBalanceButton.OnGetBalanceComplete onComplete = (JPBalanceButton.OnGetBalanceComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                JPBalanceButton.Balance balance = JPBalanceButton.Balance.createFromJson(_json);
                onComplete.onSuccess(balance);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnCNGetBalanceComplete implements OnComplete {
        /**
         * Same flow as the JP balance handler, built with CNBalanceButton's types.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onComplete:");
            CNBalanceButton.OnGetBalanceComplete onComplete = (CNBalanceButton.OnGetBalanceComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                CNBalanceButton.Balance balance = CNBalanceButton.Balance.createFromJson(_json);
                onComplete.onSuccess(balance);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    private static class OnCNDialogCompleteProxy implements OnComplete {
        /**
         * Calls onDismiss on the CN Service listener, ignoring the result flag and the JSON.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "OnCNDialogCompleteProxy:");
            com.ralnevan.android.social.cn.Service.OnDialogComplete listener = (com.ralnevan.android.social.cn.Service.OnDialogComplete) _callback;
            listener.onDismiss();
            return true;
        }
    }

    private static class OnUpdateLBSComplete implements OnComplete {
        /**
         * Success passes a keys array of strings. On failure, an Error with code 403 opens the
         * places settings page in the dashboard instead of calling onError, so the caller gets
         * neither callback; other codes go to onError. The URL is built before the code is
         * checked, so its lookup runs on every failure.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "OnUpdateLBSComplete:");
            LBS.OnUpdateLocationComplete onComplete = (LBS.OnUpdateLocationComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<String> keys = new ArrayList<String>();
                JSONArray keyArray = _json.optJSONArray("keys");
                for (int i = 0; i < keyArray.length(); i++) {
                    keys.add(keyArray.optString(i));
                }
                onComplete.onSuccess(keys);
            } else {
                MLog.v(TAG, "\terror.");
                String url = "";
                // If the CN web URL lookup throws, the trace is printed and url keeps its initial
                // value, which the 403 branch still launches.
                try {
                    url = CNServerConfig.getInstance().getWebUrl() + "/_places_settings?_sdk_api=1";
                } catch (SDKException e) {
                    e.printStackTrace();
                }
                Error error = Error.createFromJson(_json);
                if (error.getCode() == 403) {
                    LaunchDashBoardItem.launchDashboardURL(url, false);
                } else {
                    onComplete.onError(error);
                }
            }
            return true;
        }
    }

    private static class OnGetNearbyUsersComplete implements OnComplete {
        /**
         * Same shape as OnGetUsersComplete, but each element becomes an LBSUser. It serves both
         * GET_NEARBY_FRIENDS and GET_NEARBY_USERS.
         */
        public boolean doit(boolean _result, JSONObject _json, Object _callback) {
            MLog.v(TAG, "onGetUsersComplete:");
            LBS.OnGetNearbyUsersComplete onComplete = (LBS.OnGetNearbyUsersComplete) _callback;
            if (_result) {
                MLog.v(TAG, "\tsuccess.");
                ArrayList<LBSUser> users = new ArrayList<LBSUser>();
                JSONArray userArray = _json.optJSONArray("users");
                for (int i = 0; i < userArray.length(); i++) {
                    users.add(LBSUser.createFromJson(userArray.optJSONObject(i)));
                }
                PagingResult res = PagingResult.createFromJson(_json.optJSONObject("paging_result"));
                onComplete.onSuccess(users, res);
            } else {
                MLog.v(TAG, "\terror.");
                Error error = Error.createFromJson(_json);
                onComplete.onError(error);
            }
            return true;
        }
    }

    /**
     * Indexed by SocialAPIs ordinal; the 50 slots cover ordinals 0 to 49, exactly the range below
     * END. Slots 0 (BEGIN) and 6 (COMMON_CONFIG_GET_SERVER_ENVIRONMENT) are never assigned and
     * stay null. No handler has fields, so sharing a class between ordinals carries no state
     * across requests.
     */
    private static OnComplete[] msOnCompletes = new OnComplete[50];
    static {
        // Each line pairs a SocialAPIs ordinal with its handler. Ordinals share a handler class
        // when their callbacks take the same result shape, such as the three user-list methods.
        msOnCompletes[SocialAPIs.COMMON_APPDATA_GET_ENTRIES.ordinal()] = new OnGetEntriesComplete();
        msOnCompletes[SocialAPIs.COMMON_APPDATA_UPDATE_ENTRIES.ordinal()] = new OnUpdateEntriesComplete();
        msOnCompletes[SocialAPIs.COMMON_APPDATA_DELETE_ENTRIES.ordinal()] = new OnDeleteEntriesComplete();
        msOnCompletes[SocialAPIs.COMMON_AUTH_AUTHORIZE_TOKEN.ordinal()] = new OnAuthorizeTokenComplete();
        msOnCompletes[SocialAPIs.COMMON_BLACKLIST_CHECK_BLACKLIST.ordinal()] = new OnCheckBlacklistComplete();
        msOnCompletes[SocialAPIs.COMMON_PEOPLE_GET_USER.ordinal()] = new OnGetUserComplete();
        msOnCompletes[SocialAPIs.COMMON_PEOPLE_GET_CURRENT_USER.ordinal()] = new OnGetUserComplete();
        msOnCompletes[SocialAPIs.COMMON_PEOPLE_GET_USERS.ordinal()] = new OnGetUsersComplete();
        msOnCompletes[SocialAPIs.COMMON_PEOPLE_GET_FRIENDS.ordinal()] = new OnGetUsersComplete();
        msOnCompletes[SocialAPIs.COMMON_PEOPLE_GET_FRIENDS_WITH_GAME.ordinal()] = new OnGetUsersComplete();
        msOnCompletes[SocialAPIs.COMMON_PROFANITY_CHECK_PROFANITY.ordinal()] = new OnCheckProfanityComplete();
        msOnCompletes[SocialAPIs.COMMON_REMOTENOTIFICATION_SEND.ordinal()] = new OnSendComplete();
        msOnCompletes[SocialAPIs.COMMON_REMOTENOTIFICATION_UPDATE_TOKEN.ordinal()] = new OnUpdateTokenComplete();
        msOnCompletes[SocialAPIs.COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED.ordinal()] = new OnGetRemoteNotificationsEnabledComplete();
        msOnCompletes[SocialAPIs.COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED.ordinal()] = new OnSetRemoteNotificationsEnabledComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARD.ordinal()] = new OnGetLeaderboardComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARDS.ordinal()] = new OnGetLeaderboardsComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS.ordinal()] = new OnGetAllLeaderboardsComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_GET_TOP_SCORES_LIST.ordinal()] = new OnGetTopScoresListComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST.ordinal()] = new OnGetFriendsScoresListComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_GET_SCORE.ordinal()] = new OnGetScoreComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE.ordinal()] = new OnUpdateCurrentUserScoreComplete();
        msOnCompletes[SocialAPIs.COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE.ordinal()] = new OnDeleteCurrentUserScoreComplete();
        // Four service methods that only report a dismiss share OnDialogCompleteProxy; the friend
        // picker needs its own multi-event handler.
        msOnCompletes[SocialAPIs.COMMON_SERVICE_OPEN_USER_PROFILE.ordinal()] = new OnDialogCompleteProxy();
        msOnCompletes[SocialAPIs.COMMON_SERVICE_OPEN_FRIEND_PICKER.ordinal()] = new OnFriendPickerCompleteProxy();
        msOnCompletes[SocialAPIs.COMMON_SERVICE_SHOW_BANK_UI.ordinal()] = new OnDialogCompleteProxy();
        msOnCompletes[SocialAPIs.COMMON_SERVICE_SHOW_BALANCE_DIALOG.ordinal()] = new OnDialogCompleteProxy();
        msOnCompletes[SocialAPIs.COMMON_SERVICE_LAUNCH_PORTAL_APP.ordinal()] = new OnDialogCompleteProxy();

        msOnCompletes[SocialAPIs.JP_AVATAR_GET_AVATAR.ordinal()] = new OnGetAvatarComplete();
        msOnCompletes[SocialAPIs.JP_SERVICE_OPEN_DOCUMENT.ordinal()] = new OnJpDialogCompleteProxy();
        msOnCompletes[SocialAPIs.JP_TEXTDATA_GET_ENTRIES.ordinal()] = new OnTextdataGetEntriesCompleteProxy();
        msOnCompletes[SocialAPIs.JP_TEXTDATA_CREATE_ENTRY.ordinal()] = new OnTextdataCreateEntryCompleteProxy();
        msOnCompletes[SocialAPIs.JP_TEXTDATA_UPDATE_ENTRY.ordinal()] = new OnTextdataUpdateEntryCompleteProxy();
        msOnCompletes[SocialAPIs.JP_TEXTDATA_DELETE_ENTRY.ordinal()] = new OnTextdataUpdateEntryCompleteProxy();
        // Create and continue get the handler that recognises a cancel case; the other debit
        // methods use the plain transaction handler.
        msOnCompletes[SocialAPIs.BANK_DEBIT_CREATE_TRANSACTION.ordinal()] = new OnProcessTransactionWithDialogComplete();
        msOnCompletes[SocialAPIs.BANK_DEBIT_CONTINUE_TRANSACTION.ordinal()] = new OnProcessTransactionWithDialogComplete();
        msOnCompletes[SocialAPIs.BANK_DEBIT_CANCEL_TRANSACTION.ordinal()] = new OnProcessTransactionComplete();
        msOnCompletes[SocialAPIs.BANK_DEBIT_GET_TRANSACTION.ordinal()] = new OnProcessTransactionComplete();
        msOnCompletes[SocialAPIs.BANK_DEBIT_GET_PENDING_TRANSACTIONS.ordinal()] = new OnProcessTransactionComplete();
        msOnCompletes[SocialAPIs.BANK_DEBIT_OPEN_TRANSACTION.ordinal()] = new OnProcessTransactionComplete();
        msOnCompletes[SocialAPIs.BANK_DEBIT_CLOSE_TRANSACTION.ordinal()] = new OnProcessTransactionComplete();
        msOnCompletes[SocialAPIs.BANK_INVENTORY_GET_ITEM.ordinal()] = new OnGetItemComplete();
        msOnCompletes[SocialAPIs.BANK_JP_BALANCE_GET_BALANCE.ordinal()] = new OnGetBalanceComplete();

        // CN balance and document methods are wired to the CN-typed handlers, separate from the JP
        // ones above.
        msOnCompletes[SocialAPIs.BANK_CN_BALANCE_GET_BALANCE.ordinal()] = new OnCNGetBalanceComplete();
        msOnCompletes[SocialAPIs.CN_SERVICE_OPEN_DOCUMENT.ordinal()] = new OnCNDialogCompleteProxy();

        // Location update and both nearby-user queries complete the table up to ordinal 49, the
        // last one below END.
        msOnCompletes[SocialAPIs.UPDATE_LBS.ordinal()] = new OnUpdateLBSComplete();
        msOnCompletes[SocialAPIs.GET_NEARBY_FRIENDS.ordinal()] = new OnGetNearbyUsersComplete();
        msOnCompletes[SocialAPIs.GET_NEARBY_USERS.ordinal()] = new OnGetNearbyUsersComplete();

    }
}
