/*
 * Stand-in for the SIP stack the app was built with (org.zoolu.*): an outgoing call. It sends
 * the INVITE (answering a digest challenge), acknowledges the answer, follows the dialog and
 * ends the call with CANCEL before the answer or BYE after it.
 */
package org.zoolu.b.c;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.b.g.f.Listener;

public class f extends a implements Listener {
	static final int IDLE = 0, OUTGOING = 2, ACTIVE = 6, CLOSED = 9;

	/** The dialog, once the call is answered. */
	public org.zoolu.b.d.c c;

	final org.zoolu.b.g.f provider;
	final org.zoolu.b.a.a from;
	final String user;
	final String password;
	final e listener;
	int state = IDLE;
	String localSdp;
	String remoteSdp;
	ClientTransaction invite;
	boolean challenged;

	public f(org.zoolu.b.g.f provider, org.zoolu.b.a.a from, String user, String password, e listener) {
		this.provider = provider;
		this.from = from;
		this.user = user;
		this.password = password;
		this.listener = listener;
	}

	/** Sends the INVITE. */
	public synchronized void a(org.zoolu.b.f.e invite) {
		localSdp = invite.body();
		state = OUTGOING;
		this.invite = provider.send(invite.request(), this);
	}

	/** The remote SDP. */
	public String b() {
		return remoteSdp;
	}

	public void a(String sdp) {
		localSdp = sdp;
	}

	/** The local SDP. */
	public String a() {
		return localSdp;
	}

	public boolean b(int state) {
		return this.state == state;
	}

	/** Hangs up: CANCEL before the answer, BYE after. */
	public synchronized void d() {
		int was = state;
		state = CLOSED;
		try {
			if (was == OUTGOING && invite != null) {
				provider.send(invite.createCancel(), this);
			} else if (was == ACTIVE) {
				c.a(new org.zoolu.b.f.e(c.dialog.createRequest(Request.BYE)));
			}
		} catch (Exception ex) {
			// the call is closed here whatever the peer hears
		}
	}

	/** Refuses the call: ends it whichever state it is in. */
	public void c() {
		d();
	}

	@Override
	public synchronized void onResponse(ClientTransaction transaction, Response response) {
		if (transaction != invite) {
			return;
		}
		int code = response.getStatusCode();
		org.zoolu.b.f.e message = new org.zoolu.b.f.e(response);
		try {
			if (code >= 200 && code < 300) {
				Dialog dialog = transaction.getDialog();
				dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
				c = new org.zoolu.b.d.c(provider, dialog);
				if (state == CLOSED) {
					// answered after the CANCEL crossed it
					state = ACTIVE;
					d();
					return;
				}
				state = ACTIVE;
				remoteSdp = message.body();
				provider.follow(dialog, this);
				listener.onCallAccepted(this, remoteSdp, message);
			} else if (state == CLOSED) {
				return;
			} else if (code == 180) {
				listener.onCallRinging(this, message);
			} else if (code > 100 && code < 200) {
				if (message.body() != null) {
					remoteSdp = message.body();
				}
				listener.onCallProgress(this, message);
			} else if ((code == 401 || code == 407) && !challenged) {
				challenged = true;
				invite = provider.authenticate(response, transaction, user, password, this);
			} else if (code >= 300) {
				state = CLOSED;
				listener.onCallRefused(this, response.getReasonPhrase(), message);
			}
		} catch (Exception ex) {
			state = CLOSED;
		}
	}

	@Override
	public synchronized void onTimeout(ClientTransaction transaction) {
		if (state == OUTGOING && (transaction == null || transaction == invite)) {
			state = CLOSED;
			listener.onCallRefused(this, "Request Timeout", null);
		}
	}

	/** BYE from the peer ends the call; other requests in the dialog are accepted. */
	@Override
	public void onRequest(RequestEvent event) {
		Request request = event.getRequest();
		if (Request.ACK.equals(request.getMethod())) {
			return;
		}
		provider.respond(event, Response.OK);
		if (Request.BYE.equals(request.getMethod()) && state == ACTIVE) {
			state = CLOSED;
			listener.onCallBye(this, new org.zoolu.b.f.e(request));
		}
	}
}
