/*
 * Stand-in for the SIP stack's Subject header (org.zoolu.*).
 */
package org.zoolu.b.e;

public class ac extends m {
	public ac(String subject) {
		super("Subject", subject);
	}
}
