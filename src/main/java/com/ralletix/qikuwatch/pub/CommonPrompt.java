/*
 * Static getters for user-facing prompt texts, each read from string resources through
 * SmartWatchApplication's application context. They depend on that context being available when
 * called.
 */
package com.ralletix.qikuwatch.pub;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;

public class CommonPrompt {

	/**
	 * Each call does a fresh resource lookup with nothing cached, so the text matches the
	 * resources in effect at call time.
	 */
	public static String getNetworkUnavailable() {
		return SmartWatchApplication.getAppContext().getString(
				R.string.common_network_unavailable_text);
	}

	public static String getNetworkError() {
		return SmartWatchApplication.getAppContext().getString(
				R.string.common_networkerror_text);
	}

	public static String getServerError() {
		return SmartWatchApplication.getAppContext().getString(
				R.string.common_servererror_text);
	}

	public static String getRefreshFailued() {
		return SmartWatchApplication.getAppContext().getString(
				R.string.common_refresh_failued_text);
	}

	public static String getInputOldPwdNotNull() {
		return SmartWatchApplication.getAppContext().getString(
				R.string.common_inputoldpwd_null_text);
	}
	
	public static String getInputNewPwdNotNull() {
		return SmartWatchApplication.getAppContext().getString(
				R.string.common_inputnewpwd_null_text);
	}
	
	public static String getInputAgainPwdNotNull() {
		return SmartWatchApplication.getAppContext().getString(R.string.common_inputagainpwd_null_text);
	}
	
	public static String getInputPwdUnagreed() {
		return SmartWatchApplication.getAppContext().getString(R.string.common_inpupwd_unagree_text);
	}
	
	public static String getTokenError() {
		return SmartWatchApplication.getAppContext().getString(R.string.common_tokenerror_text);
	}

	public static String getNetworkLoading() {
		return SmartWatchApplication.getAppContext().getString(R.string.common_network_loading_text);
	}
}
