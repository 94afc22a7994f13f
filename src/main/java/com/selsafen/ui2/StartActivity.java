/*
 * Verifies a one-time code for the stored phone number and, on success, fetches call settings from
 * a bound service before opening MainActivity. A code reaches submitOtp in one of two ways: the
 * user taps submit (otpsubmit), or smsReceiver pulls digits out of an incoming SMS that contains
 * "R-". submitOtp posts the phone number and code on a background thread. On code "200" it stores
 * the returned username, password and mobile number in "user_acc_pref" and calls fetchOpCode,
 * which hands the current opcode to remoteService. startReceiver handles the status broadcasts; on
 * 3000 it stores hosts and ptime settings and opens MainActivity, while progressDialog stays up
 * across the whole exchange.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.aldevan.app.sip.SipServiceInterface;
import com.aldevan.app.sip.SipServiceInterface.SipServiceStub;
import com.appslute.dialer.app.R;
import com.selsafen.calllog.CallLogHelper;
import com.selsafen.utils.AppConstants;
import com.prirara.zeo.service.SipService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/*
 * Startup activity that verifies the OTP sent by SMS
 */
public class StartActivity extends Activity {

    /**
     * Application context set in onCreate; startReceiver uses it for toasts so they do not depend
     * on the activity window.
     */
    public static Context appContext;

    private CheckBox showPasswordCheckBox = null;

    /**
     * Most recently created StartActivity, set in onCreate. startReceiver goes through it to
     * dismiss the dialog, finish the screen and start MainActivity.
     */
    public static StartActivity instance;
    public static String gcmAndUrlKey = "gcm_and_url";

    /**
     * Read from PREF_OPCODE (default "testacc") in onCreate and, when the "platinum" metadata is
     * "true", replaced with mobileCountryCode plus the "op" metadata. fetchOpCode saves it back
     * and sends it to the service.
     */
    public static String opcode = null;
    public static String userName = null;
    public static String userPassword = null;
    public static String userId = null;
    /**
     * Raw "ptime" JSON from a 3000 response. Being static and only overwritten when a response has
     * "ptime", a value from an earlier response is reused when a later one lacks it.
     */
    public static String pTimeData = null;

    Intent serviceIntent;

    /**
     * Copy of the autoLoginKey flag; together with a non-null opcode it makes onCreate skip
     * straight to MainActivity.
     */
    boolean loggedIn = false;

    SharedPreferences prefs = null;

    String sipHost = null;
    private CheckBox rememberCheckBox = null;

    /**
     * Value of the "op" metadata, set only when the "platinum" metadata reads "true"; null
     * otherwise.
     */
    String platformOpcode = null;
    ApplicationInfo appInfo;
    String brand = null;

    /**
     * Created in submitOtp. It is dismissed by whichever path ends the request: the failure
     * branches of submitOtp and fetchOpCode, startReceiver, onPause or onDestroy.
     */
    ProgressDialog progressDialog;
    String pendingValue = null;
    EditText otpInput;

    Handler handler;

    Runnable pendingRunnable;

    boolean active = false;
    int count = 0;
    int state = 1;



    CallLogHelper dbHelper;


    /**
     * Binder proxy for the service, assigned in onServiceConnected and cleared in
     * onServiceDisconnected.
     */
    SipServiceInterface remoteService;
    /**
     * True between a successful connection and a disconnect; onDestroy unbinds only while it is
     * set.
     */
    boolean serviceBound = false;


    String pendingAccount = null;
    String pendingPassword = null;
    String pendingMobile = null;
    String pendingOtp = null;

    String pendingHeader = null;
    String pendingFooter = null;
    String pendingBalance = null;

    /**
     * Registered in onCreate for SMS_RECEIVED_ACTION and unregistered in onDestroy; it fills the
     * code field and submits the code without user input.
     */
    private final BroadcastReceiver smsReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Get the SMS message.
                    Bundle bundle = intent.getExtras();

