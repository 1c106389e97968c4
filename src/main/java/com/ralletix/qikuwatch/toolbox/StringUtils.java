/*
 * Builds random strings of letters and digits.
 */
package com.ralletix.qikuwatch.toolbox;

import java.util.Random;

public class StringUtils {

	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/**
	 * len random letters and digits
	 */
	public static String randomString(int len) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			// Each character is drawn uniformly from the 62 in CHARS. A len of 0 gives an empty
			// string, and a negative len throws from the StringBuilder constructor.
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

}
