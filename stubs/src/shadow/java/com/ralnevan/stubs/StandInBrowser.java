/*
 * Stand-in for the page loading of a WebView (Robolectric's WebView loads no pages): it fetches the
 * page that the SDK sent a WebView to from the stand-in server, with the WebView's cookies
 * (CookieManager), keeps the cookies the page sets, tells the WebViewClient that the page started and
 * finished, and sends the client to the ngcore:/// command that the page's script goes to
 * (location.replace), as the page would. A page that sends the WebView on is loaded in turn.
 */
package com.ralnevan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInBrowser {

	private static final Pattern SCRIPT_LOCATION = Pattern.compile("location\\.replace\\(\"(.*?)\"\\)");

	private StandInBrowser() {
	}

	/** Loads the page the WebView was last sent to, and the pages it goes on to; returns the URLs loaded. */
	public static List<String> run(WebView view) throws Exception {
		List<String> loaded = new ArrayList<String>();
		String url = shadowOf(view).getLastLoadedUrl();
		while (url != null && url.startsWith("http")) {
			loaded.add(url);
			WebViewClient client = shadowOf(view).getWebViewClient();
			client.onPageStarted(view, url, null);
			String page;
			try {
				page = fetch(url);
			} catch (java.io.IOException e) {
				client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
				break;
			}
			client.onPageFinished(view, url);
			String before = shadowOf(view).getLastLoadedUrl();
			Matcher command = SCRIPT_LOCATION.matcher(page);
			if (command.find()) {
				client.shouldOverrideUrlLoading(view, command.group(1));
			}
			String next = shadowOf(view).getLastLoadedUrl();
			url = next == null || next.equals(before) ? null : next;
		}
		return loaded;
	}

	/** Follows a link of the page (a form sent, a link tapped): the client decides, else the WebView loads it. */
	public static List<String> go(WebView view, String url) throws Exception {
		if (shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
			return new ArrayList<String>();
		}
		view.loadUrl(url);
		return run(view);
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Unlike a real WebView, redirects are not followed here; a 302 page is read as empty.
		connection.setInstanceFollowRedirects(false);
		String cookies = CookieManager.getInstance().getCookie(url);
		if (cookies != null) {
			connection.setRequestProperty("Cookie", cookies);
		}
		int status = connection.getResponseCode();
		// Only the last Set-Cookie header is kept, where a WebView keeps every cookie set.
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			CookieManager.getInstance().setCookie(url, setCookie);
		}
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
