/*
 * Plain holder of an announcement's text and link. Both start as null and are returned exactly as
 * set.
 */
package com.ralnevan.android.notification;

/**
 * 滚动公告：显示的内容和点击后打开的链接。
 */
public class Announcement {

	private String content;
	private String href;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
