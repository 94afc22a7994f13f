/*
 * Stand-in for the SIP stack the app was built with (shrunk names org.zoolu.*): a header, name
 * and value.
 */
package org.zoolu.b.e;

public class m {
	final String name;
	final String value;

	public m(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String name() {
		return name;
	}

	/** The value. */
	public String e() {
		return value;
	}
}
