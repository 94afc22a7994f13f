/*
 * Sets each test up before it runs and ends its calls after: startHost points AppConfig at the one
 * Operator server, and endCalls resets the answer delay and hangs up. The helpers build on each
 * other: waitFor polls the main looper, requestOtp and signUp go through the operator's API,
 * signedIn writes the preferences, and dialer combines them into a registered MainActivity, so a
 * test can start from any of those stages.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.appslute.dialer.app.R;
import com.prirara.zeo.media.RtpPlayer_udp;
import com.prirara.zeo.service.SipService;
import com.selsafen.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import operator.Operator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of every test: the operator stand-in on loopback with AppConfig pointed at
 * it, SipService's binder handed to bindService, a contacts provider, and a microphone that
 * delivers audio in real time (a tone while {@link #tone} is set).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Static, so one Operator serves every test in the JVM and keeps its accounts between tests.
	 */
	static Operator operator;
	/**
	 * Volatile because tests set it while the microphone source reads it on whichever thread
	 * records.
	 */
	static volatile boolean tone = false;
	Application app;

	/** The audio track's written samples: the shadow that robolectric.properties names. */
	@Implements(AudioTrack.class)
	public static class VoiceTrack extends ShadowAudioTrack {
		/**
		 * Guarded by synchronizing on the list itself, as native_write_short does.
		 */
		static final List<Short> played = new ArrayList<Short>();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			synchronized (played) {
				for (int n = 0; n < size; n++) {
					played.add(data[offset + n]);
				}
			}
			// Reports every sample as written, so the caller sees no short write.
			return size;
		}
	}

	/** A device's contacts: one contact, Ann, number 15550001111. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name", "photo_uri", "has_phone_number", "data1" });
			// Any query that is not a phone lookup gets Ann's row; a lookup gets it only for
			// 15550001111, and any other number gets an empty cursor.
			if (!uri.toString().contains("phone_lookup") || uri.getLastPathSegment().equals("15550001111")) {
				cursor.addRow(new Object[] { 7, "Ann", null, "1", "+1 (555) 000-1111" });
			}
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void startHost() throws Exception {
		// Started only once; later tests reuse the same server.
		if (operator == null) {
			operator = Operator.start();
		}
		AppConfig.serverAddress = operator.sipAddress();
		AppConfig.apiBaseUrl = operator.apiBaseUrl();
		app = RuntimeEnvironment.getApplication();
		SipService service = Robolectric.buildService(SipService.class).create().get();
		// Robolectric runs no real service, so bindService to SipService receives this instance's
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), service.onBind(null));
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		RtpPlayer_udp.isMute = true;
		// Reset here so a tone left on by one test does not carry into the next.
		tone = false;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long sample = 0;

			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int n = 0; n < size; n++, sample++) {
					// A 440 Hz sine at amplitude 8000, sampled at 8000 Hz; sample keeps counting
					// across reads so the wave stays continuous, and false gives silence.
					data[offset + n] = tone ? (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000)) : 0;
				}
				try {
					// Sleeps as long as the samples last at 8000 per second: 160 samples take 20
					// ms, so reads come at a real-time pace.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the reading thread can still see it.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	@After
	public void endCalls() {
		// Resets the answer delay, which a test may change, and ends any call still up.
		operator.answerDelayMillis = 300;
		operator.hangUp();
	}

	/** Runs the main looper until the condition holds, for 20 s at most. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idles the main looper on each pass so posted results and toasts reach the UI before
			// the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails the test, naming what was awaited, once 20 s have passed.
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void waitForToast(String text) throws InterruptedException {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Asks the operator to send a code to the number; gives the request's form. */
	static List<NameValuePair> requestOtp(String mobile) throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("mobileNo", mobile));
		// Returns the same list so signUp can add the code and post it again to verify.
		HttpHelper.post(operator.apiBaseUrl() + "subscriber/otprequest", pairs);
		return pairs;
	}

	/** Signs a new number up through the operator's API; gives {username, password}. */
	String[] signUp(String mobile) throws Exception {
		List<NameValuePair> pairs = requestOtp(mobile);
		pairs.add(new BasicNameValuePair("otpValue", operator.otpFor(mobile)));
		// The verify answer's data object holds the new username and password.
		JSONObject data = new JSONObject(HttpHelper.post(operator.apiBaseUrl() + "subscriber/otpverify", pairs)).getJSONObject("data");
		return new String[] { data.getString("username"), data.getString("password") };
	}

	/** Stores what the app stores after OTP verify and the settings fetch. */
	SharedPreferences signedIn(String username, String password) {
		SharedPreferences prefs = app.getSharedPreferences("user_acc_pref", 0);
		// Both SIP hosts point at the operator's SIP address, and the balance URL at its balance
		// endpoint.
		prefs.edit().putString("PREF_USER_NAME", username).putString("PREF_USER_PASSWORD", password)
				.putString("PREF_OPCODE", "3104455").putString("PREF_OUTBOUND_HOST", operator.sipAddress())
				.putString("PREF_SIP_HOST", operator.sipAddress()).putString("PREF_BALANCE_URL", operator.balanceUrl())
				.putBoolean("user_autologin", true).commit();
		return prefs;
	}

	/** The dialer of a new account, registered. */
	MainActivity dialer(String mobile) throws Exception {
		String[] account = signUp(mobile);
		signedIn(account[0], account[1]);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the status text, so the returned dialer is already registered.
		waitFor("Registered", () -> text(main, R.id.statusMsg).equals("Registered"));
		return main;
	}
}
