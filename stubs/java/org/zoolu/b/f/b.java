/*
 * Stand-in for the SIP stack the app was built with (org.zoolu.*): builds requests inside a
 * dialog.
 */
package org.zoolu.b.f;

import org.zoolu.b.d.c;

public class b {

	public static e a(c dialog, String method) {
		try {
			return new e(dialog.dialog.createRequest(method));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
