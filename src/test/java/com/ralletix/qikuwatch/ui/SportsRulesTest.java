/*
 * Checks the sports rules that need no watch or server. PassiveSportsModel and ActiveSportsModel
 * must read little-endian watch packets, and PassiveSports must total a day and pick the days to
 * upload. SportsModel.Date must span a Monday-to-Sunday week under several default locales, and a
 * finished session must turn into an upload body and back. The session, heart and model builders
 * lay packets out byte by byte through le(), and text() gives the expected timestamps in the
 * default time zone. The tests share no state, and the week test puts back the default locale it
 * changes.
 */
package com.ralletix.qikuwatch.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralletix.qikuwatch.model.ActiveSportsModel;
import com.ralletix.qikuwatch.model.PassiveSports;
import com.ralletix.qikuwatch.model.PassiveSportsModel;
import com.ralletix.qikuwatch.model.SportsModel;
import com.ralletix.qikuwatch.toolbox.MathTool;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the sports jobs rest on: watch bytes, day totals, the week range, the upload bodies. */
@RunWith(RobolectricTestRunner.class)
public class SportsRulesTest {

	/**
	 * Every packet built here starts at this epoch-second value, and sessions end 5400 s (90
	 * minutes) after it.
	 */
	static final long START = 1765350000L; // 10 December 2025, in seconds

	@Test
	public void watchBytesParseAsLittleEndianUnsignedFields() {
		// Layout: time at 0-3 and type at 4, then steps, duration, distance and calorie as
		// four-byte fields at 5, 9, 13 and 17.
		byte[] packet = new byte[21];
		le(packet, 0, START, 4);
		packet[4] = 3;
		// 70000 is 0x11170 and goes out as 0x70, 0x11, 0x01, 0x00, so a reader that took only two
		// bytes would get 4464 instead.
		le(packet, 5, 70000, 4);
		le(packet, 9, 3600, 4);
		le(packet, 13, 50000, 4);
		le(packet, 17, 130000, 4);
		PassiveSportsModel day = new PassiveSportsModel(packet);
		assertEquals(text(START), day.time);
		assertEquals(3, day.sporttype);
		assertEquals(Arrays.asList(70000L, 3600L, 50000L, 130000L),
				Arrays.asList(day.steps, day.durations, day.distance, day.calorie));

		// Status 1 with a 150-minute target and no distance target; the builder also writes sport
		// type 2, 9000 steps, 5400 s and fat 300, and calorieK 200 is written as 200000.
		ActiveSportsModel session = new ActiveSportsModel(session(1, 150, 0, 12345, 200));
		assertEquals(text(START), session.startDate);
		assertEquals(text(START + 5400), session.endDate);
		assertEquals(150, session.targetTime); // a 150-minute target: byte 0x96
		assertEquals(0, session.targetDistance);
		assertEquals(Arrays.asList(2, 9000L, 5400L, 12345L, 200000L, 300),
				Arrays.asList(session.sporttype, session.steps, session.durations, session.distance, session.calorie, session.fat));

		// a running session sends its latest sample, a finished one all 20; both name the start
		SportsModel.HeartRate now = ActiveSportsModel.getHeartRate(heart(0, 1));
		assertEquals(session.startDate, now.startDate);
		// With status 0 the one speed byte is 25 and reads back as 2.5, so speeds are held in
		// tenths.
		assertArrayEquals(new float[] { 2.5f }, now.speeds, 0);
		assertEquals(150, now.rates[0] & 0xff);
		// Status 1 with 20 pairs gives speeds 15..34 and rates 150..169, so the last pair reads
		// 3.4 and 169; rates are bytes, and & 0xff undoes the sign that 150 and above would carry.
		SportsModel.HeartRate all = ActiveSportsModel.getHeartRate(heart(1, 20));
		assertEquals(20, all.rates.length);
		assertEquals(3.4f, all.speeds[19], 0.001);
		assertEquals(169, all.rates[19] & 0xff);
	}

