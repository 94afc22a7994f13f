/*
 * Stand-in for the SIP stack the app was built with (org.zoolu.*): a client transaction, one
 * request and its responses.
 */
package org.zoolu.b.h;

import javax.sip.ClientTransaction;
import javax.sip.message.Response;

import org.zoolu.b.f.e;
import org.zoolu.b.g.f;

public class h implements f.Listener {
	final f provider;
	final e request;
	final i listener;

	public h(f provider, e request, i listener) {
		this.provider = provider;
		this.request = request;
		this.listener = listener;
	}

	/** Sends the request. */
	public void a() {
		provider.send(request.request(), this);
	}

	@Override
	public void onResponse(ClientTransaction transaction, Response response) {
		int code = response.getStatusCode();
		if (code < 200) {
			listener.onTransProvisionalResponse(this, new e(response));
		} else if (code < 300) {
			listener.onTransSuccessResponse(this, new e(response));
		} else {
			listener.onTransFailureResponse(this, new e(response));
		}
	}

	@Override
	public void onTimeout(ClientTransaction transaction) {
		listener.onTransTimeout(this);
	}
}
