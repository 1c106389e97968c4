package com.ralletix.qikuwatch.pub;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named SharedPreferences holding the Base64 text of the serialized login user.
 */
public class Preferences {

	private static final String KEY_LOGIN_USER_INFO = "login_user_info";

	private SharedPreferences mPreferences;

	public Preferences(Context context, String prefName) {
		mPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	public void setLoginUserInfo(String base64) {
		mPreferences.edit().putString(KEY_LOGIN_USER_INFO, base64).commit();
	}

	/**
	 * null when no user was stored
	 */
	public String getLoginUserInfo() {
		return mPreferences.getString(KEY_LOGIN_USER_INFO, null);
	}

}
