/*
 * Tells whether the device currently has a connected active network.
 */
package com.ralletix.qikuwatch.toolbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTool {

	/**
	 * true when the active network is connected
	 */
	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active. Connected does not prove a
		// remote server is reachable.
		return info != null && info.isConnected();
	}

}
