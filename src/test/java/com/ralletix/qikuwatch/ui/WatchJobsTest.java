/*
 * Drives whole app jobs under Robolectric. Each test signs a fresh user in against the server that
 * the call and register helpers use, then opens HomeActivity or another screen and has a W5Watch
 * advertise. It then checks the connect statuses the listener records, the texts on screen and the
 * frames the watch received. sent() and commands() split each received frame into its command byte
 * and payload, and lv(), bytes() and concat() build the expected payloads. Async work is waited
 * for with await, or run at once through idle(), scanTimeout() and the main looper's idleFor.
 * Setup fixes the zone to Asia/Shanghai and lets bound services run for real, and teardown
 * restores the zone and ends Home's scan without destroying Home.
 */
package com.ralletix.qikuwatch.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.test.AndroidTestCase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.ralletix.qikuwatch.AppTestBase;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.bluetooth.BluetoothEventListener;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeService;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;
import com.ralletix.qikuwatch.bluetooth.Util;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.debug.TestRunner;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.model.Weather;
import com.ralletix.qikuwatch.model.WorldTimeModel;
import com.ralletix.qikuwatch.provider.DBManager;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.stubs.AppLauncher;
import com.ralletix.qikuwatch.stubs.watch.W5Watch;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.widget.alarmclock.Alarm;
import com.ralletix.qikuwatch.widget.alarmclock.Alarms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The watch jobs from their own screens, through the app's Bluetooth code and BluetoothLeService,
 * against the watch stand-in and the app server replacement.
 */
public class WatchJobsTest extends AppTestBase {
	/**
	 * These counters are static and so last for the whole run: users numbers the mobiles from
	 * nextMobile, and watches numbers each instance's watch addresses.
	 */
	private static int users, watches;
	/** The server keeps its bindings for the whole run, so each test has watches of its own. */
	final String MAC = String.format("C0:FF:EE:00:%02X:01", ++watches), MAC2 = MAC.substring(0, 15) + "02";

	Application app;
	W5Watch watch;
	ActivityController<HomeActivity> homeController;
	/**
	 * Each status from the connect listener, in order; await conditions read it while the listener
	 * adds to it, and tests clear it before each phase they check.
	 */
	final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Read before setup changes the default, so closeHome can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void bindableService() throws Exception {
		// A fixed zone makes the zone frame of the sync and the clock on Home the same on any
		// host.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		app = RuntimeEnvironment.getApplication();
		watch = new W5Watch(MAC);
		// the app's bindService creates, binds, unbinds and destroys the service as Android does,
		// and a bound service is listed as running
		System.setProperty("robolectric.bindRealServices", "true");
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, BluetoothLeService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
		// A single listener serves every test, and it records connect statuses only.
		BluetoothLeServiceManager.getInstance().addBluetoothEventListener(new BluetoothEventListener() {
			public void onBluetoothConnectEvent(int status) {
				statuses.add(status);
			}

			public void onReconnectAfterDelayClosed(int type, int seconds) {
			}

			public void onBluetoothBondEvent(boolean bonded, String address) {
			}
		});
	}

	@After
	public void closeHome() {
		TimeZone.setDefault(zone);
		System.clearProperty("robolectric.bindRealServices");
		// Home stays undestroyed: a weather fetch still running would reach its released views
		if (homeController != null) {
			// The scan is ended by hand because the activity is never destroyed.
			homeController.pause().stop().get().stopBleScan("test over");
		}
	}

	@Test
	public void findAndBindWatchFromHome() throws Exception {
		W5Watch other = new W5Watch(MAC2);
		signInNewUser();
		HomeActivity home = startHome();
		watch.advertise();
		other.advertise();
		// The scan timer's task runs at once instead of after its delay, and it opens the dialog
		// listing the watches that answered.
		scanTimeout(home);
		// both answered: the user picks the second one from the list
		ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// The list order is not fixed, so the second watch's row is found by its text.
		int row = ((String) list.getItemAtPosition(0)).contains(MAC2) ? 0 : 1;
		// rows readable on the dialog's white panel
		assertEquals(Color.BLACK, ((TextView) list.getAdapter().getView(row, null, list)).getCurrentTextColor());
		list.performItemClick(list.getChildAt(row), row, 0);
		// Binding is done once status 640 has come and the app has stored the second watch's
		// address as the bound one.
		await(() -> statuses.contains(640) && MAC2.equals(Util.getBindBleMac(app)));
		assertEquals(MAC2, SmartWatchApplication.UserSession.WatchId);
		assertEquals(home.getString(R.string.home_connect_succ), text(home.main_center_lin_connect));
		assertEquals(View.VISIBLE, home.mian_center_rel.getVisibility());
		// watch is the first device, the one not chosen, so it received no frame.
		assertTrue(watch.frames.isEmpty());
		// the server keeps the watch for this user: another user cannot have it
		signInNewUser();
		// The test expects 2 for a watch held by another account; after an unbind the test further
		// down expects 1.
		assertEquals(2, call("watch/checkBand", "watchId", MAC2, "access_token",
				SmartWatchApplication.UserSession.User_Token).getJSONObject("data").getInt("isBand"));
	}

