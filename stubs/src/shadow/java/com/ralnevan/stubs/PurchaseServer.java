/*
 * Stand-in for the SDK's purchase APIs (not the real servers), on the loopback stand-in server: it
 * hands out order ids, keeps the orders saved for each store and answers a second save of the same
 * order as already processed.
 */
package com.ralnevan.stubs;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PurchaseServer {

	private static final Set<String> saved = new HashSet<String>();
	private static int lastOrderId = 5000;

	private PurchaseServer() {
	}

	/** Starts the stand-in server with the purchase routes. */
	public static void start() throws Exception {
		SdkServer.start();
		StandInServer.route("/_api_user_validate_iab", PurchaseServer::newOrder);
		StandInServer.route("/_api_iabsave_order", PurchaseServer::saveOrder);
		StandInServer.route("/_api_amazon_iapsave_order", PurchaseServer::saveOrder);
		StandInServer.route("/_api_notify_payResult", PurchaseServer::payResult);
	}

	private static synchronized StandInServer.Response newOrder(StandInServer.Request request) throws Exception {
		JSONObject body = new JSONObject(request.body);
		if (body.optString("sign").isEmpty() || body.optString("user_id").isEmpty()) {
			return StandInServer.Response.json(new JSONObject().put("status", 100).put("message", "bad order"));
		}
		return StandInServer.Response.json(new JSONObject().put("status", 0).put("order_id", String.valueOf(++lastOrderId)));
	}

	private static synchronized StandInServer.Response saveOrder(StandInServer.Request request) throws Exception {
		JSONObject body = new JSONObject(request.body);
		if (body.optString("sign").isEmpty()) {
			return StandInServer.Response.json(new JSONObject().put("status", 103));
		}
		boolean isNew = saved.add(request.path + ":" + body.optString("order_id"));
		return StandInServer.Response.json(new JSONObject().put("status", isNew ? 0 : 200));
	}

	private static synchronized StandInServer.Response payResult(StandInServer.Request request) throws Exception {
		Map<String, String> params = SdkServer.packedParams(request);
		boolean isNew = params != null && saved.add(request.path + ":" + params.get("Order_id"));
		return StandInServer.Response.json(new JSONObject().put("result", isNew ? "1" : "0"));
	}
}
