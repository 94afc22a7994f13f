/*
 * End-to-end Robolectric tests of the account screens against the Operator server that AppTestBase
 * starts: sign-in, the code by SMS, balance, rates, transfers, vouchers and password change. Each
 * test types into fields, calls the screen's click handler with a null view, then polls with
 * waitFor until a toast, dialog, list row or started activity shows the server's answer, and
 * checks the operator's state afterwards. Each test uses its own mobile number, since one Operator
 * serves every test.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appslute.dialer.app.R;
import com.hbb20.CountryCodePicker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class AccountTest extends AppTestBase {

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Null until an alert dialog has been shown; otherwise the message of the latest one.
	 */
	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	static void waitForDialog(String message) throws InterruptedException {
		waitFor("dialog " + message, () -> message.equals(dialogMessage()));
	}

	/** An API address where nothing listens. */
	static String deadApi() throws IOException {
		// Port 0 lets the system pick a free port; the socket closes when the try block ends, so
		// nothing listens at the returned address.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	static int rows(Activity activity) {
		ListView list = activity.findViewById(R.id.list_view);
		// A list without an adapter counts as zero rows, so waitFor can poll before the screen's
		// request has returned.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	static String row(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.list_view);
		// Builds the row view straight from the adapter, so the text is read without laying out
		// the list.
		TextView first = list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1);
		return first.getText().toString();
	}

	@Test
	public void signInSendsTheCountryCodeAndNumber() throws Exception {
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		type(signIn, R.id.phNumber, "12345");
		signIn.signIn(null);
		// Five digits must be rejected with a toast.
		waitForToast("Enter valid number");

		type(signIn, R.id.phNumber, "5551234567");
		signIn.signIn(null);
		waitFor("OTP screen", () -> shadowOf(signIn).peekNextStartedActivity() != null);
		assertEquals(StartActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
		String code = ((CountryCodePicker) signIn.findViewById(R.id.ccp)).getSelectedCountryCode();
		// The operator must hold a code for the picker's country code followed by the typed
		// number.
		assertNotNull(operator.otpFor(code + "5551234567"));
	}

	/** An SMS-DELIVER PDU in the GSM 7-bit alphabet. */
	static byte[] smsPdu(String from, String body) {
		// Bytes in order: two fixed bytes, the sender's digit count, a fixed byte, the digits two
		// per byte, two zero bytes, a fixed seven-byte block, then the body length and the packed
		// body.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);
		pdu.write(0x04);
		pdu.write(from.length());
		pdu.write(0x91);
		// Digits go two per byte with the second in the high nibble, and an odd count pads with F:
		// "15550000000" (11 digits) gives 0x51, 0x55, 0x00, 0x00, 0x00, 0xF0.
		for (int n = 0; n < from.length(); n += 2) {
			int high = n + 1 < from.length() ? from.charAt(n + 1) - '0' : 0xF;
			pdu.write(high << 4 | (from.charAt(n) - '0'));
		}
		pdu.write(0x00);
		pdu.write(0x00);
		pdu.write(new byte[] { 0x62, 0x21, 0x61, 0x71, 0x00, 0x00, 0x00 }, 0, 7);
		// The length counts characters, not packed bytes.
		pdu.write(body.length());
		// Each character adds 7 bits above those still pending, and every full byte is written low
		// bits first; 8 characters make 56 bits, so 7 bytes.
		int bits = 0, pending = 0;
		for (char c : body.toCharArray()) {
			pending |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(pending & 0xff);
				pending >>= 8;
				bits -= 8;
			}
		}
		// Leftover bits form a last, partly filled byte: a 10-character body has 70 bits, so 8
		// full bytes and 6 bits in a ninth.
		if (bits > 0) {
			pdu.write(pending & 0xff);
		}
		return pdu.toByteArray();
	}

	@Test
	public void otpFromAnSmsIsFilledAndSubmitted() throws Exception {
		String mobile = "15551231001";
		// Set before StartActivity is built, so the screen starts with this number stored.
		app.getSharedPreferences("user_acc_pref", 0).edit().putString("phonenumber", mobile).commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.otpsubmit(null);
		// Submitting with no code must only toast.
		waitForToast("Please Enter OTP !");

		requestOtp(mobile);
		String otp = operator.otpFor(mobile);
		String body = "Your verification code is R-" + otp;
		// The SMS arrives as the system broadcast with a pdus extra; the field must then hold only
		// the code after "R-", and the screen must submit it and open MainActivity.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsPdu("15550000000", body) }));
		waitFor("code filled", () -> text(start, R.id.otpNo).equals(otp));
		waitFor("dialer", () -> shadowOf(start).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		// A verified number gets the account name OTP followed by the mobile.
		assertNotNull(operator.account("OTP" + mobile));
	}

	@Test
	public void dialerShowsTheBalanceAndMyAccountShowsTheAccount() throws Exception {
		MainActivity main = dialer("15551231002");
		// A new account starts at $0.00.
		waitFor("balance", () -> text(main, R.id.balance).equals("$0.00"));
		operator.credit("OTP15551231002", 5, "Credit");
		main.refreshBalance();
		waitFor("new balance", () -> text(main, R.id.balance).equals("$5.00"));
		// A credit of 12345678 must leave the shown balance at $5.00; with no new text to wait
		// for, the test sleeps and drains the main looper once before checking.
		operator.credit("OTP15551231002", 12345678, "Credit");
		main.refreshBalance();
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals("$5.00", text(main, R.id.balance));

		myaccount account = Robolectric.buildActivity(myaccount.class).setup().get();
		// myaccount shows the mobile without the OTP prefix, with the label spacing exactly as
		// written here.
		assertEquals("Username : 15551231002", text(account, R.id.pin));
		assertEquals("Balance     : $5.00", text(account, R.id.balance));
	}

	@Test
	public void checkRatesListsTheTableRows() throws Exception {
		String[] account = signUp("15551231003");
		signedIn(account[0], account[1]);
		CheckRatesActivity rates = Robolectric.buildActivity(CheckRatesActivity.class).setup().get();
		type(rates, R.id.checkratesTxt, "1");
		rates.findViewById(R.id.checkratesbtn).performClick();
		// Prefix 1 must give exactly two rate rows, United States first; an unknown prefix gives a
		// dialog instead.
		waitFor("rates", () -> rows(rates) == 2);
		assertEquals("United States", row(rates, 0));

		type(rates, R.id.checkratesTxt, "999");
		rates.findViewById(R.id.checkratesbtn).performClick();
		waitForDialog("No Details Found !");
	}

	@Test
	public void transferChecksItsInputAndShowsTheServersAnswer() throws Exception {
		String[] me = signUp("15551231004");
		signUp("15551231005");
		signedIn(me[0], me[1]);
		Transaction transfer = Robolectric.buildActivity(Transaction.class).setup().get();
		transfer.transactAcc(null);
		assertEquals("Please enter Account Number !", dialogMessage());
		type(transfer, R.id.to_acc_no, "15551231005");
		type(transfer, R.id.amt_transact, ".");
		transfer.transactAcc(null);
		assertEquals("Please enter amount above 1 USD  !", dialogMessage());
		type(transfer, R.id.amt_transact, "0.5");
		// Reset so the assertion below sees a newly shown dialog and not the identical message
		// left from ".".
		ShadowAlertDialog.reset();
		transfer.transactAcc(null);
		assertEquals("Please enter amount above 1 USD  !", dialogMessage());

		// With 4 to send from a new account at $0.00, each case gets its own refusal: too little
		// balance, an unknown account, and the sender's own number.
		String[][] cases = { { "15551231005", "Insufficient Balance In Master Pin" },
				{ "15559999999", "Invalid Account" }, { "15551231004", "You are trying to transfer the amount yourself" } };
		type(transfer, R.id.amt_transact, "4");
		for (String[] expected : cases) {
			type(transfer, R.id.to_acc_no, expected[0]);
			transfer.transactAcc(null);
			waitForToast(expected[1]);
		}
		// After a credit of 10 the same transfer succeeds, and the recipient's balance becomes
		// exactly 4.
		operator.credit(me[0], 10, "Credit");
		type(transfer, R.id.to_acc_no, "15551231005");
		transfer.transactAcc(null);
		waitForToast("Amount Transferred Successfully");
		assertEquals(4, operator.account("OTP15551231005").balance, 0.001);

		TransactionHistory history = Robolectric.buildActivity(TransactionHistory.class).setup().get();
		waitFor("transfer history", () -> rows(history) == 1);
		// Accounts appear with their OTP prefix and the amount with two decimals, in
		// HistoryAdapter's format.
		assertEquals("OTP15551231004 -> OTP15551231005  4.00", row(history, 0));

		// An API address where nothing listens must give the failure toast; startHost resets
		// apiBaseUrl before the next test.
		AppConfig.apiBaseUrl = deadApi();
		transfer.transactAcc(null);
		waitForToast("Transaction Failed!");
	}

	@Test
	public void voucherRechargesOnlyAValidPin() throws Exception {
		String[] me = signUp("15551231006");
		signedIn(me[0], me[1]);
		RechargeHistoryctivity empty = Robolectric.buildActivity(RechargeHistoryctivity.class).setup().get();
		// An account without payments shows a dialog in the payment history.
		waitForDialog("No Record Found !");

		rechargepin voucher = Robolectric.buildActivity(rechargepin.class).setup().get();
		voucher.rechargepin(null);
		assertEquals("Please enter pin Number !", dialogMessage());
		// Typed with a space; once 44441234 is registered, the same text must recharge, so the
		// space must not stop the match.
		type(voucher, R.id.rechargepin, "4444 1234");
		voucher.rechargepin(null);
		waitForToast("Invalid Pin");
		operator.addPin("44441234", 5);
		voucher.rechargepin(null);
		waitForToast("Recharged 5.00 Successfully");
		assertEquals(5, operator.account(me[0]).balance, 0.001);

		RechargeHistoryctivity history = Robolectric.buildActivity(RechargeHistoryctivity.class).setup().get();
		waitFor("payment history", () -> rows(history) == 1);
		// The title is payment type, two spaces, then the amount, as HistoryAdapter builds it.
		assertTrue(row(history, 0), row(history, 0).startsWith("Voucher  5.00"));
	}

	@Test
	public void changePasswordChecksItsInputAndStoresTheNewPassword() throws Exception {
		MainActivity main = dialer("15551231007");
		String old = operator.account("OTP15551231007").password;
		RoboMenu menu = new RoboMenu(main);
		// The menu is built on a RoboMenu so the item can be found and selected without a window.
		main.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.action_changepassword);
		assertEquals("Change Password", item.getTitle());
		main.onOptionsItemSelected(item);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ChangePassword.class.getName(), opened.getComponent().getClassName());
		// Built with the started intent, so the screen gets whatever extras the dialer put in it.
		ChangePassword change = Robolectric.buildActivity(ChangePassword.class, opened).setup().get();
		// Each row holds old, new and confirm text and the dialog message expected; every row
		// leaves one problem, in field order.
		String[][] checks = { { "", "", "", "Please enter old Password !" }, { old, "", "", "Please enter New Password !" },
				{ old, "newpass12", "", "Please enter confirm Password !" },
				{ old, "short", "short", "New password Must Be Above 7 Letters !" },
				{ old, "newpass12", "newpass13", "New password & confirm Password Did't Match !" } };
		for (String[] check : checks) {
			type(change, R.id.oldpassword, check[0]);
			type(change, R.id.newpassword, check[1]);
			type(change, R.id.confpassword, check[2]);
			change.transactAcc(null);
			assertEquals(check[3], dialogMessage());
		}
		String[][] requests = { { "wrong-old", operator.apiBaseUrl(), "Invalid Old Password" },
				{ old, deadApi(), "Transaction Failed!" }, { old, operator.apiBaseUrl(), "Password Changed Successfully" } };
		// Each request is confirmed with the dialog's positive button; the valid one comes last,
		// after the two failures, and the checks below rely on it.
		for (String[] request : requests) {
			AppConfig.apiBaseUrl = request[1];
			type(change, R.id.oldpassword, request[0]);
			type(change, R.id.newpassword, "newpass12");
			type(change, R.id.confpassword, "newpass12");
			change.transactAcc(null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitForToast(request[2]);
		}
		// The new password must be stored both on the device and by the operator, and a new dialer
		// must register with it.
		assertEquals("newpass12", app.getSharedPreferences("user_acc_pref", 0).getString("PREF_USER_PASSWORD", null));
		assertEquals("newpass12", operator.account("OTP15551231007").password);
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("Registered with the new password", () -> text(again, R.id.statusMsg).equals("Registered"));
	}
}