	@Test
	public void homeReportsNoWatchFoundAndAWatchOfAnotherAccount() throws Exception {
		String owner = nextMobile();
		register(owner, PASSWORD, null);
		// The owner signs in on the server only, to get a token that binds the watch without the
		// app.
		String token = call("user/login", "username", "86" + owner, "password", PASSWORD, "clientId", "2")
				.getJSONObject("data").getJSONObject("global_sesison").getString("token");
		call("watch/bindWatch", "watchId", MAC, "access_token", token);
		signInNewUser();
		HomeActivity home = startHome();
		// No watch advertises yet, so the first timeout ends the scan with the search-failure
		// text.
		scanTimeout(home);
		assertEquals(home.getString(R.string.home_searchw_failuer), text(home.main_center_lin_connect));
		// tap to search again: the W5 that answers is bound to the other account
		home.main_center_lin_connect.performClick();
		idle();
		watch.advertise();
		scanTimeout(home);
		await(() -> text(home.main_center_lin_connect).equals(home.getString(R.string.home_bindw_failuer)));
		assertEquals(home.getString(R.string.home_bindw_tip1), ShadowToast.getTextOfLatestToast());
		// No connect status and no frame: the app never connected to a watch bound to another
		// account.
		assertTrue(statuses.isEmpty());
		assertTrue(watch.frames.isEmpty());
	}

	@Test
	public void homeClosedWhileTheWatchCheckIsOnItsWay() throws Exception {
		signInNewUser();
		HomeActivity home = startHome();
		// The weather must have loaded before Home is destroyed, so only the watch check is still
		// on its way.
		await(() -> home.mWeatherImageView.getDrawable() != null);
		AtomicBoolean answered = new AtomicBoolean();
		// The flag goes true at the first finished request whose URL contains checkBand, and
		// compareAndSet keeps it true after that.
		RequestWrapper.getRequestQueue().addRequestFinishedListener(r -> answered.compareAndSet(false, r.getUrl().contains("checkBand")));
		// isEnableBind is private, so reflection calls it with the watch's address.
		Method check = HomeActivity.class.getDeclaredMethod("isEnableBind", String.class);
		check.setAccessible(true);
		check.invoke(home, MAC);
		homeController.pause().stop().destroy();
		// Cleared so closeHome does not pause and stop an activity that is already destroyed.
		homeController = null;
		await(answered::get); // the answer reaches the closed Home without harm
	}

