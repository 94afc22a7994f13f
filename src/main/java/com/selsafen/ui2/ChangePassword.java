/*
 * Lets a subscriber change the account password. transactAcc checks the three fields, asks for
 * confirmation and, if a network is up, starts PasswordChangeTask. On a background thread the task
 * posts the old, new and repeated passwords as a form to the changepassword endpoint, saves the
 * new password in user_acc_pref when the server reports success, and returns the server's message.
 * onPostExecute then hides the progress dialog, shows that message and clears all three fields.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

public class ChangePassword extends Activity {
    final Context context = this;
    Button transactButton;
    EditText oldPasswordInput;
    EditText newPasswordInput;
    EditText confirmPasswordInput;
    /**
     * Created in the YES handler, and dismissed in onPostExecute or when no network is found.
     */
    ProgressDialog progressDialog;
    /**
     * Opened in onCreate; the task reads the subscriber id from it under PREF_USER_NAME.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);

        this.transactButton = (Button) findViewById(R.id.transactButton);
        this.newPasswordInput = (EditText) findViewById(R.id.newpassword);
        this.confirmPasswordInput = (EditText) findViewById(R.id.confpassword);
        this.oldPasswordInput = (EditText) findViewById(R.id.oldpassword);
        this.prefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
    }

    /**
     * Each check shows an Info alert with an OK button that does nothing, then returns, so only
     * the first failing check is reported; the fields are compared after trimming.
     */
    public void transactAcc(View view) {
        String oPassword = this.oldPasswordInput.getText().toString();
        if (oPassword.trim().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");
            builder.setMessage("Please enter old Password !").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        String nPassword = this.newPasswordInput.getText().toString();
        if (nPassword.trim().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");
            builder.setMessage("Please enter New Password !").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        String cPassword = this.confirmPasswordInput.getText().toString();
        if (cPassword.trim().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");
            builder.setMessage("Please enter confirm Password !").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        // Only confirm is length-checked, but the equality check that follows forces new to match
        // it. After trimming, 7 characters such as abcdefg fail and 8 such as abcdefgh pass.
        if (cPassword.trim().length() <= 7) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");
            builder.setMessage("New password Must Be Above 7 Letters !").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        if (!cPassword.trim().equals(nPassword.trim())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");
            builder.setMessage("New password & confirm Password Did't Match !").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);
        alertDialogBuilder.setTitle("Confirm");
        alertDialogBuilder.setMessage("Are you sure?");
        alertDialogBuilder.setPositiveButton("YES",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
                progressDialog = new ProgressDialog(ChangePassword.this, R.style.MyTheme);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Loading ...");
                progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                progressDialog.show();

                // Goes through the static MainActivity.instance rather than this activity, so that
                // instance must already be set; the network must be both connected and available.
                ConnectivityManager connec = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connec.getActiveNetworkInfo();

                if (networkInfo != null
                        && networkInfo.isConnected()
                        && networkInfo.isAvailable()) {
                    // The string passed here is ignored: doInBackground does not read params, and
                    // the task reads the fields again itself.
                    new PasswordChangeTask().execute(oldPasswordInput.getText().toString());
                } else {
                    // Without a network the progress dialog is closed at once and no request is
                    // sent.
                    progressDialog.dismiss();
                    Toast toast = Toast.makeText(ChangePassword.this, "Check your Internet Connection", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        alertDialogBuilder.setNegativeButton("NO",new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog,int id) {dialog.cancel();}});

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * A raw AsyncTask whose parameter and result types are Object; the result is the message to
     * show.
     */
    final class PasswordChangeTask extends AsyncTask {
        private PasswordChangeTask() {
        }

        /**
         * Any exception from the request, such as an IOException from the network, is printed and
         * yields the default title instead of propagating.
         */
        private String requestChange() {
            // A request that fails before an answer is a failed change.
            String title = "Transaction Failed!";
            try {
                title = sendChangeRequest();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return title;
        }

        private String sendChangeRequest() throws IOException {
            List<NameValuePair> nameValuePairs = new ArrayList<>(2);
            String newPassword = ChangePassword.this.newPasswordInput.getText().toString().trim();
            String rePassword = ChangePassword.this.confirmPasswordInput.getText().toString().trim();
            String oPassword = ChangePassword.this.oldPasswordInput.getText().toString().trim();

            HttpClient client = new DefaultHttpClient();
            String url = AppConfig.apiBaseUrl + "subscriber/changepassword";
            HttpPost post = new HttpPost(url);

            // A missing PREF_USER_NAME sends an empty subscriberId instead of failing.
            nameValuePairs.add(new BasicNameValuePair("subscriberId", ChangePassword.this.prefs.getString("PREF_USER_NAME", "")));
            nameValuePairs.add(new BasicNameValuePair("oldPassword", oPassword));
            nameValuePairs.add(new BasicNameValuePair("newPassword", newPassword));
            nameValuePairs.add(new BasicNameValuePair("rePassword", rePassword));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse httpResponse = client.execute(post);
            String response = EntityUtils.toString(httpResponse.getEntity());
            // The body is read into a string before the connection manager shuts down, so the
            // parsing below needs no open connection.
            client.getConnectionManager().shutdown();
            try {
                JSONObject responseJson = new JSONObject(response);

                // getString throws when a key is absent. A reply without status fails even when
                // code is 200, and a non-success status with no code fails too; both end in the
                // JSONException handler.
                if ((responseJson.getString("status").equals("success")) || (responseJson.getString("code").equals("200"))) {
                    SharedPreferences prefs = ChangePassword.this.getSharedPreferences("user_acc_pref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The trimmed new password is saved, and commit writes synchronously on this
                    // background thread.
                    editor.putString("PREF_USER_PASSWORD", ChangePassword.this.newPasswordInput.getText().toString().trim());
                    editor.commit();

                    return responseJson.getString("message");
                }

                // On a reported failure the server's message is still returned for display; a
                // reply that lacks message ends up with the failure title.
                return responseJson.getString("message");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only when parsing or a key lookup threw.
            return "Transaction Failed!";
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return requestChange();
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The cast holds because doInBackground returns the String from requestChange.
            String message = (String) o;
            // Runs on the UI thread, so the dialog and the toast can be touched directly.
            ChangePassword.this.progressDialog.dismiss();
            Context context = ChangePassword.this.getApplicationContext();
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.show();
            // The fields are cleared whatever the outcome, so after a failed attempt the passwords
            // must be typed again.
            ChangePassword.this.newPasswordInput.setText("");
            ChangePassword.this.confirmPasswordInput.setText("");
            ChangePassword.this.oldPasswordInput.setText("");
        }
    }
}
