/*
 * Stand-in for the SIP stack the app was built with (org.zoolu.*): an established dialog.
 */
package org.zoolu.b.d;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.message.Response;

import org.zoolu.b.f.e;
import org.zoolu.b.g.f;

public class c {
	final f provider;
	public final Dialog dialog;

	public c(f provider, Dialog dialog) {
		this.provider = provider;
		this.dialog = dialog;
	}

	/** Sends the request in this dialog. */
	public void a(e request) {
		provider.send(dialog, request.request(), new f.Listener() {
			public void onResponse(ClientTransaction transaction, Response response) {
			}

			public void onTimeout(ClientTransaction transaction) {
			}
		});
	}
}
