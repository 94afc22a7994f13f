/*
 * Stand-in for the SIP stack the app was built with (org.zoolu.*): what a client transaction
 * tells its user.
 */
package org.zoolu.b.h;

import org.zoolu.b.f.e;

public interface i {
	void onTransProvisionalResponse(h transaction, e response);

	void onTransSuccessResponse(h transaction, e response);

	void onTransFailureResponse(h transaction, e response);

	void onTransTimeout(h transaction);
}
