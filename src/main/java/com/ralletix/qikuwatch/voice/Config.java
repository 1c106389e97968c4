/*
 * Holds the speech recognition service's app key and secret as shared constants.
 */
package com.ralletix.qikuwatch.voice;

public class Config {
	public static final String appKey = "YOUR_APP_KEY";
	public static final String secret = "YOUR_APP_SECRET";
}
