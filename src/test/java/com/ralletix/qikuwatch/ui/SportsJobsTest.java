package com.ralletix.qikuwatch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.ralletix.qikuwatch.AppTestBase;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.bluetooth.BluetoothDataChangedListener;
import com.ralletix.qikuwatch.bluetooth.BluetoothEventListener;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeService;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;
import com.ralletix.qikuwatch.model.ActiveSportsModel;
import com.ralletix.qikuwatch.model.PassiveSports;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.stubs.AppLauncher;
import com.ralletix.qikuwatch.stubs.watch.W5Watch;
import com.ralletix.qikuwatch.widget.XListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The sports jobs through the Sports screen (Home's sport button opens MovementActivity), with
 * the watch stand-in connected or not, against the app server replacement.
 */
public class SportsJobsTest extends AppTestBase {

	static final long DAY = 86400;
	static int users;
	final Application app = RuntimeEnvironment.getApplication();
	final long now = System.currentTimeMillis() / 1000;

	/** J31: today's record, the watch's stored days, server pages, upload and the 0x03 acknowledgement. */
	@Test
	public void todayReadsWatchRecordsPagesServerHistoryAndUploads() throws Exception {
		signInNewUser();
		for (int d = 2; d <= 8; d++) {
			seedDay(now - d * DAY, 1000 * d);
		}
		W5Watch watch = connectWatch();
		watch.today = day(now - 60, 1);
		watch.days.add(day(now - 10 * DAY, 2));
		watch.days.add(day(now - 11 * DAY, 3));

		HomeActivity home = (HomeActivity) AppLauncher.startActivity(new Intent(app, HomeActivity.class));
		AppLauncher.pump(300);
		home.findViewById(R.id.tv_home_sport).performClick();
		MovementActivity sports = (MovementActivity) AppLauncher.startActivity(shadowOf(home).getNextStartedActivity());
		TodayMovementFragment today = (TodayMovementFragment) sports.fragments.get(0);
		await(() -> today.movement_list.getAdapter() != null, 5000);
		AppLauncher.pump(100);
		long counting = Long.parseLong(today.movement_today_steps.getText().toString());
		await(() -> watch.days.isEmpty(), 5000); // uploaded, then acknowledged with 0x03

		// today, the two watch days, then the first server page (6 of 7)
		await(() -> today.movement_list.getAdapter().getCount() - 2 == 9, 5000);
		assertEquals("02 00 80 81 03", sends(watch, 0x40));
		PassiveSports first = (PassiveSports) today.movement_list.getItemAtPosition(1);
		assertEquals(0, first.type);
		assertEquals(6, first.getPassiveSportItems().size()); // totals and five sports: sleep is not listed
		assertEquals(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date((now - 60) * 1000)),
				today.movement_time.getText().toString());
		// the figures count up to their totals
		assertTrue(counting < 5001);
		settle();
		assertEquals("5001", today.movement_today_steps.getText().toString());
		assertEquals("11.1", today.movement_today_distance.getText().toString());
		assertEquals("410", today.movement_cal.getText().toString());
		assertEquals("大卡", today.movement_k.getText().toString());

		// the server holds the two watch days (not today's), with the totals the watch sent
		JSONArray stored = signedCall("exercise/todaySport", "page", "1", "pageSize", "20").getJSONArray("data");
		assertEquals(9, stored.length());
		JSONObject d10 = stored.getJSONObject(7);
		assertEquals(now - 10 * DAY, d10.getLong("time"));
		assertEquals(5002, d10.getInt("totalStep"));
		assertEquals(11.1, d10.getDouble("totalDistance"), 0.001);
		assertEquals(6, d10.getJSONArray("sports").length());

		// more pages: the rest of the server history, then no more
		footer(today.movement_list).performClick();
		await(() -> today.movement_list.getAdapter().getCount() - 2 == 12, 5000);
		assertEquals(View.GONE, footer(today.movement_list).getVisibility());
	}

	/** J32: a day's totals and rows from a Today row; another day from the calendar, from the server. */
	@Test
	public void dayDetailShowsTotalsAndRowsAndLoadsAPickedDay() throws Exception {
		signInNewUser();
		long picked = LocalDate.now().minusDays(20).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		seedDay(now - 2 * DAY, 3000);
		seedDay(picked + 8 * 3600, 1200);
		seedDay(picked + 20 * 3600, 800);

		MovementActivity sports = openSports(); // no watch: the history comes from the server
		TodayMovementFragment today = (TodayMovementFragment) sports.fragments.get(0);
		await(() -> today.movement_list.getAdapter() != null && today.movement_list.getAdapter().getCount() == 5, 5000);
		today.movement_list.performItemClick(null, 1, 0);
		Intent open = shadowOf(sports).getNextStartedActivity();
		assertEquals(MovementDetailActivity.class.getName(), open.getComponent().getClassName());
		MovementDetailActivity detail = (MovementDetailActivity) AppLauncher.startActivity(open);
		MovementDayRecordFragment day = (MovementDayRecordFragment) detail.fragments.get(0);
		settle();
		assertEquals(LocalDate.now().minusDays(2).toString().replace('-', '.'), day.mDateTextView.getText().toString());
		assertEquals("3000", day.record_steps.getText().toString());
		assertEquals("11.1", day.record_distance.getText().toString());
		assertEquals(Arrays.asList("1小时0分钟", "1小时0分钟", "6小时0分钟", "5分钟", "1分钟"), rows(day.mListView, R.id.iv_movement_sportstatistics_item_datelen));

		pickDate(detail, R.id.iv_movement_date, LocalDate.now().minusDays(20), 1);
		await(() -> !"3000".equals(day.record_steps.getText().toString()), 5000);
		settle();
		assertEquals(LocalDate.now().minusDays(20).toString().replace('-', '.'), day.mDateTextView.getText().toString());
		assertEquals("2000", day.record_steps.getText().toString());
		assertEquals("22.2", day.record_distance.getText().toString());
		assertEquals("820", day.record_dacal.getText().toString());

		// the page's view made anew while the page stays, as a pager does with a page it lets go
		int rows = day.mListView.getAdapter().getCount();
		FragmentManager pages = detail.getSupportFragmentManager();
		pages.beginTransaction().detach(day).commit();
		pages.executePendingTransactions();
		pages.beginTransaction().attach(day).commit();
		pages.executePendingTransactions();
		assertEquals(rows, day.mListView.getAdapter().getCount());

		// the screen made anew, as on a rotation: the restored day page shows the day and takes a picked date
		ActivityController<MovementDetailActivity> again = Robolectric.buildActivity(MovementDetailActivity.class, open).setup();
		again.recreate();
		settle();
		MovementDayRecordFragment restored = (MovementDayRecordFragment) again.get().fragments.get(0);
		assertEquals("3000", restored.record_steps.getText().toString());
		pickDate(again.get(), R.id.iv_movement_date, LocalDate.now().minusDays(20), 1);
		await(() -> !"3000".equals(restored.record_steps.getText().toString()), 5000);
		settle();
		assertEquals("2000", restored.record_steps.getText().toString());
	}

	/** J33: this week's totals and rows, the previous and next week, a week picked by date. */
	@Test
	public void weekStatisticsFollowArrowsAndAPickedDate() throws Exception {
		signInNewUser();
		LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		LocalDate earlier = monday.minusWeeks(5).plusDays(2);
		seedDay(Math.max(now - 60, epoch(monday) + 1), 4000);
		seedDay(epoch(monday.minusDays(3)) + 36000, 2500);
		seedDay(epoch(monday.minusDays(6)) + 36000, 500);
		seedDay(epoch(earlier) + 36000, 1800);
		connectWatch(); // a new watch: today's record is all zeros, then the server days follow

		MovementActivity sports = openSports();
		TodayMovementFragment today = (TodayMovementFragment) sports.fragments.get(0);
		await(() -> today.movement_list.getAdapter() != null && today.movement_list.getAdapter().getCount() == 7, 5000);
		assertEquals(0, ((PassiveSports) today.movement_list.getItemAtPosition(1)).type); // the watch's today
		today.movement_list.performItemClick(null, 2, 0);
		MovementDetailActivity detail = (MovementDetailActivity) AppLauncher.startActivity(shadowOf(sports).getNextStartedActivity());
		detail.rb_movement_b.performClick();
		assertEquals(1, detail.viewPager.getCurrentItem());
		MovementWeekRecordFragment week = (MovementWeekRecordFragment) detail.fragments.get(1);
		await(() -> week.mListView.getAdapter() != null, 5000);
		settle();
		assertEquals("本周" + range(monday), week.record_date.getText().toString());
		assertEquals("4000", week.record_steps.getText().toString());
		assertEquals(5, week.mListView.getAdapter().getCount() - 2); // one row a sport type, sleep left out

		week.getView().findViewById(R.id.iv_sportstists_previous).performClick();
		await(() -> !"4000".equals(week.record_steps.getText().toString()), 5000);
		settle();
		assertEquals(range(monday.minusWeeks(1)), week.record_date.getText().toString());
		assertEquals("3000", week.record_steps.getText().toString());
		assertEquals("22.2", week.record_distance.getText().toString());
		assertEquals(Arrays.asList("2分钟", "2小时0分钟", "2小时0分钟", "10分钟", "12小时0分钟"),
				rows(week.mListView, R.id.iv_movement_sportstatistics_item_datelen));

		week.getView().findViewById(R.id.iv_sportstists_next).performClick();
		await(() -> !"3000".equals(week.record_steps.getText().toString()), 5000);
		settle();
		assertEquals("4000", week.record_steps.getText().toString());
		week.getView().findViewById(R.id.iv_sportstists_next).performClick(); // no week after this one
		assertEquals("本周" + range(monday), week.record_date.getText().toString());

		pickDate(detail, R.id.iv_movement_date, earlier, 1);
		await(() -> !"4000".equals(week.record_steps.getText().toString()), 5000);
		settle();
		assertEquals(range(monday.minusWeeks(5)), week.record_date.getText().toString());
		assertEquals("1800", week.record_steps.getText().toString());

		// on to a week without records while the counters still run: the placeholders stay
		week.getView().findViewById(R.id.iv_sportstists_previous).performClick();
		await(() -> "--".equals(week.record_steps.getText().toString()), 5000);
		week.getView().findViewById(R.id.iv_sportstists_next).performClick();
		await(() -> !"--".equals(week.record_steps.getText().toString()), 5000);
		week.getView().findViewById(R.id.iv_sportstists_next).performClick();
		await(() -> "--".equals(week.record_steps.getText().toString()), 5000);
		settle();
		assertEquals("--", week.record_steps.getText().toString());
	}

	/** J31 with a slow watch: the timeout shows what came while the read goes on; a refresh reads from the first record. */
	@Test
	public void todayTimeoutAndRefreshInTheMiddleOfAWatchRead() throws Exception {
		signInNewUser();
		W5Watch watch = connectWatch();
		watch.today = day(now - 60, 1);
		W5Watch.Day second = day(now - 11 * DAY, 3);
		watch.days.add(day(now - 10 * DAY, 2));
		watch.days.add(second);
		// at the record count the watch makes the app wait, then answers for its first stored day only
		CountDownLatch go = new CountDownLatch(1);
		AtomicBoolean once = new AtomicBoolean();
		onSport(data -> {
			if (data.length == 1 && once.compareAndSet(false, true)) {
				watch.days.remove(second);
				hold(go);
			}
		});
		MovementActivity sports = openSports();
		TodayMovementFragment today = (TodayMovementFragment) sports.fragments.get(0);
		await(() -> today.movement_list.getAdapter() != null, 10000); // the timeout binds today's record
		int shown = today.movement_list.getAdapter().getCount();
		go.countDown();
		await(() -> sends(watch, 0x40).endsWith("81"), 5000); // asked for the next day after adding the first
		assertEquals("rows change on the UI thread only", shown, today.movement_list.getAdapter().getCount());

		watch.days.add(second);
		today.movement_refresh.performClick();
		await(() -> watch.days.isEmpty(), 10000);
		assertEquals("02 00 80 81 02 00 80 81 03", sends(watch, 0x40));
	}

	/** J31: the link drops as the watch is asked for its first record; shown again without the watch, the page lists the server's days. */
	@Test
	public void todayShownAgainAfterTheLinkDroppedInTheFirstRecord() throws Exception {
		signInNewUser();
		seedDay(now - 2 * DAY, 3000);
		W5Watch watch = connectWatch();
		watch.leavesWhenAskedForToday = true; // no frame of the record reaches the app
		MovementActivity sports = openSports();
		TodayMovementFragment today = (TodayMovementFragment) sports.fragments.get(0);
		await(() -> !BluetoothLeServiceManager.getInstance().isConnected(), 5000);
		sports.findViewById(R.id.rb_movement_b).performClick();
		sports.findViewById(R.id.rb_movement_a).performClick();
		await(() -> today.movement_list.getAdapter() != null && today.movement_list.getAdapter().getCount() - 2 == 1, 5000);
	}

	/** J31 with a slow watch: after the timeout, loading more lists the server's days under what came. */
	@Test
	public void todayLoadsMoreWhileASlowWatchReadGoesOn() throws Exception {
		signInNewUser();
		seedDay(now - 2 * DAY, 3000);
		W5Watch watch = connectWatch();
		CountDownLatch go = new CountDownLatch(1);
		onSport(data -> {
			if (data.length == 1) {
				hold(go);
			}
		});
		MovementActivity sports = openSports();
		TodayMovementFragment today = (TodayMovementFragment) sports.fragments.get(0);
		await(() -> today.movement_list.getAdapter() != null, 10000); // the timeout binds today's record
		today.onLoadMore();
		await(() -> today.movement_list.getAdapter().getCount() - 2 == 2, 5000);
		go.countDown();
	}

	/** J34: the running session's ring and figures, the session list with server pages, upload and 0x03. */
	@Test
	public void exerciseShowsRunningSessionListsAllAndUploadsFinished() throws Exception {
		signInNewUser();
		JSONArray trains = new JSONArray();
		for (int d = 2; d <= 7; d++) {
			trains.put(train(now - d * DAY, "30分钟", 150));
		}
		post("exercise/uploadTrain", trains);
		W5Watch watch = connectWatch();
		watch.running = session(0, now - 600, 30, 0, 1500);
		watch.running.seconds = 540;
		watch.running.speeds[0] = 25;
		watch.running.rates[0] = (byte) 150;
		W5Watch.Session done = session(1, now - 30 * DAY, 0, 5, 2600);
		watch.sessions.add(done);

		MovementActivity sports = openSports();
		sports.findViewById(R.id.rb_movement_b).performClick();
		MovementExerciseFragment exercise = (MovementExerciseFragment) sports.fragments.get(1);
		await(() -> watch.sessions.isEmpty(), 6000); // uploaded, then acknowledged with 0x03
		assertEquals("02 00 80 03", sends(watch, 0x42));
		assertEquals("02 80", sends(watch, 0x44));
		View page = exercise.getView();
		assertEquals("目标：30分钟", text(page, R.id.movement_exercise_type));
		assertEquals("30%", text(page, R.id.movement_finish));
		settle();
		assertEquals("800", text(page, R.id.movement_steps));
		assertEquals("1.5", text(page, R.id.movement_distance));
		assertEquals("公里", text(page, R.id.tv_movement_kk));
		assertEquals("150", text(page, R.id.movement_heart_rate));
		assertEquals("90", text(page, R.id.movement_dacal));
		XListView list = (XListView) page.findViewById(R.id.movement_elist);
		await(() -> list.getAdapter().getCount() - 2 == 8, 5000); // running, finished, first server page
		assertEquals(0, ((ActiveSportsModel) list.getItemAtPosition(1)).status);

		JSONArray stored = signedCall("exercise/getTrain", "page", "1", "pageSize", "20").getJSONArray("data");
		assertEquals(7, stored.length());
		JSONObject up = stored.getJSONObject(6);
		assertEquals(now - 30 * DAY, up.getLong("startTime"));
		assertEquals("5公里", up.getString("title"));
		assertEquals(40, up.getInt("percent"));
		assertEquals(20, up.getJSONArray("heartRateArray").length());
		assertEquals(169, up.getInt("maxHeartRate"));

		footer(list).performClick();
		await(() -> list.getAdapter().getCount() - 2 == 9, 5000); // the uploaded session comes back as page 2
		assertEquals(View.GONE, footer(list).getVisibility());
	}

	/** J35, J36: a session's detail with its charts; another session of a day picked in the calendar. */
	@Test
	public void sessionDetailShowsChartsAndSwitchesToAPickedSession() throws Exception {
		signInNewUser();
		long picked = LocalDate.now().minusDays(20).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		post("exercise/uploadTrain", new JSONArray().put(train(now - DAY, "30分钟", 120))
				.put(train(picked + 30000, "5公里", 140)).put(train(picked + 60000, "20分钟", 100)));

		MovementActivity sports = openSports(); // no watch: sessions come from the server
		sports.findViewById(R.id.rb_movement_b).performClick();
		XListView list = (XListView) sports.fragments.get(1).getView().findViewById(R.id.movement_elist);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5, 5000);
		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(sports).getNextStartedActivity();
		assertEquals(MovementExerciseRecordAcitivty.class.getName(), open.getComponent().getClassName());
		MovementExerciseRecordAcitivty record = (MovementExerciseRecordAcitivty) AppLauncher.startActivity(open);
		settle();
		assertEquals("目标：30分钟", record.exercise_record_time.getText().toString());
		assertEquals("2.6", record.exercise_record_distance.getText().toString());
		assertEquals(Arrays.asList("120", "139", "1.5", "3.4"), Arrays.asList(record.exercise_rate_min.getText().toString(),
				record.exercise_rate_max.getText().toString(), record.exercise_speed_min.getText().toString(),
				record.exercise_speed_max.getText().toString()));
		assertEquals(20, chart(record.mRateChartEquallySpaced).length);
		assertEquals(139f, chart(record.mRateChartEquallySpaced)[19], 0);
		assertEquals(3.4f, chart(record.mSpeedChartEquallySpaced)[19], 0.001);

		CommonTitleBar.getTitleLayoutRight(record).getChildAt(0).performClick();
		pickDate(record, LocalDate.now().minusDays(20), 1);
		ShadowActivity.IntentForResult select = shadowOf(record).getNextStartedActivityForResult();
		assertEquals(MovementSelectExerciseActivity.class.getName(), select.intent.getComponent().getClassName());
		assertEquals(2, select.requestCode);
		MovementSelectExerciseActivity choose = (MovementSelectExerciseActivity) AppLauncher.startActivity(select.intent);
		await(() -> choose.movement_select_list.getAdapter() != null, 5000);
		assertEquals(2, choose.movement_select_list.getAdapter().getCount());
		choose.movement_select_list.performItemClick(null, 1, 0); // the earlier one: 5 km
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		shadowOf(record).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		settle();
		assertEquals("目标：5公里", record.exercise_record_time.getText().toString());
		assertEquals(View.VISIBLE, record.exercise_time.getVisibility());
		assertEquals("140", record.exercise_rate_min.getText().toString());
		assertEquals(159f, chart(record.mRateChartEquallySpaced)[19], 0);
	}

	// ---------------------------------------------------------------- helpers

	/** The Sports screen as Home's sport button opens it (IntentUtils.startActivity). */
	MovementActivity openSports() throws Exception {
		return (MovementActivity) AppLauncher.startActivity(new Intent(app, MovementActivity.class));
	}

	void signInNewUser() throws Exception {
		String mobile = String.format(Locale.US, "1390012%04d", ++users);
		register(mobile, "pass12", "Runner");
		signIn(mobile, "pass12");
	}

	/** A day of six sports (walk, run, car, cycle, sleep, still) whose steps and metres grow with n. */
	static W5Watch.Day day(long time, int n) {
		return new W5Watch.Day(time, new int[] { 2, 3000 + n, 1800, 2100, 150000 }, new int[] { 3, 2000, 900, 3000, 200000 },
				new int[] { 1, 0, 600, 5000, 0 }, new int[] { 4, 0, 300, 1000, 20000 }, new int[] { 5, 0, 28800, 0, 10000 },
				new int[] { 6, 0, 3600, 0, 30000 });
	}

	void seedDay(long time, int steps) throws Exception {
		JSONArray sports = new JSONArray();
		// the totals entry (type 0) first, as the app uploads a watch day
		int[][] s = { { 0, 57960, 300000 }, { 2, 3600, 100000 }, { 3, 3600, 200000 }, { 5, 28800, 0 }, { 6, 21600, 0 },
				{ 4, 300, 0 }, { 1, 60, 0 } };
		for (int[] x : s) {
			sports.put(new JSONObject().put("type", x[0]).put("time", time).put("duration", x[1]).put("calorie", x[2]));
		}
		post("exercise/uploadTodaySport", new JSONArray().put(new JSONObject().put("time", time).put("totalStep", steps)
				.put("totalDistance", 11.1).put("totalCalorie", 410).put("sports", sports)));
	}

	/** POSTs {userid, access_token, datas} as the app's uploads do. */
	static JSONObject post(String action, JSONArray datas) throws Exception {
		JSONObject body = new JSONObject().put("userid", Integer.valueOf(SmartWatchApplication.UserSession.Uid))
				.put("access_token", SmartWatchApplication.UserSession.User_Token).put("datas", datas);
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int n; (n = in.read()) >= 0;) {
			b.write(n);
		}
		return new JSONObject(b.toString("UTF-8"));
	}

	static JSONObject signedCall(String action, String... params) throws Exception {
		String[] all = Arrays.copyOf(params, params.length + 4);
		all[params.length] = "userid";
		all[params.length + 1] = SmartWatchApplication.UserSession.Uid;
		all[params.length + 2] = "access_token";
		all[params.length + 3] = SmartWatchApplication.UserSession.User_Token;
		return call(action, all);
	}

	/** The watch in range, its link up (status 640) through the app's own service. */
	W5Watch connectWatch() throws Exception {
		W5Watch watch = new W5Watch("C0:FF:EE:00:00:12");
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(null));
		final List<Integer> statuses = new ArrayList<Integer>();
		BluetoothLeServiceManager.getInstance().addBluetoothEventListener(new BluetoothEventListener() {
			public void onBluetoothConnectEvent(int status) {
				statuses.add(status);
			}

			public void onReconnectAfterDelayClosed(int type, int seconds) {
			}

			public void onBluetoothBondEvent(boolean bonded, String address) {
			}
		});
		BluetoothLeServiceManager.getInstance().initBleService();
		AppLauncher.pump(100);
		assertTrue(BluetoothLeServiceManager.getInstance().connectBluetooth(watch.device.getAddress()));
		await(() -> statuses.contains(640), 5000);
		return watch;
	}

	/** Runs action on the reader thread for each 0x40 frame, before the app's pages see it. */
	static void onSport(Consumer<byte[]> action) {
		BluetoothLeServiceManager.getInstance().addBluetoothDataChangedListener(new BluetoothDataChangedListener() {
			public void onSportChanged(int cmd, byte[] data) {
				if (cmd == 0x40) {
					action.accept(data);
				}
			}

			public void onDataChanged(int cmd, byte[] data) {
			}

			public void onAckChanged(int ack) {
			}

			public void onBatteryPowerChanged(int power) {
			}
		});
	}

	static void hold(CountDownLatch latch) {
		try {
			latch.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The payloads of the frames of one command the app wrote, as hex. */
	static String sends(W5Watch watch, int cmd) {
		StringBuilder s = new StringBuilder();
		synchronized (watch.frames) {
			for (byte[] f : watch.frames) {
				if ((f[4] & 0xFF) == cmd) {
					for (int i = 5; i < f.length - 2; i++) {
						s.append(s.length() > 0 ? " " : "").append(String.format("%02X", f[i]));
					}
				}
			}
		}
		return s.toString();
	}

	static long epoch(LocalDate date) {
		return date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
	}

	/** "(MM.dd - MM.dd)" of the week starting on monday. */
	static String range(LocalDate monday) {
		LocalDate sunday = monday.plusDays(6);
		return String.format(Locale.US, "(%02d.%02d - %02d.%02d)", monday.getMonthValue(), monday.getDayOfMonth(),
				sunday.getMonthValue(), sunday.getDayOfMonth());
	}

	static W5Watch.Session session(int status, long start, int minutes, int km, int meters) {
		W5Watch.Session s = new W5Watch.Session();
		s.status = status;
		s.start = start;
		s.end = start + 1800;
		s.targetMinutes = minutes;
		s.targetKm = km;
		s.type = 3;
		s.steps = 800;
		s.seconds = 1800;
		s.meters = meters;
		s.calories = 90000;
		s.fat = 12;
		for (int i = 0; i < 20; i++) {
			s.speeds[i] = (byte) (15 + i);
			s.rates[i] = (byte) (150 + i);
		}
		return s;
	}

	/** A session as the app uploads it: 2.6 km in 30 minutes, rates from lowest up, speeds 1.5 to 3.4. */
	static JSONObject train(long start, String title, int lowestRate) throws Exception {
		JSONArray rates = new JSONArray(), speeds = new JSONArray();
		for (int i = 0; i < 20; i++) {
			rates.put(lowestRate + i);
			speeds.put((15 + i) / 10.0);
		}
		return new JSONObject().put("title", title).put("percent", 100).put("step", 800).put("distance", 2.6)
				.put("duration", 1800).put("calorie", 90000).put("startTime", start).put("endTime", start + 1800)
				.put("fat", 12).put("heartRateArray", rates).put("speedArray", speeds);
	}

	static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	static float[] chart(View chart) throws Exception {
		return (float[]) field(chart.getClass(), chart, "mValues");
	}

	/** Taps the date button, picks the day in CalendarActivity and hands its result back. */
	static void pickDate(Activity host, int button, LocalDate date, int requestCode) throws Exception {
		shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes clicks again once its reset has run
		host.findViewById(button).performClick();
		pickDate(host, date, requestCode);
	}

	static void pickDate(Activity host, LocalDate date, int requestCode) throws Exception {
		ShadowActivity.IntentForResult asked;
		do { // plain starts are listed too, with request code -1
			asked = shadowOf(host).getNextStartedActivityForResult();
		} while (asked.requestCode < 0);
		assertEquals(CalendarActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(requestCode, asked.requestCode);
		Activity calendar = AppLauncher.startActivity(asked.intent);
		ViewGroup layout = (ViewGroup) ((ViewGroup) calendar.findViewById(android.R.id.content)).getChildAt(0);
		((DatePicker) layout.getChildAt(0)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		((Button) layout.getChildAt(1)).performClick();
		assertTrue(calendar.isFinishing());
		shadowOf(host).receiveResult(asked.intent, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
	}

	/** The texts of one view in every row of a list. */
	static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		android.widget.ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) != null) {
				View row = adapter.getView(i, null, list);
				texts.add(((TextView) row.findViewById(id)).getText().toString());
			}
		}
		return texts;
	}

	static View footer(XListView list) throws Exception {
		return (View) field(XListView.class, list, "mFooterText");
	}

	/** Lets the counting animations (2 s) run to their end. */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

}
