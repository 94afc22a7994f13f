/*
 * Stand-in for the SIP stack's string parser (org.zoolu.*): reads white-space separated tokens.
 */
package org.zoolu.c;

public class n {
	final String text;
	int index = 0;

	public n(String text) {
		this.text = text;
	}

	/** The next token, or null at the end. */
	public String s() {
		while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
			index++;
		}
		if (index >= text.length()) {
			return null;
		}
		int start = index;
		while (index < text.length() && !Character.isWhitespace(text.charAt(index))) {
			index++;
		}
		return text.substring(start, index);
	}
}
