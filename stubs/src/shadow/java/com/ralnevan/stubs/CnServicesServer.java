/*
 * Stand-in for the servers of the CN services (not the real servers), on the loopback stand-in
 * server: the SDK update check (/_chk_app_update), the home-screen shortcut settings
 * (/_returnShortResult), the download manager's reports (/_downloadmanager_start,
 * /_downloadmanager_installed) and the startup data collection (/sdk_santa). It answers from what it
 * holds: the released build and the shortcut settings that a test gave it.
 */
package com.ralnevan.stubs;

import org.json.JSONObject;

public final class CnServicesServer {

	/** The released build: release_note, version, dl_url and md5; null while none is released. */
	private static JSONObject release;
	private static int releaseForceFlag;
	private static boolean shortcutAllowed;
	/** The question the user is asked before the shortcut is added; null to add it without asking. */
	private static String shortcutConfirmText;

	private CnServicesServer() {
	}

	/** Registers the CN services' routes on the stand-in server. */
	static void install() {
		StandInServer.route("/_chk_app_update", CnServicesServer::updateCheck);
		StandInServer.route("/_returnShortResult", CnServicesServer::shortcutSettings);
		StandInServer.route("/_downloadmanager_start", CnServicesServer::report);
		StandInServer.route("/_downloadmanager_installed", CnServicesServer::report);
		StandInServer.route("/sdk_santa", CnServicesServer::collect);
	}

	/** Releases a build: a device with an older version is offered it, forced when forceFlag is 1. */
	public static synchronized void release(String version, String releaseNote, String dlUrl, String md5, int forceFlag) throws Exception {
		release = new JSONObject().put("release_note", releaseNote).put("version", version).put("dl_url", dlUrl).put("md5", md5);
		releaseForceFlag = forceFlag;
	}

	/** Whether the game may add its home-screen shortcut, and the question asked first (null for none). */
	public static synchronized void shortcut(boolean allowed, String confirmText) {
		shortcutAllowed = allowed;
		shortcutConfirmText = confirmText;
	}

	private static synchronized StandInServer.Response updateCheck(StandInServer.Request request) throws Exception {
		String version = request.param("version");
		if (version == null || request.param("affcode") == null) {
			return StandInServer.Response.text(400, "affcode and version are required");
		}
		JSONObject answer = new JSONObject().put("update", 0).put("force_flag", 0);
		if (release != null && newer(release.getString("version"), version)) {
			answer.put("update", 1).put("force_flag", releaseForceFlag).put("update_infor", release);
		}
		return StandInServer.Response.json(answer);
	}

	/** Whether version a comes after version b, compared number by number ("1.10" after "1.9"). */
	private static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (diff != 0) {
				return diff > 0;
			}
		}
		return false;
	}

	private static synchronized StandInServer.Response shortcutSettings(StandInServer.Request request) throws Exception {
		if (request.param("app_id") == null) {
			return StandInServer.Response.text(400, "app_id is required");
		}
		JSONObject answer = new JSONObject().put("success", 1).put("open_flag", shortcutAllowed ? 1 : 0)
				.put("confirm_flag", shortcutConfirmText != null ? 1 : 0);
		if (shortcutConfirmText != null) {
			answer.put("confirm_text", shortcutConfirmText);
		}
		return StandInServer.Response.json(answer);
	}

	/** A download manager report of an app (download started, app installed): taken when it names the app. */
	private static StandInServer.Response report(StandInServer.Request request) throws Exception {
		String appId = request.param("app_id");
		if (appId == null || appId.isEmpty()) {
			return StandInServer.Response.text(400, "app_id is required");
		}
		return StandInServer.Response.json(new JSONObject().put("result", 1));
	}

	/** The startup data a device collected (encoded by the SDK and not read here): taken when there is any. */
	private static StandInServer.Response collect(StandInServer.Request request) throws Exception {
		if (request.body.isEmpty()) {
			return StandInServer.Response.text(400, "no data");
		}
		return StandInServer.Response.json(new JSONObject().put("result", 1));
	}
}
