/*
 * Unlike the real push client, which registers with its cloud service, startWork here makes a
 * random channel id in the process and broadcasts the bind itself; messages come only from polling
 * the server named by the "qikuwatch.server" system property once a second, and without that
 * property none arrive.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Stand-in for the Baidu push client (not served by any registry here). startWork gives the app a
 * channel id through the app's PushMessageReceiver (onBind), then polls the app server
 * replacement named by the system property "qikuwatch.server" (action push/poll) once a second
 * and hands every message queued for that channel to the receiver (onMessage). Without the
 * property it only binds.
 */
public class PushManager {
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	private static Thread poller;
	private static String channelId;

	public static synchronized void startWork(final Context context, int loginType, String apiKey) {
		final Context app = context.getApplicationContext();
		if (channelId == null) {
			channelId = UUID.randomUUID().toString().replace("-", "");
		}
		final Handler main = new Handler(Looper.getMainLooper());
		Intent bind = new Intent(ACTION_RECEIVE).setPackage(app.getPackageName());
		bind.putExtra("method", "method_bind").putExtra("error_msg", 0)
				.putExtra("app_id", apiKey).putExtra("user_id", channelId).putExtra("channel_id", channelId);
		app.sendBroadcast(bind);
		final String server = System.getProperty("qikuwatch.server");
		if (server == null || poller != null) {
			return;
		}
		poller = new Thread() {
			@Override
			public void run() {
				while (poller == this) {
					try {
						JSONArray messages = new JSONArray(get(server + "push/poll?channelId="
								+ URLEncoder.encode(channelId, "UTF-8")));
						for (int i = 0; i < messages.length(); i++) {
							final Intent msg = new Intent(ACTION_MESSAGE).setPackage(app.getPackageName())
									.putExtra("message_string", messages.get(i).toString());
							main.post(new Runnable() {
								@Override
								public void run() {
									app.sendBroadcast(msg);
								}
							});
						}
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							return;
						}
					}
				}
			}
		};
		poller.setDaemon(true);
		poller.start();
	}

	public static synchronized void stopWork(Context context) {
		if (poller != null) {
			poller.interrupt();
			poller = null;
		}
	}

	public static synchronized boolean isPushEnabled(Context context) {
		return channelId != null && (poller != null || System.getProperty("qikuwatch.server") == null);
	}

	private static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(3000);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
