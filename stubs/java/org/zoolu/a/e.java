/*
 * Stand-in for the SIP stack's SDP tools (org.zoolu.*): the answer to an offer.
 */
package org.zoolu.a;

import java.util.Vector;

public class e {

	/** The local session cut down to the media and formats the remote session also has. */
	public static i a(i local, i remote) {
		i answer = new i(local.b, local.c, local.d, local.e);
		for (c media : local.g) {
			c other = remote.a(media.a.a());
			if (other == null) {
				continue;
			}
			Vector<String> formats = new Vector<String>(media.a.c());
			formats.retainAll(other.a.c());
			Vector<a> attributes = new Vector<a>();
			for (a attribute : media.attributes) {
				if (attribute.value == null || formats.contains(attribute.value.split(" ")[0])) {
					attributes.add(attribute);
				}
			}
			answer.a(new c(new d(media.a.media, media.a.port, media.a.transport, formats), media.connection, attributes));
		}
		return answer;
	}
}
