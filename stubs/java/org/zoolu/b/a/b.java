/*
 * Stand-in for the SIP stack the app was built with (shrunk names org.zoolu.*), written for
 * this project: a SIP URL, sip:user@host:port.
 */
package org.zoolu.b.a;

public class b {
	final String user;
	final String hostport;

	/** From "sip:user@host:port", "user@host:port" or "host:port". */
	public b(String url) {
		String rest = url.startsWith("sip:") ? url.substring(4) : url;
		int semicolon = rest.indexOf(';');
		if (semicolon >= 0) {
			rest = rest.substring(0, semicolon);
		}
		int at = rest.indexOf('@');
		user = at < 0 ? null : rest.substring(0, at);
		hostport = rest.substring(at + 1);
	}

	public b(String user, String hostport) {
		this.user = user;
		this.hostport = hostport;
	}

	/** The user name, or null. */
	public String a() {
		return user;
	}

	/** host:port (or host). */
	public String hostport() {
		return hostport;
	}

	@Override
	public String toString() {
		return "sip:" + (user == null ? "" : user + "@") + hostport;
	}
}
