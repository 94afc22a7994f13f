/*
 * Shows the subscriber's transfers from roughly the last ten days in a list. onCreate puts a label
 * from preferences on the header button, shows a non-cancelable progress dialog, computes the date
 * range and starts a worker thread that posts the stored credentials and the range to the
 * transfer-history endpoint. The thread parses the reply into TransferRecord objects in the
 * records field, then binds them to a HistoryAdapter on the UI thread; any failure instead shows a
 * dialog whose OK button closes the screen.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.appslute.dialer.app.R;
import com.selsafen.ui2.adapter.HistoryAdapter;
import com.selsafen.ui2.model.TransferRecord;
import com.selsafen.utils.HttpHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TransactionHistory extends Activity {

	/**
	 * Filled only by the worker thread and handed to the adapter afterwards; it is cleared at the
	 * start of each run, so a rerun starts from an empty list.
	 */
	ArrayList<TransferRecord> records = new ArrayList<TransferRecord>();
	ListView myList;
	String mask = "****************";
	ProgressDialog pd = null;
	String headerData = null;
	String url;
	ImageButton firstButton = null;
	ImageButton secondButton = null;
	TextView pageheader = null;
	SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		myList = (ListView) findViewById(R.id.list_view);

		final Button button2 = (Button) findViewById(R.id.logo1);

		prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);

		url = prefs.getString("PREF_SIP_HOST", "127.0.0.1");

		

		// The default label applies when no header text was saved.
		headerData = prefs.getString("PREF_HEADER_DATA", "testacc");

		if (headerData != null) {
			button2.setText(headerData);
		}

		// Not cancelable, so the user waits until the worker thread cancels it on either the
		// success or the failure path.
		pd = new ProgressDialog(TransactionHistory.this, R.style.MyTheme);
		pd.setCancelable(false);
		pd.setMessage("Loading ...");
		pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
		pd.show();

		// Formatting and parsing back drop the milliseconds, so fromDate lands on the same second
		// of the day as toDate, ten days earlier, both in the device's default time zone.
		final String toDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date());
		SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(simple.parse(toDate));
		} catch (ParseException e) {
			// If parsing fails, the calendar keeps the current time from getInstance, so the range
			// still ends at about now.
			e.printStackTrace();
		}
		// history covers the last ten days
		calendar.add(Calendar.DATE, -10);
		final String fromDate = simple.format(calendar.getTime());
		
		// Android rejects network calls on the main thread, so the request runs here and only view
		// work goes back through runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				records.clear();
				String username = prefs.getString("PREF_USER_NAME", "");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("subscriberId",
						prefs.getString("PREF_USER_NAME", "")));
				nameValuePairs.add(new BasicNameValuePair("subscriberPwd",
						prefs.getString("PREF_USER_PASSWORD", "")));
				nameValuePairs.add(new BasicNameValuePair("fromdate", fromDate));
				nameValuePairs.add(new BasicNameValuePair("todate", toDate));

				try {
					// A reply that is not JSON or has no records array throws and lands in the
					// catch below, which shows the no-records dialog.
					String response = HttpHelper
							.post(AppConfig.apiBaseUrl
									+ "subscriber/transferhistory",
									nameValuePairs);
					JSONObject responseJson = new JSONObject(response);
					
					JSONArray recordsJson = responseJson
							.getJSONArray("records");

					// Every entry needs all four keys; one missing key throws and discards the
					// whole list.
					for (int i = 0; i < recordsJson.length(); i++) {

						TransferRecord record = new TransferRecord();
						JSONObject recordJson = recordsJson
								.getJSONObject(i);
						record.toAccount = recordJson
								.getString("To-Account");
						record.transferredDate = recordJson
								.getString("Transferred-Date");
						record.amount = recordJson.getString("Amount");
						record.fromAccount = recordJson
								.getString("From-Account");
						records.add(record);
					}
					
					pd.cancel();
					
					// Views may only be changed on the UI thread, so the divider, adapter and
					// cache color are set there.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							myList.setDivider(new ColorDrawable(
									getApplicationContext().getResources()
											.getColor(R.color.barLightColor)));
							myList.setDividerHeight(1);
							HistoryAdapter adapter = new HistoryAdapter(
									TransactionHistory.this, records);
							myList.setAdapter(adapter);
							myList.setCacheColorHint(Color
									.rgb(36, 33, 32));

						}
					});

				} catch (Exception e) {
					// Network errors, bad JSON and missing fields all end here.
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									TransactionHistory.this);

							// set title
							alertDialogBuilder.setTitle("Info");

							// set dialog message
							alertDialogBuilder
									.setMessage("No Record Found !")
									.setCancelable(false)
									.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {
												// Closing the dialog also closes the screen, since
												// there is nothing to list.
												public void onClick(
														DialogInterface dialog,
														int id) {
													TransactionHistory.this
															.finish();
												}
											});

							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder
									.create();

							// show it, unless the user has left the screen
							if (!isFinishing()) {
								alertDialog.show();
							}
						}
					});
					pd.cancel();
				}

			}
		}).start();
	}
}
