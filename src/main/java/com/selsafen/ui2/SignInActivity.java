/*
 * Phone-number sign-in that requests a one-time code from the server. onCreate goes straight to
 * StartActivity when the stored auto-login flag is set and a user name is stored. Otherwise signIn
 * checks the entered number and stores the country code plus the number under
 * AppConstants.phoneNumberKey. It then posts that number on a worker thread to the OTP request
 * endpoint. A JSON "code" of "200" moves on to StartActivity, another code shows the server's
 * message, and any exception shows "Service Unavailable". The static fields expose the current
 * instance, the application context, the progress dialog and the stored credentials.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.appslute.dialer.app.R;
import com.hbb20.CountryCodePicker;
import com.selsafen.utils.AppConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends Activity {
    /**
     * Set to the latest instance in onCreate.
     */
    public static SignInActivity instance;
    /**
     * userName and userPassword are loaded from preferences in onCreate, as empty strings when
     * absent.
     */
    public static String userName = null;
    public static String userPassword = null;
    public static String pendingMessage = null;
    public static String lastUserName = null;
    public static Context appContext;
    public static ProgressDialog progressDialog;
    SharedPreferences defaultPrefs = null;
    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    private CheckBox rememberCheck = null;
    EditText phoneInput;
    CountryCodePicker countryPicker;
    String indicatorKey = "MM-MSGIND";
    /**
     * Country code and trimmed input joined without a separator, e.g. "1" and "5550100" give
     * "15550100".
     */
    String fullNumber;
    boolean isSignedIn = false;

    public void signIn(View view) {
        // The input is rejected when blank or shorter than 6 characters. The length check counts
        // untrimmed text, so "12345 " passes it.
        if (phoneInput.getText().toString().trim().equals("") ||
                phoneInput.getText().toString().length() < 6) {
            Toast msg = Toast.makeText(getApplicationContext(), "Enter valid number", Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            msg.show();
        } else {
            String countryCode = countryPicker.getSelectedCountryCode();
            SharedPreferences prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            fullNumber = countryCode + phoneInput.getText().toString().trim();
            editor.putString(AppConstants.phoneNumberKey, fullNumber);
            // commit writes synchronously, so the number is stored before the request starts.
            editor.commit();

            final String mobileNo = fullNumber;

            // A new non-cancelable dialog goes into the static field on each attempt; every
            // outcome below dismisses it on the UI thread.
            progressDialog = new ProgressDialog(SignInActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(" Loading ...");
            progressDialog.show();

            new Thread(new Runnable() {
                public void run() {
                    final ArrayList<NameValuePair> parameters = new ArrayList<>(2);
                    try {
                        // The mobile number goes in the form-encoded body, not in the query
                        // string.
                        String url = AppConfig.apiBaseUrl + "subscriber/otprequest?";
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(url);
                        parameters.add(new BasicNameValuePair("mobileNo", mobileNo));
                        httppost.setEntity(new UrlEncodedFormEntity(parameters));
                        HttpResponse response = httpclient.execute(httppost);
                        HttpEntity httpEntity = response.getEntity();
                        String body = EntityUtils.toString(httpEntity);

                        final JSONObject jsonResponse = new JSONObject(body);
                        // A missing "code" or "message" throws and lands in the outer catch as
                        // "Service Unavailable". getString also coerces a number, so a numeric 200
                        // matches "200" too.
                        String code = jsonResponse.getString("code");
                        final String message = jsonResponse.getString("message");

                        if ( code.equals("200") ) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(SignInActivity.this,
                                            message, Toast.LENGTH_SHORT).show();
                                    // Finishing first keeps the sign-in screen off the back stack;
                                    // the activity can still start StartActivity afterwards.
                                    finish();
                                    startActivity(new Intent(SignInActivity.this, StartActivity.class));
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The message is read again here, and getString declares
                                    // JSONException; the dialog is dismissed before that read, so
                                    // a parse problem cannot leave it showing.
                                    try {
                                        progressDialog.dismiss();
                                        Toast.makeText(SignInActivity.this,
                                                jsonResponse.getString("message"), Toast.LENGTH_LONG).show();
                                    } catch ( JSONException e ) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch ( Exception e ) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(SignInActivity.this,
                                        "Service Unavailable", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    protected void onDestroy() {
        finish();
        super.onDestroy();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phscreen);

        phoneInput = (EditText) findViewById(R.id.phNumber);
        appContext = getApplicationContext();
        instance = this;

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(SignInActivity.this);
        countryPicker = (CountryCodePicker) findViewById(R.id.ccp);

        SharedPreferences prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
        // Auto-login is off unless the flag was stored as true.
        isSignedIn = prefs.getBoolean(AppConstants.autoLoginKey, false);
        userName = prefs.getString("PREF_USER_NAME", "");
        userPassword = prefs.getString("PREF_USER_PASSWORD", "");

        // Both the flag and a non-blank user name are needed to skip sign-in. The layout has
        // already been set, but the screen is finished at once.
        if ( isSignedIn && ( userName != null && !userName.trim().equals("" ))) {
            finish();
            Intent startActivity = new Intent(SignInActivity.this, StartActivity.class);
            startActivity(startActivity);
        }
    }
}
