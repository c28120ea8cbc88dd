/*
 * Writes the notification IQ's child XML from five optional string fields. Smack calls
 * getChildElementXML when it serializes the packet, and the setters fill the fields when a packet
 * is parsed.
 */
package com.sydelix.androidpn.client;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The notification IQ of the push server (namespace androidpn:iq:notification). Smack fills its
 * fields through the setters when the class is registered as the IQ provider.
 */
public class NotificationIQ extends IQ {

	public static final String ELEMENT_NAME = "notification";

	public static final String NAMESPACE = "androidpn:iq:notification";

	private String id;

	private String apiKey;

	private String title;

	private String message;

	private String uri;

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// Example: with only id "7" set, the result is <notification
		// xmlns="androidpn:iq:notification"><id>7</id></notification> followed by a space.
		buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
		appendElement(buf, "id", id);
		appendElement(buf, "apiKey", apiKey);
		appendElement(buf, "title", title);
		appendElement(buf, "message", message);
		appendElement(buf, "uri", uri);
		buf.append("</").append(ELEMENT_NAME).append("> ");
		return buf.toString();
	}

	private static void appendElement(StringBuilder buf, String name, String value) {
		// A null field is left out entirely rather than written as an empty element. Values are
		// XML-escaped, so a message containing < or & still yields well-formed XML.
		if (value != null) {
			buf.append("<").append(name).append(">").append(StringUtils.escapeForXML(value)).append("</").append(name).append(">");
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
