/*
 * Stand-in for the SDK's own servers (account and login), on the loopback stand-in server: it keeps
 * the accounts it made and answers the login check from them. A device that sends no known token gets
 * a new weak account; a known token gets its user back.
 */
package com.ralnevan.stubs;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SdkServer {

	/** The users by token. */
	private static final Map<String, String> usersByToken = new HashMap<String, String>();
	private static int lastUserId = 10000;

	private SdkServer() {
	}

	/** Starts the stand-in server with the SDK's routes. */
	public static void start() throws Exception {
		StandInServer.start();
		StandInServer.route("/_sdk_weak_chk_and_auth", SdkServer::weakCheckAndAuth);
		PortalServer.install();
		SocialServer.install();
		JpServer.install();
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

	private static synchronized StandInServer.Response weakCheckAndAuth(StandInServer.Request request) throws Exception {
		Map<String, String> params = packedParams(request);
		if (params == null || request.param("oauth_consumer_key") == null) {
			return StandInServer.Response.text(401, "bad signature");
		}
		String token = params.get("token");
		String userId = usersByToken.get(token);
		if (userId == null) {
			userId = String.valueOf(++lastUserId);
			token = UUID.randomUUID().toString();
			usersByToken.put(token, userId);
		}
		JSONObject credentials = new JSONObject();
		credentials.put("user_id", userId);
		credentials.put("oauth_token", "at-" + userId + "-" + token.hashCode());
		credentials.put("oauth_token_secret", md5Hex(token));
		credentials.put("oauth_expires_in", 3600);
		JSONObject answer = new JSONObject();
		answer.put("sdk_chk_type", "login_complete");
		answer.put("user_id", userId);
		answer.put("user_name", userName(userId));
		answer.put("token", token);
		answer.put("credentialsInfo", credentials.toString());
		answer.put("app_info", "{}");
		return StandInServer.Response.json(answer);
	}

	/** The ids of the accounts made. */
	static synchronized List<String> userIds() {
		return new ArrayList<String>(usersByToken.values());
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
