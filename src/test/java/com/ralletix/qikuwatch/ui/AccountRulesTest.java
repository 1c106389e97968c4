/*
 * Focused tests for the rules under the account flows. They cover how ApiBuilder assembles request
 * URLs, how the saved user survives a restart and is cleared on logout, and the number check and
 * SMS countdown on the registration screens. They also cover how RequestWrapper cancels and names
 * errors, the profile input limits, and app-wide parts: the crash handler, background detection,
 * the weather cache and alert vibration. The tests reuse the static screen helpers of
 * AccountJobsTest and the account helpers of AppTestBase, and several set UserSession fields
 * directly before calling the code under test.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import com.ralletix.qikuwatch.AppTestBase;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.SmartWatchApplication.UserSession;
import com.ralletix.qikuwatch.debug.CrashHandler;
import com.ralletix.qikuwatch.model.UserInfo;
import com.ralletix.qikuwatch.model.Weather;
import com.ralletix.qikuwatch.model.WeatherTool;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonPrompt;
import com.ralletix.qikuwatch.pub.CommonSharePrefKey;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.CommonURL;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.stubs.AppLauncher;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import static com.ralletix.qikuwatch.ui.AccountJobsTest.app;
import static com.ralletix.qikuwatch.ui.AccountJobsTest.click;
import static com.ralletix.qikuwatch.ui.AccountJobsTest.next;
import static com.ralletix.qikuwatch.ui.AccountJobsTest.nextOf;
import static com.ralletix.qikuwatch.ui.AccountJobsTest.profile;
import static com.ralletix.qikuwatch.ui.AccountJobsTest.start;
import static com.ralletix.qikuwatch.ui.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules and error paths the account and app jobs rest on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountRulesTest extends AppTestBase {

	/**
	 * Every path except user/login gets userid, access_token and clientId=2 added. Values are
	 * form-encoded, so a space becomes +, & becomes %26, / becomes %2F and non-ASCII text becomes
	 * UTF-8 percent bytes. A null value drops its key, with no trailing &.
	 */
	@Test
	public void requestUrlAddsSessionExceptForLoginAndEncodesValues() throws Exception {
		UserSession.Uid = "1001";
		UserSession.User_Token = "tok";
		Map<String, String> p = new HashMap<String, String>();
		p.put("content", "a b&c/中");
		p.put("nickName", null);
		String url = ApiBuilder.buildParaMapToRequestURL("setting/addFeedBack", p);
		assertTrue(url.startsWith(CommonURL.BASE_URL + "setting/addFeedBack?"));
		assertTrue(url.contains("userid=1001") && url.contains("access_token=tok") && url.contains("clientId=2"));
		assertTrue(url.contains("content=a+b%26c%2F%E4%B8%AD"));
		assertFalse(url.contains("nickName") || url.endsWith("&"));

		p.clear();
		p.put("userid", "2002"); // user/get of a peer: the caller's uid wins, the token stays
		url = ApiBuilder.buildParaMapToRequestURL("user/get", p);
		assertTrue(url.contains("userid=2002") && !url.contains("1001") && url.contains("access_token=tok"));

		p.clear();
		p.put("username", "8613700000000");
		url = ApiBuilder.buildParaMapToRequestURL("user/login", p);
		assertFalse(url.contains("userid") || url.contains("access_token"));

		// With no session only clientId is added, and a null map is allowed. appendParamsToBaseURL
		// joins with & when the base already has a query.
		UserSession.clearSession();
		assertEquals(CommonURL.BASE_URL + "friend/friendList?clientId=2",
				ApiBuilder.buildParaMapToRequestURL("friend/friendList", null));
		p.clear();
		p.put("x", "2");
		assertEquals("a?w=1&x=2", ApiBuilder.appendParamsToBaseURL("a?w=1", p));
	}

	@Test
	public void storedUserSurvivesRestartAndLogOutClearsIt() throws Exception {
		// Storing true under GUAIDE_KEY_NAME in user_pref ends the first-use state.
		assertTrue(SmartWatchApplication.isFirstUseApp()); // nothing stored yet: a first use
		app().getSharedPreferences("user_pref", 0).edit().putString(CommonSharePrefKey.GUAIDE_KEY_NAME, "true").commit();
		assertFalse(SmartWatchApplication.isFirstUseApp());
		int uid = register("13719001301", "secret13", "Kim");
		UserInfo saved = signIn("13719001301", "secret13");
		assertNull(UserSession.WatchId); // "null" from the server means no watch
		// Dropping the cached static makes getLoginInfo rebuild the user from storage. A new
		// object comes back with the same uid, token, full number, plain password and nickname,
		// and with height 170 and sex 1 as stored.
		setStatic(SmartWatchApplication.class, "mLoginUserInfo", null);
		UserInfo back = SmartWatchApplication.getLoginInfo();
		assertNotSame(saved, back);
		assertEquals(uid + "", back.getUid());
		assertEquals(saved.getToken(), back.getToken());
		assertEquals("+8613719001301", back.getMobile_No());
		assertEquals("secret13", back.getPassword());
		assertEquals("Kim", back.getNick());
		assertEquals("170", back.getHeight());
		assertEquals(1, back.getSex());

		// After loginOut the saved user is gone as well: clearing the cache again makes
		// getLoginInfo return null.
		SmartWatchApplication.loginOut();
		assertNull(UserSession.Uid);
		setStatic(SmartWatchApplication.class, "mLoginUserInfo", null);
		assertNull(SmartWatchApplication.getLoginInfo());
	}

	@Test
	public void numberCheckSendsKnownNumberToLoginAndRefusesUnknownReset() throws Exception {
		register("13719001401", "secret14", "Lu");
		RegisterActivity reg = (RegisterActivity) start(new Intent(app(), RegisterActivity.class).putExtra("regtype", 1));
		// In register mode a number the server already knows sends no SMS. The login screen opens
		// with the country code and the bare number as separate extras, and the existing-user
		// toast shows.
		reg.mobile_num_tv.setText("13719001401");
		click(reg.sns_check);
		click(reg.button_next);
		Intent login = nextOf(LoginActivity.class);
		assertEquals("+86", login.getStringExtra("countrycode"));
		assertEquals("13719001401", login.getStringExtra("mobile"));
		assertTrue(ShadowToast.showedToast(reg.getString(R.string.register_exitsuser_tip)));

		// In reset mode an unknown number only shows the server's message as a toast, and no
		// screen starts.
		RegisterActivity reset = (RegisterActivity) start(new Intent(app(), RegisterActivity.class).putExtra("regtype", 2));
		reset.mobile_num_tv.setText("13719001499");
		click(reset.button_next);
		waitFor(() -> ShadowToast.showedToast("用户不存在"), 8000);
		assertNull(next());
	}

	static RegisterSetPasswordActivity passwordScreen(String mobile) throws Exception {
		// Opens the password screen directly in register mode (vertype 1) for a +86 number.
		// Starting it triggers the first SMS request.
		return (RegisterSetPasswordActivity) start(new Intent(app(), RegisterSetPasswordActivity.class)
				.putExtra("countrycode", "+86").putExtra("mobileno", mobile).putExtra("vertype", 1));
	}

	@Test
	public void smsButtonCountsDownTwoMinutesOrReopensWhenRefused() throws Exception {
		RegisterSetPasswordActivity set = passwordScreen("13719001501");
		// The button counts down in seconds and is disabled meanwhile. 121 s of looper time covers
		// the two-minute count plus one tick, after which it reads sent_again and is enabled. One
		// more click sends a second SMS, so the server log must hold exactly two for this number.
		waitFor(() -> set.send_sms_again.getText().toString().endsWith(" s"), 8000);
		assertFalse(set.send_sms_again.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals(set.getString(R.string.sent_again), set.send_sms_again.getText().toString());
		assertTrue(set.send_sms_again.isEnabled());
		click(set.send_sms_again);
		waitFor(() -> set.send_sms_again.getText().toString().endsWith(" s"), 8000);
		int sms = 0;
		for (String line : server.log()) {
			sms += line.startsWith("SMS to +8613719001501") ? 1 : 0;
		}
		assertEquals(2, sms);

		// When the server refuses a register code for a known number, the button is enabled again
		// without any countdown.
		register("13719001502", "secret15", "Mo"); // a register code for a known number is refused
		RegisterSetPasswordActivity refused = passwordScreen("13719001502");
		waitFor(() -> refused.send_sms_again.isEnabled(), 8000);
		assertFalse(refused.send_sms_again.getText().toString().endsWith(" s"));
	}

	@Test
	public void afterRegisteringTheButtonOnlyReturnsToLogin() throws Exception {
		RegisterSetPasswordActivity set = passwordScreen("13719001601");
		waitFor(() -> server.lastSmsCode("13719001601") != null, 8000);
		set.smscode_text.setText(server.lastSmsCode("13719001601"));
		set.password_text.setText("secret16");
		set.password_againtext.setText("secret16");
		click(set.button_next);
		// Polls in real time, idling the looper, until isRegistered is set. It fails after eight
		// seconds.
		for (long end = System.currentTimeMillis() + 8000; !set.isRegistered; Thread.sleep(5)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Empties the started-activity list so the next start seen comes from the second click.
		while (next() != null) {
		}
		// Once registered, the button only opens LoginActivity with the number. The 1.5 s pump
		// gives a second register request time to show its toast, which must not appear.
		click(set.button_next);
		Intent login = next();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("13719001601", login.getStringExtra("mobile"));
		AppLauncher.pump(1500);
		assertFalse(ShadowToast.showedToast("该号码已注册")); // no second user/register
	}

	@Test
	public void requestWrapperCancelsOnStopAndNamesErrors() throws Exception {
		final List<String> got = new ArrayList<String>();
		RequestWrapper w = new RequestWrapper(app());
		// A request stopped before its reply gets neither the reply callback nor the error
		// callback.
		w.doGet(ApiBuilder.buildParaMapToRequestURL("setting/checkVersion", null), r -> got.add("reply"), e -> got.add(e));
		w.stopRequest();
		AppLauncher.pump(800);
		assertTrue(got.isEmpty());

		// A 404 under BASE_URL and a refused connection on port 1 must produce two different
		// prompt texts, matched below.
		new RequestWrapper(app()).doGet(CommonURL.BASE_URL + "no/such", null, e -> got.add(e));
		new RequestWrapper(app()).doGet("http://127.0.0.1:1/user/get", null, e -> got.add(e));
		waitFor(() -> got.size() == 2, 8000);
		assertTrue(got.contains(CommonPrompt.getNetworkUnavailable())); // HTTP 404
		assertTrue(got.contains(CommonPrompt.getNetworkError())); // no answer

		UserSession.Uid = "1";
		UserSession.User_Token = "stale"; // 3233, but a logout reply starts no re-login
		new RequestWrapper(app()).doGet(ApiBuilder.buildParaMapToRequestURL("user/logout", null),
				r -> got.add("logout " + r.optJSONObject("_status").optInt("_code")), null);
		// A logout reply with code 3233 still reaches the reply callback, and no screen is started
		// afterwards.
		waitFor(() -> got.contains("logout 3233"), 8000);
		AppLauncher.pump(300);
		assertNull(next());
	}

	@Test
	public void profileNeedsNickAndCapsHeightAndWeight() throws Exception {
		register("13719001701", "secret17", "Ned");
		signIn("13719001701", "secret17");
		MyInfoActivity info = (MyInfoActivity) start(MyInfoActivity.class);
		click(CommonTitleBar.getTitleLayoutRight(info).getChildAt(0));
		// The height field rejects 251 and the weight field rejects 1001 by clearing the text, and
		// the height rejection also shows a toast. 250 and 80 are kept.
		info.mHeight.setText("251");
		assertEquals("", info.mHeight.getText().toString());
		assertTrue(ShadowToast.showedToast(info.getString(R.string.my_info_height_inputerror)));
		info.mWeight.setText("1001");
		assertEquals("", info.mWeight.getText().toString());
		info.mHeight.setText("250");
		info.mWeight.setText("80");
		info.mName.setText("");
		// An empty nickname blocks saving with a toast and keeps the screen in edit mode. The
		// server nickname stays unchanged.
		click(CommonTitleBar.getTitleLayoutRight(info).getChildAt(0));
		assertTrue(ShadowToast.showedToast(info.getString(R.string.my_info_nick_inputtip)));
		assertTrue(info.mName.isEnabled()); // still editing
		AppLauncher.pump(500);
		assertEquals("Ned", profile("13719001701", "secret17").getJSONObject("data").getString("nickName"));
	}

	// ------------------------------------------------------------------ app-wide parts

	@Test
	public void crashIsWrittenToFilesAndPassedOn() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> passed = new ArrayList<Throwable>();
		try {
			// A recorder is installed as the default handler, then CrashHandler's singleton is
			// reset and onCreate rerun. CrashHandler must install itself over the recorder and
			// pass the crash on to it. The finally block restores the original handler.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
			setStatic(CrashHandler.class, "instance", null);
			app().onCreate();
			assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
			Thread t = new Thread(() -> {
				throw new IllegalStateException("boom j9");
			});
			t.start();
			t.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("boom j9", passed.get(0).getMessage());
		// Exactly one file under files/crash must hold the exception line from the thread's crash.
		File[] files = new File(app().getFilesDir(), "crash").listFiles();
		assertEquals(1, files.length);
		assertTrue(new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains("IllegalStateException: boom j9"));
	}

	@Test
	public void homeKeyMarksBackgroundUntilAScreenResumes() throws Exception {
		SmartWatchApplication.mRunBackgroundWithHome = false;
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
		assertFalse(SmartWatchApplication.isRunBackground());
		// A close-system-dialogs broadcast with reason recentapps must not mark the app as
		// backgrounded.
		app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SmartWatchApplication.isRunBackgroundWithHome());
		// Reason homekey marks the app as in the background, and pausing then resuming any screen
		// clears the mark.
		app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SmartWatchApplication.isRunBackground());
		screen.pause().resume();
		assertFalse(SmartWatchApplication.isRunBackground());
	}

	@Test
	public void weatherIsKeptForTheSameDayOnly() throws Exception {
		Weather weather = new Weather();
		weather.setCity("北京");
		weather.setProvice("北京");
		// getCityWeather caches the weather under its city. An old pubtime makes lookups return
		// null, and adding the same stale object again still does not make it current.
		WeatherTool.getCityWeather(weather);
		assertSame(weather, SmartWatchApplication.getCityWeather("北京"));
		weather.setPubtime("2000-01-01 08:00:00");
		assertNull(SmartWatchApplication.getCityWeather("北京"));
		SmartWatchApplication.addCityWeather(weather);
		assertNull(SmartWatchApplication.getCityWeather("北京"));
	}

	@Test
	public void alertVibratesOnceAndWakesDarkScreenForThreeSeconds() throws Exception {
		SmartWatchApplication app = SmartWatchApplication.getAppContext();
		ShadowPowerManager power = shadowOf((PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE));
		// With the screen off, vibrator() vibrates for 100 ms and holds a wake lock that is
		// released after 3 s. With the screen on, no wake lock is taken.
		power.setIsInteractive(false);
		app.vibrator();
		assertEquals(100, shadowOf((Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		app.vibrator(); // within 200 ms: ignored
		assertSame(lock, ShadowPowerManager.getLatestWakeLock());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(lock.isHeld());

		power.setIsInteractive(true);
		ShadowPowerManager.clearWakeLocks();
		app.vibrator();
		assertNull(ShadowPowerManager.getLatestWakeLock());
	}
}
