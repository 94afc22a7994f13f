/*
 * Shows the stored user name, password and last known balance as labelled text on the account
 * screen.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.appslute.dialer.app.R;
import com.selsafen.utils.AppConstants;

public class myaccount extends Activity {

	final Context context = this;
	SharedPreferences prefs;
	String upin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myaccount);

		TextView username = (TextView) findViewById(R.id.pin);
		TextView password = (TextView) findViewById(R.id.password);
		TextView account = (TextView) findViewById(R.id.balance);

		prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
		upin = prefs.getString("PREF_USER_NAME", "");

		// substring(3) drops the first three characters wherever OTP appears: OTP12345 shows as
		// 12345, but 12OTP3 shows as OTP3.
		if (upin.contains("OTP")) {
			upin = upin.substring(3, upin.length());
		}

		try {

			username.setText("Username : " + upin);
			password.setText("Password : "
					+ prefs.getString("PREF_USER_PASSWORD", ""));
			// The balance text is read once, when the screen is created, and is not refreshed
			// while it stays open.
			account.setText("Balance     : " + AppConstants.balanceText);

		} catch (Exception e) {

		}

	}
}