	@Test
	public void dayTotalsAndTheRecordsThatAreUploaded() throws Exception {
		JSONObject server = new JSONObject().put("totalStep", 8000).put("totalDistance", 1.25).put("totalCalorie", 90000)
				.put("time", START).put("sports", new JSONArray()
						.put(new JSONObject().put("type", 2).put("time", START).put("duration", 600).put("calorie", 100))
						.put(new JSONObject().put("type", 5).put("time", START).put("duration", 28800).put("calorie", 5))
						.put(new JSONObject().put("type", 3).put("time", START).put("duration", 900).put("calorie", 300)));
		PassiveSports fromServer = new PassiveSports(server);
		// 1.25 km from the server becomes 1250, so distances are held in metres.
		assertEquals(1250, fromServer.distances);
		assertEquals(1500, fromServer.durations); // sleep (type 5) is left out
		// Of the three records sent, the sleep record is the one dropped from the items as well.
		assertEquals(2, fromServer.getPassiveSportItems().size());
		assertEquals(text(START), fromServer.sportDate);

		// The test expects a day dated one day back to get type 1 and a day dated now to get type
		// 0.
		PassiveSports yesterday = watchDay(System.currentTimeMillis() / 1000 - 86400);
		PassiveSports today = watchDay(System.currentTimeMillis() / 1000);
		assertEquals(1, yesterday.type);
		assertEquals(0, today.type);
		// only the watch's stored days go up: not today's running record, not what came from the server
		JSONArray datas = PassiveSports.getJSONArray(Arrays.asList(today, yesterday, fromServer));
		assertEquals(1, datas.length());
		JSONObject d = datas.getJSONObject(0);
		// Totals come from the totals packet given to setPassiveSportsMore, and its 2500 m goes
		// out as 2.5 km.
		assertEquals(4321, d.getInt("totalStep"));
		assertEquals(2.5, d.getDouble("totalDistance"), 0.0001);
		assertEquals(700, d.getInt("totalCalorie"));
		// The allowed error is 1 s because the clock is read again after watchDay built the day.
		assertEquals(System.currentTimeMillis() / 1000 - 86400, d.getLong("time"), 1);
		// Index 1 is the walk that watchDay adds second; its 1200 s is the walk's own duration,
		// not the day's 3600.
		JSONObject walk = d.getJSONArray("sports").getJSONObject(1);
		assertEquals(2, walk.getInt("type"));
		assertEquals(1200, walk.getInt("duration"));
		assertEquals(d.getLong("time"), walk.getLong("time"));
	}

	@Test
	public void weekRunsMondayToSundayInEveryLocale() {
		Locale saved = Locale.getDefault();
		LocalDate today = LocalDate.now();
		LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		try {
			// The US week normally starts on Sunday, yet all three locales expect the same
			// Monday-based range, so the code must not take the locale's first day of week.
			for (Locale locale : new Locale[] { Locale.US, Locale.UK, Locale.CHINA }) {
				Locale.setDefault(locale);
				assertWeek(monday, new SportsModel.Date(0));
				assertWeek(monday.minusWeeks(1), new SportsModel.Date(-1));
				// a date picked a year back, and a Sunday, which ends its week
				LocalDate yearAgo = today.minusYears(1);
				LocalDate yearAgoMonday = yearAgo.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
				// The offset counts whole weeks from this week's Monday and is negative for the
				// past, about -52 for a date a year back.
				assertEquals(ChronoUnit.WEEKS.between(monday, yearAgoMonday),
						SportsModel.Date.computeDateOffsetWithyyyyMMdd(yearAgo.toString()));
				assertWeek(yearAgoMonday, new SportsModel.Date(yearAgo.toString()));
				// Eight days before this Monday is the Sunday that closes the week two back, since
				// monday - 1 closes last week.
				LocalDate sunday = monday.minusDays(8);
				assertWeek(monday.minusWeeks(2), new SportsModel.Date(sunday.toString()));
			}
		} finally {
			// Restored even when an assertion fails, so later tests see the host's locale.
			Locale.setDefault(saved);
		}
	}

	@Test
	public void sessionUploadBodyAndItsWayBackFromTheServer() throws Exception {
		ActiveSportsModel running = new ActiveSportsModel(session(0, 30, 0, 12345, 150));
		ActiveSportsModel done = new ActiveSportsModel(session(1, 0, 5, 2600, 200));
		done.heartRate = ActiveSportsModel.getHeartRate(heart(1, 20));
		JSONArray datas = ActiveSportsModel.getJSONArray(Arrays.asList(running, done));
		assertEquals(1, datas.length()); // the running session waits until it is finished
		JSONObject d = datas.getJSONObject(0);
		assertEquals("5公里", d.getString("title"));
		assertEquals(40, d.getInt("percent")); // whole km: 2 of 5
		assertEquals(2.6, d.getDouble("distance"), 0.0001);
		assertEquals(START, d.getLong("startTime"));
		assertEquals(START + 5400, d.getLong("endTime"));
		assertEquals(150, d.getInt("minHeartRate"));
		assertEquals(169, d.getInt("maxHeartRate"));
		assertEquals(20, d.getJSONArray("heartRateArray").length());
		assertEquals(1.5, d.getDouble("minSpeed"), 0.001);
		assertEquals(3.4, d.getDouble("maxSpeed"), 0.001);

		ActiveSportsModel back = new ActiveSportsModel(d);
		assertEquals(5, back.targetDistance);
		assertEquals(2600, back.distance, 1); // 2.6f comes back as 2.5999999
		assertEquals(done.startDate, back.startDate);
		assertEquals(169, back.heartRate.rates[19] & 0xff);
		assertEquals(3.4f, back.heartRate.speeds[19], 0.001);
	}

