/*
 * Sends part of the user's balance to another account. transactAcc validates the target and
 * amount, shows a progress dialog and starts TransferTask. The task's background step calls
 * requestTransfer, which posts the credentials stored in "user_acc_pref" with the target and
 * amount and turns the JSON reply into a message. The task's UI step shows that message, closes
 * this screen and opens MainActivity, whatever the outcome.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.appslute.dialer.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Activity to transfer balance to another account
 **/
public class Transaction extends Activity {

    EditText toAccountInput, amountInput;
    Button transactButton;
    ProgressDialog progressDialog;
    SharedPreferences prefs;

    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);

        toAccountInput = (EditText) findViewById(R.id.to_acc_no);
        transactButton = (Button) findViewById(R.id.transactButton);
        amountInput = (EditText) findViewById(R.id.amt_transact);

        // Same preference file in which StartActivity stores the username and password returned by
        // code verification.
        prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
    }

    /**
     * Make transaction from one account to other
     **/
    public void transactAcc(View view) {
        if (toAccountInput.getText().toString().equals("")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    this);
            alertDialogBuilder.setTitle("Info");
            alertDialogBuilder
                    .setMessage("Please enter Account Number !")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                }
                            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (amountInput.getText().toString().equals("")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    this);
            alertDialogBuilder.setTitle("Info");
            alertDialogBuilder
                    .setMessage("Please enter Amount !")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                }
                            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (!amountInput.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+")
                || Float.parseFloat(amountInput.getText().toString()) < 1) {
            // Reached when the amount is not plain decimal text or is below 1. The pattern accepts
            // "5", "5.", "5.25" and ".5"; ".5" parses to 0.5 and lands here, while "1" passes.
            // parseFloat runs only after the pattern matched.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    this);
            alertDialogBuilder.setTitle("Info");
            alertDialogBuilder
                    .setMessage("Please enter amount above 1 USD  !")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                }
                            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            // Non-cancelable, so the screen stays blocked until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(Transaction.this, R.style.MyTheme);
            progressDialog.setCancelable(false);
            progressDialog
                    .setMessage("Loading ...");

            progressDialog
                    .setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.show();
            // The argument is not read by doInBackground; requestTransfer takes both values
            // straight from the input fields.
            new TransferTask().execute(toAccountInput.getText().toString());

        }
    }

    /**
     * Async Task to handle balance transfer
     **/
    private final class TransferTask extends
            AsyncTask<Object, Object, Object> {
        /**
         * Any exception from requestTransfer, including IOException, leaves the default failure
         * message as the result.
         */
        private String executeTransfer() {
            // A request that fails before an answer is a failed transaction.
            String response = "Transaction Failed!";

            try {
                response = requestTransfer();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return response;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return executeTransfer();
        }

        @Override
        protected void onPostExecute(Object result) {
            String message = (String) result;

            progressDialog.dismiss();

            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            finish();
            startActivity(new Intent(Transaction.this, MainActivity.class));

        }
    }

    /**
     * Posts five form fields and maps the reply: code 200 returns the server message, known error
     * messages are passed through or reworded, and anything else becomes "Transaction Failed!".
     */
    private String requestTransfer() throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        // The target is sent with an "OTP" prefix; for example, account "12345" goes out as
        // "OTP12345".
        String formedNumber = "OTP" + toAccountInput.getText().toString();
        String amount = amountInput.getText().toString();

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(AppConfig.apiBaseUrl + "subscriber/transferamount");

        // subscriberId and userId both carry PREF_USER_NAME; empty strings are sent when nothing
        // is stored.
        params.add(new BasicNameValuePair("subscriberId", prefs.getString("PREF_USER_NAME", "")));
        params.add(new BasicNameValuePair("subscriberPwd", prefs.getString("PREF_USER_PASSWORD", "")));
        params.add(new BasicNameValuePair("to", formedNumber));
        params.add(new BasicNameValuePair("userId", prefs.getString("PREF_USER_NAME", "")));
        params.add(new BasicNameValuePair("amount", amount));
        httppost.setEntity(new UrlEncodedFormEntity(params));

        HttpResponse response = httpclient.execute(httppost);
        String body = EntityUtils.toString(response.getEntity());


        try {
            JSONObject jsonRootObj = new JSONObject(body);
            // getInt accepts a number or numeric text; a missing or non-numeric "code" throws into
            // the catch below.
            if (jsonRootObj.getInt("code") == 200) {
                return jsonRootObj.getString("message");
            } else if (jsonRootObj.getString("message").equals("INVALID USER")) {
                return jsonRootObj.getString("message");

            } else if (jsonRootObj.getString("message").equals("Insufficient Balance In Master Pin")) {
                return jsonRootObj.getString("message");

            } else if (jsonRootObj.getString("message").equals("Account Doesn't has MasterPin")) {
                // The server's "Account Doesn't has MasterPin" is shown to the user as "Invalid
                // Account".
                return "Invalid Account";

            } else if (jsonRootObj.getString("message").equals("You are trying to transfer the amount  yourself")) {
                // The server text has a double space before "yourself"; the returned message has a
                // single space.
                return "You are trying to transfer the amount yourself";

            } else if (jsonRootObj.getString("message").equals("Negative / 0 Value is  not allowed")) {
                return jsonRootObj.getString("message");

            } else {
                return "Transaction Failed!";
            }
        } catch (JSONException ex) {
            // A body that is not JSON or lacks the expected keys falls through to the final
            // failure message.
            ex.printStackTrace();
        }

        return "Transaction Failed!";
    }
}
