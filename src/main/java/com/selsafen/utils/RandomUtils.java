package com.selsafen.utils;

import java.util.Random;

/**
 * Random ports and identifiers for the SIP and media layers.
 */
public final class RandomUtils {

	private static final Random random = new Random();

	/** A number from min to max, both included. */
	public static int randomInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	public static int nextInRange(int min, int max) {
		return randomInt(min, max);
	}

	/** Eight lower-case letters and digits. */
	public static String randomId() {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			id.append(chars.charAt(random.nextInt(chars.length())));
		}
		return id.toString();
	}
}
