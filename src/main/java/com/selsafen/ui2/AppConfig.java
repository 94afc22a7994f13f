/*
 * Holds app-wide settings in public static fields filled once by a static initializer when the
 * class loads, so screens read them without an instance; the recharge and history screens build
 * their REST endpoints from apiBaseUrl.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;

import com.aldevan.app.sip.SipServiceInterface;

public final class AppConfig extends Activity {

	public static String serverAddress;

	public static String mobileCountryCode;

	public static String appId;

	/**
	 * Ends with a slash, so callers append a relative path such as subscriber/transferhistory
	 * directly.
	 */
	public static String apiBaseUrl;

	public static SipServiceInterface sipService;

	public static boolean secureEnabled;

	public static boolean loggingEnabled;

	private static SparseArray<String> cache;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	static {
		cache = new SparseArray<String>();
		serverAddress = "203.0.113.10:5002";
		mobileCountryCode = "310";
		appId = "dialer-android";
		apiBaseUrl = "http://203.0.113.20:8080/service/rest/v1/";
		secureEnabled = true;
		loggingEnabled = true;
	}
}
