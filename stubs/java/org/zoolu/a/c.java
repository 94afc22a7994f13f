/*
 * Stand-in for the SIP stack's SDP media descriptor (org.zoolu.*): a media line with its own
 * connection and attribute lines.
 */
package org.zoolu.a;

import java.util.Vector;

public class c {
	/** The media line. */
	public d a;
	String connection;
	Vector<a> attributes;

	public c(d media, String connection, Vector<a> attributes) {
		this.a = media;
		this.connection = connection;
		this.attributes = attributes == null ? new Vector<a>() : attributes;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("m=" + a + "\r\n");
		if (connection != null) {
			text.append("c=").append(connection).append("\r\n");
		}
		for (a attribute : attributes) {
			text.append("a=").append(attribute).append("\r\n");
		}
		return text.toString();
	}
}
