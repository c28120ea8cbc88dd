/*
 * Stand-in for the JP web servers that the SDK's hidden login WebView and web dialogs load (not the
 * real servers), on the loopback stand-in server. It keeps users, their browser sessions (a cookie),
 * OAuth tokens and SSO tokens, checks the OAuth signatures of the login
 * pages, and answers each page as the real pages talk back to the SDK: a script that sends the
 * WebView to an ngcore:/// command built from what it holds. The sp. hosts send the browser on to
 * external links.
 */
package com.ralnevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class JpServer {

	/** The session cookie of the JP web pages. */
	public static final String SESSION_COOKIE = "RNSESSION";

	/** The apps registered with the server: consumer key to consumer secret. */
	private static final Map<String, String> consumers = new HashMap<String, String>();
	private static final Map<String, String> usersByName = new HashMap<String, String>();
	private static final Map<String, String> usersBySession = new HashMap<String, String>();
	private static final Map<String, String> usersByToken = new HashMap<String, String>();
	private static final Map<String, String> tokenSecrets = new HashMap<String, String>();
	private static final Map<String, String> usersBySsoToken = new HashMap<String, String>();
	// Ids apart from the social stand-in's own users.
	private static int lastUserId = 30000;

	/** The lifetime in seconds of the access tokens the server issues. */
	public static int tokenLifetime = 3600;

	private JpServer() {
	}

	static void install() {
		consumers.put("sample-consumer-key", "sample-consumer-secret");
		StandInServer.route("/_sdk_chk_and_auth", JpServer::checkAndAuth);
		StandInServer.route("/_lg", JpServer::login);
		StandInServer.route("/_sdk_auth", JpServer::auth);
		StandInServer.route("/_sdk_chk2", JpServer::check2);
		StandInServer.route("/_logout", JpServer::logout);
		StandInServer.route("/_coin_hist", request -> page("coins", null, null));
		StandInServer.route("/_sdk_out", request -> StandInServer.Response.redirect(request.param("url")));
	}

	/** An SSO token for a user signed in elsewhere (the portal app), for the SDK's SSO return. */
	public static synchronized String ssoToken(String userName) {
		String token = UUID.randomUUID().toString();
		usersBySsoToken.put(token, user(userName));
		return token;
	}

	/** The user that an access token was issued to, or null. */
	public static synchronized String userOfToken(String token) {
		return usersByToken.get(token);
	}

	private static String user(String name) {
		String userId = usersByName.get(name);
		if (userId == null) {
			userId = String.valueOf(++lastUserId);
			usersByName.put(name, userId);
		}
		return userId;
	}

	private static synchronized StandInServer.Response checkAndAuth(StandInServer.Request request) throws Exception {
		if (!signed(request)) {
			return page("bad signature", null, null);
		}
		String userId = sessionUser(request);
		if (userId == null) {
			return page("login check", "ngcore:///session_callback#please_login=1", null);
		}
		String token = issueToken(userId);
		JSONObject credentials = new JSONObject();
		credentials.put("user_id", userId);
		credentials.put("oauth_token", token);
		credentials.put("oauth_token_secret", tokenSecrets.get(token));
		credentials.put("oauth_expires_in", tokenLifetime);
		String command = "ngcore:///session_callback#user_id=" + userId + "&credentialsInfo=" + encode(credentials.toString())
				+ "&appInfo=" + encode("{}");
		if (SocialStandIn.notificationToken(userId) == null) {
			command += "&feedbacks=" + encode(new JSONArray().put(new JSONObject().put("type", "remote_notification_token_update")).toString());
		}
		return page("login check", command, null);
	}

	private static synchronized StandInServer.Response login(StandInServer.Request request) throws Exception {
		String sso = request.param("sso");
		if ("begin".equals(sso)) {
			// The login form: it sends the user's name back as sso=login.
			return page("<form action=\"/_lg\"><input type=\"hidden\" name=\"sso\" value=\"login\"><input name=\"name\"></form>", null, null);
		}
		String userId = "login".equals(sso) && request.param("name") != null ? user(request.param("name"))
				: "end".equals(sso) ? usersBySsoToken.remove(request.param("token")) : null;
		String callback = "end".equals(sso) ? "ngcore:///login_session" : "ngcore:///session_callback";
		if (userId == null) {
			return page("login", callback + "#please_login=1", null);
		}
		String session = UUID.randomUUID().toString();
		usersBySession.put(session, userId);
		return page("login", callback + "#login_complete=1&user_id=" + userId, SESSION_COOKIE + "=" + session);
	}

	private static synchronized StandInServer.Response auth(StandInServer.Request request) throws Exception {
		String userId = sessionUser(request);
		if (!signed(request) || userId == null) {
			return page("auth", "ngcore:///session_callback#please_login=1", null);
		}
		return tokenPage(userId);
	}

	private static synchronized StandInServer.Response check2(StandInServer.Request request) throws Exception {
		String userId = usersByToken.get(request.param("oauth_token"));
		if (!signed(request) || userId == null) {
			// No command: the SDK waits for one until its timeout.
			return page("unknown token", null, null);
		}
		return tokenPage(userId);
	}

	private static synchronized StandInServer.Response logout(StandInServer.Request request) throws Exception {
		usersBySession.remove(cookie(request, SESSION_COOKIE));
		return page("logged out", null, null);
	}

	private static StandInServer.Response tokenPage(String userId) throws Exception {
		String token = issueToken(userId);
		return page("auth", "ngcore:///oauth_callback?oauth_token=" + token + "&oauth_token_secret=" + tokenSecrets.get(token)
				+ "&oauth_expires_in=" + tokenLifetime + "&user_id=" + userId + "&app_info=" + encode("{}"), null);
	}

	private static String issueToken(String userId) throws Exception {
		String token = "jt-" + UUID.randomUUID();
		usersByToken.put(token, userId);
		tokenSecrets.put(token, SdkServer.md5Hex(token));
		return token;
	}

	private static String sessionUser(StandInServer.Request request) {
		return usersBySession.get(cookie(request, SESSION_COOKIE));
	}

	private static String cookie(StandInServer.Request request, String name) {
		List<String> headers = request.headers.get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String pair : header.split(";")) {
					String[] kv = pair.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(name)) {
						return kv[1];
					}
				}
			}
		}
		return null;
	}

	/** Checks the OAuth 1.0 HMAC-SHA1 signature of a GET page with the app's consumer secret and the token's secret. */
	private static boolean signed(StandInServer.Request request) throws Exception {
		String secret = consumers.get(request.param("oauth_consumer_key"));
		String signature = request.param("oauth_signature");
		if (secret == null || signature == null || request.query == null) {
			return false;
		}
		TreeMap<String, String> params = new TreeMap<String, String>();
		for (String pair : request.query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (!kv[0].equals("oauth_signature")) {
				params.put(kv[0], kv.length == 2 ? kv[1] : "");
			}
		}
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		String url = "https://" + request.host.replaceFirst(":\\d+$", "") + request.path;
		String base = encode(request.method) + "&" + encode(url) + "&" + encode(query.toString());
		String tokenSecret = tokenSecrets.getOrDefault(URLDecoder.decode(params.getOrDefault("oauth_token", ""), StandardCharsets.UTF_8), "");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((secret + "&" + tokenSecret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = java.util.Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		return expected.equals(signature);
	}

	static StandInServer.Response page(String body, String command, String setCookie) {
		String html = "<html><body>" + body + (command == null ? "" : "<script>location.replace(\"" + command + "\")</script>")
				+ "</body></html>";
		StandInServer.Response response = new StandInServer.Response(200, "text/html", html.getBytes(StandardCharsets.UTF_8));
		if (setCookie != null) {
			response.headers.put("Set-Cookie", setCookie + "; Path=/");
		}
		return response;
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
