/*
 * Stand-in for the SIP stack the app was built with (shrunk names org.zoolu.*), written for
 * this project: the SIP provider. It hands the protocol work (messages, transactions, dialogs,
 * digest authentication) on to JAIN-SIP, one stack per provider, listening on UDP.
 */
package org.zoolu.b.g;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.b.a.b;

public class f implements SipListener {

	public static final HeaderFactory headers = new HeaderFactoryImpl();
	public static final AddressFactory addresses = new AddressFactoryImpl();
	public static final MessageFactory messages = new MessageFactoryImpl();
	private static final AtomicInteger stacks = new AtomicInteger();
	private static final Random random = new Random();

	/** What a request's sender hears back. */
	public interface Listener {
		void onResponse(ClientTransaction transaction, Response response);

		void onTimeout(ClientTransaction transaction);

		/** A request inside a dialog the listener follows. */
		default void onRequest(RequestEvent event) {
		}
	}

	final String viaAddress;
	final int port;
	b outbound;
	SipStackImpl stack;
	SipProvider provider;
	String localAddress;
	final Map<ClientTransaction, Listener> listeners = new ConcurrentHashMap<ClientTransaction, Listener>();
	final Map<Dialog, Listener> dialogs = new ConcurrentHashMap<Dialog, Listener>();

	/**
	 * The via address names this client; the stack itself binds the local address that routes to
	 * the server, at the given port.
	 */
	public f(String viaAddress, int port) {
		this.viaAddress = viaAddress;
		this.port = port;
	}

	/** The outbound proxy: every request goes there when set. */
	public void a(b outbound) {
		this.outbound = outbound;
	}

	/** Halts the stack. */
	public synchronized void a() {
		if (stack != null) {
			try {
				stack.stop();
			} catch (NullPointerException ex) {
				// JAIN-SIP's UDP listener sets itself up on its own thread: a stack halted before that
				// thread ran stops halfway, its socket closed; the second call stops the rest
				stack.stop();
			}
			stack = null;
			provider = null;
		}
	}

	/** A new Call-ID. */
	public String f() {
		return UUID.randomUUID() + "@" + viaAddress;
	}

	/** A new tag. */
	public static String g() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/** A first CSeq number. */
	public static long e() {
		return 1 + random.nextInt(65535);
	}

	/** The contact address of the user on this provider. */
	public b b(String user) {
		start(null);
		return new b(user, localAddress + ":" + port);
	}

	static String withPort(String hostport) {
		return hostport.contains(":") ? hostport : hostport + ":5060";
	}

	/** Starts the stack on first use, bound to the local address that routes to the destination. */
	public synchronized SipProvider start(String destination) {
		if (provider == null) {
			try {
				String target = withPort(outbound != null ? outbound.hostport() : destination != null ? destination : "127.0.0.1");
				DatagramSocket probe = new DatagramSocket();
				probe.connect(InetAddress.getByName(target.substring(0, target.lastIndexOf(':'))),
						Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)));
				localAddress = probe.getLocalAddress().getHostAddress();
				probe.close();
				Properties properties = new Properties();
				properties.setProperty("javax.sip.STACK_NAME", "dialer-" + stacks.incrementAndGet());
				if (outbound != null) {
					properties.setProperty("javax.sip.OUTBOUND_PROXY", withPort(outbound.hostport()) + "/udp");
				}
				stack = new SipStackImpl(properties);
				ListeningPoint point = stack.createListeningPoint(localAddress, port, "udp");
				provider = stack.createSipProvider(point);
				provider.addSipListener(this);
				stack.start();
			} catch (Exception ex) {
				a();
				throw new IllegalStateException("SIP stack failed to start on port " + port, ex);
			}
		}
		return provider;
	}

	public ViaHeader via() throws Exception {
		ViaHeader via = headers.createViaHeader(localAddress, port, "udp", null);
		via.setRPort();
		return via;
	}

	/** Sends a request outside any dialog. */
	public ClientTransaction send(Request request, Listener listener) {
		return send(null, request, listener);
	}

	/** Sends a request inside the dialog (none: outside); a request that can't be sent times out at once. */
	public ClientTransaction send(Dialog dialog, Request request, Listener listener) {
		try {
			ClientTransaction transaction = provider.getNewClientTransaction(request);
			listeners.put(transaction, listener);
			if (dialog == null) {
				transaction.sendRequest();
			} else {
				dialog.sendRequest(transaction);
			}
			return transaction;
		} catch (Exception ex) {
			listener.onTimeout(null);
			return null;
		}
	}

	/** Requests inside the dialog go to the listener. */
	public void follow(Dialog dialog, Listener listener) {
		dialogs.put(dialog, listener);
	}

	/** Sends the challenged request again with digest credentials for the user. */
	public ClientTransaction authenticate(Response challenge, ClientTransaction transaction, final String user,
			final String password, Listener listener) {
		try {
			ClientTransaction retry = ((SipStackExt) stack).getAuthenticationHelper((t, realm) -> new UserCredentials() {
				public String getUserName() {
					return user;
				}

				public String getPassword() {
					return password;
				}

				public String getSipDomain() {
					return realm;
				}
			}, headers).handleChallenge(challenge, transaction, provider, 5);
			listeners.put(retry, listener);
			retry.sendRequest();
			return retry;
		} catch (Exception ex) {
			listener.onTimeout(null);
			return null;
		}
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		Listener listener = event.getDialog() == null ? null : dialogs.get(event.getDialog());
		if (listener != null) {
			listener.onRequest(event);
		} else if (!Request.ACK.equals(request.getMethod())) {
			respond(event, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
		}
	}

	/** Answers the request with the status code. */
	public void respond(RequestEvent event, int code) {
		try {
			ServerTransaction transaction = event.getServerTransaction();
			if (transaction == null) {
				transaction = provider.getNewServerTransaction(event.getRequest());
			}
			transaction.sendResponse(messages.createResponse(code, event.getRequest()));
		} catch (Exception ex) {
			// the peer retransmits and is answered again
		}
	}

	@Override
	public void processResponse(ResponseEvent event) {
		ClientTransaction transaction = event.getClientTransaction();
		Listener listener = transaction == null ? null : listeners.get(transaction);
		if (listener != null) {
			listener.onResponse(transaction, event.getResponse());
		}
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		if (!event.isServerTransaction()) {
			Listener listener = listeners.remove(event.getClientTransaction());
			if (listener != null) {
				listener.onTimeout(event.getClientTransaction());
			}
		}
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
		if (!event.isServerTransaction()) {
			listeners.remove(event.getClientTransaction());
		}
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
		dialogs.remove(event.getDialog());
	}
}
