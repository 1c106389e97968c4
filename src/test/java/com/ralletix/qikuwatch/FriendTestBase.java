package com.ralletix.qikuwatch;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.baidu.android.pushservice.PushManager;
import com.ralletix.qikuwatch.push.BaiduPushMessageReceiver;
import com.ralletix.qikuwatch.stubs.AppLauncher;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the friends and letters tests: other users act through the server's HTTP actions, their
 * pushes reach the app's push receiver, and small finders click the screens' views.
 */
public abstract class FriendTestBase extends AppTestBase {
	protected static final String PW = "pw123456";
	private static final AtomicLong MOBILE = new AtomicLong(16600000000L + (System.nanoTime() / 1000) % 90000000L);

	/** An account on the server: uid, mobile (11 digits), a valid token, nick. */
	public static class Peer {
		public String uid, mobile, token, nick;
	}

	/** A mobile number no account has yet. */
	protected static String mobile() {
		return String.valueOf(MOBILE.incrementAndGet());
	}

	protected static Peer peer(String nick) throws Exception {
		Peer p = new Peer();
		p.nick = nick;
		p.mobile = mobile();
		p.uid = String.valueOf(register(p.mobile, PW, nick));
		p.token = call("user/login", "username", "86" + p.mobile, "password", PW).getJSONObject("data")
				.getJSONObject("global_sesison").getString("token");
		return p;
	}

	/** A new account with the app logged in as it. */
	protected static Peer me(String nick) throws Exception {
		Peer p = peer(nick);
		signIn(p.mobile, PW);
		p.token = SmartWatchApplication.UserSession.User_Token;
		return p;
	}

	protected static JSONObject act(Peer p, String action, String... kv) throws Exception {
		String[] all = new String[kv.length + 4];
		all[0] = "userid";
		all[1] = p.uid;
		all[2] = "access_token";
		all[3] = p.token;
		System.arraycopy(kv, 0, all, 4, kv.length);
		return call(action, all);
	}

	protected static int code(JSONObject reply) throws Exception {
		return reply.getJSONObject("_status").getInt("_code");
	}

	/** from asks, to accepts. */
	protected static void befriend(Peer from, Peer to) throws Exception {
		act(from, "friend/addFriend", "addUserId", to.uid);
		act(to, "friend/handleRequest", "requestUserId", from.uid, "handle", "1");
	}

	/** The pushes queued for p so far (through a channel registered for the test). */
	protected static JSONArray poll(Peer p) throws Exception {
		act(p, "user/writeToken", "deviceToken", "test-" + p.uid);
		InputStream in = new URL(server.getBaseUrl() + "push/poll?channelId=test-" + p.uid).openStream();
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONArray(body);
	}

	/** The first queued push to p of this type and code (0: any) from this uid, or null. */
	protected static JSONObject pushFrom(Peer p, String fromUid, int notifyType, int code) throws Exception {
		JSONArray messages = poll(p);
		for (int i = 0; i < messages.length(); i++) {
			JSONObject m = messages.getJSONObject(i), extra = m.getJSONObject("extra");
			if (m.getInt("notifyType") == notifyType && extra.get("fromId").toString().equals(fromUid)
					&& (code == 0 || extra.optInt("code") == code)) {
				return m;
			}
		}
		return null;
	}

	/** Hands p's queued pushes to the app's push receiver, as the push client does. */
	protected static void deliver(Peer p) throws Exception {
		JSONArray messages = poll(p);
		for (int i = 0; i < messages.length(); i++) {
			new BaiduPushMessageReceiver().onMessage(RuntimeEnvironment.getApplication(), messages.get(i).toString(), null);
		}
		pump(300);
	}

	protected static void pump(long ms) throws InterruptedException {
		AppLauncher.pump(ms);
	}

	/** Runs the main looper until the condition holds (at most 20 s: the build machines are shared). */
	protected static void until(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		try {
			await(condition);
		} catch (AssertionError e) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	/** Clicks a view and runs what the click posted (ButterKnife takes no second click before that). */
	protected static void click(View v) {
		v.performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The view showing this label in the topmost shown dialog holding it, or null. */
	protected static View inDialogs(String label) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			View v = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), label) : null;
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	protected static void clickInDialog(String label) {
		View v = inDialogs(label);
		if (v == null) {
			throw new AssertionError("no dialog shows " + label);
		}
		click(v);
	}

	/** The shown row of a list's data item (after the header rows). */
	protected static View row(ListView list, int index) {
		if (index >= list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount()) {
			return null;
		}
		return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
	}

	/** The data items a list shows, without its header and footer rows. */
	@SuppressWarnings("unchecked")
	protected static <T> List<T> items(ListView list) {
		List<T> out = new java.util.ArrayList<T>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			out.add((T) list.getItemAtPosition(i));
		}
		return out;
	}

	/** Lets bindService reach the app's watch service, as on a phone; Bluetooth (with LE) is on. */
	protected static com.ralletix.qikuwatch.bluetooth.BluetoothLeService bluetoothOn() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		org.robolectric.Shadows.shadowOf(app.getPackageManager())
				.setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
		org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		com.ralletix.qikuwatch.bluetooth.BluetoothLeService service = org.robolectric.Robolectric
				.setupService(com.ralletix.qikuwatch.bluetooth.BluetoothLeService.class);
		org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new android.content.ComponentName(app, com.ralletix.qikuwatch.bluetooth.BluetoothLeService.class),
				service.onBind(null));
		return service;
	}

	/** The push client's poller is static: one left by an earlier test would serve that test's app. */
	@Before
	@After
	public void stopPushClient() {
		PushManager.stopWork(null);
	}
}
