package com.ralnevan.android.social;

/**
 * An activity feed entry that a game posts: title, content, image and link text.
 */
public class Feed {

	private String title;
	private String content;
	private String imageUrl;
	private String linkText;

	/**
	 * All four values are kept as given. Nulls are neither checked nor replaced.
	 */
	public Feed(String title, String content, String imageUrl, String linkText) {
		this.title = title;
		this.content = content;
		this.imageUrl = imageUrl;
		this.linkText = linkText;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLinkText() {
		return linkText;
	}
}
