/*
 * Stand-in for the SDK's native library "ralnevan" (its C++ half, not in this repository), as a
 * Robolectric shadow of JNIProxy: Robolectric skips the class's System.loadLibrary and runs these
 * static methods in place of its natives. It plays the native side as the Java code expects it:
 * answers callNative (server URLs of the loopback stand-in server, SDK version, ...), calls back
 * JNIProxy.callJava where the Java code waits for it (INITIALIZE_JAVA on REQUEST_INITIALIZE, the
 * login events to the platform listeners), and keeps the login state that the login channel
 * (callNativeCNLogin / callNativeJPLogin) hands it. The social API requests go to SocialStandIn.
 */
package com.ralnevan.stubs;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.JNIProxy.JPLoginFunctions;
import com.ralnevan.android.JNIProxy.NativeFunctions;
import com.ralnevan.android.JNIProxy.NativeToJavaFunctions;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.JNIProxy.SocialAPIs;
import com.ralnevan.android.lang.SDKException;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Implements(JNIProxy.class)
public class ShadowJNIProxy {

	/** The version of this stand-in library, answered to GET_SDK_VERSION. */
	public static final String SDK_VERSION = "2.4.1-standin";

	/** The names of the native functions called, oldest first (for example "ON_PAUSE"). */
	public static final List<String> calls = new ArrayList<String>();
	public static int ticks;

	private static JSONObject initParams;
	private static final Set<String> listeners = new LinkedHashSet<String>();
	private static String userId;
	private static String token = "";
	private static String reportedLogin;

	@Resetter
	public static void reset() {
		calls.clear();
		ticks = 0;
		initParams = null;
		listeners.clear();
		userId = null;
		token = "";
		reportedLogin = null;
		openDialog = null;
		SocialStandIn.reset();
	}

	/** The logged-in user, or null. */
	static String userId() {
		return userId;
	}

	/** The host name of the SDK's servers for the region and server mode the SDK was initialized with. */
	public static String webHost() {
		String region = Ralnevan.Region.fromInt(initParams.optInt("region")).name().toLowerCase();
		boolean sandbox = initParams.optInt("server_mode") == Ralnevan.ServerMode.SANDBOX.toInt();
		return (sandbox ? "sandbox-" : "") + "ralnevan-" + region + ".example";
	}

	@Implementation
	protected static String callNative(String str) throws JSONException {
		JSONObject json = new JSONObject(str);
		NativeFunctions function = NativeFunctions.values()[json.getInt("method")];
		calls.add(function.name());
		switch (function) {
		case REQUEST_INITIALIZE:
			initParams = json;
			JSONObject init = new JSONObject();
			init.put("method", NativeToJavaFunctions.INITIALIZE_JAVA.ordinal());
			for (String key : new String[] {"region", "server_mode", "consumer_key", "consumer_secret", "app_id"}) {
				init.put(key, json.get(key));
			}
			JNIProxy.callJava(init.toString());
			return null;
		case GET_SDK_VERSION:
			return SDK_VERSION;
		case GET_WEB_HOST:
			return webHost();
		case GET_WEB_URL:
			return "http://" + webHost();
		case GET_SSL_WEB_URL:
		case GET_IAB_API_URL:
			return "https://" + webHost();
		case IS_DEBUG_BUILD:
			return "false";
		case ADD_PLATFORM_LISTENER:
			listeners.add(json.getString("request_id"));
			return json.getString("request_id");
		case REMOVE_PLATFORM_LISTENER:
			listeners.remove(json.getString("pointer"));
			return null;
		case CHECK_LOGIN_STATUS:
			checkLoginStatus();
			cnCallNative(function, json);
			return null;
		case LAUNCH_PORTAL_APP_ON_DISMISS:
		case OPEN_USER_PROFILE_ON_DISMISS:
			SocialStandIn.dismissed(json.getString("callback"));
			return null;
		default:
			cnCallNative(function, json);
			return jpCallNative(function, json);
		}
	}

