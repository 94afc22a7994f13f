/*
 * Stand-in for the SIP stack the app was built with (org.zoolu.*): a registration client. It
 * registers the contact for the user, answers a digest challenge with the user's password and,
 * while q is set, renews the registration before it expires.
 */
package org.zoolu.b.c;

import java.util.Timer;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Response;

import org.zoolu.b.a.a;
import org.zoolu.b.a.b;
import org.zoolu.b.e.m;
import org.zoolu.b.g.f;

public class h implements f.Listener {
	/** The opcode, sent with each REGISTER. */
	public String u;
	/** Keep renewing. */
	public boolean q = false;

	final f provider;
	final b target;
	final a from;
	final a contact;
	final String user;
	final String password;
	final i listener;
	final String callId;
	long cseq;
	int expires = 3600;
	int requested;
	boolean challenged;
	static final Timer renewals = new Timer("registration renewals", true);

	public h(f provider, b target, a from, a contact, String user, String password, i listener) {
		this.provider = provider;
		this.target = target;
		this.from = from;
		this.contact = contact;
		this.user = user;
		this.password = password;
		this.listener = listener;
		this.callId = provider.f();
		this.cseq = f.e();
	}

	/** Registers, and keeps renewing. */
	public void a() {
		q = true;
		a(expires);
	}

	/** One REGISTER for that many seconds; 0 unregisters. */
	public synchronized void a(int expires) {
		requested = expires;
		challenged = false;
		try {
			org.zoolu.b.f.e register = org.zoolu.b.f.f.a(provider, "REGISTER", target, from, from,
					new a(provider.b(user)), callId, cseq++, null);
			register.request().addHeader(f.headers.createExpiresHeader(expires));
			if (u != null) {
				register.a(new m("opcode", u), false);
			}
			provider.send(register.request(), this);
		} catch (Exception ex) {
			listener.onRegistrationFailure(this, from, contact, "Timeout");
		}
	}

	@Override
	public synchronized void onResponse(ClientTransaction transaction, Response response) {
		int code = response.getStatusCode();
		if (code < 200) {
			return;
		}
		if ((code == 401 || code == 407) && !challenged) {
			challenged = true;
			ClientTransaction retry = provider.authenticate(response, transaction, user, password, this);
			if (retry != null) {
				cseq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber() + 1;
			}
			return;
		}
		String status = code + " " + response.getReasonPhrase();
		if (code >= 300) {
			listener.onRegistrationFailure(this, from, contact, status);
			return;
		}
		listener.onRegistrationSuccess(this, from, contact, status);
		if (q && requested > 0) {
			renewals.schedule(new TimerTask() {
				public void run() {
					if (q) {
						a(requested);
					}
				}
			}, requested * 500L);
		}
	}

	@Override
	public void onTimeout(ClientTransaction transaction) {
		listener.onRegistrationFailure(this, from, contact, "Timeout");
	}
}
