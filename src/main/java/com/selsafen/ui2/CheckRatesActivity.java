/*
 * Looks up call rates for a country code. The button click checks the field, shows a progress
 * dialog and runs the request on a new thread. That thread fills the static rates list from the
 * records array, then binds it to the list view on the UI thread. A failure status, empty records
 * or any exception shows a No Details alert instead, and its OK button closes the activity. The
 * logo button shows the PREF_HEADER_DATA text.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.appslute.dialer.app.R;
import com.selsafen.ui2.adapter.RatesAdapter;
import com.selsafen.ui2.model.CountryRate;
import com.selsafen.utils.HttpHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckRatesActivity extends Activity {
    EditText countryCodeInput;
    LinkedHashMap<String, String> countryRates = new LinkedHashMap<>();
    String headerData = null;
    ImageButton leftButton = null;
    ListView listView;
    ImageButton rightButton = null;
    /**
     * Static, so the list outlives every instance and is shared by all of them; each lookup clears
     * it before refilling.
     */
    static ArrayList<CountryRate> rates = new ArrayList<>();
    SharedPreferences prefs = null;
    String maskText = "****************";
    ProgressDialog progressDialog = null;
    String sipHost = null;
    TextView titleView = null;

    /**
     * Called from the worker thread. The alert is built and shown inside runOnUiThread, while the
     * progress dialog is cancelled directly without waiting for the alert.
     */
    public void showNoDetails() {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CheckRatesActivity.this);

                alertDialogBuilder.setTitle("Info");
                alertDialogBuilder.setMessage("No Details Found !");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissing the alert closes the whole screen instead of allowing another
                        // lookup.
                        CheckRatesActivity.this.finish();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
        this.progressDialog.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listvieew_rates);
        this.listView = (ListView) findViewById(R.id.list_view);
        Button checkRates = (Button) findViewById(R.id.checkratesbtn);
        Button logo = (Button) findViewById(R.id.logo1);
        this.prefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        this.sipHost = this.prefs.getString("PREF_SIP_HOST", "127.0.0.1");
        this.headerData = this.prefs.getString("PREF_HEADER_DATA", "testacc");
        if (this.headerData != null) {
            logo.setText(this.headerData);
        }
        this.countryCodeInput = (EditText) findViewById(R.id.checkratesTxt);
        checkRates.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The raw text is tested for emptiness before trimming, so a field of only spaces
                // passes here and is sent as an empty countrycode.
                if (!CheckRatesActivity.this.countryCodeInput.getText().toString().equals("")) {
                    CheckRatesActivity.this.progressDialog = new ProgressDialog(CheckRatesActivity.this, R.style.MyTheme);
                    CheckRatesActivity.this.progressDialog.setCancelable(false);
                    CheckRatesActivity.this.progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    CheckRatesActivity.this.progressDialog.setMessage("Loading ...");
                    CheckRatesActivity.this.progressDialog.show();


                    // The request runs on a plain thread, so any UI work after it must be posted
                    // with runOnUiThread.
                    new Thread(new Runnable() {
                        public void run() {
                            int i;


                            CheckRatesActivity.rates.clear();
                            List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                            // The subscriber id comes from PREF_USER_NAME and is empty when unset;
                            // the country code is sent trimmed.
                            nameValuePairs.add(new BasicNameValuePair("subscriberId", CheckRatesActivity.this.prefs.getString("PREF_USER_NAME", "")));
                            nameValuePairs.add(new BasicNameValuePair("countrycode", CheckRatesActivity.this.countryCodeInput.getText().toString().trim()));
                            try {
                                String url = AppConfig.apiBaseUrl + "subscriber/checkrates";
                                String response = HttpHelper.post(url, nameValuePairs);
                                JSONObject responseJson = new JSONObject(response);
                                // isNull(0) is true both for a null first element and for an empty
                                // array, so records: [] counts as no details; a missing records
                                // key throws and reaches the catch.
                                if ((!responseJson.getString("status").equals("success")) ||
                                        ((responseJson.getJSONArray("records").isNull(0))))
                                {
                                    CheckRatesActivity.this.showNoDetails();
                                } else {
                                    JSONArray rateJsonArray = responseJson.getJSONArray("records");
                                    // Each record must have CountryName and Rate strings; a
                                    // missing key throws and sends the whole lookup to the No
                                    // Details alert, leaving earlier rows in rates.
                                    for (i = 0; i < rateJsonArray.length(); ++i) {
                                        CountryRate country = new CountryRate();
                                        JSONObject rateJson = rateJsonArray.getJSONObject(i);
                                        country.countryName = rateJson.getString("CountryName");
                                        country.rate = rateJson.getString("Rate");
                                        CheckRatesActivity.rates.add(country);
                                    }

                                }
                                // Reached after both branches, so after showNoDetails the dialog
                                // is cancelled again and the list is still rebound.
                                CheckRatesActivity.this.progressDialog.cancel();
                                CheckRatesActivity.this.runOnUiThread(new Runnable() {//here we can update UI
                                    public void run() {

                                        CheckRatesActivity.this.listView.setDivider(new ColorDrawable(CheckRatesActivity.this.getApplicationContext().getResources().getColor(R.color.barLightColor)));
                                        CheckRatesActivity.this.listView.setDividerHeight(1);
                                        // A new RatesAdapter is built over the shared list on each
                                        // lookup, under a one-pixel barLightColor divider.
                                        RatesAdapter adapter = new RatesAdapter(CheckRatesActivity.this,CheckRatesActivity.rates);
                                        CheckRatesActivity.this.listView.setAdapter(adapter);
                                        CheckRatesActivity.this.listView.setCacheColorHint(Color.rgb(36, 33, 32));

                                    }

                                });
                                return;
                            } catch (Exception e) {
                                // Network and JSON failures all end here with the same alert.
                                CheckRatesActivity.this.showNoDetails();
                                return;
                            }
                        }
                    }).start();
                    // Returns so that the invalid-input toast below is not shown after a lookup
                    // starts.
                    return;
                }

                // Reached only when the field is empty; the toast is centered on the screen.
                Toast toast = Toast.makeText(CheckRatesActivity.this.getApplicationContext(), "Enter valid Countrycode !", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}
