/*
 * Stand-in for the SIP stack the app was built with (shrunk names org.zoolu.*): a SIP message,
 * kept as a JAIN-SIP message.
 */
package org.zoolu.b.f;

import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExtensionHeader;
import javax.sip.header.Header;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.b.e.m;
import org.zoolu.b.g.f;

public class e {
	public final Message message;

	public e(Message message) {
		this.message = message;
	}

	public Request request() {
		return (Request) message;
	}

	public Response response() {
		return (Response) message;
	}

	/** Adds a header, at the top or the bottom of those of its name. */
	public void a(m header, boolean top) {
		try {
			Header sipHeader = f.headers.createHeader(header.name(), header.e());
			if (top) {
				message.addFirst(sipHeader);
			} else {
				message.addLast(sipHeader);
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	public void a(m header) {
		a(header, false);
	}

	/** Sets the body and its content type. */
	public void a(String type, String body) {
		try {
			String[] parts = type.split("/");
			ContentTypeHeader contentType = f.headers.createContentTypeHeader(parts[0], parts[1]);
			message.setContent(body, contentType);
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/** The body, or null. */
	public String body() {
		byte[] content = message.getRawContent();
		return content == null ? null : new String(content);
	}

	/** The first header of that name, or null. */
	public m e(String name) {
		Header header = message.getHeader(name);
		if (header == null) {
			return null;
		}
		String value = header instanceof ExtensionHeader ? ((ExtensionHeader) header).getValue()
				: header.toString().substring(header.toString().indexOf(':') + 1).trim();
		return new m(name, value);
	}

	@Override
	public String toString() {
		return message.toString();
	}
}
