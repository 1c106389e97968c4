package com.ralletix.qikuwatch;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralletix.qikuwatch.model.UserInfo;
import com.ralletix.qikuwatch.stubs.AppLauncher;
import com.ralletix.qikuwatch.stubs.server.AppServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the Robolectric tests: one app server replacement per sandbox, started before any app
 * class reads CommonURL.BASE_URL; app singletons from an earlier test are dropped; helpers act
 * as a user of the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final AppServer server = startServer();

	private static AppServer startServer() {
		try {
			AppServer s = new AppServer(0);
			s.start();
			System.setProperty("qikuwatch.server", s.getBaseUrl());
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Before
	public void resetAppSingletons() throws Exception {
		// each Robolectric sandbox has its own server; another sandbox may have set the property since
		System.setProperty("qikuwatch.server", server.getBaseUrl());
		// the push client's poller is static: one left running would serve an earlier test's app
		com.baidu.android.pushservice.PushManager.stopWork(null);
		SmartWatchApplication.UserSession.clearSession();
		setStatic(SmartWatchApplication.class, "mLoginUserInfo", null);
		setStatic(SmartWatchApplication.class, "mLocationEntry", null);
		setStatic(com.ralletix.qikuwatch.provider.DBManager.class, "dbManager", null);
		// replies to an earlier test's requests must not reach this test: cancel them, then a fresh queue
		com.ralletix.qikuwatch.pub.RequestWrapper.getRequestQueue().cancelAll(request -> true);
		com.ralletix.qikuwatch.pub.RequestWrapper.clearQueue();
		setStatic(AppManager.class, "instance", null);
		setStatic(com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager.class, "mInstance", null);
		setStatic(com.ralletix.qikuwatch.push.PushMessageManager.class, "pushMsgManager", null);
		// a push type's notification id is drawn in 0..29: a seed keeps the ids the same from run to run
		setStatic(com.ralletix.qikuwatch.push.PushMessageManager.class, "random", new java.util.Random(1));
		// static Query objects hold the DBManager (and database) of the test that loaded them
		setStatic(com.ralletix.qikuwatch.push.PushMessageProvider.class, "query", new com.ralletix.qikuwatch.provider.Query());
		setStatic(com.ralletix.qikuwatch.model.Chats.class, "mQuery", new com.ralletix.qikuwatch.provider.Query());
		SmartWatchApplication.mRunBackgroundWithHome = false;
		// Home's log switch left on by a failed test would write every later log line to a file
		com.ralletix.qikuwatch.debug.Debugger.enableWriteLog = false;
		// ButterKnife ignores clicks until a runnable posted by the last click has run
		setStatic(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
	}

	/** Runs the main looper until the condition holds (at most 20 s: the build machines are shared). */
	protected static void await(Callable<Boolean> condition) throws Exception {
		await(condition, 20000);
	}

	/** Runs the main looper until the condition holds, at most ms of real time. */
	protected static void await(Callable<Boolean> condition, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms;; AppLauncher.pump(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	/** The value in owner of a field that cls declares, private or not. */
	protected static Object field(Class<?> cls, Object owner, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** GET BASE_URL + action?params (k, v, k, v ...) on the server; the JSON reply. */
	protected static JSONObject call(String action, String... params) throws Exception {
		StringBuilder url = new StringBuilder(server.getBaseUrl()).append(action).append('?');
		for (int i = 0; i + 1 < params.length; i += 2) {
			url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return new JSONObject(out.toString("UTF-8"));
	}

	/** Registers 86+mobile with the SMS code from the server's log; gives the new uid. */
	protected static int register(String mobile, String password, String nick) throws Exception {
		call("user/request_sms_validation", "type", "register", "phone", mobile);
		call("user/register", "username", "86" + mobile, "password", password,
				"smsCode", server.lastSmsCode(mobile), "type", "phone", "countryCode", "86");
		JSONObject login = call("user/login", "username", "86" + mobile, "password", password, "clientId", "2");
		JSONObject data = login.getJSONObject("data");
		if (nick != null) {
			call("user/update", "userid", data.getInt("uid") + "", "access_token",
					data.getJSONObject("global_sesison").getString("token"), "nickName", nick,
					"gender", "1", "birthday", "1990-01-01", "height", "170", "weight", "60");
		}
		return data.getInt("uid");
	}

	/** Logs the app in as LoginActivity does on a 200 reply: session, then the saved user. */
	protected static UserInfo signIn(String mobile, String password) throws Exception {
		JSONObject login = call("user/login", "username", "86" + mobile, "password", password, "clientId", "2");
		SmartWatchApplication.parseSession(login);
		UserInfo user = new UserInfo();
		user.setMobile_No("+86" + mobile);
		user.setPassword(password);
		UserInfo.parseInfo(login, user);
		SmartWatchApplication.setLoginInfo(user);
		return user;
	}

	/** The first TextView under v (v included) that shows label. */
	protected static View find(View v, String label) {
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