	@Test
	public void randomNumbersReachBothEndsOfTheirRange() {
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 200; i++) {
			// Both bounds are inclusive: 200 draws must produce -1, 0 and 1 and no value outside
			// them.
			seen.add(MathTool.RandomWithMinMax(-1, 1));
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(-1, 0, 1)), seen);
	}

	// ---------------------------------------------------------------- watch bytes

	static byte[] session(int status, int minutes, int km, int meters, int calorieK) {
		// Layout: status at 0, start at 1-4, end at 5-8, target minutes and target km as two-byte
		// fields at 9 and 11, sport type at 13, then steps, duration, metres and calorie as
		// four-byte fields, and fat in the last two bytes.
		byte[] b = new byte[32];
		b[0] = (byte) status;
		le(b, 1, START, 4);
		le(b, 5, START + 5400, 4);
		le(b, 9, minutes, 2);
		le(b, 11, km, 2);
		b[13] = 2;
		le(b, 14, 9000, 4);
		le(b, 18, 5400, 4);
		le(b, 22, meters, 4);
		// Calories go into the packet multiplied by 1000, so the model's 200000 comes from
		// calorieK 200.
		le(b, 26, calorieK * 1000, 4);
		le(b, 30, 300, 2);
		return b;
	}

	/** [status, start, pairs of (speed in tenths 15.., rate 150..)] */
	static byte[] heart(int status, int pairs) {
		// A 5-byte header, then two bytes for each sample.
		byte[] b = new byte[5 + 2 * pairs];
		b[0] = (byte) status;
		le(b, 1, START, 4);
		for (int i = 0; i < pairs; i++) {
			// A running session (status 0) gets the fixed speed 25, and a finished one gets the
			// rising speeds 15, 16 and so on; rates rise from 150 in both cases.
			b[5 + 2 * i] = (byte) (status == 0 ? 25 : 15 + i);
			b[6 + 2 * i] = (byte) (150 + i);
		}
		return b;
	}

	/** A watch day as the Today page builds it: the totals packet, then a walk. */
	static PassiveSports watchDay(long time) {
		PassiveSports day = new PassiveSports();
		// The totals record, with type 0 and 3600 s, is both the day's totals and its first item.
		PassiveSportsModel total = model(time, 0, 4321, 2500, 700, 3600);
		day.setPassiveSportsMore(total);
		day.addPassiveSportItem(total);
		day.addPassiveSportItem(model(time, 2, 4321, 2500, 700, 1200));
		return day;
	}

	/**
	 * The parameter order differs from the byte order: seconds goes to offset 9, ahead of metres
	 * at 13.
	 */
	static PassiveSportsModel model(long time, int type, int steps, int meters, int calorie, int seconds) {
		byte[] b = new byte[21];
		le(b, 0, time, 4);
		b[4] = (byte) type;
		le(b, 5, steps, 4);
		le(b, 9, seconds, 4);
		le(b, 13, meters, 4);
		le(b, 17, calorie, 4);
		return new PassiveSportsModel(b);
	}

	/**
	 * Writes the low byte first, and any bits above 8 * size are lost; for example, 300 with size
	 * 2 gives 0x2C, 0x01.
	 */
	static void le(byte[] b, int at, long value, int size) {
		for (int k = 0; k < size; k++) {
			b[at + k] = (byte) (value >> (8 * k));
		}
	}

	/**
	 * Formats in the default time zone, and Locale.US keeps the digits ASCII.
	 */
	static String text(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(seconds * 1000));
	}

	/**
	 * The failure message names the default locale and the Monday, so a failing locale can be told
	 * apart from the others.
	 */
	static void assertWeek(LocalDate monday, SportsModel.Date week) {
		LocalDate sunday = monday.plusDays(6);
		assertEquals(Locale.getDefault() + " week of " + monday,
				Arrays.asList(monday.getYear(), monday.getMonthValue(), monday.getDayOfMonth(), sunday.getYear(),
						sunday.getMonthValue(), sunday.getDayOfMonth()),
				Arrays.asList(week.sYear, week.sMonth, week.sDay, week.eYear, week.eMonth, week.eDay));
	}
}
