/*
 * Drives the dialer's screens in Robolectric without placing calls. It covers the digit and delete
 * keys on the number field, and results returned from the call history and contact pickers. It
 * also covers settings summaries, the options menu with its account screens, the after-call
 * screen, and the SIP service binder called both directly and through a proxy. Tests that build
 * MainActivity first store an account with signedIn; the settings, after-call and binder tests
 * skip it.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.aldevan.app.sip.SipServiceInterface;
import com.appslute.dialer.app.R;
import com.prirara.zeo.media.RtpPlayer_udp;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.service.SipService;
import com.selsafen.calllog.CallLogHelper;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class DialerScreensTest extends AppTestBase {

	@Test
	public void dialPadEditsTheNumber() throws Exception {
		signedIn("OTP100", "secret");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText field = main.findViewById(R.id.dailedNumber);
		main.findViewById(R.id.num_one).performClick();
		main.findViewById(R.id.num_two).performClick();
		main.findViewById(R.id.num_hash).performClick();
		assertEquals("*", text(main, R.id.num_star));
		main.findViewById(R.id.num_star).performClick();
		// A long press on zero enters "+" rather than "0", as the expected "12#*+" shows.
		main.findViewById(R.id.num_zero).performLongClick();
		assertEquals("12#*+", field.getText().toString());

		// With the cursor after the first digit, a key inserts at the cursor: "12#*+" becomes
		// "192#*+".
		field.setSelection(1);
		main.findViewById(R.id.num_nine).performClick();
		assertEquals("192#*+", field.getText().toString());
		// Delete removes the character before the cursor (the 9) and leaves the cursor at 1.
		main.findViewById(R.id.backDelete).performClick();
		assertEquals("12#*+", field.getText().toString());
		assertEquals(1, field.getSelectionStart());

		// With characters 1 to 4 selected ("2#*"), delete removes the whole selection, leaving
		// "1+".
		field.setSelection(1, 4);
		main.findViewById(R.id.backDelete).performClick();
		assertEquals("1+", field.getText().toString());

		// A long press on delete clears the whole field.
		main.findViewById(R.id.backDelete).performLongClick();
		assertEquals("", field.getText().toString());
	}

	@Test
	public void callHistoryPickReturnsTheNumber() throws Exception {
		signedIn("OTP101", "secret");
		// The entry inserted last is listed first. Item 0 is Cy, and item 1, the one clicked,
		// carries Bob's number.
		new CallLogHelper(app).insertCallLog("15550002222", "1", "1", "Bob", "host", "00.00");
		new CallLogHelper(app).insertCallLog("15550003333", "1", "1", "Cy", "host", "00.00");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onCallHistoryClick(null);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		ListCallLogs history = Robolectric.buildActivity(ListCallLogs.class, request).setup().get();
		ListView list = history.getListView();
		assertEquals("Cy\n15550003333", list.getAdapter().getItem(0).toString());
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
		// The result is not delivered on its own. The history screen's result intent is handed
		// back to the dialer as the answer to the original request.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(history).getResultIntent());
		assertEquals("15550002222", text(main, R.id.dailedNumber));
	}

	@Test
	public void contactPickFillsTheFieldAndAddSendsTheNumber() throws Exception {
		signedIn("OTP102", "secret");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onContactClick(null);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The returned URI names a contact, and the dialer resolves it to the phone number
		// expected in the field.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		assertEquals("15550001111", text(main, R.id.dailedNumber));

		// Adding a contact sends the number now in the field as the "phone" extra of an insert
		// request.
		main.onContactadd(null);
		Intent insert = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("15550001111", insert.getStringExtra("phone"));
	}

	@Test
	public void settingsSummariesFollowTheStoredValues() throws Exception {
		// The stored "3" is shown as "Optimization 2", so the summary is looked up from the stored
		// value rather than repeating it. Echo stored as false gives the unchecked summary, and
		// noise, not stored here, shows "Enabled".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("optimization", "3")
				.putBoolean("echo", false).commit();
		SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup().get();
		// The preferences live in a fragment placed in the activity's content view, so they are
		// reached through the fragment manager.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("Optimization 2", ((ListPreference) fragment.findPreference("optimization")).getSummary());
		CheckBoxPreference echo = (CheckBoxPreference) fragment.findPreference("echo");
		assertFalse(echo.isChecked());
		assertEquals("Select AcousticEchoCanceler", echo.getSummary());
		assertEquals("Enabled", fragment.findPreference("noise").getSummary());
	}

	@Test
	public void menuOpensTheAccountScreensAndExitAsksFirst() throws Exception {
		signedIn("OTP1555", "secret");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Selections are fed as RoboMenuItem objects carrying only the item ids; no menu is
		// inflated.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(aboutus.class.getName(), about.getComponent().getClassName());
		aboutus aboutScreen = Robolectric.buildActivity(aboutus.class, about).setup().get();
		assertEquals("Version\n1.0", text(aboutScreen, R.id.about_view));
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		// A mail app is registered for plain-text send intents so the support button has a target;
		// the button must then open a chooser.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		aboutScreen.findViewById(R.id.support).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(aboutScreen).getNextStartedActivity().getAction());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_myaccount));
		Intent account = shadowOf(main).getNextStartedActivity();
		// The account screen drops the "OTP" prefix: user OTP1555 appears as "Username : 1555".
		assertEquals("Username : 1555", text(Robolectric.buildActivity(myaccount.class, account).setup().get(), R.id.pin));

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
		// Exit shows a confirmation dialog instead of signing out at once.
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals("Do you want to Signout ?", shadowOf(exit).getMessage());
	}

	@Test
	public void afterCallShowsTheCallScreen() {
		AfterCall screen = Robolectric.buildActivity(AfterCall.class).setup().get();
		assertNotNull(screen.findViewById(R.id.dtmf_Num_layout));
	}

	@Test
	public void binderCallsReachTheServiceInProcessAndThroughTheProxy() throws Exception {
		// The service is created but never started; onBind hands back its stub.
		SipService service = Robolectric.buildService(SipService.class).create().get();
		final IBinder stub = service.onBind(null);
		// For the in-process stub, asInterface must return the stub itself, so calls skip
		// parceling.
		assertTrue(SipServiceInterface.SipServiceStub.asInterface(stub) == stub);
		// A plain Binder that forwards each transaction has no local interface attached.
		// asInterface therefore builds a proxy, and every call below is marshalled through
		// Parcels.
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
				return stub.transact(code, data, reply, flags);
			}
		};
		SipServiceInterface proxy = SipServiceInterface.SipServiceStub.asInterface(remote);
		assertFalse(proxy == stub);
		// After mute(true) goes through the proxy, RtpPlayer_udp.isMute is expected to stay false.
		proxy.mute(true);
		assertFalse(RtpPlayer_udp.isMute);
		// The ptime list "20,60" is split on commas, so its second entry is "60". The display name
		// lands in the DataObject singleton.
		proxy.loadptime(true, false, false, true, "20,60", "me", "1", "3");
		assertEquals("me", DataObject.getDataObjectInstance().getDispname());
		assertEquals("60", DataObject.getPtimelist().get(1));
		// With no call placed, the service reports no active call and an active time of 0.
		assertFalse(proxy.isActiveCall());
		assertEquals(0, proxy.getActiveTime());
	}
}
