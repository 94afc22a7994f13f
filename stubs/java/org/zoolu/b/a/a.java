/*
 * Stand-in for the SIP stack's name address (org.zoolu.*): "Display Name" <sip:url>.
 */
package org.zoolu.b.a;

public class a {
	/** Display name, or null. */
	public String a;
	/** The address. */
	public b b;

	public a(b url) {
		this.b = url;
	}

	/** From "Name <sip:url>", "sip:url" or "user@host". */
	public a(String address) {
		int open = address.indexOf('<');
		if (open < 0) {
			b = new b(address.trim());
		} else {
			String name = address.substring(0, open).trim().replace("\"", "");
			a = name.isEmpty() ? null : name;
			b = new b(address.substring(open + 1, address.indexOf('>')));
		}
	}

	@Override
	public String toString() {
		return (a == null ? "" : "\"" + a + "\" ") + "<" + b + ">";
	}
}
