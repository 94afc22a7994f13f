/*
 * Stand-in for the SIP stack the app was built with (shrunk names org.zoolu.*), written for
 * this project: an SDP attribute line, "a=name:value".
 */
package org.zoolu.a;

public class a {
	final String name;
	final String value;

	public a(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return value == null ? name : name + ":" + value;
	}
}
