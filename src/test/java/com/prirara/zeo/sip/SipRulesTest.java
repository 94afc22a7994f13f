/*
 * Robolectric tests that call SipRegister and SipInvite callbacks directly, with null arguments,
 * and check the codes reported through a recording SipCallBack. A further test checks the offered
 * payloads and that Codecs picks the first answered format that is also offered. Each report
 * becomes one string in reports, so a test compares the whole list at once.
 */
package com.prirara.zeo.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prirara.zeo.media.codecs.Codecs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zoolu.a.i;

@RunWith(RobolectricTestRunner.class)
public class SipRulesTest {

	/**
	 * Each report is stored as "code status" or "callState code status", in call order.
	 */
	final List<String> reports = new ArrayList<String>();
	final SipCallBack recorder = new SipCallBack() {
		public void registrationCallback(int code, String status) {
			reports.add(code + " " + status);
		}

		public void callStatusCallback(int callState, int code, String status) {
			reports.add(callState + " " + code + " " + status);
		}

		public void udpFetchCallback(int i, String a, String b, String c, String d, String e, String f, String g) {
		}

		public void connectedTime(long connTime) {
		}
	};

	@Test
	public void registrationFailureReasonsMapToCodesInOrder() {
		SipRegister register = new SipRegister("u", "p", "127.0.0.1", "127.0.0.1:5060", "op", recorder);
		for (String reason : new String[] { "403 Forbidden", "404 Not Found", "520 Expired", "521 Reset", "522 Limit",
				"Timeout", "500 timeout", "500 Server Error", "480 Temporarily Unavailable" }) {
			// The expected list pairs each reason with its code: 403 and 404 give 3011, 520 to 522
			// echo their own number, both timeout texts give 3012 even with a 500 status, "500
			// Server Error" gives 3020 and 480 gives 3021.
			register.onRegistrationFailure(null, null, null, reason);
		}
		register.onRegistrationSuccess(null, null, null, "200 OK");
		assertEquals("[3011 403 Forbidden, 3011 404 Not Found, 520 520 Expired, 521 521 Reset, 522 522 Limit, "
				+ "3012 Timeout, 3012 500 timeout, 3020 500 Server Error, 3021 480 Temporarily Unavailable, 3010 200 OK]",
				reports.toString());
		register.unregister();
		// After unregister, a failure must report nothing, so the count stays at the ten reports
		// above.
		register.onRegistrationFailure(null, null, null, "403 Forbidden");
		assertEquals(10, reports.size());
	}

	@Test
	public void callRefusalReasonsMapToCodes() {
		SipInvite invite = new SipInvite("u", "p", "127.0.0.1", "127.0.0.1:5060", "op", recorder,
				RuntimeEnvironment.getApplication());
		for (String reason : new String[] { "Reset by operator", "Limit Exceed", "Contact Admin", "Busy Here" }) {
			invite.onCallRefused(null, reason, null);
		}
		// Every refusal reports call state 3026; the code comes from the reason text, and "Busy
		// Here" maps to 3022.
		assertEquals("[3026 521 Reset by operator, 3026 522 Limit Exceed, 3026 520 Contact Admin, 3026 3022 Busy Here]",
				reports.toString());
	}

	@Test
	public void offerListsTheCodecsAndTheAnswerPicksAnOfferedOne() {
		SipInvite invite = new SipInvite("u", "p", "127.0.0.1", "127.0.0.1:5060", "op", recorder,
				RuntimeEnvironment.getApplication());
		i offer = new i(invite.getSessionDescriptor());
		assertEquals("[3, 101]", offer.a("audio").a.c().toString());
		String sdp = offer.toString();
		assertTrue(sdp, sdp.contains("a=rtpmap:3 GSM/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n"));

		i answer = new i("v=0\r\no=op 1 1 IN IP4 10.0.0.1\r\ns=-\r\nc=IN IP4 10.0.0.1\r\nt=0 0\r\n"
				+ "m=audio 4000 RTP/AVP 18 3 101\r\na=rtpmap:18 G729/8000\r\n");
		// getCodec walks the answer's formats in order, 18 first, so choosing 3 holds only if 18
		// is not among the payloads getCodecs offers.
		Codecs.Map chosen = Codecs.getCodec(answer);
		assertEquals(3, chosen.number);
		assertEquals("GSM", chosen.codec.userName());
		assertEquals("IN IP4 10.0.0.1", answer.d);
		// Neither 18 nor 0 is offered, so getCodec returns null.
		assertNull(Codecs.getCodec(new i("v=0\r\nm=audio 4000 RTP/AVP 18 0\r\n")));

		i both = org.zoolu.a.e.a(offer, answer);
		assertEquals("[3, 101]", both.a("audio").a.c().toString());
	}
}
