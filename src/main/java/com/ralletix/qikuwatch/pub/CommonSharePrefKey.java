/*
 * Shared constant holding the preference key string "guide_key".
 */
package com.ralletix.qikuwatch.pub;

public class CommonSharePrefKey {
	public static final String GUAIDE_KEY_NAME = "guide_key";
}
