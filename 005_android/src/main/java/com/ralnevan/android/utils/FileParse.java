package com.ralnevan.android.utils;

/**
 * Names of files named by URLs, such as the drawable name of a server image.
 */
public class FileParse {

	private static FileParse instance = new FileParse();

	public static FileParse getInstance() {
		return instance;
	}

	/** The URL's last path segment without its extension: "http://h/a/ralnevan_bar_game.png?v=2" gives "ralnevan_bar_game". */
	public String getFileName(String url) {
		String name = url;
		// The query is cut off first, so a '/' or '.' inside it is not counted.
		int end = name.indexOf('?');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// With dot > 0, a name like ".png" stays whole. A name with no dot comes back unchanged.
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
