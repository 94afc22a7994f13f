/*
 * Runs a SIP dialer screen. Keypad taps build a number in an EditText. onCallClick looks up a
 * contact name, updates a local call log, swaps to the in-call layout and asks the bound SIP
 * service to place the call. onCreate binds the service and registers statusReceiver once, and the
 * connection callback registers the account using the "user_acc_pref" preferences. Broadcasts from
 * the service drive the status text, the call timer and call end, and they deliver opcode fetch
 * results, which are written back to preferences before the app registers again. onCallEnd
 * rebuilds the dialer by calling onCreate directly, so every state field has to survive that
 * second pass.
 */
package com.selsafen.ui2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.appslute.dialer.app.R;
import com.aldevan.app.sip.SipServiceInterface;
import com.selsafen.calllog.CallLogHelper;
import com.selsafen.utils.AppConstants;
import com.selsafen.utils.HttpHelper;
import com.selsafen.utils.ProximityService;
import com.selsafen.utils.ProximityServiceStopper;
import com.prirara.zeo.media.AudioControl;
import com.prirara.zeo.service.SipService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * One Activity holds both the dialer layout (activity_main) and the in-call layout
 * (activity_aftercall) and swaps them with setContentView. View fields such as statusView and
 * callTimer are looked up again after each swap, because the old references point at views that
 * are no longer shown.
 */
