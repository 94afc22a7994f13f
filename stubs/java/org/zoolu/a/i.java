/*
 * Stand-in for the SIP stack's SDP session descriptor (org.zoolu.*): parses and writes an SDP
 * body (RFC 4566).
 */
package org.zoolu.a;

import java.util.Vector;

public class i {
	/** Origin (o=). */
	public String b;
	/** Session name (s=). */
	public String c;
	/** Session connection (c=), "IN IP4 address". */
	public String d;
	/** Time (t=). */
	public String e;
	/** Media descriptors. */
	public Vector<c> g = new Vector<c>();

	public i(String origin, String session, String connection, String time) {
		b = origin;
		c = session;
		d = connection;
		e = time;
	}

	/** A new session owned by owner, at address. */
	public i(String owner, String address) {
		this(owner + " 0 0 IN IP4 " + address, "Session SIP/SDP", "IN IP4 " + address, "0 0");
	}

	public i(String sdp) {
		c media = null;
		for (String line : sdp.split("\r?\n")) {
			if (line.length() < 2 || line.charAt(1) != '=') {
				continue;
			}
			String value = line.substring(2).trim();
			switch (line.charAt(0)) {
			case 'o': b = value; break;
			case 's': c = value; break;
			case 't': e = value; break;
			case 'c':
				if (media == null) d = value; else media.connection = value;
				break;
			case 'm':
				media = new c(new d(value), null, null);
				g.add(media);
				break;
			case 'a':
				if (media != null) {
					int colon = value.indexOf(':');
					media.attributes.add(colon < 0 ? new a(value, null)
							: new a(value.substring(0, colon), value.substring(colon + 1)));
				}
				break;
			default:
				break;
			}
		}
	}

	public i a(c media) {
		g.add(media);
		return this;
	}

	/** The first media descriptor of the given type, or null. */
	public c a(String mediaType) {
		for (c media : g) {
			if (media.a.a().equals(mediaType)) {
				return media;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("v=0\r\n");
		text.append("o=").append(b).append("\r\ns=").append(c).append("\r\n");
		if (d != null) {
			text.append("c=").append(d).append("\r\n");
		}
		text.append("t=").append(e).append("\r\n");
		for (c media : g) {
			text.append(media);
		}
		return text.toString();
	}
}
