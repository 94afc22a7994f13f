/*
 * Stand-in for the SIP stack the app was built with (org.zoolu.*): the events of a call.
 */
package org.zoolu.b.c;

public interface e extends d {
	void onCallAccepted(a call, String sdp, org.zoolu.b.f.e response);

	void onCallBye(a call, org.zoolu.b.f.e request);

	void onCallCancel(a call, org.zoolu.b.f.e request);

	void onCallClosed(a call, org.zoolu.b.f.e response);

	void onCallProgress(a call, org.zoolu.b.f.e response);

	void onCallRefused(a call, String reason, org.zoolu.b.f.e response);

	void onCallRinging(a call, org.zoolu.b.f.e response);

	void onNewIncomingCall(d listener, f call, org.zoolu.b.a.a callee, org.zoolu.b.a.a caller, String sdp,
			org.zoolu.b.f.e request);
}
