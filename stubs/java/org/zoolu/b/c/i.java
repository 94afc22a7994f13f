/*
 * Stand-in for the SIP stack the app was built with (org.zoolu.*): what a registration client
 * tells its user.
 */
package org.zoolu.b.c;

import org.zoolu.b.a.a;

public interface i {
	void onRegistrationSuccess(h client, a target, a contact, String result);

	void onRegistrationFailure(h client, a target, a contact, String reason);
}
