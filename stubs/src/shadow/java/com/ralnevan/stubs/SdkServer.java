/*
 * Stand-in for the SDK's own servers (account and login), on the loopback stand-in server: it keeps
 * the accounts it made and answers from them. A device that sends no known token gets a new weak
 * account; a known token gets its user back. Accounts registered through the account API have a
 * login id and a password (which /_sdk_chk3 tells the device, and a password change renews); a login
 * opens a session (cookie SP_LOGIN) that a logout ends; the access tokens it gives out expire after
 * accessTokenLifetimeSeconds. The pages that the SDK's WebViews load send them to the ngcore://
 * command the page's script would go to.
 */
package com.ralnevan.stubs;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SdkServer {

	/** How long an access token given out from now on lasts. */
	public static int accessTokenLifetimeSeconds = 3600;

	private static final class Account {
		final String userId;
		String token, name, loginId, password, changeFlag = "1";
		/** The account's session ended by a logout: its device is asked to log in again through the weak-account page. */
		boolean loggedOut;

		Account(String userId, String name) {
			this.userId = userId;
			this.name = name;
		}
	}

	private static final class AccessToken {
		final Account account;
		final String token, secret;
		final long expiresAt;

		AccessToken(Account account, String token, String secret, long expiresAt) {
			this.account = account; this.token = token; this.secret = secret; this.expiresAt = expiresAt;
		}
	}

	/** The accounts by their SSO token (the token file of the device), by login id, by session and by access token. */
	private static final Map<String, Account> accountsByToken = new HashMap<String, Account>();
	private static final Map<String, Account> accountsByLoginId = new HashMap<String, Account>();
	private static final Map<String, Account> sessions = new HashMap<String, Account>();
	private static final Map<String, AccessToken> accessTokens = new HashMap<String, AccessToken>();
	private static int lastUserId = 10000;

	private SdkServer() {
	}

	/** Starts the stand-in server with the SDK's routes. */
	public static void start() throws Exception {
		StandInServer.start();
		StandInServer.route("/_sdk_weak_chk_and_auth", SdkServer::weakCheckAndAuth);
		// The CN and TW login pages (the JP server answers the same paths on the JP hosts).
		for (String host : new String[] {"ralnevan-cn.example", "sandbox-ralnevan-cn.example", "ralnevan-tw.example", "sandbox-ralnevan-tw.example"}) {
			StandInServer.route(host, "/_sdk_auth", SdkServer::auth);
			StandInServer.route(host, "/_sdk_chk2", SdkServer::checkAccessToken);
			StandInServer.route(host, "/_lg", SdkServer::ssoLoginPage);
			StandInServer.route(host, "/_logout", SdkServer::logoutPage);
		}
		StandInServer.route("/_weak_account", SdkServer::weakAccountPage);
		StandInServer.route("/_sdk_chk3", SdkServer::sdkCheck);
		StandInServer.route("/_api_reg", SdkServer::register);
		StandInServer.route("/_api_lg", SdkServer::normalLogin);
		StandInServer.route("/_api_sso_lg", SdkServer::ssoLogin);
		StandInServer.route("/_api_pschg", SdkServer::passwordChange);
		StandInServer.route("/_api_online", SdkServer::onlineUser);
		StandInServer.route("/_api_lgout", SdkServer::logout);
		PortalServer.install();
		SocialServer.install();
		JpServer.install();
		CnServicesServer.install();
		AnalyticsServer.install();
		PushServer.install();
	}

	/** The parameters that the SDK packs into "str": Base64 of "key=value&...", signed by "sig" (MD5, first 16 hex digits). */
	static Map<String, String> packedParams(StandInServer.Request request) throws Exception {
		String str = request.param("str");
		if (str == null || !md5Hex(str).substring(0, 16).equals(request.param("sig"))) {
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(Base64.getDecoder().decode(str), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	private static Account newAccount(String name) {
		Account account = new Account(String.valueOf(++lastUserId), name);
		account.token = UUID.randomUUID().toString();
		accountsByToken.put(account.token, account);
		return account;
	}

	private static String openSession(Account account) {
		String session = UUID.randomUUID().toString();
		sessions.put(session, account);
		account.loggedOut = false;
		return "SP_LOGIN=" + session;
	}

	private static Account session(StandInServer.Request request) {
		String session = request.cookie("SP_LOGIN");
		return session == null ? null : sessions.get(session);
	}

	private static AccessToken issueAccessToken(Account account) throws Exception {
		String token = "at-" + UUID.randomUUID();
		AccessToken issued = new AccessToken(account, token, md5Hex(token), System.currentTimeMillis() + accessTokenLifetimeSeconds * 1000L);
		accessTokens.put(token, issued);
		return issued;
	}

	private static synchronized StandInServer.Response weakCheckAndAuth(StandInServer.Request request) throws Exception {
		Map<String, String> params = packedParams(request);
		if (params == null || request.param("oauth_consumer_key") == null) {
			return StandInServer.Response.text(401, "bad signature");
		}
		Account account = accountsByToken.get(params.get("token"));
		JSONObject answer = new JSONObject();
		if (account != null && account.loggedOut) {
			// The device's user logged out: the weak-account page lets it come back or start anew.
			answer.put("sdk_chk_type", "view_url");
			answer.put("view_url", "/_weak_account?token=" + account.token);
			answer.put("btn_url", "/_weak_account?new=1");
			return StandInServer.Response.json(answer);
		}
		if (account == null) {
			account = newAccount(null);
			account.name = userName(account.userId);
		}
		AccessToken issued = issueAccessToken(account);
		JSONObject credentials = new JSONObject();
		credentials.put("user_id", account.userId);
		credentials.put("oauth_token", issued.token);
		credentials.put("oauth_token_secret", issued.secret);
		credentials.put("oauth_expires_in", accessTokenLifetimeSeconds);
		answer.put("sdk_chk_type", "login_complete");
		answer.put("user_id", account.userId);
		answer.put("user_name", account.name);
		answer.put("token", account.token);
		answer.put("credentialsInfo", credentials.toString());
		answer.put("app_info", "{}");
		return StandInServer.Response.json(answer).header("Set-Cookie", openSession(account) + "; Path=/");
	}

	/** The page that hands the hidden WebView an access token for the session's user (OAuth callback). */
	private static synchronized StandInServer.Response auth(StandInServer.Request request) throws Exception {
		if (request.param("oauth_consumer_key") == null || request.param("oauth_signature") == null) {
			return StandInServer.Response.text(401, "bad signature");
		}
		Account account = session(request);
		if (account == null) {
			return JpServer.page("", "ngcore:///session_callback?please_login=1", null);
		}
		return oauthCallback(request.param("oauth_callback"), issueAccessToken(account));
	}

	private static StandInServer.Response oauthCallback(String callback, AccessToken issued) {
		return JpServer.page("", callback + "?user_id=" + issued.account.userId
				+ "&oauth_token=" + issued.token + "&oauth_token_secret=" + issued.secret
				+ "&oauth_expires_in=" + accessTokenLifetimeSeconds + "&app_info=%7B%7D", null);
	}

	/** The token check on resume: a live token is renewed; an expired one, or one of another user than the session's, asks for a login. */
	private static synchronized StandInServer.Response checkAccessToken(StandInServer.Request request) throws Exception {
		AccessToken current = accessTokens.get(request.param("oauth_token"));
		if (current == null || current.expiresAt < System.currentTimeMillis()) {
			return JpServer.page("", "ngcore:///session_callback?please_login=1", null);
		}
		Account account = session(request);
		if (account != null && account != current.account) {
			return JpServer.page("", "ngcore:///session_callback?please_login=1&other_user=1", null);
		}
		accessTokens.remove(request.param("oauth_token"));
		return oauthCallback("ngcore:///oauth_callback", issueAccessToken(current.account));
	}

	/** The SSO login page: "begin" logs in the session's user; "end" the user of the SSO token that the portal app handed back. */
	private static synchronized StandInServer.Response ssoLoginPage(StandInServer.Request request) {
		Account account = "end".equals(request.param("sso")) ? accountsByToken.get(request.param("token")) : session(request);
		if (account == null) {
			return JpServer.page("", "ngcore:///login_session?please_login=1", null);
		}
		return JpServer.page("", "ngcore:///login_session?login_complete=1&user_id=" + account.userId, openSession(account));
	}

	private static synchronized StandInServer.Response logoutPage(StandInServer.Request request) {
		endSession(request);
		return JpServer.page("logged out", null, null);
	}

	private static boolean endSession(StandInServer.Request request) {
		Account account = sessions.remove(request.cookie("SP_LOGIN") == null ? "" : request.cookie("SP_LOGIN"));
		if (account == null) {
			return false;
		}
		account.loggedOut = true;
		accessTokens.values().removeIf(t -> t.account == account);
		return true;
	}

	/** The weak-account page: the user comes back to the account of its token, or starts a new one. */
	private static synchronized StandInServer.Response weakAccountPage(StandInServer.Request request) throws Exception {
		Account account = request.param("new") != null ? newAccount(null) : accountsByToken.get(request.param("token"));
		if (account == null) {
			return StandInServer.Response.text(404, "no such account");
		}
		if (account.name == null) {
			account.name = userName(account.userId);
		}
		return JpServer.page("", "ngcore:///onLoginSuccessed?login_complete=1&user_id=" + account.userId
				+ "&token=" + account.token + "&nickname=" + URLEncoder.encode(account.name, "UTF-8")
				+ "&chg_flg=" + account.changeFlag, openSession(account));
	}

	/** The older SDK check: the device's account with its login id and password, or a request to register. */
	private static synchronized StandInServer.Response sdkCheck(StandInServer.Request request) throws Exception {
		Map<String, String> params = packedParams(request);
		if (params == null) {
			return StandInServer.Response.text(401, "bad signature");
		}
		Account account = accountsByToken.get(params.get("token"));
		JSONObject answer = new JSONObject();
		if (account == null) {
			return StandInServer.Response.json(answer.put("sdk_chk_type", "please_regist"));
		}
		return StandInServer.Response.json(loginAnswer(account).put("login_pw", account.password).put("chg_flg", account.changeFlag));
	}

	private static JSONObject loginAnswer(Account account) throws Exception {
		JSONObject answer = new JSONObject();
		answer.put("sdk_chk_type", "login_complete");
		answer.put("token", account.token);
		answer.put("user_id", account.userId);
		answer.put("user_name", account.name);
		answer.put("login_id", account.loginId);
		return answer;
	}

	private static StandInServer.Response refused(String type, String message) throws Exception {
		return StandInServer.Response.json(new JSONObject().put("sdk_chk_type", type).put("err_msg", message));
	}

	/** Registers a new account with the nickname given: a login id and a first password that is to be changed. */
	private static synchronized StandInServer.Response register(StandInServer.Request request) throws Exception {
		String name = request.param("nn");
		if (name == null || name.trim().isEmpty()) {
			return refused("please_regist", "nickname is empty");
		}
		Account account = newAccount(name.trim());
		account.loginId = String.valueOf(13800000000L + Integer.parseInt(account.userId));
		account.password = account.token.substring(0, 8);
		accountsByLoginId.put(account.loginId, account);
		return StandInServer.Response.json(loginAnswer(account)).header("Set-Cookie", openSession(account) + "; Path=/");
	}

	private static synchronized StandInServer.Response normalLogin(StandInServer.Request request) throws Exception {
		String loginId = request.param("login_id");
		String password = request.param("login_pw");
		if (loginId == null || loginId.isEmpty() || password == null || password.isEmpty()) {
			return refused("please_login", "login id and password are required");
		}
		Account account = accountsByLoginId.get(loginId);
		if (account == null || !account.password.equals(password)) {
			return refused("please_login", "wrong login id or password");
		}
		return StandInServer.Response.json(loginAnswer(account).put("login_pw", account.password))
				.header("Set-Cookie", openSession(account) + "; Path=/");
	}

	private static synchronized StandInServer.Response ssoLogin(StandInServer.Request request) throws Exception {
		Map<String, String> params = packedParams(request);
		if (params == null) {
			return StandInServer.Response.text(401, "bad signature");
		}
		Account account = accountsByToken.get(params.get("token"));
		if (account == null) {
			return refused("please_login", "unknown token");
		}
		return StandInServer.Response.json(loginAnswer(account)).header("Set-Cookie", openSession(account) + "; Path=/");
	}

	/** A new password for the session's own login name (the device learns it through /_sdk_chk3). */
	private static synchronized StandInServer.Response passwordChange(StandInServer.Request request) throws Exception {
		Map<String, String> params = packedParams(request);
		if (params == null) {
			return StandInServer.Response.text(401, "bad signature");
		}
		Account account = session(request);
		if (account == null || !params.get("login_name").equals(account.loginId)) {
			return refused("pschg_fail", "not logged in as " + params.get("login_name"));
		}
		account.password = UUID.randomUUID().toString().substring(0, 8);
		account.changeFlag = "0";
		return StandInServer.Response.json(new JSONObject().put("sdk_chk_type", "pschg_succ"));
	}

	/** Whether the session is the user's and still open: 401 when it is not. */
	private static synchronized StandInServer.Response onlineUser(StandInServer.Request request) throws Exception {
		Account account = session(request);
		if (account == null || !account.userId.equals(request.param("user_id"))) {
			return StandInServer.Response.text(401, "session expired");
		}
		return StandInServer.Response.json(new JSONObject().put("user_id", account.userId));
	}

	private static synchronized StandInServer.Response logout(StandInServer.Request request) throws Exception {
		return StandInServer.Response.json(new JSONObject().put("sdk_chk_type", endSession(request) ? "logout_complete" : "logout_fail"));
	}

	/** The ids of the accounts made. */
	static synchronized List<String> userIds() {
		List<String> ids = new ArrayList<String>();
		for (Account account : accountsByToken.values()) {
			ids.add(account.userId);
		}
		return ids;
	}

	/** The name a new account gets. */
	static String userName(String userId) {
		return "guest" + userId;
	}

	static String md5Hex(String text) throws Exception {
		return digestHex("MD5", text);
	}

	/** The digest of a text by the algorithm named, in lower-case hex. */
	static String digestHex(String algorithm, String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
