/*
 * Stand-in for the servers that the SDK and its libraries call (not the real servers): one small
 * loopback HTTP and HTTPS server. It keeps every request it receives and answers each path through
 * the route registered for it, from what it was sent before. Literal host names in the code reach it
 * through stubs/hosts (-Djdk.net.hosts.file); HTTPS uses stubs/standin.p12, which the tests trust.
 */
package com.ralnevan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

	/** One request as received. */
	public static final class Request {
		public final String method, host, path, query, body;
		public final Map<String, List<String>> headers;
		/** Whether it came over HTTPS. */
		public final boolean secure;

		Request(String method, String host, String path, String query, String body, Map<String, List<String>> headers, boolean secure) {
			this.method = method; this.host = host; this.path = path; this.query = query; this.body = body;
			this.headers = headers; this.secure = secure;
		}

		/** The value of a cookie the request carries; null when absent. */
		public String cookie(String name) {
			List<String> cookies = headers.get("Cookie");
			for (String pair : cookies == null ? new String[0] : String.join(";", cookies).split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).trim().equals(name)) return pair.substring(eq + 1).trim();
			}
			return null;
		}

		/** A parameter of the query string or of a form body, URL-decoded; null when absent. */
		public String param(String name) {
			String found = find(query, name);
			return found != null ? found : find(body, name);
		}

		private static String find(String encoded, String name) {
			if (encoded == null) return null;
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String key = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				if (key.equals(name)) return eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
			return null;
		}
	}

	/** An answer: status, content type, body and any further headers. */
	public static final class Response {
		final int status; final String contentType; final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Response(int status, String contentType, byte[] body) {
			this.status = status; this.contentType = contentType; this.body = body;
		}

		public static Response json(Object json) {
			return new Response(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		public static Response text(int status, String text) {
			return new Response(status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
		}

		/** Adds a header (for example Set-Cookie) to the answer. */
		public Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		/** A 302 to the location given. */
		public static Response redirect(String location) {
			Response response = text(302, "");
			response.headers.put("Location", location);
			return response;
		}
	}

	public interface Route {
		Response handle(Request request) throws Exception;
	}

	public static final int HTTP_PORT = 80;
	public static final int HTTPS_PORT = 443;

	private static final List<HttpServer> servers = new ArrayList<HttpServer>();
	private static final Map<String, Route> routes = new LinkedHashMap<String, Route>();
	private static final List<Request> received = new ArrayList<Request>();

	private StandInServer() {
	}

	/** Starts the server on the loopback address (ports 80 and 443 and any others asked for); a second call does nothing. */
	public static synchronized void start(int... extraPorts) throws Exception {
		if (!servers.isEmpty()) return;
		InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 50);
		servers.add(http);
		for (int port : extraPorts) servers.add(HttpServer.create(new InetSocketAddress(loopback, port), 50));
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		servers.add(https);
		for (HttpServer server : servers) {
			server.createContext("/", StandInServer::exchange);
			server.start();
		}
	}

	/** Registers the answer of one path (the path alone, without the query). */
	public static synchronized void route(String path, Route route) {
		routes.put(path, route);
	}

	/** Registers the answer of one path on one host only (it comes before the path's answer for every host). */
	public static synchronized void route(String host, String path, Route route) {
		routes.put(host + path, route);
	}

	/** The requests received on a path, oldest first. */
	public static synchronized List<Request> received(String path) {
		List<Request> list = new ArrayList<Request>();
		for (Request r : received) if (r.path.equals(path)) list.add(r);
		return list;
	}

	/** Forgets the requests received so far. */
	public static synchronized void clearReceived() {
		received.clear();
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("ralnevan.standin.keystore", "stubs/standin.p12"))) {
			store.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "standin".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void exchange(HttpExchange ex) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				in.transferTo(buffer);
			}
			Request request = new Request(ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Host"),
					ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
					buffer.toString(StandardCharsets.UTF_8), ex.getRequestHeaders(), ex instanceof HttpsExchange);
			Route route;
			synchronized (StandInServer.class) {
				received.add(request);
				String host = request.host == null ? "" : request.host.replaceFirst(":\\d+$", "");
				route = routes.containsKey(host + request.path) ? routes.get(host + request.path) : routes.get(request.path);
			}
			Response response = route != null ? route.handle(request) : Response.text(404, "no route");
			ex.getResponseHeaders().set("Content-Type", response.contentType);
			for (Map.Entry<String, String> header : response.headers.entrySet()) ex.getResponseHeaders().set(header.getKey(), header.getValue());
			ex.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(response.body);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}
}
