/*
 * The SIP side of the operator stand-in (see Operator), on JAIN-SIP over UDP on loopback:
 * the settings MESSAGE by opcode, a registrar and a call server, both with digest
 * authentication over the accounts, and an RTP echo for each answered call. One thread takes
 * the incoming messages in the order they arrive, so a dialog's requests keep their CSeq order.
 */
package operator;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

class OperatorSip implements SipListener {

	static final HeaderFactory headers = new HeaderFactoryImpl();
	static final AddressFactory addresses = new AddressFactoryImpl();
	static final MessageFactory messages = new MessageFactoryImpl();

	/** One call: its INVITE, dialog and RTP echo. */
	class Call {
		ServerTransaction invite;
		Dialog dialog;
		DatagramSocket rtp;
		int offeredPort;
		ScheduledFuture<?> answer;

		void end() {
			if (answer != null) {
				answer.cancel(false);
			}
			rtp.close();
		}
	}

	final Operator operator;
	final SipStackImpl stack;
	final SipProvider provider;
	final int port;
	final Properties opcodes = new Properties();
	final DigestServerAuthenticationHelper digest = new DigestServerAuthenticationHelper();
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	final AtomicInteger rtpPackets = new AtomicInteger();
	final List<String> dtmf = new CopyOnWriteArrayList<String>();