	@Test
	public void linkStatesOnHomeFollowTheWatchAndTheAdapter() throws Exception {
		HomeActivity home = connectedHome();
		assertEquals(home.getString(R.string.home_connect_succ), text(home.main_center_lin_connect));
		// out of range: the link drops, the service reconnects to the bound watch at once
		watch.leave();
		// Order matters: a 62 recorded before the 610 does not satisfy the wait.
		await(() -> statuses.contains(610) && statuses.lastIndexOf(62) > statuses.indexOf(610));
		assertEquals(home.getString(R.string.home_connect_ing), text(home.main_center_lin_connect));
		assertEquals(View.GONE, home.mian_center_rel.getVisibility());
		statuses.clear();
		watch.comeBack();
		await(() -> statuses.contains(640));
		// The list was cleared just before comeBack, so exactly these two statuses follow the
		// watch's return.
		assertEquals(Arrays.asList(60, 640), statuses);
		assertEquals(home.getString(R.string.home_connect_succ), text(home.main_center_lin_connect));
		// Bluetooth switched off: Home lets the service go; on again: it binds, scans and connects
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.disable();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_OFF));
		idle();
		assertEquals(home.getString(R.string.home_connect_down), text(home.main_center_lin_connect));
		assertEquals(home.getString(R.string.home_searchw_tip2), text(home.main_center_lin_watch_hint));
		// With Bluetooth off, Home has unbound one service connection and the watch's latest GATT
		// is closed.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(shadowOf(last(shadowOf(watch.device).getBluetoothGatts())).isClosed());
		// a tap on "click to reconnect" asks to switch Bluetooth on (earlier requests are dropped)
		while (shadowOf(home).getNextStartedActivityForResult() != null) {
			continue;
		}
		home.main_center_lin_connect.performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
		statuses.clear();
		adapter.enable();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_ON));
		// Home scans again on its own once the adapter reports on; the watch advertises only after
		// that, so the scan sees it.
		await(() -> shadowOf(adapter).getLeScanCallbacks().contains(home.scanClass));
		watch.advertise();
		await(() -> statuses.contains(640));
		assertEquals(Arrays.asList(67, 62, 60, 640), statuses);
		assertEquals(home.getString(R.string.home_connect_succ), text(home.main_center_lin_connect));
	}

	@Test
	public void syncOnConnectAndByHandFromMyScreen() throws Exception {
		// An alarm, a saved weather city and a world clock are stored before connecting, so the
		// on-connect sync has each kind of data to send.
		Alarm alarm = new Alarm();
		alarm.hour = 7;
		alarm.minute = 30;
		alarm.label = "起床上班了";
		alarm.daysOfWeek.set(0, true);
		alarm.daysOfWeek.set(2, true);
		Alarms.addAlarm(app, alarm);
		Weather saved = new Weather();
		saved.city = "深圳";
		saved.cityweathercode = "101280601";
		new Query().insert("tb_weathercity", saved);
		WorldTimeModel clock = new WorldTimeModel();
		clock.setCityname("新德里");
		clock.setGmt(5.5f);
		new Query().insert("tb_worldtime", clock);

		connectedHome();
		// The sync ends with one weather frame per city, so once both are in, every earlier frame
		// is in too.
		await(() -> sent(0x20).size() == 2);
		assertEquals(Arrays.asList(0x03, 0x60, 0x02, 0x01, 0x00, 0x43, 0x07, 0x07, 0x30, 0x07, 0xC0, 0x20, 0x20), commands());
		String uid = SmartWatchApplication.UserSession.Uid;
		assertArrayEquals("5678".getBytes(), sent(0x03).get(0));
		// 0x02 carries the uid and the profile name, each with a length prefix, and the watch
		// keeps the uid it got.
		assertArrayEquals(lv(uid, "小明"), sent(0x02).get(0));
		assertEquals(uid, watch.uid);
		// Zone frame: two bytes, here 8 and 0, then the part of Asia/Shanghai after the slash.
		assertArrayEquals(concat(bytes(8, 0), lv("Shanghai")), sent(0x00).get(0));
		Calendar now = Calendar.getInstance();
		byte[] time = sent(0x01).get(0);
		// Bytes 4 to 7 of the time frame are the day, the month counted from 1, and the year as
		// its high byte then its low byte.
		assertArrayEquals(bytes(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) >> 8,
				now.get(Calendar.YEAR) & 0xFF), Arrays.copyOfRange(time, 4, 8));
		assertArrayEquals(bytes(170, 60, 1), sent(0x43).get(0));
		assertArrayEquals(bytes(0x20, 0), sent(0x07).get(0));
		// the stored alarm keeps its repeat days (Monday, Wednesday) and is on
		assertArrayEquals(concat(bytes(7, 30, 0x85), lv("起床上班了")), sent(0x30).get(0));
		// The 5.5 offset goes out as the bytes 5, 5, followed by the city name.
		assertArrayEquals(concat(bytes(5, 5), lv("新德里")), sent(0xC0).get(0));
		// located city (Beijing), then the saved one: level, 0, now, day, night temperatures, city
		assertArrayEquals(concat(bytes(0, 0, 3, 6, -4), lv("北京")), Arrays.copyOfRange(sent(0x20).get(0), 3, 13));
		assertArrayEquals(concat(bytes(0, 0, 23, 26, 18), lv("深圳")), Arrays.copyOfRange(sent(0x20).get(1), 3, 13));

		watch.frames.clear();
		// The sync button is taken to be the last ImageButton among My's touchable views.
		MyActivity my = (MyActivity) AppLauncher.startActivity(new Intent(app, MyActivity.class));
		View sync = null;
		for (View v : my.getWindow().getDecorView().getRootView().getTouchables()) {
			if (v instanceof ImageButton) {
				sync = v;
			}
		}
		sync.performClick();
		await(() -> sent(0x20).size() == 2);
		// The by-hand order differs from the on-connect one: it has no 0x60 and three 0x07 frames.
		assertEquals(Arrays.asList(0x03, 0x02, 0x01, 0x00, 0x43, 0x07, 0x30, 0x07, 0xC0, 0x07, 0x20, 0x20), commands());
		// a zone ID without a slash is sent whole
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		watch.frames.clear();
		sync.performClick();
		await(() -> sent(0x20).size() == 2);
		assertArrayEquals(concat(bytes(0, 0), lv("UTC")), sent(0x00).get(0));
	}

	@Test
	public void batteryLevelShownOnHome() throws Exception {
		// The level is set before connecting, so the first reading Home gets is 20.
		watch.battery = 20;
		HomeActivity home = connectedHome();
		await(() -> home.mPowerImageView.getDrawable() != null);
		// 20 shows as power1, and after the change 90 shows as power4.
		assertEquals(R.drawable.power1, drawableId(home.mPowerImageView.getDrawable()));
		watch.battery = 90;
		// Pausing and resuming Home makes it ask for the level again.
		homeController.pause().resume();
		await(() -> drawableId(home.mPowerImageView.getDrawable()) == R.drawable.power4);
	}

	@Test
	public void boundWatchScreenShowsFirmwareAndUnbinds() throws Exception {
		// Cleared so that the version shown can only come from the watch.
		SmartWatchApplication.Version.Hardware_Watch_Version = "";
		// longer than one notification: the service joins the pieces
		watch.version = "W5 MCU V2.1.7 build 20150630";
		HomeActivity home = connectedHome();
		MyActivity my = (MyActivity) AppLauncher.startActivity(new Intent(app, MyActivity.class));
		my.rel_binding.performClick();
		MyBindedWatchActivity bound = (MyBindedWatchActivity) AppLauncher
				.startActivity(shadowOf(my).getNextStartedActivityForResult().intent);
		await(() -> text(bound.mWatchVer).equals(watch.version));
		assertEquals("V1.0", text(bound.mWatchBleVer));
		assertEquals(MAC, text(bound.mWatchNameAddr));

		watch.frames.clear();
		bound.findViewById(R.id.btn_mywatch_unbind).performClick();
		// Confirms the unbind in the dialog by clicking the button that shows the OK text.
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), bound.getString(R.string.my_bindedwatch_unbind_ok));
		await(() -> bound.isFinishing());
		// the watch gets the user id and name as zero bytes
		String uid = SmartWatchApplication.UserSession.Uid;
		// Unbinding sends 0x02 with the uid's length and that many zero bytes, then a name of
		// length 4 made of zeros.
		assertArrayEquals(concat(concat(bytes(uid.length()), new byte[uid.length()]), bytes(4, 0, 0, 0, 0)), sent(0x02).get(0));
		// The local binding is gone, and the GATT, Home's text and the server's answer of 1 all
		// show it.
		assertEquals("", Util.getBindBleMac(app));
		assertEquals(null, SmartWatchApplication.UserSession.WatchId);
		assertTrue(shadowOf(last(shadowOf(watch.device).getBluetoothGatts())).isClosed());
		assertEquals(home.getString(R.string.home_bindw_down), text(home.main_center_lin_connect));
		assertEquals(1, call("watch/checkBand", "watchId", MAC, "access_token",
				SmartWatchApplication.UserSession.User_Token).getJSONObject("data").getInt("isBand"));
		// Hands the bound-watch screen's result back to My, which then shows its binding button
		// again.
		shadowOf(my).receiveResult(bound.getIntent(), shadowOf(bound).getResultCode(), null);
		assertEquals(View.VISIBLE, my.btn_my_binding.getVisibility());
	}

	@Test
	public void friendRequestFromTheWatchIsAnsweredWithTheServersOutcome() throws Exception {
		int friend = register(nextMobile(), PASSWORD, "Lily");
		int stranger = register(nextMobile(), PASSWORD, "Tom");
		connectedHome();
		String me = SmartWatchApplication.UserSession.Uid;
		FirendModel known = new FirendModel();
		// Lily is stored locally as a friend and Tom is not, so the two requests from them get
		// different answers.
		known.setId("" + friend);
		known.setName("Lily");
		new Query().insert("tb_firend", known);
		watch.requestFriend(me, "小明");
		watch.requestFriend("" + friend, "Lily");
		watch.requestFriend("" + stranger, "Tom");
		await(() -> sent(0x98).size() == 3);
		// The repeat is sent only after the first three answers, so it meets a request the server
		// already holds.
		watch.requestFriend("" + stranger, "Tom");
		await(() -> sent(0x98).size() == 4);
		// own id 5, already a friend 2, request sent 0, sent before 4
		assertArrayEquals(concat(bytes(5), lv(me)), sent(0x98).get(0));
		assertArrayEquals(concat(bytes(2), lv("" + friend)), sent(0x98).get(1));
		assertArrayEquals(concat(bytes(0), lv("" + stranger)), sent(0x98).get(2));
		assertArrayEquals(concat(bytes(4), lv("" + stranger)), sent(0x98).get(3));
		assertTrue(server.log().toString().contains("push to " + stranger + ": {\"notifyType\":2"));
	}

	@Test
	public void voiceLetterGoesToTheChosenFriendAndLettersComeBackToTheWatch() throws Exception {
		String lily = nextMobile();
		int friend = register(lily, PASSWORD, "Lily");
		HomeActivity home = connectedHome();
		String me = SmartWatchApplication.UserSession.Uid, token = SmartWatchApplication.UserSession.User_Token;
		// The friendship is made on the server: this user asks, and Lily accepts with her own
		// token.
		call("friend/addFriend", "addUserId", "" + friend, "access_token", token);
		String lilyToken = call("user/login", "username", "86" + lily, "password", PASSWORD, "clientId", "2")
				.getJSONObject("data").getJSONObject("global_sesison").getString("token");
		call("friend/handleRequest", "requestUserId", me, "handle", "1", "access_token", lilyToken);
		FirendModel model = new FirendModel();
		model.setId("" + friend);
		model.setName("Lily");
		new Query().insert("tb_firend", model);

		String letter = "告诉Lily晚上一起吃饭";
		// The watch sends the letter as coded voice; the answer is 1, then the friend's name and
		// the text.
		watch.speak(voice(letter));
		await(() -> sent(0xB4).size() == 1);
		assertArrayEquals(concat(bytes(1), lv("Lily", letter)), sent(0xB4).get(0));
		watch.chooseFriend("Lily");
		await(() -> sent(0xB6).size() == 1);
		// Choosing the friend is answered with the single byte 0.
		assertArrayEquals(bytes(0), sent(0xB6).get(0));
		assertTrue(server.log().toString().contains(letter));

		// a letter from Lily while the app is in the background goes on to the watch
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		// Registers the channel that is polled below, so pushes for this user queue there.
		call("user/writeToken", "deviceToken", "watch-jobs-channel", "access_token", token);
		call("chat/sendMessage", "friendId", me, "messageContent", "好的", "messageType", "1", "access_token", lilyToken);
		// as the push client does: each message queued for the channel goes to the app's receiver
		JSONArray pushes = new JSONArray(get("push/poll?channelId=watch-jobs-channel"));
		for (int i = 0; i < pushes.length(); i++) {
			app.sendBroadcast(new Intent(PushManager.ACTION_MESSAGE).setPackage(app.getPackageName())
					.putExtra("message_string", pushes.getString(i)));
		}
		await(() -> sent(0xB7).size() == 1);
		assertArrayEquals(lv("Lily", "好的"), sent(0xB7).get(0));
		// Once the letter is forwarded, no chat row to this user is still unread.
		assertEquals(0, new Query().queryCount("tb_chat", "tosubjid = ? and readstatus = ?", new String[] { me, "0" }));
	}

	@Test
	public void watchAsksForADelayedReconnectOrForGroupSearch() throws Exception {
		HomeActivity home = connectedHome();
		// what Home shows at each step of the countdown
		final List<String> shown = new ArrayList<String>();
		BluetoothLeServiceManager.getInstance().addBluetoothEventListener(new BluetoothEventListener() {
			public void onBluetoothConnectEvent(int status) {
			}

			// Records Home's text each time the service reports a step of the delayed reconnect.
			public void onReconnectAfterDelayClosed(int type, int seconds) {
				shown.add(text(home.main_center_lin_connect));
			}

			public void onBluetoothBondEvent(boolean bonded, String address) {
			}
		});
		statuses.clear();
		// Delay 0 gives a countdown and then a reconnect; delay 1 opens group search, see
		// groupSearch.
		watch.requestDelay(0);
		await(() -> shown.size() == 1);
		assertEquals(Arrays.asList(611), statuses);
		// Runs eight seconds of main-looper time at once; Home's text steps down from 8 to 1 and
		// then shows the reconnect text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		await(() -> sent(0x20).size() == 2);
		List<String> expected = new ArrayList<String>();
		for (int left = 8; left > 0; left--) {
			expected.add(home.getString(R.string.home_connect_reconnect_delay, left));
		}
		expected.add(home.getString(R.string.home_connect_reconnect));
		assertEquals(expected, shown);
		assertEquals(Arrays.asList(611, 62, 60, 640), statuses);

		// group search: the link drops and the dialog opens; OK reconnects without the full sync
		groupSearch(R.id.btn_dialog_ok);
		await(() -> statuses.contains(641));
		// After the 641 reconnect only these two commands are sent.
		await(() -> commands().size() == 2);
		assertEquals(Arrays.asList(611, 62, 60, 641), statuses);
		assertEquals(Arrays.asList(0x03, 0x60), commands());
		assertEquals(home.getString(R.string.home_connect_succ), text(home.main_center_lin_connect));
		// only that reconnect skips the sync: the next connection syncs again
		watch.leave();
		await(() -> statuses.contains(610));
		statuses.clear();
		watch.frames.clear();
		watch.comeBack();
		// frames was cleared, so this single weather frame shows that the next connection synced
		// again.
		await(() -> statuses.contains(640) && sent(0x20).size() == 1);
		assertEquals(Arrays.asList(60, 640), statuses);
		// Cancel waits: the link stays down
		groupSearch(R.id.btn_dialog_cancel);
		AppLauncher.pump(300);
		// Cancel leaves 611 as the only status, even after pumping.
		assertEquals(Arrays.asList(611), statuses);
		assertEquals(home.getString(R.string.home_connect_down), text(home.main_center_lin_connect));
	}

	/** The watch asks for group search; the dialog it opens is answered with this button. */
	void groupSearch(int button) throws Exception {
		statuses.clear();
		watch.frames.clear();
		watch.requestDelay(1);
		await(() -> statuses.contains(611));
		// The watch's request starts the group search screen by its action only.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(BluetoothGroupSearchDialog.Action, open.getAction());
		// Resolves the action to its activity class, so AppLauncher can start the screen by name.
		open.setClassName(app, app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		Activity dialog = AppLauncher.startActivity(open);
		dialog.findViewById(button).performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void smsAndCallRemindersReachTheConnectedWatch() throws Exception {
		connectedHome();
		// The SMS goes out as raw PDUs under pdus, in the form the platform's SMS_RECEIVED
		// broadcast uses.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { deliverPdu("13800138000", "晚上见") });
		app.sendBroadcast(sms);
		await(() -> sent(0x91).size() == 1);
		assertArrayEquals(lv("13800138000", "晚上见"), sent(0x91).get(0));
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The phone rings with a number, so 0x92 carries that number and an empty name.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900139000");
		await(() -> sent(0x92).size() == 1);
		assertArrayEquals(lv("13900139000", ""), sent(0x92).get(0));
	}

	@Test
	public void homeShowsClockDateDayBackgroundAndLocatedWeather() throws Exception {
		// The located province and city are read from these properties and cleared in finally.
		System.setProperty("location.province", "上海市");
		System.setProperty("location.city", "上海市");
		try {
			// Sets local hour 7, so the background check below expects morning.
			atLocalHour(7);
			signInNewUser();
			HomeActivity home = startHome();
			await(() -> home.mWeatherImageView.getDrawable() != null && text(home.mTimeTextView).length() > 0);
			Calendar now = Calendar.getInstance();
			// the clock may have turned a minute since Home read it
			Calendar before = (Calendar) now.clone();
			before.add(Calendar.MINUTE, -1);
			assertTrue(Arrays.asList(clock(before), clock(now)).contains(text(home.mTimeTextView)));
			assertEquals(String.format("%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)),
					text(home.mDateTextView));
			assertEquals(TimeTool.getWeekDays()[now.get(Calendar.DAY_OF_WEEK)], text(home.mWeekTextView));
			assertEquals("上海", text(home.mCityTextView));
			assertEquals(R.drawable.weather_7, drawableId(home.mWeatherImageView.getDrawable()));
			// the repeating alarm Home set up changes the background with the time of day
			AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			// The next scheduled alarm is the repeating one Home set, and its PendingIntent is
			// fired by hand.
			PendingIntent tick = shadowOf(alarms).getNextScheduledAlarm().operation;
			tick.send();
			idle();
			assertEquals(R.drawable.morning, drawableId(home.mBackgroundView.getBackground()));
			// Moves the zone to local hour 20 and fires again, which turns the background to
			// nightfall.
			atLocalHour(20);
			tick.send();
			idle();
			assertEquals(R.drawable.nightfall, drawableId(home.mBackgroundView.getBackground()));
		} finally {
			System.clearProperty("location.province");
			System.clearProperty("location.city");
		}
	}

	@Test
	public void debugLogSwitchAndTestRunnerReachingTheWatch() throws Exception {
		HomeActivity home = connectedHome();
		home.startBtn.performClick();
		idle();
		Debugger.d("watch-test", "first line");
		// The File is built while Log_Name is set, because stopping the log clears the name.
		File log = new File(Environment.getExternalStorageDirectory(), Debugger.Log_Name);
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("first line"));
		home.stopBtn.performClick();
		idle();
		assertEquals(null, Debugger.Log_Name);
		// Nothing is written after the stop, so the file's size stays the same.
		long size = log.length();
		Debugger.d("watch-test", "not written");
		assertEquals(size, log.length());

		watch.frames.clear();
		// One gmt_info row gives the gmt.json export content, while city_info stays empty.
		DBManager.getInstance().openDatabase().execSQL("INSERT INTO gmt_info VALUES (?, ?, ?)", new Object[] { "日本", "东京", "+9" });
		TestSuite suite = new TestSuite();
		// Builds a JUnit 3 suite from TestRunner's methods whose names start with test, each given
		// the app as its context.
		for (Method m : TestRunner.class.getDeclaredMethods()) {
			if (m.getName().startsWith("test")) {
				AndroidTestCase test = (AndroidTestCase) TestSuite.createTest(TestRunner.class, m.getName());
				test.setContext(app);
				suite.addTest(test);
			}
		}
		TestResult result = junit.textui.TestRunner.run(suite);
		assertTrue(result.wasSuccessful());
		// Running the suite sends four frames to the watch.
		await(() -> commands().size() == 4);
		assertTrue(commands().containsAll(Arrays.asList(0x20, 0x30, 0x01, 0x00)));
		assertArrayEquals(concat(bytes(8, 45, 0xCA), lv("你吃早餐了没有哇")), sent(0x30).get(0));
		// the exports write what gmt_info and city_info hold
		File sd = Environment.getExternalStorageDirectory();
		assertEquals("[{\"countryname\":\"日本\",\"areaname\":\"东京\",\"gmt\":\"+9\"}]",
				new String(Files.readAllBytes(new File(sd, "gmt.json").toPath()), "UTF-8"));
		assertEquals("[]", new String(Files.readAllBytes(new File(sd, "city.json").toPath()), "UTF-8"));
	}

	// ------------------------------------------------------------------------------------------

	static final String PASSWORD = "pw1234";

	static String nextMobile() {
		// A fixed six-digit prefix plus the counter padded to five digits gives eleven digits,
		// unique across the run.
		return String.format("139101%05d", ++users);
	}

	String signInNewUser() throws Exception {
		String mobile = nextMobile();
		// nextMobile has just raised users, so the name's number matches the mobile's counter.
		register(mobile, PASSWORD, "Wearer" + users);
		signIn(mobile, PASSWORD);
		return mobile;
	}

	/** A user whose account has the watch bound, signed in; Home open and connected to the watch. */
	HomeActivity connectedHome() throws Exception {
		String mobile = nextMobile();
		register(mobile, PASSWORD, "小明");
		// Logs in on the server directly to get a token, binds the watch to the account there, and
		// only then signs in through the app.
		JSONObject login = call("user/login", "username", "86" + mobile, "password", PASSWORD, "clientId", "2");
		call("watch/bindWatch", "watchId", MAC, "access_token",
				login.getJSONObject("data").getJSONObject("global_sesison").getString("token"));
		signIn(mobile, PASSWORD);
		HomeActivity home = startHome();
		// startHome has already waited for Home's scan callback, so this advertisement is seen.
		watch.advertise();
		// connected and synced: the located city's weather is the last frame
		await(() -> sent(0x20).size() >= 1);
		return home;
	}

	HomeActivity startHome() throws Exception {
		// setup() takes Home through create, start and resume before the test goes on.
		homeController = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
		HomeActivity home = homeController.get();
		await(() -> shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(home.scanClass));
		return home;
	}

	/** Payloads of the frames with this command the watch got, in order. */
	List<byte[]> sent(int cmd) {
		List<byte[]> out = new ArrayList<byte[]>();
		for (byte[] f : frames()) {
			// Byte 4 of each frame is the command; the payload is what lies between the first five
			// bytes and the last two.
			if ((f[4] & 0xFF) == cmd) {
				out.add(Arrays.copyOfRange(f, 5, f.length - 2));
			}
		}
		return out;
	}

	List<Integer> commands() {
		List<Integer> out = new ArrayList<Integer>();
		for (byte[] f : frames()) {
			out.add(f[4] & 0xFF);
		}
		return out;
	}

	List<byte[]> frames() {
		// Copies while holding the list's monitor, so the loops iterate over a snapshot the watch
		// cannot change.
		synchronized (watch.frames) {
			return new ArrayList<byte[]>(watch.frames);
		}
	}

	static String text(TextView view) {
		return view.getText().toString();
	}

	static int drawableId(Drawable d) {
		// Identifies a drawable by the resource id Robolectric recorded when the drawable was
		// created.
		return shadowOf(d).getCreatedFromResId();
	}

	static byte[] lv(String... texts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String t : texts) {
			// Each text is GB2312 bytes after a one-byte length that keeps only the low 8 bits;
			// "Lily" becomes 4 followed by its four bytes.
			byte[] b = t.getBytes(Charset.forName("GB2312"));
			out.write(b.length);
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Keeps the low 8 bits of each value, so 0xC0 and -4 can be written directly.
			b[i] = (byte) values[i];
		}
		return b;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static String clock(Calendar c) {
		return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	/** Sets the default time zone so that the local hour is now the given one. */
	static void atLocalHour(int hour) {
		// The gap between the wanted hour and the UTC hour, brought into 0..23; with UTC hour 23
		// and hour 7, (7 - 23) % 24 is -16, and adding 24 then taking % 24 gives 8.
		int offset = ((hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
		// Maps 13..23 to -11..-1, so the zone ids used always exist; with UTC hour 10 and hour 7
		// the gap is 21, which becomes -3.
		offset = offset > 12 ? offset - 24 : offset;
		// Etc/GMT ids invert the sign: Etc/GMT-8 is eight hours ahead of UTC and Etc/GMT+3 three
		// hours behind.
		TimeZone.setDefault(TimeZone.getTimeZone(offset >= 0 ? "Etc/GMT-" + offset : "Etc/GMT+" + -offset));
	}

	/** Coded voice that the codec stand-in and the recognizer stand-in turn back into the text. */
	static byte[] voice(String text) {
		byte[] b = text.getBytes(Charset.forName("UTF-8"));
		// Pads with zeros to the next multiple of 40 bytes, always adding some: 28 bytes become
		// 40, and exactly 40 become 80.
		return Arrays.copyOf(b, (b.length / 40 + 1) * 40);
	}

	/** A GSM SMS-DELIVER PDU from a national number, with a UCS-2 body. */
	static byte[] deliverPdu(String from, String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// GSM 03.40 header: no SMSC, an SMS-DELIVER first octet, the sender's digit count, and the
		// address type byte.
		pdu.write(new byte[] { 0, 0x04, (byte) from.length(), (byte) 0x81 });
		// An odd digit count is padded with F to fill the last octet.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Semi-octets swap each digit pair, so "123F" is written as 0x21 then 0xF3.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		byte[] text = body.getBytes("UTF-16BE");
		// Protocol id 0 and data coding 0x08 (UCS-2), then seven timestamp bytes, then the body
		// length in bytes.
		pdu.write(new byte[] { 0, 0x08, 0x51, 0x10, 0x10, 0x21, 0x43, 0x65, 0x23, (byte) text.length });
		pdu.write(text);
		return pdu.toByteArray();
	}

	/** GET on the server without the app: the push client's poll. */
	static String get(String path) throws Exception {
		Scanner in = new Scanner(new URL(server.getBaseUrl() + path).openStream(), "UTF-8");
		// With \A as the delimiter the whole response is a single token; an empty body would make
		// next() throw.
		String out = in.useDelimiter("\\A").next();
		in.close();
		return out;
	}

	/** Runs Home's 10 s scan timer now instead of waiting for it. */
	static void scanTimeout(HomeActivity home) throws Exception {
		((TimerTask) field(HomeActivity.class, home, "ScanTask")).run();
		// Then idles the main looper, so the work the task queued there has run before the test
		// looks.
		idle();
	}

	static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

	/** Clicks the view under root that shows this text. */
	static void clickText(View root, String text) {
		for (View v : root.getTouchables()) {
			// Only TextViews among the touchables are compared, and the first exact match is
			// clicked.
			if (v instanceof TextView && text.equals(text((TextView) v))) {
				v.performClick();
				idle();
				return;
			}
		}
		// Ends the test when no touchable view shows the text.
		fail("no " + text);
	}

	static View find(View v, Class<?> type) {
		// Searches depth first and returns the first match in preorder, or null when none of the
		// views matches.
		if (type.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
