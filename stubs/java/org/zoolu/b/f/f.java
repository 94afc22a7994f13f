/*
 * Stand-in for the SIP stack the app was built with (org.zoolu.*): builds requests.
 */
package org.zoolu.b.f;

import java.util.ArrayList;
import java.util.List;

import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

import org.zoolu.b.a.a;
import org.zoolu.b.a.b;

public class f {

	/** A request of any method; contact and body may be null. */
	public static e a(org.zoolu.b.g.f provider, String method, b uri, a to, a from, a contact, String callId,
			long cseq, String body) {
		provider.start(uri.hostport());
		try {
			List<ViaHeader> vias = new ArrayList<ViaHeader>();
			vias.add(provider.via());
			Request request = org.zoolu.b.g.f.messages.createRequest(
					org.zoolu.b.g.f.addresses.createURI(uri.toString()), method,
					org.zoolu.b.g.f.headers.createCallIdHeader(callId),
					org.zoolu.b.g.f.headers.createCSeqHeader(cseq, method),
					org.zoolu.b.g.f.headers.createFromHeader(org.zoolu.b.g.f.addresses.createAddress(from.toString()),
							org.zoolu.b.g.f.g()),
					org.zoolu.b.g.f.headers.createToHeader(org.zoolu.b.g.f.addresses.createAddress(to.toString()), null),
					vias, org.zoolu.b.g.f.headers.createMaxForwardsHeader(70));
			if (contact != null) {
				request.addHeader(org.zoolu.b.g.f.headers.createContactHeader(
						org.zoolu.b.g.f.addresses.createAddress(contact.toString())));
			}
			e message = new e(request);
			if (body != null) {
				message.a("application/sdp", body);
			}
			return message;
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/** An INVITE offering the SDP. */
	public static e a(org.zoolu.b.g.f provider, b uri, a to, a from, a contact, String sdp) {
		return a(provider, "INVITE", uri, to, from, contact, provider.f(), org.zoolu.b.g.f.e(), sdp);
	}
}