	private static void checkLoginStatus() {
		Ralnevan.Region region = Ralnevan.Region.fromInt(initParams.optInt("region"));
		if (region == Ralnevan.Region.CN || region == Ralnevan.Region.TW) {
			JNIProxy.checkLoginStatus();
		} else if (region == Ralnevan.Region.JP) {
			try {
				LoginController.getInstance().checkLoginStatus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Implementation
	protected static String callNativeCNLogin(String str) throws JSONException {
		return login(str);
	}

	/** CN/TW: the login controller hears of the launch and of each resume (it checks the SSO intent and its token then), and the login pages' errors reach the listeners. */
	private static void cnCallNative(NativeFunctions function, JSONObject json) throws JSONException {
		Ralnevan.Region region = initParams == null ? null : Ralnevan.Region.fromInt(initParams.optInt("region"));
		if (region != Ralnevan.Region.CN && region != Ralnevan.Region.TW) {
			return;
		}
		if (function == NativeFunctions.CHECK_LOGIN_STATUS || function == NativeFunctions.ON_RESUME) {
			JNIProxy.callJava(new JSONObject().put("method", NativeToJavaFunctions.ON_RESUME_LOGIN.ordinal()).toString());
		} else if (function == NativeFunctions.LOGIN_DIALOG_ON_ERROR) {
			loginError(json.getJSONObject("error"));
		}
	}

	/** The login pages failed (load error or timeout): the listeners hear the error. */
	private static void loginError(JSONObject error) throws JSONException {
		for (String requestId : new ArrayList<String>(listeners)) {
			JSONObject event = new JSONObject(error.toString());
			event.put("method", NativeToJavaFunctions.ON_LOGIN_ERROR.ordinal());
			event.put("request_id", requestId);
			JNIProxy.callJava(event.toString());
		}
	}

	@Implementation
	protected static String callNativeJPLogin(String str) throws JSONException {
		return login(str);
	}

	/** The login channel: the Java controllers tell the native side what they learned. */
	private static String login(String str) throws JSONException {
		JSONObject json = new JSONObject(str);
		JPLoginFunctions function = JPLoginFunctions.values()[json.getInt("method")];
		calls.add(function.name());
		switch (function) {
		case SET_USER_ID:
			userId = json.optString("user_id", null);
			break;
		case PARSE_CREDENTIALS_INFO:
			// The server's credentials: the user and the OAuth access token for the SDK's calls.
			JSONObject credentials = new JSONObject(json.getString("credentials_info"));
			userId = credentials.optString("user_id", userId);
			setAuthToken(credentials.getString("oauth_token"), credentials.getString("oauth_token_secret"),
					credentials.getInt("oauth_expires_in"));
			break;
		case ON_TOKEN_UPDATED:
			// The library keeps the updated token for its calls and hands it to the Java controller
			// (which restarts its refresh timer).
			setAuthToken(json.getString("token"), json.getString("token_secret"), json.getInt("expires_in"));
			token = json.optString("token");
			// A user with a token is logged in: the listeners hear it once per user and token.
			String login = userId + "/" + token;
			if (userId != null && token.length() > 0 && !login.equals(reportedLogin)) {
				reportedLogin = login;
				toListeners(NativeToJavaFunctions.ON_LOGIN_COMPLETE, "user_id", userId);
			}
			break;
		case ON_LOGIN_REQUIRED:
			toListeners(NativeToJavaFunctions.ON_LOGIN_REQUIRED, null, null);
			break;
		case ON_LOGIN_CANCEL:
			toListeners(NativeToJavaFunctions.ON_LOGIN_CANCEL, null, null);
			break;
		case DELETE_USER_SESSION:
			userId = null;
			token = "";
			reportedLogin = null;
			break;
		default:
			break;
		}
		return "";
	}

	private static void toListeners(NativeToJavaFunctions function, String key, String value) throws JSONException {
		for (String requestId : new ArrayList<String>(listeners)) {
			JSONObject event = new JSONObject();
			event.put("method", function.ordinal());
			event.put("request_id", requestId);
			if (key != null) {
				event.put(key, value);
			}
			JNIProxy.callJava(event.toString());
		}
	}

	/** The native side asks Java to resend the purchase receipts that never reached the server. */
	public static void checkOrphanedReceipt() throws JSONException {
		JNIProxy.callJava(new JSONObject().put("method", NativeToJavaFunctions.CHECK_ORPHANED_RECEIPT.ordinal()).toString());
	}

	@Implementation
	protected static void sendSocialAPIRequest(String str) throws JSONException {
		calls.add("SOCIAL_API");
		if (!jpBankUi(new JSONObject(str))) {
			SocialStandIn.request(str);
		}
	}

	private static boolean isJp() {
		return initParams != null && Ralnevan.Region.fromInt(initParams.optInt("region")) == Ralnevan.Region.JP;
	}

	/** What the library does for the JP controllers: the login dialog, its error and cancel, the resume check, the web dialog's dismissal. */
	private static String jpCallNative(NativeFunctions function, JSONObject json) throws JSONException {
		if (!isJp()) {
			return null;
		}
		switch (function) {
		case SHOW_LOGIN_DIALOG:
			try {
				LoginController.getInstance().showLoginDialog();
			} catch (SDKException e) {
				e.printStackTrace();
			}
			break;
		case LOGIN_DIALOG_ON_ERROR:
			loginError(json.getJSONObject("error"));
			break;
		case LOGIN_DIALOG_ON_CANCEL:
			toListeners(NativeToJavaFunctions.ON_LOGIN_CANCEL, null, null);
			break;
		case ON_RESUME:
			JNIProxy.callJava(new JSONObject().put("method", NativeToJavaFunctions.ON_RESUME_LOGIN.ordinal()).toString());
			break;
		case WEBVIEW_DIALOG_ON_DISMISS:
			if (openDialog != null) {
				answer(openDialog.put("result", true));
				openDialog = null;
			}
			break;
		default:
			break;
		}
		return null;
	}

	/** Hands the Java controller the access token for its signed requests. */
	private static void setAuthToken(String token, String secret, int expiresIn) throws JSONException {
		JSONObject setToken = new JSONObject();
		setToken.put("method", NativeToJavaFunctions.ON_SET_AUTH_TOKEN.ordinal());
		setToken.put("token", token);
		setToken.put("token_secret", secret);
		setToken.put("expires_in", expiresIn);
		JNIProxy.callJava(setToken.toString());
	}

	/** The bank UI request waiting for its web dialog to close. */
	private static JSONObject openDialog;

	/**
	 * JP's bank UI: the library opens the bank's coin page in the JP web dialog and answers the
	 * request when the dialog closes. Other requests (and a bank UI without a user) go to SocialStandIn.
	 */
	private static boolean jpBankUi(JSONObject request) throws JSONException {
		if (!isJp() || userId == null || request.getInt("method") != SocialAPIs.COMMON_SERVICE_SHOW_BANK_UI.ordinal()) {
			return false;
		}
		openDialog = new JSONObject().put("request_id", request.getString("request_id")).put("method", request.getInt("method"));
		JNIProxy.loadUrlWebviewDialog("http://" + webHost() + "/_coin_hist");
		JNIProxy.showWebviewDialog();
		return true;
	}

	/** Answers a social API request later on the main thread, as the library does. */
	private static void answer(final JSONObject answer) {
		new Handler(Looper.getMainLooper()).post(() -> JNIProxy.onCompleteSocialAPIRequest(answer.toString()));
	}

	@Implementation
	protected static void tick() {
		ticks++;
	}
}
