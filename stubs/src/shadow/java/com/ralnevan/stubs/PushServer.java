/*
 * Stand-in for the push polling server (not the real server), on the loopback StandInServer: the
 * polling server of NotificationService (/_push_polling), which SdkServer.start() installs (the push
 * statistics, /_statistic, are answered by PortalServer). A test or a
 * run posts a message for an app id (POST /_push_polling with app_id, msg and, optionally, the
 * timeout of the next answers); the next poll of that app id hands the queued messages out once.
 */
package com.ralnevan.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PushServer {

	/** Seconds until the next poll, as the answers give it unless a post set another. */
	public static final int DEFAULT_TIMEOUT = 10;

	private static final Map<String, List<String>> queued = new HashMap<String, List<String>>();
	private static int timeout = DEFAULT_TIMEOUT;

	private PushServer() {
	}

	static void install() {
		StandInServer.route("/_push_polling", PushServer::polling);
	}

	/** Queues a message (the polled "msg" text) for an app id; a timeout is given by the next answers. */
	public static synchronized void post(String appId, String msg, Integer nextTimeout) {
		if (msg != null) {
			List<String> list = queued.get(appId);
			if (list == null) queued.put(appId, list = new ArrayList<String>());
			list.add(msg);
		}
		if (nextTimeout != null) timeout = nextTimeout;
	}

	/** Forgets the queued messages and the posted timeout. */
	public static synchronized void reset() {
		queued.clear();
		timeout = DEFAULT_TIMEOUT;
	}

	private static synchronized StandInServer.Response polling(StandInServer.Request request) throws Exception {
		String appId = request.param("app_id");
		if ("POST".equals(request.method)) {
			String next = request.param("timeout");
			post(appId, request.param("msg"), next == null ? null : Integer.valueOf(next));
			return StandInServer.Response.text(200, "queued");
		}
		JSONArray msglist = new JSONArray();
		List<String> list = queued.remove(appId);
		if (list != null) {
			for (String msg : list) msglist.put(new JSONObject().put("msg", msg));
		}
		return StandInServer.Response.json(new JSONObject().put("timeout", timeout).put("msglist", msglist));
	}
}
