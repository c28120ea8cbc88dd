package com.ralnevan.android.utils;

import android.net.Uri;
import android.os.Bundle;

/**
 * Reads the parameters of the ngcore:// command URLs that the SDK's web pages send.
 */
public class UrlUtils {

	/** The parameters of the query and of the fragment, URL-decoded; the fragment's win. */
	public static Bundle parseUrl(String url) {
		Bundle params = new Bundle();
		int hash = url.indexOf('#');
		// The fragment is split off first, so a '?' inside it is not taken as the start of a
		// query.
		String beforeFragment = hash < 0 ? url : url.substring(0, hash);
		int question = beforeFragment.indexOf('?');
		if (question >= 0) {
			putParams(params, beforeFragment.substring(question + 1));
		}
		// The fragment is read after the query, so its values replace those with the same key.
		if (hash >= 0) {
			putParams(params, url.substring(hash + 1));
		}
		return params;
	}

	/** The parameters of the URL's fragment (or of the whole string when it has no '#'), URL-decoded. */
	public static Bundle parseFragment(String url) {
		Bundle params = new Bundle();
		// Without a '#', indexOf gives -1 and the whole string is parsed.
		putParams(params, url.substring(url.indexOf('#') + 1));
		return params;
	}

	private static void putParams(Bundle params, String encoded) {
		for (String pair : encoded.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = Uri.decode(eq < 0 ? pair : pair.substring(0, eq));
			// A key without '=' gets an empty value. A repeated key keeps its last value.
			params.putString(key, eq < 0 ? "" : Uri.decode(pair.substring(eq + 1)));
		}
	}
}