	OperatorSip(Operator operator) throws Exception {
		this.operator = operator;
		try (FileReader reader = new FileReader(Operator.DATA + "opcodes.properties")) {
			opcodes.load(reader);
		}
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(Operator.HOST));
		port = probe.getLocalPort();
		probe.close();
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "operator-" + port);
		properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
		stack = new SipStackImpl(properties);
		provider = stack.createSipProvider(stack.createListeningPoint(Operator.HOST, port, "udp"));
		provider.addSipListener(this);
		stack.start();
	}

	void stop() {
		timer.shutdownNow();
		for (Call call : calls.values()) {
			call.end();
		}
		stack.stop();
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		try {
			ServerTransaction transaction = event.getServerTransaction();
			if (transaction == null && !Request.ACK.equals(request.getMethod())) {
				transaction = provider.getNewServerTransaction(request);
			}
			switch (request.getMethod()) {
			case Request.MESSAGE: settings(transaction, request); break;
			case Request.REGISTER: register(transaction, request); break;
			case Request.INVITE: invite(transaction, request); break;
			case Request.ACK: break;
			case Request.INFO: info(transaction, request); break;
			case Request.BYE: bye(transaction, request); break;
			case Request.CANCEL: cancel(transaction, request); break;
			default: transaction.sendResponse(messages.createResponse(Response.METHOD_NOT_ALLOWED, request));
			}
		} catch (Exception ex) {
			System.err.println("operator: " + request.getMethod() + " failed: " + ex);
		}
	}

	Response response(int code, String reason, Request request) throws Exception {
		Response response = messages.createResponse(code, request);
		if (reason != null) {
			response.setReasonPhrase(reason);
		}
		return response;
	}

	/** The settings for the opcode in the request URI's user part; 404 for an unknown one. */
	void settings(ServerTransaction transaction, Request request) throws Exception {
		String opcode = ((SipURI) request.getRequestURI()).getUser();
		if (opcode == null || opcodes.getProperty(opcode + ".header") == null) {
			transaction.sendResponse(response(Response.NOT_FOUND, null, request));
			return;
		}
		Response response = response(Response.OK, null, request);
		String sip = Operator.HOST + ":" + port;
		String[][] values = { { "out", sip }, { "bal", operator.balanceUrl() }, { "si", sip },
				{ "hd", opcodes.getProperty(opcode + ".header") }, { "ft", opcodes.getProperty(opcode + ".footer") },
				{ "dp", opcodes.getProperty(opcode + ".dp") }, { "ptime", opcodes.getProperty(opcode + ".ptime") } };
		for (String[] value : values) {
			if (value[1] != null) {
				response.addHeader(headers.createHeader(value[0], value[1]));
			}
		}
		transaction.sendResponse(response);
	}

	/**
	 * The account of the From user when its digest credentials are right; otherwise answers with
	 * a challenge (no credentials) or 403, and gives null.
	 */
	Operator.Account authenticate(ServerTransaction transaction, Request request) throws Exception {
		ProxyAuthorizationHeader credentials = (ProxyAuthorizationHeader) request.getHeader(ProxyAuthorizationHeader.NAME);
		if (credentials == null) {
			Response challenge = response(Response.PROXY_AUTHENTICATION_REQUIRED, null, request);
			digest.generateChallenge(headers, challenge, "operator");
			transaction.sendResponse(challenge);
			return null;
		}
		String user = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
		Operator.Account account = operator.account(user);
		if (account == null || !user.equals(credentials.getUsername())
				|| !digest.doAuthenticatePlainTextPassword(request, account.password)) {
			transaction.sendResponse(response(Response.FORBIDDEN, null, request));
			return null;
		}
		return account;
	}

	void register(ServerTransaction transaction, Request request) throws Exception {
		Operator.Account account = authenticate(transaction, request);
		if (account == null) {
			return;
		}
		if (operator.refetch.remove(account.username)) {
			transaction.sendResponse(response(521, "Reset", request));
			return;
		}
		// Unlike an RFC 3261 registrar, which stores each binding and lists all current Contacts
		// for the address of record in its 200, this registrar keeps no binding: the 200 only
		// repeats the request's own Contact and Expires headers, so a REGISTER with Expires 0
		// removes nothing and a later REGISTER sees no earlier one.
		Response response = response(Response.OK, null, request);
		response.addHeader(request.getHeader(ContactHeader.NAME));
		response.addHeader(request.getHeader(ExpiresHeader.NAME));
		transaction.sendResponse(response);
	}

	/**
	 * Rings, then answers with GSM after answerDelayMillis; a number that isn't E.164 digits is
	 * refused, and so is every call of an expired account.
	 */
	void invite(ServerTransaction transaction, Request request) throws Exception {
		Operator.Account account = authenticate(transaction, request);
		if (account == null) {
			return;
		}
		if (account.expired) {
			transaction.sendResponse(response(Response.FORBIDDEN, "Contact Admin", request));
			return;
		}
		String number = ((SipURI) request.getRequestURI()).getUser();
		if (number == null || !number.matches("\\d{7,15}")) {
			transaction.sendResponse(response(Response.NOT_FOUND, null, request));
			return;
		}
		String offer = request.getRawContent() == null ? "" : new String(request.getRawContent());
		Matcher audio = Pattern.compile("(?m)^m=audio (\\d+) RTP/AVP( \\d+)* 3( |\\r|$)").matcher(offer);
		if (!audio.find()) {
			transaction.sendResponse(response(Response.NOT_ACCEPTABLE_HERE, null, request));
			return;
		}
		String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
		Call call = new Call();
		call.invite = transaction;
		call.rtp = new DatagramSocket(0, InetAddress.getByName(Operator.HOST));
		call.offeredPort = Integer.parseInt(audio.group(1));
		calls.put(callId, call);
		Response ringing = response(Response.RINGING, null, request);
		((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(Long.toHexString(System.nanoTime()));
		transaction.sendResponse(ringing);
		call.dialog = transaction.getDialog();
		String toTag = ((ToHeader) ringing.getHeader(ToHeader.NAME)).getTag();
		call.answer = timer.schedule(() -> answer(call, request, toTag), operator.answerDelayMillis, TimeUnit.MILLISECONDS);
	}

	void answer(Call call, Request request, String toTag) {
		try {
			Response ok = response(Response.OK, null, request);
			((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(toTag);
			ok.addHeader(headers.createContactHeader(addresses.createAddress("sip:operator@" + Operator.HOST + ":" + port)));
			String sdp = "v=0\r\no=operator 1 1 IN IP4 " + Operator.HOST + "\r\ns=call\r\nc=IN IP4 " + Operator.HOST
					+ "\r\nt=0 0\r\nm=audio " + call.rtp.getLocalPort() + " RTP/AVP 3 101\r\na=rtpmap:3 GSM/8000\r\n"
					+ "a=rtpmap:101 telephone-event/8000\r\n";
			ok.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
			call.invite.sendResponse(ok);
			Thread echo = new Thread(() -> echo(call.rtp, call.offeredPort), "rtp echo");
			echo.setDaemon(true);
			echo.start();
		} catch (Exception ex) {
			System.err.println("operator: answer failed: " + ex);
		}
	}

	/** Sends each RTP packet back to its sender's address, at the port that the INVITE offered. */
	void echo(DatagramSocket rtp, int port) {
		byte[] buffer = new byte[2048];
		while (!rtp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				rtp.receive(packet);
				rtpPackets.incrementAndGet();
				rtp.send(new DatagramPacket(buffer, packet.getLength(), packet.getAddress(), port));
			} catch (Exception ex) {
				// closed at the end of the call
			}
		}
	}

	/** DTMF relay: "Signal=<digit>". */
	void info(ServerTransaction transaction, Request request) throws Exception {
		Matcher signal = Pattern.compile("Signal=(\\S)").matcher(new String(request.getRawContent()));
		if (signal.find()) {
			dtmf.add(signal.group(1));
		}
		transaction.sendResponse(response(Response.OK, null, request));
	}

	void bye(ServerTransaction transaction, Request request) throws Exception {
		Call call = calls.remove(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
		if (call != null) {
			call.end();
		}
		transaction.sendResponse(response(Response.OK, null, request));
	}

	void cancel(ServerTransaction transaction, Request request) throws Exception {
		transaction.sendResponse(response(Response.OK, null, request));
		Call call = calls.remove(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
		if (call != null) {
			call.end();
			call.invite.sendResponse(response(Response.REQUEST_TERMINATED, null, call.invite.getRequest()));
		}
	}

	/** BYE to every answered call. */
	void hangUp() {
		for (Map.Entry<String, Call> entry : calls.entrySet()) {
			Call call = entry.getValue();
			try {
				if (call.dialog != null && call.dialog.getState() == DialogState.CONFIRMED) {
					calls.remove(entry.getKey());
					call.end();
					call.dialog.sendRequest(provider.getNewClientTransaction(call.dialog.createRequest(Request.BYE)));
				}
			} catch (Exception ex) {
				System.err.println("operator: BYE failed: " + ex);
			}
		}
	}

	@Override
	public void processResponse(ResponseEvent event) {
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
