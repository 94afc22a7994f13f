/*
 * Runs sign-in and call flows against the operator on loopback. The sign-in flows cover OTP
 * verification that stores the fetched settings and opens the dialer, failed or malformed
 * settings, and registration with a wrong password or a forced refetch. The call flows cover calls
 * that ring, connect, send DTMF and end by the app's hang-up, the operator's BYE, a refusal or an
 * expired account. The otpScreen and call helpers build the screen each test starts from. The
 * tests then poll status text, toasts and the operator's counters.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.appslute.dialer.app.R;
import com.selsafen.utils.ProximityService;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SipTest extends AppTestBase {

	/** The OTP screen after the operator sent a code to the number. */
	ActivityController<StartActivity> otpScreen(String mobile) throws Exception {
		// The operator must hold a code for the number before the screen is built; otpFor gives
		// the code last generated, which is typed into the OTP field.
		requestOtp(mobile);
		app.getSharedPreferences("user_acc_pref", 0).edit().putString("phonenumber", mobile).commit();
		ActivityController<StartActivity> screen = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity start = screen.get();
		// Submitting and fetchOpcode go through remoteService, so the helper waits for
		// serviceBound first.
		waitFor("service bound", () -> start.serviceBound);
		((EditText) start.findViewById(R.id.otpNo)).setText(operator.otpFor(mobile));
		return screen;
	}

	@Test
	public void otpVerifyFetchesTheSettingsAndOpensTheDialer() throws Exception {
		ActivityController<StartActivity> screen = otpScreen("15551230001");
		StartActivity start = screen.get();
		start.otpsubmit(null);
		waitFor("dialer", () -> shadowOf(start).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = app.getSharedPreferences("user_acc_pref", 0);
		// Verification makes the operator create account "OTP" plus the mobile number with a
		// random 8-digit password. The app must store that password along with the SIP host,
		// balance URL, footer and rtp flag from the settings.
		assertEquals("OTP15551230001", prefs.getString("PREF_USER_NAME", null));
		assertEquals(operator.sipAddress(), prefs.getString("PREF_OUTBOUND_HOST", null));
		assertEquals(operator.balanceUrl(), prefs.getString("PREF_BALANCE_URL", null));
		assertEquals("Welcome to Dialer", prefs.getString("PREF_FOOTER_DATA", null));
		assertTrue(prefs.getBoolean("rtp_rand_mod1", false));
		assertEquals(operator.account("OTP15551230001").password, prefs.getString("PREF_USER_PASSWORD", null));
		// The lifecycle is run to destroy so the activity does not outlive the test.
		screen.pause().stop().destroy();
	}

	@Test
	public void unknownOpcodeAndNoAnswerAreToasted() throws Exception {
		StartActivity start = otpScreen("15551230002").get();
		// An opcode of "999" is expected to be rejected with the toast "Invalid Opcode !".
		StartActivity.opcode = "999";
		start.otpsubmit(null);
		waitForToast("Invalid Opcode !");

		// A bound UDP socket that never answers becomes the server address, so the fetch gets no
		// reply and must end in "Timeout !".
		DatagramSocket silent = new DatagramSocket(0);
		AppConfig.serverAddress = "127.0.0.1:" + silent.getLocalPort();
		start.remoteService.fetchOpcode(AppConfig.serverAddress, "3104455");
		// The wait is capped at 45 seconds. Each round runs waitFor with a condition already true,
		// then sleeps 200 ms, before the latest toast is checked again.
		long end = System.currentTimeMillis() + 45000;
		while (!"Timeout !".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			waitFor("a while", () -> true);
			Thread.sleep(200);
		}
		silent.close();
		assertEquals("Timeout !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dialerRegistersAndAWrongPasswordIsForbidden() throws Exception {
		// The account is first set up through dialer. signedIn is then given a wrong password for
		// it, and registration must end in "Forbidden".
		dialer("15551230003");
		signedIn("OTP15551230003", "wrong-password");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("Forbidden", () -> text(main, R.id.statusMsg).equals("Forbidden"));
	}

	@Test
	public void registrationResetFetchesTheSettingsAgain() throws Exception {
		String[] account = signUp("15551230004");
		signedIn(account[0], account[1]);
		// requireRefetch makes the operator answer the next REGISTER with 521. The dialer must
		// fetch its settings again before reaching "Registered", and the header "Dialer" comes
		// from those settings.
		operator.requireRefetch(account[0]);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("Registered", () -> text(main, R.id.statusMsg).equals("Registered"));
		assertFalse(operator.account(account[0]) == null);
		assertEquals("Dialer", app.getSharedPreferences("user_acc_pref", 0).getString("PREF_HEADER_DATA", null));

		// Clearing ptimeJson and switching the stored opcode to 3104466 repeats the refetch with
		// settings lacking a ptime list. Registration must still succeed, with header "Plain".
		MainActivity.ptimeJson = null;
		app.getSharedPreferences("user_acc_pref", 0).edit().putString("PREF_OPCODE", "3104466").commit();
		operator.requireRefetch(account[0]);
		MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("Registered without ptime", () -> text(plain, R.id.statusMsg).equals("Registered"));
		assertEquals("Plain", app.getSharedPreferences("user_acc_pref", 0).getString("PREF_HEADER_DATA", null));
	}

	@Test
	public void settingsWithoutPtimeAreStoredAndMalformedOnesOpenNothing() throws Exception {
		StartActivity broken = otpScreen("15551230005").get();
		// Opcode 3104477 is expected to give malformed settings. The app toasts "Service
		// Unavailable" and starts no activity.
		StartActivity.opcode = "3104477";
		broken.otpsubmit(null);
		waitForToast("Service Unavailable");
		assertNull(shadowOf(broken).peekNextStartedActivity());

		// pTimeData is static and outlives the first screen, so it is cleared before the second
		// attempt.
		StartActivity.pTimeData = null;
		StartActivity start = otpScreen("15551230006").get();
		StartActivity.opcode = "3104466";
		start.otpsubmit(null);
		waitFor("dialer", () -> shadowOf(start).peekNextStartedActivity() != null);
		assertEquals(operator.sipAddress(), app.getSharedPreferences("user_acc_pref", 0).getString("PREF_OUTBOUND_HOST", null));
	}

	/** Dials the number on a registered dialer. */
	MainActivity call(String number) throws Exception {
		// Every call is made from the dialer of 15551230010; the tests differ only in the number
		// dialed.
		MainActivity main = dialer("15551230010");
		((EditText) main.findViewById(R.id.dailedNumber)).setText(number);
		main.onCallClick(null);
		return main;
	}

	@Test
	public void callRingsConnectsAndHangsUpWithBye() throws Exception {
		MainActivity main = call("15550009999");
		waitFor("Ringing", () -> text(main, R.id.statusMsg).equals("Ringing"));
		waitFor("connected", () -> text(main, R.id.statusMsg).equals("call connected"));
		assertTrue(AppConfig.sipService.isActiveCall());
		// The operator counts calls from ringing to answered, so exactly one must be under way.
		assertEquals(1, operator.activeCalls());
		// Connecting starts ProximityService; the hang-up below must stop it.
		assertTrue(started(shadowOf(app).getAllStartedServices()));
		main.onCallLoud(null);
		assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		main.onBluetooth(null);
		// With no headset connected, the Bluetooth button toasts that none is connected.
		assertEquals("Bluetooth Headset Not Connected", ShadowToast.getTextOfLatestToast());
		// show_dtmf brings up the in-call keypad. Each key is expected at the operator as SIP
		// INFO, in order, and echoed in dailedNumber_dtmf.
		main.findViewById(R.id.show_dtmf).performClick();
		assertEquals("*", text(main, R.id.num_star));
		main.findViewById(R.id.num_five).performClick();
		main.findViewById(R.id.num_hash).performClick();
		waitFor("DTMF INFO", () -> operator.dtmf().contains("#"));
		assertEquals(Arrays.asList("5", "#"), operator.dtmf());
		assertEquals("5#", text(main, R.id.dailedNumber_dtmf));

		main.onCallEnd(null);
		waitFor("BYE", () -> operator.activeCalls() == 0);
		// Finding dailedNumber again shows the dial pad is back after the hang-up.
		assertNotNull(main.findViewById(R.id.dailedNumber));
		waitFor("call over", () -> !isActive());
		assertEquals(ProximityService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// Idling the main looper for a second lets posted delayed work run before the status is
		// expected to read "Registered" again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("Registered", () -> text(main, R.id.statusMsg).equals("Registered"));
		// Exactly one receiver must be registered for the home-receiver action, so returning from
		// the call adds no second one.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.appslute.dialer.homereceiver")).size());
		// After the call, pressing call leaves the last number dialed, 15550009999, in the field.
		main.onCallClick(null);
		assertEquals("15550009999", text(main, R.id.dailedNumber));
	}

	/**
	 * Matches the started service intents by class name alone; true on the first one naming
	 * ProximityService.
	 */
	static boolean started(List<Intent> services) {
		for (Intent service : services) {
			if (service.getComponent().getClassName().equals(ProximityService.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An exception from the service counts as still active, so a wait on !isActive() keeps waiting
	 * instead of passing while the service cannot be reached.
	 */
	static boolean isActive() {
		try {
			return AppConfig.sipService.isActiveCall();
		} catch (Exception e) {
			return true;
		}
	}

	@Test
	public void hangingUpWhileRingingCancels() throws Exception {
		// A 60-second answer delay keeps the call ringing, so hanging up must cancel it and leave
		// no call at the operator.
		operator.answerDelayMillis = 60000;
		MainActivity main = call("15550009998");
		waitFor("Ringing", () -> text(main, R.id.statusMsg).equals("Ringing"));
		main.onCallEnd(null);
		waitFor("CANCEL", () -> operator.activeCalls() == 0);
		assertFalse(isActive());
	}

	@Test
	public void operatorByeEndsTheCallScreen() throws Exception {
		MainActivity main = call("15550009997");
		waitFor("connected", () -> text(main, R.id.statusMsg).equals("call connected"));
		// hangUp sends BYE for every answered call. The app must toast "bye" and return to the
		// dial pad.
		operator.hangUp();
		waitForToast("bye");
		waitFor("dial pad", () -> main.findViewById(R.id.dailedNumber) != null);
	}

	@Test
	public void refusedNumberEndsTheCallScreen() throws Exception {
		// The number "12" is expected to be refused with "Not found", after which the dial pad
		// returns.
		MainActivity main = call("12");
		waitForToast("Not found");
		waitFor("dial pad", () -> main.findViewById(R.id.dailedNumber) != null);
	}

	@Test
	public void expiredAccountsCallStaysOnTheCallScreenUntilEnded() throws Exception {
		MainActivity main = dialer("15551230011");
		// The account is marked expired after registration, so the call is refused. The app toasts
		// "Contact Admin" and shows "Expired", and the call screen, which has no dailedNumber,
		// stays until onCallEnd brings the dial pad back.
		operator.account("OTP15551230011").expired = true;
		((EditText) main.findViewById(R.id.dailedNumber)).setText("15550009996");
		main.onCallClick(null);
		waitForToast("Contact Admin");
		waitFor("Expired", () -> text(main, R.id.statusMsg).equals("Expired"));
		assertNull(main.findViewById(R.id.dailedNumber));
		main.onCallEnd(null);
		assertNotNull(main.findViewById(R.id.dailedNumber));
	}
}
