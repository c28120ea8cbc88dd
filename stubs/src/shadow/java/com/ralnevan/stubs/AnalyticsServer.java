/*
 * Stand-in for the analytics endpoint (not the real server), on the loopback stand-in server: it
 * takes the batches posted to /pipes/r.2/bulk_record_stats, one event (a JSON object) a line, and
 * answers success when the batch holds events and nothing else. While a test has it down, it answers
 * every batch with 503.
 */
package com.ralnevan.stubs;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsServer {

	/** Set by a test: the endpoint is down. */
	public static volatile boolean down;

	private AnalyticsServer() {
	}

	/** Registers the analytics route on the stand-in server. */
	static void install() {
		StandInServer.route("/pipes/r.2/bulk_record_stats", AnalyticsServer::batch);
	}

	private static StandInServer.Response batch(StandInServer.Request request) throws Exception {
		if (down) {
			return StandInServer.Response.text(503, "down");
		}
		try {
			for (String line : request.body.split("\r\n")) {
				if (!line.isEmpty()) {
					new JSONObject(line);
				}
			}
		} catch (JSONException e) {
			return StandInServer.Response.json(new JSONObject().put("success", false));
		}
		return StandInServer.Response.json(new JSONObject().put("success", !request.body.isEmpty()));
	}
}
