package com.selsafen.utils;

import java.util.ArrayList;

public final class AppConstants {

	public static String USER_DISPLAYNAME_PREFERENCE_KEY = "user_disp_name_pref";
	public static String DEFAULT_FLAG_VALUE = "1";
	public static String AUTO_LOGIN_KEY = "user_autologin";
	/**
	 * Three consecutive event codes, 3023 to 3025.
	 */
	public static int EVENT_CODE_FIRST = 3023;
	public static int EVENT_CODE_SECOND = 3024;
	public static int EVENT_CODE_THIRD = 3025;
	public static String PHONE_NUMBER_KEY = "phonenumber";
	public static String OTP_KEY = "otp";
	public static String OPCODE_VALUE_REG_KEY = "OPCODE_VALUET_REG";
	public static String BALANCE_KEY = "bal";
	/**
	 * These are static and mutable, so every class shares and can change this list and these
	 * flags.
	 */
	public static ArrayList<String> pendingStringList = new ArrayList<String>(); 
	public static String RTP_RANDOM_PORT_MODIFIER_1_KEY = "rtp_rand_mod1";
	public static String RTP_RANDOM_PORT_MOD2_KEY = "rtp_rand_mod2";
	public static String RTP_FIXED_PORT_KEY = "rtp_fixed";
	public static String IS_RTP_UDP_KEY = "isrtp_udp";
	public static String NUMERIC_KEY_VALUE = "18";
	public static boolean isRegistrationPending = false;
	public static boolean isCallActive = false;
	public static boolean isOtpVerified = false;

}
