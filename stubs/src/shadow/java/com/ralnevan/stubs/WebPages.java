/*
 * Stand-in for the browser engine of a WebView, which Robolectric does not load pages with: it
 * fetches the page that a WebView last loaded from the stand-in server, sending the cookies the
 * CookieManager holds for it and keeping those the page sets, and hands each redirect to the
 * WebView's client as the WebView would (so an ngcore:// command reaches shouldOverrideUrlLoading).
 */
package com.ralnevan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public final class WebPages {

	private WebPages() {
	}

	/** Loads the WebView's last loaded URL; returns the last URL reached (the ngcore:// command, if the page sent one). */
	public static String open(WebView view) throws Exception {
		WebViewClient client = shadowOf(view).getWebViewClient();
		String url = shadowOf(view).getLastLoadedUrl();
		for (int hops = 0; hops < 5 && url.startsWith("http"); hops++) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(false);
			String cookies = CookieManager.getInstance().getCookie(url);
			if (cookies != null) {
				connection.setRequestProperty("Cookie", cookies);
			}
			int status = connection.getResponseCode();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				for (String cookie : "Set-Cookie".equalsIgnoreCase(header.getKey()) ? header.getValue() : List.<String>of()) {
					CookieManager.getInstance().setCookie(url, cookie);
				}
			}
			String location = connection.getHeaderField("Location");
			connection.disconnect();
			if (status / 100 != 3 || location == null) {
				return url;
			}
			url = location;
			if (client.shouldOverrideUrlLoading(view, url)) {
				return url;
			}
		}
		return url;
	}
}
