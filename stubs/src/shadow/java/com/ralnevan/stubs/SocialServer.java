/*
 * Stand-in for the CN web server's social pages that the SDK calls over HTTP itself (not the real
 * server), on the loopback stand-in server: the new-feed page (/_new_feed) keeps the feeds posted to
 * it, and the score registration (/_score_reg_sdk) checks the score's hash against the accounts
 * that SdkServer made and keeps the scores it accepts.
 */
package com.ralnevan.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SocialServer {

	/** The feeds posted, oldest first: their parameters. */
	public static final List<Map<String, String>> feeds = new ArrayList<Map<String, String>>();
	/** The scores accepted, oldest first: game_id, user_id, score and score_str. */
	public static final List<Map<String, String>> scores = new ArrayList<Map<String, String>>();

	private SocialServer() {
	}

	static void install() {
		StandInServer.route("/_new_feed", SocialServer::newFeed);
		StandInServer.route("/_score_reg_sdk", SocialServer::registerScore);
	}

	/** Posts the feed; without the page (no_ui_flag=1) it answers with a redirect to the posted feed. */
	private static synchronized StandInServer.Response newFeed(StandInServer.Request request) {
		Map<String, String> feed = params(request, "app_id", "title", "content", "image_url", "link_text");
		if (feed.get("app_id") == null || feed.get("title") == null || feed.get("title").isEmpty()) {
			return StandInServer.Response.text(400, "a feed needs an app and a title");
		}
		if (!"1".equals(request.param("no_ui_flag"))) {
			return new StandInServer.Response(200, "text/html; charset=utf-8",
					("<html><body><form method=\"get\" action=\"/_new_feed\"><p>" + feed.get("title") + "</p><p>" + feed.get("content")
							+ "</p><input type=\"hidden\" name=\"no_ui_flag\" value=\"1\"/></form></body></html>").getBytes(StandardCharsets.UTF_8));
		}
		feeds.add(feed);
		return StandInServer.Response.redirect("/_new_feed?app_id=" + feed.get("app_id") + "&feed_id=" + feeds.size());
	}

	/** Keeps the score when its hash is that of an account, the game and the secret; answers the send_score command. */
	private static synchronized StandInServer.Response registerScore(StandInServer.Request request) throws Exception {
		Map<String, String> score = params(request, "game_id", "score", "score_str");
		if (score.get("score") == null || !score.get("score").matches("-?\\d+(\\.\\d+)?")) {
			return StandInServer.Response.text(400, "a score is a number");
		}
		for (String userId : SdkServer.userIds()) {
			String text = userId + ":" + score.get("game_id") + ":" + request.param("chk") + ":" + score.get("score");
			if (SdkServer.digestHex("SHA-1", text).equals(request.param("hash"))) {
				score.put("user_id", userId);
				scores.add(score);
				return StandInServer.Response.redirect("ngcore:///send_score?send_complete=1&score=" + score.get("score"));
			}
		}
		return StandInServer.Response.text(403, "the score's hash matches no account");
	}

	private static Map<String, String> params(StandInServer.Request request, String... names) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String name : names) {
			params.put(name, request.param(name));
		}
		return params;
	}
}
