/*
 * Lets the user redeem a recharge pin. The rechargepin method checks that the field is not empty,
 * shows a progress dialog and starts RechargeTask; the task posts the stored credentials and the
 * pin to the recharge endpoint on a background thread and returns the server's message or a
 * failure text, and onPostExecute dismisses the dialog and shows that text as a toast.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.appslute.dialer.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class rechargepin extends Activity 
{
	final Context context = this;
	EditText rpin;
	ProgressDialog pd;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rechargepin);

		rpin = (EditText) findViewById(R.id.rechargepin);
		prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
	}

	public void rechargepin(View v) 
	{
		// Only a completely empty field is refused; a pin of only spaces passes and is sent empty,
		// because spaces are stripped before sending.
		if (rpin.getText().toString().equals("")) 
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(rechargepin.this);
			alertDialogBuilder.setTitle("Info");
			alertDialogBuilder.setMessage("Please enter pin Number !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {}});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} 
		else 
		{
	        pd = new ProgressDialog(rechargepin.this, R.style.MyTheme);
	        pd.setCancelable(false);
	        pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
	        pd.show();

			RechargeTask mRechargeTask = new RechargeTask();
			// The task does not read this argument; it takes the field's text again while building
			// the request.
			mRechargeTask.execute(rpin.getText().toString());
		}
	}
	
    private final class RechargeTask extends AsyncTask 
    {
    	/**
    	 * Unchecked exceptions from the request end here and yield an empty string, so the toast
    	 * then shows no text.
    	 */
    	private String safeRequest() 
    	{
	    	String reasonString = "";
	    	
	        try 
	        {
	        	reasonString = sendRechargeRequest();
	        } 
	        catch (Exception e) 
	        {
		        e.printStackTrace();
	        }
	        
	        return reasonString;
    	}

		
    	private String sendRechargeRequest() 
    	{
			JSONObject jsonObject = null;
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// Spaces are removed, so 12 34 56 is sent as 123456.
			String pnum = rechargepin.this.rpin.getText().toString().replace(" ", "");
			String data = "";
			try 
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(AppConfig.apiBaseUrl+"subscriber/rechargepin");
				nameValuePairs.add(new BasicNameValuePair("subscriberId",prefs.getString("PREF_USER_NAME", "")));
				nameValuePairs.add(new BasicNameValuePair("subscriberPwd",prefs.getString("PREF_USER_PASSWORD", "")));
				nameValuePairs.add(new BasicNameValuePair("pin",pnum));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				data = EntityUtils.toString(httpEntity);

				try 
				{
					jsonObject = new JSONObject(data);
					
					// Both branches return the server message, so success and refusal look alike
					// to the user; a reply lacking code or message throws JSONException and falls
					// through to the failure text.
					if (jsonObject.getInt("code") == 200)
					{
						return jsonObject.getString("message");
					} 
					else if (jsonObject.getInt("code") != 200)
					{
						return jsonObject.getString("message");
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
			}
			catch (ClientProtocolException e1)
			{
			}
			catch (IOException e1)
			{
			}
			
			// Reached after JSON errors and after network or protocol errors, whose catches are
			// empty.
			return "Recharge Failed!";
		}

		@Override
		protected Object doInBackground(Object... params) 
		{
			return safeRequest();
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			String reasonString = (String) result;
			
			// Runs on the UI thread and always receives a string, so the dialog shown in
			// rechargepin is dismissed after every attempt.
			pd.dismiss();
			
	    	Toast.makeText(rechargepin.this.getApplicationContext(), reasonString, Toast.LENGTH_LONG).show();
		}
    }
}
