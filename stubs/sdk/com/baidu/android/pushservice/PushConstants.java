package com.baidu.android.pushservice;

/**
 * Stand-in for the Baidu push client's constants (not served by any registry here).
 */
public class PushConstants {
	public static final int LOGIN_TYPE_API_KEY = 0;
}
