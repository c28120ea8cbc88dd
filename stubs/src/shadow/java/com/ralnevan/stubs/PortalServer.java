/*
 * Stand-in for the CN portal's servers behind the in-game UI (not the real servers), on the loopback
 * stand-in server: the floating menu bar's button list and its message poll (button notices, user
 * freeze, scrolling announcements), the click and impression statistics, the resume ad and the
 * cross-promotion close report. It answers from what it holds: the buttons, notices, frozen users,
 * announcements and the ad that a test gave it.
 */
package com.ralnevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class PortalServer {

	/** The menu bar's buttons by id: link_url, open_type, btn_status, image_url (and notice_img once noticed). */
	private static final Map<String, JSONObject> buttons = new LinkedHashMap<String, JSONObject>();
	/** The frozen users and the message they are shown. */
	private static final Map<String, String> frozen = new HashMap<String, String>();
	/** Announcements not yet delivered. */
	private static final List<JSONObject> announcements = new ArrayList<JSONObject>();
	private static JSONObject ad;
	private static String shareChannels = "";
	private static String invitePopUrl = "";

	private PortalServer() {
	}

	/** Registers the portal's routes on the stand-in server. */
	static void install() {
		StandInServer.route("/_api_get_button_list", PortalServer::buttonList);
		StandInServer.route("/_update_btn_info", PortalServer::buttonInfo);
		StandInServer.route("/_statistic", request -> StandInServer.Response.json(new JSONObject().put("result", 1)));
		StandInServer.route("/_cross_api_close_page", request -> StandInServer.Response.text(200, "ok"));
		StandInServer.route("/_api_get_advertise", PortalServer::advertise);
	}

	/** Forgets everything the portal was given. */
	public static synchronized void reset() {
		buttons.clear();
		frozen.clear();
		announcements.clear();
		ad = null;
		shareChannels = "";
		invitePopUrl = "";
	}

	/** Adds a menu bar button; its image is served at imageUrl's path (a solid square of the colour given). */
	public static synchronized void addButton(String id, String linkUrl, int openType, String imageUrl, int rgb) throws Exception {
		buttons.put(id, new JSONObject().put("id", id).put("link_url", linkUrl).put("open_type", openType)
				.put("btn_status", 1).put("image_url", imageUrl));
		serveImage(imageUrl, rgb);
	}

	/** Gives a button a notice: the next poll reports status 2 with the notice image. */
	public static synchronized void notice(String id, String noticeImageUrl, int rgb) throws Exception {
		buttons.get(id).put("btn_status", 2).put("notice_img", noticeImageUrl);
		serveImage(noticeImageUrl, rgb);
	}

	public static synchronized void freeze(String userId, String message) {
		frozen.put(userId, message);
	}

	/** Queues an announcement (text in colour runs, and the page its link opens) for the next poll. */
	public static synchronized void announce(String text, String href) throws Exception {
		JSONArray content = new JSONArray().put(new JSONObject().put("color", "#FFFF00FF").put("text", text));
		announcements.add(new JSONObject().put("content", content).put("href", href));
	}

	/** The share channels and invite popup page that the button list names. */
	public static synchronized void share(String channels, String popUrl) {
		shareChannels = channels;
		invitePopUrl = popUrl;
	}

	/** The resume ad: its image (served at imageUrl's path), the page it opens and its id. */
	public static synchronized void ad(String imageUrl, String href, String advid) throws Exception {
		ad = new JSONObject().put("img_src", imageUrl).put("href", href).put("advid", advid);
		serveImage(imageUrl, 0xF59E0B);
	}

	private static synchronized StandInServer.Response buttonList(StandInServer.Request request) throws Exception {
		if (request.param("user_id") == null || request.param("app_id") == null) {
			return StandInServer.Response.text(400, "user_id and app_id are required");
		}
		JSONObject answer = new JSONObject();
		answer.put("updated", buttons.isEmpty() ? 0 : 1);
		JSONArray list = new JSONArray();
		for (JSONObject button : buttons.values()) {
			list.put(new JSONObject(button.toString()).put("btn_status", 1));
		}
		answer.put("button_list", list);
		answer.put("share_channel", shareChannels);
		answer.put("invite_pop_url", invitePopUrl);
		return StandInServer.Response.json(answer);
	}

	private static synchronized StandInServer.Response buttonInfo(StandInServer.Request request) throws Exception {
		String userId = request.param("user_id");
		JSONObject answer = new JSONObject();
		answer.put("result", 1);
		JSONArray list = new JSONArray();
		boolean updated = false;
		for (JSONObject button : buttons.values()) {
			list.put(button);
			updated |= button.getInt("btn_status") == 2;
		}
		answer.put("updated", updated ? 1 : 0);
		answer.put("button_list", list);
		String message = frozen.get(userId);
		answer.put("freeze_info", new JSONObject().put("freeze_status", message != null ? "1" : "0")
				.put("freeze_message", message != null ? message : ""));
		if (!announcements.isEmpty()) {
			answer.put("broadcast_message", new JSONArray(announcements));
			announcements.clear();
		}
		return StandInServer.Response.json(answer);
	}

	private static synchronized StandInServer.Response advertise(StandInServer.Request request) throws Exception {
		JSONArray response = new JSONArray();
		if (ad != null && request.param("game_id") != null) {
			response.put(ad);
		}
		return StandInServer.Response.json(new JSONObject().put("response", response));
	}

	private static void serveImage(String url, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		serve(url, "image/png", png.toByteArray());
	}

	/** Serves a file (for example an APK a page offers) at url's path. */
	public static void serve(String url, String contentType, byte[] body) throws Exception {
		StandInServer.route(new java.net.URI(url).getPath(), request -> new StandInServer.Response(200, contentType, body));
	}
}
