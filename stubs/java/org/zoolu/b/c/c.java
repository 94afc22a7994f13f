/*
 * Stand-in for the SIP stack the app was built with (org.zoolu.*): a call listener that ignores
 * every event; users override the ones they need.
 */
package org.zoolu.b.c;

public class c implements e {
	public void onCallAccepted(a call, String sdp, org.zoolu.b.f.e response) {
	}

	public void onCallBye(a call, org.zoolu.b.f.e request) {
	}

	public void onCallCancel(a call, org.zoolu.b.f.e request) {
	}

	public void onCallClosed(a call, org.zoolu.b.f.e response) {
	}

	public void onCallProgress(a call, org.zoolu.b.f.e response) {
	}

	public void onCallRefused(a call, String reason, org.zoolu.b.f.e response) {
	}

	public void onCallRinging(a call, org.zoolu.b.f.e response) {
	}

	public void onNewIncomingCall(d listener, f call, org.zoolu.b.a.a callee, org.zoolu.b.a.a caller, String sdp,
			org.zoolu.b.f.e request) {
	}
}
