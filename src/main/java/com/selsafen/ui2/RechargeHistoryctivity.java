/*
 * Shows the subscriber's payment history for the ten days up to now. onCreate reads the account
 * data from the "user_acc_pref" preferences, shows a spinner and starts a worker thread. The
 * worker posts the stored credentials and the date range to the payment history endpoint. It
 * parses the reply's "records" array into PaymentRecord objects, then binds them to the list view
 * on the UI thread through a HistoryAdapter. Any exception in that path ends in a "No Record Found
 * !" dialog, and its OK button closes the screen.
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
import com.selsafen.ui2.model.PaymentRecord;
import com.selsafen.utils.HttpHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeHistoryctivity extends Activity {
    /**
     * One list for each screen, so the load of a recreated screen leaves an earlier one's alone.
     * The worker clears it before each load, and the adapter is handed this same list object.
     */
    ArrayList<PaymentRecord> records = new ArrayList<PaymentRecord>();
    ListView listView;
    String mask = "****************";
    ProgressDialog progressDialog = null;
    /**
     * Text shown on the logo button; "testacc" when the preference is absent.
     */
    String headerData = null;
    String sipHost = null;
    ImageButton leftButton = null, rightButton = null;
    TextView infoText = null;
    SharedPreferences prefs = null;

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);

        listView = (ListView) findViewById(R.id.list_view);
        Button logoButton = (Button)findViewById(R.id.logo1);
        prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
        sipHost = prefs.getString("PREF_SIP_HOST", "127.0.0.1");
        headerData = prefs.getString("PREF_HEADER_DATA", "testacc");

        if ( headerData != null ) {
            logoButton.setText(headerData);
        }

        // The spinner cannot be dismissed by the user; only the worker's success or failure path
        // cancels it.
        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The current time is formatted to whole seconds, so the "todate" sent and the start of
        // the range share the pattern "yyyy-MM-dd HH:mm:ss" and carry no milliseconds.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        final String currentDate = sdfDate.format(now);

        SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();

        try {
            // Parsing the string just produced with the same pattern puts the calendar at the
            // current time truncated to the second. On a ParseException the calendar keeps its
            // getInstance() time.
            calendar.setTime(dfm.parse(currentDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The history covers the last ten days.
        calendar.add(Calendar.DATE, -10);
        // Same pattern as currentDate, so both range ends are in one format.
        final String fromDate = dfm.format(calendar.getTime());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Emptied first so the list holds only the rows of this load.
                records.clear();

                final ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
                // The user name and password come from preferences and default to empty strings;
                // they are sent as plain form fields with the range.
                parameters.add(new BasicNameValuePair("subscriberId", prefs.getString("PREF_USER_NAME", "")));
                parameters.add(new BasicNameValuePair("subscriberPwd", prefs.getString("PREF_USER_PASSWORD", "")));
                parameters.add(new BasicNameValuePair("fromdate", fromDate));
                parameters.add(new BasicNameValuePair("todate", currentDate));

                try {
                    // Any failure in this block jumps to the catch below: the request, non-JSON
                    // text, or a reply without a "records" array.
                    String responseJson = HttpHelper.post(AppConfig.apiBaseUrl + "subscriber/paymenthistory", parameters);
                    JSONObject jsonResponse = new JSONObject(responseJson);
                    JSONArray jsonArray = jsonResponse.getJSONArray("records");

                    // Each element must carry all four keys. A missing key throws JSONException
                    // and drops the load into the failure dialog, even after earlier rows were
                    // added. An empty array is not a failure: the list is shown with no rows.
                    for (int i = 0; i < jsonArray.length(); i++ ) {
                        PaymentRecord record = new PaymentRecord();
                        JSONObject recordJson = jsonArray.getJSONObject(i);
                        record.balanceBeforePayment = recordJson.getString("Balance-Before-Payment");
                        record.fundAddedTime = recordJson.getString("Fund-added-Time");
                        record.amount = recordJson.getString("Amount-Added");
                        record.paymentType = recordJson.getString("Payment-Type");
                        records.add(record);
                    }

                    progressDialog.cancel();

                    // View changes must happen on the UI thread; the adapter is built over the
                    // same list the worker filled.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int dividerColor = getApplicationContext().getResources().getColor(R.color.barLightColor);

                            listView.setDivider(new ColorDrawable(dividerColor));
                            listView.setDividerHeight(1);

                            final HistoryAdapter adapter = new HistoryAdapter(RechargeHistoryctivity.this, records);

                            listView.setAdapter(adapter);
                            listView.setCacheColorHint(Color.rgb(36, 33, 32));
                        }
                    });

                } catch ( Exception e ) {
                    // Reached by any exception, whether network, JSON or a missing field, so every
                    // failure shows as "No Record Found !".
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder noRecordDialog = new AlertDialog.Builder(RechargeHistoryctivity.this);
                            noRecordDialog.setTitle("Info");
                            noRecordDialog.setMessage("No Record Found !");
                            // Not cancelable, so the only way out is OK, which finishes the
                            // activity.
                            noRecordDialog.setCancelable(false);
                            noRecordDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            noRecordDialog.create().show();
                        }
                    });

                    progressDialog.cancel();
                }
            }
        }).start();
    }
}