                    // Retrieve the SMS message received.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    // Only the first PDU is decoded, so for a message split into several parts
                    // only the first part's text is searched.
                    SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[0]);
                    // Only bodies containing "R-" are treated as code messages; any other SMS is
                    // ignored.
                    if (msg.getDisplayMessageBody().contains("R-")) {
                        StringBuffer otpBuffer = new StringBuffer();
                        // The unescaped dot matches any single character, so digits may carry one
                        // neighbouring character. For "code R-1234" the only match is "-1234": the
                        // second alternative takes "-" with zero leading digits, then "1234".
                        String otpPattern = "[0-9]+.[0-9]*|[0-9]*.[0-9]+|[0-9]+";
                        Pattern pattern = Pattern.compile(otpPattern);
                        Matcher matcher = pattern.matcher(msg.getDisplayMessageBody());
                        while (matcher.find()) {
                            // Every match is appended in order, so digits elsewhere in the body
                            // become part of the same string.
                            otpBuffer.append(matcher.group());
                        }
                        // Removes the "-" picked up by the dot, turning the "-1234" match into
                        // "1234".
                        String otp = otpBuffer.toString().trim().replace("-", "");

                        // Shows the extracted code, saves it under otpKey as otpsubmit does, then
                        // submits it.
                        otpInput.setText(otp);
                        SharedPreferences.Editor edit = getSharedPreferences("user_acc_pref", MODE_PRIVATE).edit();
                        edit.putString(AppConstants.otpKey, otp);
                        edit.commit();
                        submitOtp(otp);
                    }
                }
            };

    /**
     * Shows a non-cancelable dialog and runs the HTTP exchange on a new thread; every UI change is
     * posted back with runOnUiThread.
     */
    private void submitOtp(final String otp) {

        progressDialog = new ProgressDialog(StartActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(" Loading ...");
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                final SharedPreferences mpref = getSharedPreferences("user_acc_pref", MODE_PRIVATE);

                try {
                    String url = AppConfig.apiBaseUrl + "subscriber/otpverify?";

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(url);

                    // Phone number saved earlier under phoneNumberKey; an empty string is sent
                    // when none is stored.
                    String phone = mpref.getString(AppConstants.phoneNumberKey, "");

                    params.add(new BasicNameValuePair("mobileNo",phone ));
                    params.add(new BasicNameValuePair("otpValue", otp));


                    httppost.setEntity(new UrlEncodedFormEntity(params));
                    HttpResponse response = httpclient.execute(httppost);

                    String result = EntityUtils.toString(response.getEntity());
                    final JSONObject jsobj = new JSONObject(result);

                    // getString converts a numeric JSON value to text, so both 200 and "200" pass
                    // the check below.
                    String codeStatus = jsobj.getString("code");

                    final String message = jsobj.getString("message");
                    if (codeStatus.equals("200")) {

                        // On success the dialog is left showing, because fetchOpCode and later
                        // startReceiver continue the same exchange.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // "data" is read as a string and parsed again, which accepts
                                    // both a nested object and a JSON-encoded string.
                                    JSONObject account = new JSONObject(jsobj.getString("data"));
                                    SharedPreferences.Editor edit = getSharedPreferences("user_acc_pref", MODE_PRIVATE).edit();

                                    // These credentials are what Transaction later sends as
                                    // subscriberId, subscriberPwd and userId.
                                    edit.putString("PREF_USER_NAME", account.getString("username"));
                                    edit.putString("PREF_USER_PASSWORD", account.getString("password"));
                                    edit.putString(AppConstants.userDisplayNamePrefKey, account.getString("mobileNo"));
                                    edit.commit();
                                    Toast.makeText(StartActivity.this, message, Toast.LENGTH_SHORT).show();

                                    fetchOpCode();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progressDialog.dismiss();
                                    Toast.makeText(StartActivity.this, jsobj.getString("message"), Toast.LENGTH_LONG).show();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }


                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(StartActivity.this, "Service Unavailable", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Saves the current opcode, checks connectivity and, if online, asks the service to fetch with
     * it. No result is returned here; the dialog stays up until startReceiver or a failure branch
     * dismisses it.
     */
    private void fetchOpCode() {


        SharedPreferences.Editor edit = getSharedPreferences("user_acc_pref", MODE_PRIVATE).edit();
        edit.putString("PREF_OPCODE", opcode);
        edit.commit();
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Requires an active network that is both connected and available; otherwise the exchange
        // stops with a toast.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {

            try {
                remoteService.fetchOpcode(AppConfig.serverAddress, opcode);

            } catch (RemoteException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Service Unavailable", Toast.LENGTH_SHORT).show();
            }

        } else {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Registered in onCreate under statusPermission. It reads "sig_status" and "Signal_type" (both
     * -1 when absent) and reacts only to fetchEventType; other types and unlisted statuses are
     * ignored.
     */
    private final BroadcastReceiver startReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int codeId = intent.getIntExtra("sig_status", -1);
                            int typeId = intent.getIntExtra("Signal_type", -1);

                            if (typeId == AppConstants.fetchEventType) {
                                switch (codeId) {

                                    // Statuses 520, 3001 and 3002 only dismiss the dialog and show
                                    // their toast; the screen stays open for another try.
                                    case 520:
                                        instance.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (instance.progressDialog != null) {
                                                    instance.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            instance.progressDialog.dismiss();

                                                        }
                                                    });

                                                }

                                                Toast.makeText(appContext, "service Unavailable . !", Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        break;
                                    case 3001:
                                        instance.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (instance.progressDialog != null) {
                                                    instance.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            instance.progressDialog.dismiss();

                                                        }
                                                    });

                                                }
                                                Toast.makeText(appContext, "Invalid Opcode !", Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        break;
                                    case 3002:
                                        instance.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (instance.progressDialog != null) {
                                                    instance.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            instance.progressDialog.dismiss();

                                                        }
                                                    });

                                                }
                                                Toast.makeText(appContext, "Timeout !", Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        break;
                                    // 3000 carries the service's JSON reply under "udpresponse".
                                    case 3000:
                                        String resp = intent.getStringExtra("udpresponse");
                                        // A null reply skips all storage but still falls through
                                        // to open MainActivity.
                                        if (resp != null) {
                                            try {
                                                SharedPreferences.Editor edit = getSharedPreferences("user_acc_pref", MODE_PRIVATE).edit();

                                                JSONObject masterObject = new JSONObject(resp);
                                                // All five top-level fields are required; a missing
                                                // one throws into the catch below, which stops
                                                // before MainActivity is opened.
                                                String outBound = masterObject.getString("outBound").trim();
                                                String sipurl = masterObject.getString("sip").trim();
                                                String header = masterObject.getString("header").trim();
                                                String footer = masterObject.getString("footer").trim();
                                                String balanceUrl = masterObject.getString("balance").trim();

                                                if (masterObject.has("ptime")) {
                                                    pTimeData = masterObject.getString("ptime").trim();
                                                }


                                                // Falls back to "{}" when no ptime has been seen, so
                                                // without a "type" key every ptime setting below is
                                                // skipped.
                                                JSONObject pObject = new JSONObject(pTimeData == null ? "{}" : pTimeData);
                                                if (pObject.has("type")) {
                                                    // Type "R" modes "1" and "2" both replace
                                                    // pendingStringList with the comma-separated values
                                                    // (for example "20,30" gives "20" and "30"). Each
                                                    // mode sets its own random flag and clears the other
                                                    // two.
                                                    if (pObject.getString("type").equals("R")) {
                                                        if (pObject.getString("mode").equals("1")) {
                                                            AppConstants.pendingStringList.clear();
                                                            String[] splitValues = pObject.getString("values").split(",");
                                                            for (int i = 0; i < splitValues.length; i++) {
                                                                AppConstants.pendingStringList.add(splitValues[i]);
                                                            }
                                                            edit.putBoolean(AppConstants.rtpRandMod1Key, true);
                                                            edit.putBoolean(AppConstants.rtpRandMod2Key, false);
                                                            edit.putBoolean(AppConstants.rtpFixedKey, false);
                                                            edit.commit();
                                                            edit.apply();
                                                        }
                                                        if (pObject.getString("mode").equals("2")) {
                                                            AppConstants.pendingStringList.clear();
                                                            String[] splitValues = pObject.getString("values").split(",");
                                                            for (int i = 0; i < splitValues.length; i++) {
                                                                AppConstants.pendingStringList.add(splitValues[i]);
                                                            }
                                                            edit.putBoolean(AppConstants.rtpRandMod1Key, false);
                                                            edit.putBoolean(AppConstants.rtpRandMod2Key, true);
                                                            edit.putBoolean(AppConstants.rtpFixedKey, false);
                                                            edit.commit();
                                                        }
                                                    }

                                                    // Type "F" mode "1" sets only rtpFixedKey; unlike
                                                    // the "R" branches it does not commit here, and
                                                    // relies on the commit after the loop.
                                                    if (pObject.getString("type").equals("F")) {
                                                        if (pObject.getString("mode").equals("1")) {
                                                            AppConstants.pendingStringList.clear();
                                                            String[] splitValues = pObject.getString("values").split(",");
                                                            for (int i = 0; i < splitValues.length; i++) {
                                                                AppConstants.pendingStringList.add(splitValues[i]);
                                                            }
                                                            edit.putBoolean(AppConstants.rtpRandMod1Key, false);
                                                            edit.putBoolean(AppConstants.rtpRandMod2Key, false);
                                                            edit.putBoolean(AppConstants.rtpFixedKey, true);
                                                        }

                                                    }
                                                    // The payload is stored only when the key exists and
                                                    // is not JSON null.
                                                    if (pObject.has("payload")) {
                                                        if (!pObject.isNull("payload")) {
                                                            edit.putString(AppConstants.ptimePayloadKey, pObject.getString("payload"));
                                                        }
                                                    }
                                                    // "udp" sets isRtpUdpKey true, any other value sets
                                                    // it false, and a missing key leaves the stored
                                                    // value unchanged.
                                                    if (pObject.has("RTP")) {
                                                        String rtpflag = pObject.getString("RTP");
                                                        if (rtpflag.equals("udp")) {
                                                            edit.putBoolean(AppConstants.isRtpUdpKey, true);
                                                        } else {
                                                            edit.putBoolean(AppConstants.isRtpUdpKey, false);
                                                        }
                                                    }
                                                    // "1" is kept as "1"; any other non-null value is
                                                    // normalised to "0".
                                                    if (pObject.has("rtpmode")) {
                                                        if (!pObject.isNull("rtpmode")) {
                                                            String rtpModeFlag = pObject.getString("rtpmode");
                                                            if (rtpModeFlag.equals("1")) {
                                                                edit.putString(AppConstants.rtpModeKey, "1");

                                                            } else {
                                                                edit.putString(AppConstants.rtpModeKey, "0");
                                                            }
                                                        }
                                                    }

                                                    // Stores the list size under "array_size" and each
                                                    // entry as "Status_0", "Status_1" and so on. An
                                                    // empty list writes nothing, so earlier "Status_"
                                                    // entries and the old size remain.
                                                    for (int i = 0; i < AppConstants.pendingStringList.size(); i++) {
                                                        edit.putInt("array_size", AppConstants.pendingStringList.size());
                                                        edit.remove("Status_" + i);
                                                        edit.putString("Status_" + i, AppConstants.pendingStringList.get(i));
                                                    }

                                                }
                                                // Commits the ptime settings before the host values
                                                // are written and committed in a second batch.
                                                edit.commit();

                                                edit.putString("PREF_OUTBOUND_HOST", outBound);
                                                edit.putString("PREF_BALANCE_URL", balanceUrl);
                                                edit.putString("PREF_SIP_HOST", sipurl);
                                                edit.putString("PREF_HEADER_DATA", header);
                                                edit.putString("PREF_FOOTER_DATA", footer);
                                                // Once set, later launches of this screen go
                                                // straight to MainActivity from onCreate.
                                                edit.putBoolean(AppConstants.autoLoginKey, true);
                                                edit.commit();
                                            } catch (Exception e) {
                                                // Nothing was stored: the dialer is not opened.
                                                progressDialog.dismiss();
                                                Toast.makeText(appContext, "Service Unavailable", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        }
                                        // After a successful store or a null reply, the dialog is
                                        // closed and MainActivity replaces this screen.
                                        if (progressDialog.isShowing()) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                        instance.finish();
                                        instance.startActivity(new Intent(instance, MainActivity.class));

                                        break;

                                }
                            }
                        }
                    });


                }

            };


    /**
     * Back goes to SignInActivity rather than to whatever screen came before.
     */
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(StartActivity.this, SignInActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startactivity);
        // Lifts all StrictMode thread checks for the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        serviceIntent = new Intent(StartActivity.this, SipService.class);
        // Binding completes asynchronously in sipConnection, so remoteService is usable only after
        // onServiceConnected has run.
        bindService(serviceIntent, sipConnection, BIND_AUTO_CREATE);
        // Only senders holding the app's own signature permission reach it.
        registerReceiver(startReceiver, new IntentFilter("com.appslute.dialer.startreceiver"), AppConstants.statusPermission, null);


        prefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
        // The SMS receiver is registered without a permission filter and stays active until
        // onDestroy.
        registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));

        appContext = getApplicationContext();

        instance = this;
        final SharedPreferences mPref = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
        // Host and opcode come from the values stored by earlier runs, with fixed defaults when
        // nothing is saved.
        sipHost = mPref.getString("PREF_SIP_HOST", "127.0.0.1");
        opcode = mPref.getString("PREF_OPCODE", "testacc");

        showPasswordCheckBox = (CheckBox) findViewById(R.id.showpassword);

        otpInput=(EditText) findViewById(R.id.otpNo);


        loggedIn = mPref.getBoolean(AppConstants.autoLoginKey, false);
        // userName and userId both read PREF_USER_NAME.
        userName = mPref.getString("PREF_USER_NAME", "127.0.0.1");
        userPassword = mPref.getString("PREF_USER_PASSWORD", "127.0.0.1");
        userId = mPref.getString("PREF_USER_NAME", "127.0.0.1");
        dbHelper = new CallLogHelper(StartActivity.this);
        dbHelper.openWritable();
        try {
            appInfo = getApplicationContext().getPackageManager()
                    .getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

            // The "platinum" and "brand" metadata entries are expected to exist; only
            // NameNotFoundException is caught here.
            Object isPlatinumString = appInfo.metaData.get("platinum");
            String shouldShowLogin = isPlatinumString.toString().trim();
            brand = appInfo.metaData.getString("brand").toString();

            if (shouldShowLogin.equals("true")) {
                platformOpcode = appInfo.metaData.get("op").toString();
            }
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        // Because opcode falls back to "testacc", this redirect in practice depends on the
        // auto-login flag saved by startReceiver.
        if (loggedIn) {
            if (opcode != null) {
                finish();
                startActivity(new Intent(StartActivity.this, MainActivity.class));
            }
        }


        // Runs after the auto-login check, so the metadata opcode (mobileCountryCode followed by
        // "op") applies only when this screen stays open.
        if (platformOpcode != null) {
            opcode = AppConfig.mobileCountryCode + platformOpcode;
        }




    }
    /**
     * Rejects an empty trimmed entry with a toast; otherwise saves the code under otpKey and
     * submits it, as the SMS path does.
     */
    public void otpsubmit(View view){
        if (!otpInput.getText().toString().trim().equals("")){
            SharedPreferences.Editor edit = getSharedPreferences("user_acc_pref", MODE_PRIVATE).edit();
            edit.putString(AppConstants.otpKey, otpInput.getText().toString().trim());
            edit.commit();
            submitOtp(otpInput.getText().toString().trim());
        }else {
            Toast.makeText(getApplicationContext(),"Please Enter OTP !",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns to SignInActivity, where a new code can be requested.
     */
    public void resend(View view){
        finish();
        startActivity(new Intent(StartActivity.this, SignInActivity.class));
    }

    /**
     * Both unregisters and the unbind share one try, so an exception from an earlier call silently
     * skips the later ones.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(smsReceiver);
            unregisterReceiver(startReceiver);
            if (serviceBound) {
                unbindService(sipConnection);
                serviceBound = false;
            }
        } catch (Exception e) {

        }
        // Closes the database opened for writing in onCreate.
        dbHelper.database.close();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Cancels pendingRunnable when a handler exists and hides the dialog. A request already in
     * flight keeps running and can still show toasts or open MainActivity.
     */
    @Override
    protected void onPause() {
        if (handler != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * On connection it wraps the binder and calls init and then checkActiveCall. serviceBound
     * becomes true even when either call throws.
     */
    ServiceConnection sipConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {

            remoteService = SipServiceStub.asInterface(binder);

            try {
                remoteService.init();
                remoteService.checkActiveCall();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
            serviceBound = true;
        }

        // After a disconnect, fetchOpCode has no service to call until the binding reconnects.
        public void onServiceDisconnected(ComponentName className) {
            remoteService = null;
            serviceBound = false;
        }
    };
}
