package com.selsafen.utils;

import java.util.ArrayList;

public final class AppConstants {

	public static String userDisplayNamePrefKey = "user_disp_name_pref";
	public static String rtpModeKey = "1";
	public static String autoLoginKey = "user_autologin";
	/**
	 * The Signal_type of the service's broadcasts: call status, registration status and the
	 * settings fetch, 3023 to 3025.
	 */
	public static int callEventType = 3023;
	public static int registrationEventType = 3024;
	public static int fetchEventType = 3025;
	public static String phoneNumberKey = "phonenumber";
	public static String otpKey = "otp";
	public static String registeredOpcode = "OPCODE_VALUET_REG";
	public static String balanceText = "bal";
	/** The signature permission that a sender of the app's status broadcasts must hold. */
	public static final String statusPermission = "com.appslute.dialer.app.permission.SIP_STATUS";
	/**
	 * These are static and mutable, so every class shares and can change this list and these
	 * flags.
	 */
	public static ArrayList<String> pendingStringList = new ArrayList<String>(); 
	public static String rtpRandMod1Key = "rtp_rand_mod1";
	public static String rtpRandMod2Key = "rtp_rand_mod2";
	public static String rtpFixedKey = "rtp_fixed";
	public static String isRtpUdpKey = "isrtp_udp";
	public static String ptimePayloadKey = "18";
	public static boolean isRegistrationPending = false;
	public static boolean isCallActive = false;
	public static boolean isOtpVerified = false;

}