public class MainActivity extends Activity {
	/**
	 * Set in onCreate to the application context. The static hangUpActiveCall and onCallEnd use it
	 * to stop the proximity service without needing an Activity reference.
	 */
	public static Context appContext;
	/**
	 * Set in onCreate to the most recently created instance. requestOpcode and statusReceiver
	 * reach progressDialog through it, so the dialog shown and the dialog dismissed are always the
	 * one on this latest instance.
	 */
	public static MainActivity instance;
	public static boolean loggingEnabled = false;
	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;
	/**
	 * onResume treats "2" as a connected call and then always resets the value to "1", so a single
	 * "2" triggers the connected UI exactly once.
	 */
	public static String callState = "1";
	public static String OPCODE_KEY = "opcode";
	/**
	 * Static, so it keeps the last "ptime" string seen in a fetch response. A later response
	 * without a "ptime" key reuses the previous value instead of clearing it.
	 */
	public static String ptimeJson = null;
	TextView balanceView;
	int savedVolumeStream;
	TableLayout dtmfLayout;
	String initialNumber;
	String opcode;
	ProgressDialog progressDialog;
	/**
	 * Cursor positions shared by appendDigit and the delete listener. Each of them reads fresh
	 * values from numberField before using these, so nothing stale carries over between presses.
	 */
	int selectionStart, selectionEnd;
	String textSnapshot;
	EditText numberField;
	Chronometer callTimer;
	CallLogHelper callLogDb;
	TableRow beforeDialRow, afterDialRow;
	TextView statusView, footerView;
	/**
	 * Created only when null in onCreate, so repeated onCreate calls from onCallEnd reuse one
	 * generator. It is released in onDestroy.
	 */
	ToneGenerator toneGenerator = null;
	MainActivity activity = null;
	/**
	 * Request codes passed to startActivityForResult. onActivityResult matches on REQ_CONTACT,
	 * REQ_SCAN and REQ_HISTORY to decide where the returned number comes from.
	 */
	int REQ_CONTACT = 1;
	int REQ_SCAN = 5;
	int REQ_HISTORY = 4;
	int REQ_OTHER = 2;
	int REQ_PIN = 3;
	boolean optimizationEnabled = false;
	boolean bluetoothOn = false;
	boolean isRegistered = false;
	boolean isReady = false;
	SharedPreferences prefs = null;
	Dialog dialog = null;
	ImageView callerImage = null;
	boolean isLoading = false;
	ProgressDialog loadingDialog = null;
	AudioManager audioManager = null;
	Intent pendingIntent = null;
	boolean menuReady = false;
	String headerText = null;
	String balanceUrl = null;
	final CharSequence[] optimizationLabels = { "No Optimzation",
			"Optimization 1", "Optimization 2" };
	/**
	 * True from the moment onCallClick places a call until onCallEnd. appendDigit uses it to
	 * choose between editing the number and sending DTMF, and onOptionsItemSelected ignores menu
	 * picks while it is set.
	 */
	boolean inCall = false;
	boolean isDtmfSent = false;
	boolean isCallActive = false;
	boolean isOutgoing = false;
	int callCount = 0;
	int retryCount = 1;
	String headerData = null;
	String footerData = null;
	String outboundHost = null;
	String pendingBalance = null;
	String userName = null;
	String password = null;
	String balanceInfo = null;
	String sipServer = null;
	/**
	 * Null until the first onCreate. It then doubles as the marker that the service is bound and
	 * statusReceiver is registered, which stops onCallEnd's repeat onCreate from doing either
	 * twice.
	 */
	Intent sipServiceIntent = null;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onDestroy. onDestroy unbinds only
	 * when this is true.
	 */
	boolean serviceBound = false;
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Converts the binder into the service interface and stores it in the static
			// AppConfig.sipService, which every call, mute, DTMF and fetch request in this class
			// goes through.
			AppConfig.sipService = SipServiceInterface.SipServiceStub
					.asInterface(service);
			try {
				// init and checkActiveCall run before register. registerSip repeats the same
				// three-step sequence after a fetch delivers new hosts.
				AppConfig.sipService.init();
				AppConfig.sipService.checkActiveCall();
				// Reads the account settings, with fallback defaults used when a key was never
				// stored.
				SharedPreferences prefs = getSharedPreferences("user_acc_pref",
						MODE_PRIVATE);
				String userName = prefs.getString("PREF_USER_NAME", "testacc");
				String password = prefs.getString("PREF_USER_PASSWORD",
						"password@1");
				String opcode = prefs.getString("PREF_OPCODE", "201786");
				String outboundHost = prefs.getString("PREF_OUTBOUND_HOST",
						"203.0.113.11");
				String sipServer = prefs.getString("PREF_SIP_HOST", "203.0.113.11");
				// Records the opcode being registered so that requestOpcode later sends the same
				// one to fetchOpcode.
				AppConstants.registeredOpcode = opcode;
				AppConfig.sipService.register(userName, password, opcode,
						outboundHost, sipServer);

			} catch (RemoteException e) {
				// A RemoteException skips registration, but serviceBound still becomes true below
				// because the binding itself exists.
				e.printStackTrace();
			}
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppConfig.sipService = null;
			serviceBound = false;
		}
	};

	/**
	 * Outside a call, inserts the digit at the cursor and plays its tone. During a call, appends
	 * it to the DTMF display and sends it to the service instead.
	 */
	private void appendDigit(String digit) {
		if (!inCall) {
			String dialedNumber = numberField.getText().toString();
			selectionStart = numberField.getSelectionStart();
			// "#" and "*" map to their own tone constants and "+" plays no tone. A digit "0" to
			// "9" is parsed to 0 to 9, which are the values of ToneGenerator.TONE_DTMF_0 to
			// TONE_DTMF_9.
			if (digit.equals("#")) {
				toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
			} else if (digit.equals("*")) {
				toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
			} else if (!digit.equals("+")) {
				toneGenerator.startTone(Integer.parseInt(digit), 100);
			}
			// Splits the text at the cursor and puts the digit between the halves. For example,
			// text "123" with the cursor at 1 and digit "9" gives "1" + "9" + "23" = "1923", and
			// the cursor moves to 2.
			dialedNumber = dialedNumber.substring(0, selectionStart) + digit
					+ dialedNumber.substring(selectionStart, dialedNumber
							.getBytes().length);
			selectionStart++;
			numberField.setText(dialedNumber);
			numberField.setSelection(selectionStart);
		} else {
			try {
				// DTMF is sent only when the service reports an active call. Any exception,
				// including a NullPointerException when no service is stored, is swallowed, so the
				// press then does nothing.
				if (AppConfig.sipService.isActiveCall()) {
					TextView textView = (TextView) findViewById(R.id.dailedNumber_dtmf);
					textView.setText(textView.getText() + digit);
					AppConfig.sipService.senddtmf(digit);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Ignores null and the literal string "null", so in those cases the previous status stays on
	 * screen.
	 */
	private void setStatusText(String statusText) {
		if (statusText != null && !statusText.equals("null")) {
			statusView.setText(statusText);
		}
	}

	/**
	 * Looks the number up through the PhoneLookup filter URI and decodes the photo_uri of the
	 * first match. It returns R.drawable.unknown when nothing matches, the URI is empty or
	 * decoding throws.
	 */
	private Bitmap loadCallerPhoto(String number) {
		ContentResolver contentResolver = getContentResolver();
		Cursor cursor = contentResolver.query(
				Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(number)), new String[] { "photo_uri" },
				null, null, null);
		if (cursor.moveToFirst()) {
			String photoUri = cursor.getString(cursor
					.getColumnIndex("photo_uri"));
			// The cursor is closed before decoding because only the URI string is needed from it.
			// The fallback path below closes it as well.
			cursor.close();
			try {
				if (photoUri != null && !photoUri.equals("")) {
					return MediaStore.Images.Media.getBitmap(contentResolver,
							Uri.parse(photoUri));
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			}
		}
		cursor.close();
		return BitmapFactory.decodeResource(getResources(),
				R.drawable.unknown);
	}

	/**
	 * Static so that statusReceiver and onCallEnd can end a call without an instance. Audio state
	 * is restored and the proximity service stopped before hangUp, and all of it happens only when
	 * the service reports an active call.
	 */
	public static void hangUpActiveCall() {
		try {
			if (AppConfig.sipService.isActiveCall()) {
				AudioControl.restoreAudioState();
				ProximityServiceStopper
						.stopProximityService(appContext.getApplicationContext());
				AppConfig.sipService.hangUp();
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * Yes finishes the Activity and then kills the whole process, which also drops the service
	 * binding. No just dismisses the dialog.
	 */
	private void confirmSignout() {
		new AlertDialog.Builder(this).setTitle("Signout").setMessage("Do you want to Signout ?")
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).create().show();
	}

	private void clearDialedNumber() {
		numberField.setText("");
	}

	/**
	 * Rebuilds AppConstants.pendingStringList from Status_0 up to Status_(array_size-1), reads the
	 * RTP flags, mode, display name and payload, and pushes everything to the service in a single
	 * loadptime call.
	 */
	public final void loadPtimeSettings() {
		prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
		AppConstants.pendingStringList.clear();
		// Produces a count of 0 when the key was never written, which leaves the list empty.
		int size = prefs.getInt("array_size", 0);
		for (int i = 0; i < size; i++) {
			AppConstants.pendingStringList.add(prefs.getString("Status_" + i,
					null));
		}
		boolean rtpMode1 = prefs.getBoolean(AppConstants.rtpRandMod1Key,
				false);
		boolean rtpMode2 = prefs.getBoolean(AppConstants.rtpRandMod2Key,
				false);
		boolean rtpFixed = prefs.getBoolean(AppConstants.rtpFixedKey, false);
		boolean isUdp = prefs.getBoolean(AppConstants.isRtpUdpKey, false);
		String rtpMode = prefs
				.getString(AppConstants.rtpModeKey, "1");
		String displayName = prefs.getString(
				AppConstants.userDisplayNamePrefKey, "");
		String payload = prefs.getString(AppConstants.ptimePayloadKey, "18");
		// Accepts an optional sign, digits and an optional decimal part. "18", "-2.5" and ".5"
		// match; "abc" and "" do not, and the payload then falls back to "18".
		Pattern pattern = Pattern.compile("[-+]?\\d*\\.?\\d+");
		Matcher matcher = pattern.matcher(payload);
		boolean matchFound = matcher.matches();
		try {
			String ptimes;
			if (!matchFound) {
				payload = "18";
			}
			// Joins the stored values with commas. For example, Status_0="20" and Status_1="30"
			// give "20,30", while an empty list sends "11,9".
			if (!AppConstants.pendingStringList.isEmpty()) {
				ptimes = TextUtils.join(",", AppConstants.pendingStringList);
			} else {
				ptimes = "11,9";
			}
			// Any exception here, including one from an unbound service, is swallowed, so callers
			// get no signal that the settings were not applied.
			AppConfig.sipService.loadptime(rtpMode1, rtpMode2, rtpFixed,
					isUdp, ptimes, displayName, rtpMode, payload);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs the network fetch on a new thread and posts the view update back with runOnUiThread. It
	 * also overwrites the balanceUrl field from that background thread.
	 */
	public final void refreshBalance() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = getSharedPreferences("user_acc_pref",
						MODE_PRIVATE);
				String userName = prefs.getString("PREF_USER_NAME", "testacc");
				String password = prefs.getString("PREF_USER_PASSWORD", "password@1");
				String opcode = prefs.getString("PREF_OPCODE", "201786");
				balanceUrl = prefs.getString("PREF_BALANCE_URL", "203.0.113.11");
				// Builds a JSON-like object text. For example, opcode 12, user "u" and password
				// "p" give {code:12,pin:'u',password:'p'}. This text is then Base64-encoded and
				// URL-encoded as the key value.
				String balanceInfo = "{code:" + opcode + ",pin:'" + userName
						+ "',password:'" + password + "'}";
				try {
					// "key=" is appended directly to the stored URL, so that URL must already end
					// with "?" or "&" for the query to be well formed.
					String balanceRequestUrl = balanceUrl
							+ "key="
							+ URLEncoder.encode(
									Base64.encodeToString(balanceInfo.getBytes(),
											Base64.DEFAULT), "UTF-8");
					final String response = HttpHelper
							.fetch(balanceRequestUrl, null);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								String decodedBalance = new String(
										Base64.decode(response, Base64.DEFAULT));
								// The response is Base64-decoded. A decoded value of up to 10
								// characters, such as "12.50", is shown as "$12.50" and copied to
								// AppConstants.balanceText. Longer replies are ignored and the
								// view keeps its old value.
								if (decodedBalance.length() <= 10) {
									balanceView.setText("$"
											+ decodedBalance);
									AppConstants.balanceText = "$"
											+ decodedBalance;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Shows a progress dialog on instance, then asks the service to fetch configuration for the
	 * registered opcode. The reply arrives later as a fetchEventType broadcast, and statusReceiver
	 * dismisses the dialog for codes 3000, 3001, 3002 and 520.
	 */
	public final void requestOpcode() {
		instance.progressDialog = new ProgressDialog(this);
		instance.progressDialog.setMessage("Please wait loading...");
		instance.progressDialog.show();
		try {
			AppConfig.sipService.fetchOpcode(AppConfig.serverAddress,
					AppConstants.registeredOpcode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted to the UI thread so that statusReceiver and background threads can call it safely.
	 */
	public final void resetCallTimer() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					callTimer.setText("0:00");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public final void startCallTimer() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Resetting the base to the current elapsed time makes the chronometer count
					// from 0:00 at the moment the call connects.
					callTimer.setBase(SystemClock.elapsedRealtime());
					callTimer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Ignores taps once the number reaches 40 characters. Otherwise it flashes the button with a
	 * 100 ms fade out and back (one reversed repeat) and maps the view id to a digit, returning
	 * without effect for any other id.
	 */
	public void numberOnClick(View view) {
		if (numberField.getText().toString().length() < 40) {
			Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(100);
			alphaAnimation.setInterpolator(new LinearInterpolator());
			alphaAnimation.setBackgroundColor(android.R.color.white);
			alphaAnimation.setRepeatCount(1);
			alphaAnimation.setRepeatMode(Animation.REVERSE);
			view.startAnimation(alphaAnimation);
			switch (view.getId()) {
			case R.id.num_zero:
				appendDigit("0");
				break;
			case R.id.num_one:
				appendDigit("1");
				break;
			case R.id.num_two:
				appendDigit("2");
				break;
			case R.id.num_three:
				appendDigit("3");
				break;
			case R.id.num_four:
				appendDigit("4");
				break;
			case R.id.num_five:
				appendDigit("5");
				break;
			case R.id.num_six:
				appendDigit("6");
				break;
			case R.id.num_seven:
				appendDigit("7");
				break;
			case R.id.num_eight:
				appendDigit("8");
				break;
			case R.id.num_nine:
				appendDigit("9");
				break;
			case R.id.num_hash:
				appendDigit("#");
				break;
			case R.id.num_star:
				appendDigit("*");
				break;
			default:
				return;
			}
		}
	}

	/**
	 * History and scan results both carry the number in the "result" extra. A contact pick reads
	 * the contact's _ID, queries phone rows with it and writes each number found into the field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_HISTORY && resultCode == RESULT_OK) {
			String dialedNumber = data.getStringExtra("result");
			numberField.setText(dialedNumber);
		}
		if (requestCode == REQ_SCAN && resultCode == RESULT_OK) {
			String dialedNumber = data.getStringExtra("result");
			numberField.setText(dialedNumber);
		}
		if ((requestCode == REQ_CONTACT) && (data != null)) {
			if (resultCode == RESULT_OK) {
				// The field is cleared before the lookup, so a contact without a phone number
				// leaves it empty.
				clearDialedNumber();
				Uri contactData = data.getData();
				Cursor cursor = getContentResolver().query(contactData, null,
						null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					String id = cursor.getString(cursor
							.getColumnIndex(ContactsContract.Contacts._ID));
					Cursor phones;
					if (cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
							.equalsIgnoreCase("1")) {
						phones = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone._ID
										+ " = ?", new String[] { id }, null);
						// Each row overwrites the field, so the last row wins. Non-alphanumeric
						// characters are stripped, for example "+1 (555) 010-9999" becomes
						// "15550109999".
						while (phones.moveToNext()) {
							String cnumber = phones
									.getString(
											phones
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
									.replaceAll("[^a-zA-Z0-9]+", "");
							numberField.setText(cnumber);
						}
						phones.close();
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Back does nothing during an active call, and it also does nothing if the service call
	 * throws. In every other case it asks whether to sign out.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (!AppConfig.sipService.isActiveCall()) {
				confirmSignout();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Toggles SCO only when an A2DP or SCO route is already on. bluetoothOn tracks the toggle so
	 * onCallEnd can turn SCO off if it is still on.
	 */
	public void onBluetooth(View view) {
		ImageButton bluetoothButton = (ImageButton) findViewById(R.id.call_bluetooth);
		if (audioManager.isBluetoothA2dpOn()
				|| audioManager.isBluetoothScoOn()) {
			try {
				if (!bluetoothOn) {
					audioManager.setBluetoothScoOn(true);
					audioManager.startBluetoothSco();
					bluetoothOn = true;
					bluetoothButton
							.setImageResource(R.drawable.ic_bluetooth_on);
					bluetoothButton.setColorFilter(Color.WHITE);
				} else {
					audioManager.setBluetoothScoOn(false);
					audioManager.stopBluetoothSco();
					bluetoothOn = false;
					bluetoothButton.setImageResource(R.drawable.ic_bluetooth);
				}
			} catch (Exception e) {
			}
		} else {
			Toast.makeText(instance, "Bluetooth Headset Not Connected",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Acts only when the status text is non-empty. An empty number field only fills in the last
	 * dialed number. A filled field resolves a name, updates the call log, switches to the in-call
	 * layout and places the call.
	 */
	public void onCallClick(View view) {
		if (!statusView.getText().toString().equals("")) {
			String content;
			int numberId;
			// Resets the speaker and mute flags for each attempt. The audio route itself is not
			// changed here.
			speakerOn = false;
			muteOn = false;
			String number = numberField.getText().toString();
			if ("".equals(number)) {
				// Empty field: redial the most recent entry of the call log
				this.callLogDb.query = "select * from contacts_log ORDER BY _id DESC LIMIT 1";
				this.callLogDb.openWritable();
				Cursor lastCall = this.callLogDb
						.rawQuery(this.callLogDb.query);
				if (lastCall != null) {
					if (lastCall.moveToFirst()) {
						try {
							String lastNumber = lastCall.getString(lastCall
									.getColumnIndex("contact_id"));
							numberField.setText(lastNumber);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					lastCall.close();
				}
				this.callLogDb.database.close();
			} else if (!"".equals(number)) {
				this.inCall = true;
				content = null;
				if (number.equals("false") && number.length() <= 0) {
					content = null;
				} else {
					// Drops "+" before the lookup and the call, so "+4412" becomes "4412".
					if (number.contains("+")) {
						number = number.replace("+", "");
					}
					Cursor cursor = getApplicationContext()
							.getContentResolver()
							.query(Uri
									.withAppendedPath(
											ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
											Uri.encode(number)),
									new String[] { "display_name" }, null,
									null, null);
					// The display name of the first match, or "Unknown" when the lookup returns a
					// cursor with no rows.
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							content = cursor.getString(cursor
									.getColumnIndex("display_name"));
						}
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
						if (content == null) {
							content = "Unknown";
						}
					} else {
						content = null;
					}
					// Whitespace is removed after the contact lookup, so the lookup uses the
					// spaced form while the log and the call use the compact one.
					number = number.replaceAll("\\s", "");
					try {
						// Count how often this number was dialed and store the updated log row
						numberId = this.callLogDb.getNoOfTimes(number, "1", this.sipServer);
						// A value of -1 is treated as no existing row. Otherwise the old row is
						// deleted and reinserted with the count plus one, so a count of 3 is
						// stored as "4".
						if (numberId == -1) {
							this.callLogDb.insertCallLog(number, "1", "1",
									content, this.sipServer, "00.00");
						} else {
							this.callLogDb.openWritable();
							// sqlEscapeString quotes the number so it can be placed safely inside
							// the where clause.
							this.callLogDb.deleteRows("contacts_log",
									"contact_id=" + DatabaseUtils.sqlEscapeString(number));
							this.callLogDb.database.close();
							this.callLogDb.insertCallLog(number, "1",
									String.valueOf(numberId + 1), content,
									this.sipServer, "00.00");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// "Unknown" is shown as the app name instead.
				content = content.equals("Unknown") ? getResources().getString(
						R.string.app_name) : content;
				// After this swap the old view references belong to the dialer layout, so
				// statusView, dtmfLayout and callTimer are looked up again in the in-call layout.
				setContentView(R.layout.activity_aftercall);
				((ImageView) findViewById(R.id.caller_imageview))
						.setImageBitmap(loadCallerPhoto(number));
				statusView = (TextView) findViewById(R.id.statusMsg);

				dtmfLayout = (TableLayout) findViewById(R.id.dtmf_Num_layout);
				TextView phoneView = (TextView) findViewById(R.id.phno);
				// Formats the number to sit below the name, centred, at 60% size and in white.
				Spannable notifiedMsg = new SpannableString(number);
				notifiedMsg.setSpan(new AlignmentSpan.Standard(
						Layout.Alignment.ALIGN_CENTER), 0,
						notifiedMsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				notifiedMsg.setSpan(new RelativeSizeSpan(0.6f), 0,
						notifiedMsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				notifiedMsg.setSpan(
						new ForegroundColorSpan(Color.WHITE), 0,
						notifiedMsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				phoneView.setText(TextUtils.concat(content, "\n", notifiedMsg));
				startService(new Intent(this, ProximityService.class));
				try {
					// The ptime settings are pushed before makeCall so the call uses the current
					// stored values.
					loadPtimeSettings();
					AppConfig.sipService.makeCall(number);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Rebinds to the in-call chronometer, which startCallTimer later starts when
				// statusReceiver sees the connected status.
				this.callTimer = (Chronometer) this
						.findViewById(R.id.callTimer);
			}
		}
	}

	public void onCallConf(View view) {
	}

	/**
	 * Clears inCall, stops the proximity service, restores the volume stream saved in onCreate and
	 * hangs up. It then rebuilds the dialer by calling onCreate directly; the sipServiceIntent
	 * guard there prevents a second bind and receiver registration.
	 */
	public void onCallEnd(View view) {
		inCall = false;
		ProximityServiceStopper.stopProximityService(appContext);
		setVolumeControlStream(savedVolumeStream);
		// This thread only posts the hang-up to the UI thread and starts another refreshBalance
		// thread. Together with the direct call below, the balance is fetched twice.
		new Thread(new Runnable() {
			public void run() {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								MainActivity.hangUpActiveCall();
								MainActivity.this.resetCallTimer();
								// The Handler is created inside the UI-thread runnable, so it is
								// tied to the main looper. "Registered" appears one second after
								// the hang-up.
								new Handler()
										.postDelayed(
												new Runnable() {
													@Override
													public void run() {
														MainActivity.this
																.setStatusText("Registered");
													}
												}, 1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					refreshBalance();
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}).start();
		setContentView(R.layout.activity_main);
		refreshBalance();
		if (bluetoothOn) {
			bluetoothOn = false;
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
		// Called directly rather than by the framework. It re-reads preferences and rebinds every
		// view field to the fresh activity_main layout.
		onCreate(new Bundle());
	}

	public void onCallHistoryClick(View view) {
		startActivityForResult(new Intent(this, ListCallLogs.class), REQ_HISTORY);
	}

	public void onCallHold(View view) {
	}

	boolean speakerOn = false;

	/**
	 * Shows the volume UI for STREAM_MUSIC without changing the level, then toggles the
	 * speakerphone. The second check is reached only when speakerOn was already true.
	 */
	public void onCallLoud(View view) {
		ImageButton loudSpeakerButton = (ImageButton) findViewById(R.id.call_loud);
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
		if (!speakerOn) {
			speakerOn = true;
			audioManager.setSpeakerphoneOn(true);
			loudSpeakerButton.setImageResource(R.drawable.speakerloud);
			return;
		}
		if (speakerOn) {
			speakerOn = false;
			audioManager.setSpeakerphoneOn(false);
			loudSpeakerButton.setImageResource(R.drawable.speaker);
			return;
		}
	}

	/**
	 * Swaps the dial button for the end button. The view argument is never read, which is why
	 * onResume passes null.
	 */
	public void onCallStatus(View view) {
		ImageView dialButton = (ImageView) findViewById(R.id.phone_dial);
		ImageButton endButton = (ImageButton) findViewById(R.id.phone_end);
		dialButton.setVisibility(View.GONE);
		endButton.setVisibility(View.VISIBLE);
	}

	boolean muteOn = false;

	/**
	 * The mute flag and icon flip even when the service call throws, so the icon can get out of
	 * step with the actual mute state.
	 */
	public void onCallmute(View view) {
		ImageButton muteButton = (ImageButton) findViewById(R.id.call_mute);
		if (!muteOn) {
			try {
				AppConfig.sipService.mute(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			muteOn = true;
			muteButton.setImageResource(R.drawable.muted);
			return;
		} else {
			try {
				AppConfig.sipService.mute(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			muteOn = false;
			muteButton.setImageResource(R.drawable.mutee);
			return;
		}
	}

	/**
	 * The type limits the picker to phone entries. The result is handled under REQ_CONTACT.
	 */
	public void onContactClick(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(intent, REQ_CONTACT);
	}

	public void onContactadd(View view) {
		String number = String.valueOf(numberField.getText());
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra("finishActivityOnSaveCompleted", true);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		// Launched with REQ_CONTACT, so a saved contact comes back through the same branch of
		// onActivityResult as a contact pick.
		activity.startActivityForResult(intent, REQ_CONTACT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved before anything else so that onCallEnd can restore the volume stream after a call
		// has switched it to STREAM_VOICE_CALL.
		savedVolumeStream = getVolumeControlStream();
		super.onCreate(savedInstanceState);
		// onCallEnd runs onCreate again: the service is bound and the receiver registered once.
		if (sipServiceIntent == null) {
			sipServiceIntent = new Intent(this, SipService.class);
			bindService(sipServiceIntent, serviceConnection, BIND_AUTO_CREATE);
			registerReceiver(statusReceiver,
					new IntentFilter("com.appslute.dialer.homereceiver"),
					AppConstants.statusPermission, null);
		}
		instance = this;
		// Sets the application context on the static field of StartActivity.
		StartActivity.appContext = getApplicationContext();
		setContentView(R.layout.activity_main);
		balanceView = (TextView) findViewById(R.id.balance);
		this.callLogDb = new CallLogHelper(this);
		// Lifts the StrictMode checks for this thread, so blocking disk or network work on the
		// main thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		activity = this;
		// Reads the server settings that statusReceiver stores after a successful fetch. Each one
		// is null until a fetch has succeeded.
		prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
		String footerData = prefs.getString("PREF_FOOTER_DATA", null);
		balanceUrl = prefs.getString("PREF_BALANCE_URL", null);
		optimizationEnabled = prefs.getBoolean(AppConstants.autoLoginKey,
				false);
		sipServer = prefs.getString("PREF_SIP_HOST", null);
		headerText = prefs.getString("PREF_HEADER_DATA", null);
		// Makes the first menu item visible in onCreateOptionsMenu.
		menuReady = true;
		opcode = prefs.getString("PREF_OPCODE", null);
		footerView = (TextView) findViewById(R.id.footer_txt);
		footerView.setSelected(true);
		// The footer text is also treated as absent when it is the literal string "null".
		if (footerData != null && !footerData.equals("null")) {
			footerView.setVisibility(View.VISIBLE);
			footerView.setText(footerData);
		} else {
			footerView.setText("");
		}
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		android.app.ActionBar.LayoutParams layoutParams = new android.app.ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		View viewActionBar = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.actionbar_layout, null);
		Button headerTxt = (Button) viewActionBar.findViewById(R.id.logo1);
		if (headerText != null) {
			headerTxt.setText(headerText);
		}
		actionBar.setCustomView(viewActionBar, layoutParams);
		if (toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
		}
		appContext = getApplicationContext();
		// Saves the current audio state so hangUpActiveCall and statusReceiver can restore it when
		// a call ends.
		AudioControl.backupAudioState();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		beforeDialRow = (TableRow) findViewById(R.id.beforeDialRow);
		afterDialRow = (TableRow) findViewById(R.id.afterDialRow);
		callTimer = (Chronometer) findViewById(R.id.callTimer);
		LinearLayout zeroButton = (LinearLayout) findViewById(R.id.num_zero);
		ImageButton deleteButton = (ImageButton) findViewById(R.id.backDelete);
		numberField = (EditText) findViewById(R.id.dailedNumber);
		// Prefills the field from the launching intent's "PhoneNumber" extra. A missing extra
		// leaves the field empty.
		initialNumber = getIntent().getStringExtra("PhoneNumber");
		numberField.setText(initialNumber);
		statusView = (TextView) findViewById(R.id.statusMsg);
		// Pushes the stored ptime configuration to the service. Any failure, such as the service
		// not being connected yet, is swallowed inside loadPtimeSettings.
		loadPtimeSettings();
		// With no selection, deletes the character before the cursor: "1234" with the cursor at 2
		// gives "134" with the cursor at 1. With a selection from 1 to 3 it gives "14" with the
		// cursor at 1. With the cursor at 0 and no selection, the text is unchanged.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectionStart = numberField.getSelectionStart();
				selectionEnd = numberField.getSelectionEnd();
				textSnapshot = numberField.getText().toString();
				String resultString = textSnapshot;
				// Remove the character before the cursor, or the selected range
				if ((selectionStart != 0) || (selectionEnd != 0)) {
					if ((selectionStart == selectionEnd) && (selectionStart > 0)) {
						String part1 = textSnapshot.substring(0, selectionStart);
						String part2 = textSnapshot.substring(selectionStart,
								textSnapshot.getBytes().length);
						part1 = part1.substring(0, part1.getBytes().length - 1);
						resultString = part1 + part2;
						selectionStart -= 1;
					} else if (selectionStart != selectionEnd) {
						String part1 = textSnapshot.substring(0, selectionStart);
						String part2 = textSnapshot.substring(selectionEnd,
								textSnapshot.getBytes().length);
						resultString = part1 + part2;
					}
				}
				numberField.setText(resultString);
				numberField.setSelection(selectionStart);
			}
		});
		// A long press on zero inserts "+" through the same insert path as a digit, but without
		// playing a tone.
		zeroButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				appendDigit("+");
				return true;
			}
		});
		// A long press on delete clears the whole number.
		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				clearDialedNumber();
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// menuReady is set in onCreate, so once the Activity is created the first item is shown.
		if (menuReady) {
			menu.getItem(0).setVisible(true);
		} else {
			menu.getItem(0).setVisible(false);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Exceptions from unregistering are ignored. The service is unbound only when serviceBound
		// is true, and the tone generator is released in every case.
		try {
			unregisterReceiver(statusReceiver);
			if (serviceBound) {
				unbindService(serviceConnection);
				serviceBound = false;
			}
		} catch (Exception e) {
		}
		toneGenerator.release();
		super.onDestroy();
	}

	public void onExistsClick(View view) {
		confirmSignout();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// During a call every item is ignored, but the method still returns true, so the selection
		// counts as handled.
		if (!inCall)
			switch (item.getItemId()) {
			case R.id.action_exit:
				confirmSignout();
				break;
			case R.id.action_about:
				startActivity(new Intent(this, aboutus.class));
				break;
			case R.id.action_checkrates:
				startActivity(new Intent(this, CheckRatesActivity.class));
				break;
			case R.id.action_myaccount:
				startActivity(new Intent(this, myaccount.class));
				break;
			case R.id.action_transfer:
				startActivity(new Intent(this, Transaction.class));
				break;
			case R.id.action_Voucher:
				startActivity(new Intent(this, rechargepin.class));
				break;
			case R.id.action_transferhistory:
				startActivity(new Intent(this, TransactionHistory.class));
				break;
			case R.id.action_rechargehistory:
				startActivity(new Intent(this, RechargeHistoryctivity.class));
				break;
			case R.id.action_changepassword:
				startActivity(new Intent(this, ChangePassword.class));
				break;
			default:
				break;
			}
		return true;
	}

	@Override
	protected void onResume() {
		// The balance is refreshed on every resume.
		refreshBalance();
		// A callState of "2" switches to the connected view and starts the timer. The reset to "1"
		// below makes this happen only once.
		if (callState.equals("2")) {
			setStatusText("connected");
			beforeDialRow.setVisibility(View.GONE);
			afterDialRow.setVisibility(View.VISIBLE);
			clearDialedNumber();
			onCallStatus(null);
			startCallTimer();
		}
		callState = "1";
		super.onResume();
	}

	public void onSettingsClick(View view) {
		startActivity(new Intent(this, SettingsPreferenceActivity.class));
	}

	/**
	 * Broadcast receiver that updates all the status/account information based
	 * on SIP registration status.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Each extra defaults to -1 when absent, and -1 matches none of the codes checked
			// below.
			int statusCode = intent.getIntExtra("sig_status", -1);
			String statusReason = intent.getStringExtra("sig_reason");
			int eventType = intent.getIntExtra("Signal_type", -1);
			int status = intent.getIntExtra("SIG_CALL_STATUS", -1);
			// For status 3026, the handler shows the reason, restores audio, stops proximity and
			// resets the timer. It ends the call through onCallEnd unless statusCode is 520 or
			// 3012.
			if (status == 3026) {
				Toast.makeText(getApplicationContext(), statusReason,
						Toast.LENGTH_SHORT).show();
				AudioControl.restoreAudioState();
				ProximityServiceStopper.stopProximityService(appContext
						.getApplicationContext());
				resetCallTimer();
				if (statusCode != 520 && statusCode != 3012) {
					onCallEnd(null);
				}
			}
			if (eventType == AppConstants.callEventType) {
				switch (statusCode) {
				case 520:
					setStatusText("Expired");
					break;
				case 3014:
					setStatusText("Ringing");
					break;
				case 3013:
					setStatusText("Trying");
					break;
				case 3012:
					requestOpcode();
					break;
				case 521:
					requestOpcode();
					break;
				case 3015:
					// On code 3015, a status of 3027 switches the volume stream to voice call and
					// starts the timer. Any other status only shows "Registered".
					if (status == 3027) {
						setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
						startCallTimer();
						setStatusText("call connected");
					} else {
						setStatusText("Registered");
					}
					break;
				default:
					break;
				}
			} else if (eventType == AppConstants.registrationEventType) {
				switch (statusCode) {
				case 3010:
					setStatusText("Registered");
					break;
				case 3011:
					setStatusText("Forbidden");
					break;
				case 3012:
					requestOpcode();
					break;
				case 521:
					requestOpcode();
					break;
				case 3020:
					setStatusText("Server Error");
					break;
				default:
					break;
				}
			} else if (eventType == AppConstants.fetchEventType) {
				switch (statusCode) {
				case 3000: {
					// getString throws when any of outBound, balance, sip, header or footer is
					// missing. In that case the whole update is skipped silently, but the dialog
					// is still dismissed below.
					String returnValue = intent.getStringExtra("udpresponse");
					if (returnValue != null) {
						try {
							SharedPreferences.Editor editor = getSharedPreferences(
									"user_acc_pref", MODE_PRIVATE).edit();
							JSONObject jsonObject = new JSONObject(returnValue);
							String outboundHost = jsonObject
									.getString("outBound").trim();
							String balanceUrl = jsonObject.getString("balance")
									.trim();
							String sipServer = jsonObject.getString("sip")
									.trim();
							String headerData = jsonObject.getString("header")
									.trim();
							String footerData = jsonObject.getString("footer")
									.trim();
							if (jsonObject.has("ptime"))
								ptimeJson = jsonObject.getString("ptime")
										.trim();
							// A null ptimeJson becomes "{}", which has no "type", so the whole
							// ptime block is skipped.
							JSONObject obj = new JSONObject(ptimeJson == null ? "{}" : ptimeJson);
							if (obj.has("type")) {
								// Random mode ------------>

								if (obj.getString("type").equals("R")) {
									// Modes 1 and 2 each replace the list with the comma-split
									// values, so "20,30" gives ["20","30"]. Each sets exactly one
									// of the two random flags and clears the fixed flag.
									if (obj.getString("mode").equals("1")) {
										AppConstants.pendingStringList.clear();
										String[] values = obj.getString("values")
												.split(",");
										for (int i = 0; i < values.length; i++) {
											AppConstants.pendingStringList
													.add(values[i]);
										}
										editor.putBoolean(
												AppConstants.rtpRandMod1Key,
												true);
										editor.putBoolean(
												AppConstants.rtpRandMod2Key,
												false);
										editor.putBoolean(
												AppConstants.rtpFixedKey, false);
										editor.commit();
									}
									if (obj.getString("mode").equals("2")) {
										AppConstants.pendingStringList.clear();
										String[] values = obj.getString("values")
												.split(",");
										for (int i = 0; i < values.length; i++) {
											AppConstants.pendingStringList
													.add(values[i]);
										}
										editor.putBoolean(
												AppConstants.rtpRandMod1Key,
												false);
										editor.putBoolean(
												AppConstants.rtpRandMod2Key,
												true);
										editor.putBoolean(
												AppConstants.rtpFixedKey, false);
										editor.commit();
									}
								}
								// An "rtpmode" of "1" is stored as "1" and any other value as "0".
								// This edit is committed by a later commit on the same editor.
								if (obj.has("rtpmode")
										&& !obj.isNull("rtpmode")) {
									if (obj.getString("rtpmode").equals("1")) {
										editor.putString(
												AppConstants.rtpModeKey,
												"1");
									} else {
										editor.putString(
												AppConstants.rtpModeKey,
												"0");
									}
								}
								// Fixed Mode -------------------->
								if (obj.getString("type").equals("F")) {
									if (obj.getString("mode").equals("1")) {
										AppConstants.pendingStringList.clear();
										String[] values = obj.getString("values")
												.split(",");
										for (int i = 0; i < values.length; i++) {
											AppConstants.pendingStringList
													.add(values[i]);
										}
										editor.putBoolean(
												AppConstants.rtpRandMod1Key,
												false);
										editor.putBoolean(
												AppConstants.rtpRandMod2Key,
												false);
										editor.putBoolean(
												AppConstants.rtpFixedKey, true);
										editor.commit();
									}
								}
								if (obj.has("payload")
										&& !obj.isNull("payload")) {
									editor.putString(
											AppConstants.ptimePayloadKey,
											obj.getString("payload"));
									editor.commit();
								}
								// "udp" stores true and any other value stores false.
								if (obj.has("RTP")) {
									if (obj.getString("RTP").equals("udp")) {
										editor.putBoolean(
												AppConstants.isRtpUdpKey, true);
									} else {
										editor.putBoolean(
												AppConstants.isRtpUdpKey, false);
									}
									editor.commit();
								}
								// Writes array_size and one Status_i entry per element, which
								// loadPtimeSettings reads back. Older entries beyond the new size
								// are kept but never read, because array_size bounds that loop. An
								// empty list leaves array_size unchanged.
								for (int i1 = 0; i1 < AppConstants.pendingStringList
										.size(); i1++) {
									editor.putInt("array_size",
											AppConstants.pendingStringList
													.size());
									editor.remove("Status_" + i1);
									editor.putString("Status_" + i1,
											AppConstants.pendingStringList
													.get(i1));
									editor.commit();
								}
							}
							editor.putString("PREF_OUTBOUND_HOST", outboundHost);
							editor.putString("PREF_BALANCE_URL", balanceUrl);
							editor.putString("PREF_SIP_HOST", sipServer);
							editor.putString("PREF_HEADER_DATA", headerData);
							editor.putString("PREF_FOOTER_DATA", footerData);
							// Sets the same key that onCreate reads into optimizationEnabled.
							editor.putBoolean(AppConstants.autoLoginKey, true);
							editor.commit();
							// Registers again with the new hosts, then refreshes the balance from
							// the new URL and pushes the new ptime settings to the service.
							registerSip();
							refreshBalance();
							loadPtimeSettings();
						} catch (Exception e) {
						}
					}
					// The inner runOnUiThread runs at once, because this outer runnable is already
					// on the UI thread. The null check covers the case where requestOpcode never
					// showed a dialog.
					instance.runOnUiThread(new Runnable() {
						public void run() {
							if (MainActivity.instance.progressDialog != null)
								MainActivity.instance.runOnUiThread(new Runnable() {
									public void run() {
										MainActivity.instance.progressDialog.dismiss();
									}
								});
						}
					});
					break;
				}
				// 3001, 3002 and 520 each dismiss the dialog and show their own message. Any other
				// fetch code leaves the dialog open.
				case 3001:
					instance.runOnUiThread(new Runnable() {
						public void run() {
							if (MainActivity.instance.progressDialog != null)
								MainActivity.instance.runOnUiThread(new Runnable() {
									public void run() {
										MainActivity.instance.progressDialog.dismiss();
										Toast.makeText(getApplicationContext(),
												"Invalid Opcode",
												Toast.LENGTH_SHORT).show();
									}
								});
						}
					});
					break;
				case 3002:
					instance.runOnUiThread(new Runnable() {
						public void run() {
							if (MainActivity.instance.progressDialog != null)
								MainActivity.instance.runOnUiThread(new Runnable() {
									public void run() {
										MainActivity.instance.progressDialog.dismiss();
										Toast.makeText(getApplicationContext(),
												"Connection timeout",
												Toast.LENGTH_SHORT).show();
									}
								});
						}
					});
					break;
				case 520:
					instance.runOnUiThread(new Runnable() {
						public void run() {
							if (MainActivity.instance.progressDialog != null)
								MainActivity.instance.runOnUiThread(new Runnable() {
									public void run() {
										MainActivity.instance.progressDialog.dismiss();
										Toast.makeText(getApplicationContext(),
												"Connection expired",
												Toast.LENGTH_SHORT).show();
									}
								});
						}
					});
					break;
				}
			}
		}
	};

	/** Re-initialises the SIP service and registers with the stored account settings. */
	private void registerSip() {
		try {
			AppConfig.sipService.init();
			AppConfig.sipService.checkActiveCall();
			SharedPreferences prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
			String userName = prefs.getString("PREF_USER_NAME", "testacc");
			String password = prefs.getString("PREF_USER_PASSWORD", "password@1");
			String opcode = prefs.getString("PREF_OPCODE", "201786");
			String outboundHost = prefs.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
			String sipServer = prefs.getString("PREF_SIP_HOST", "203.0.113.11");
			// Keeps the opcode used by requestOpcode in step with the account that was just
			// registered.
			AppConstants.registeredOpcode = opcode;
			AppConfig.sipService.register(userName, password, opcode,
					outboundHost, sipServer);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tracks whether the DTMF keypad is showing. showKeypadClick flips it on every tap.
	 */
	boolean keypadShown = false;

	/**
	 * dtmfLayout is bound only in onCallClick, so this works only on the in-call layout. Showing
	 * slides the keypad up from its own height over 500 ms, and hiding slides it back down over
	 * the same duration.
	 */
	public void showKeypadClick(View view) {
		ImageButton keypadButton = (ImageButton) findViewById(R.id.show_dtmf);
		if (!keypadShown) {
			dtmfLayout.setVisibility(View.VISIBLE);
			TranslateAnimation animate = new TranslateAnimation(0,
					0,
					dtmfLayout.getHeight(),
					0);
			animate.setDuration(500);
			dtmfLayout.startAnimation(animate);
			keypadShown = true;
			keypadButton.setImageResource(R.drawable.keypadiconon);
		} else {
			TranslateAnimation animate = new TranslateAnimation(0,
					0,
					0,
					dtmfLayout.getHeight());
			animate.setDuration(500);
			dtmfLayout.startAnimation(animate);
			dtmfLayout.setVisibility(View.INVISIBLE);
			keypadShown = false;
			keypadButton.setImageResource(R.drawable.keypadicon);
		}
	}
}
