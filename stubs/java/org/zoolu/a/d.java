/*
 * Stand-in for the SIP stack's SDP media field (org.zoolu.*): "m=media port transport formats".
 */
package org.zoolu.a;

import java.util.Vector;

public class d {
	final String media;
	final int port;
	final String transport;
	final Vector<String> formats;

	public d(String media, int port, String transport, Vector<String> formats) {
		this.media = media;
		this.port = port;
		this.transport = transport;
		this.formats = formats;
	}

	d(String line) {
		String[] tokens = line.trim().split("\\s+");
		media = tokens[0];
		port = Integer.parseInt(tokens[1]);
		transport = tokens[2];
		formats = new Vector<String>();
		for (int n = 3; n < tokens.length; n++) {
			formats.add(tokens[n]);
		}
	}

	/** The media type, such as "audio". */
	public String a() {
		return media;
	}

	public int b() {
		return port;
	}

	/** The payload formats, in order. */
	public Vector<String> c() {
		return formats;
	}

	@Override
	public String toString() {
		StringBuilder line = new StringBuilder(media + " " + port + " " + transport);
		for (String format : formats) {
			line.append(' ').append(format);
		}
		return line.toString();
	}
}
