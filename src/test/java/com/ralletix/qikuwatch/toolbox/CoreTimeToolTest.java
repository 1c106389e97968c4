package com.ralletix.qikuwatch.toolbox;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The time rules the watch frames and the server calls rest on, in a phone zone east of UTC so a
 * missed zone offset shows.
 */
public class CoreTimeToolTest {
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void serverSecondsAndAppMillisGiveTheSameLocalText() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		// 2024-03-05 06:07:08 in Beijing is 1709590028 s since the epoch
		assertEquals(1709590028000L, TimeTool.getMilles("2024-03-05 06:07:08"));
		assertEquals(1709590028L, TimeTool.JavaLongTimeToPHP(TimeTool.getMilles("2024-03-05 06:07:08")));
		assertEquals(1709590028000L, TimeTool.PHPLongTimeToJava(1709590028L));
		assertEquals("2024-03-05 06:07:08", TimeTool.getMillesDateStringWithSeconds(1709590028L));
		assertEquals("2024-03-05 06:07:08", TimeTool.getMillesDateStringWithMilles(1709590028000L));
		// weather and message stamps come in either unit
		assertEquals("2024-03-05 06:07:08", TimeTool.getSecondsDateStringWithMilles(1709590028L));
		assertEquals("2024-03-05 06:07:08", TimeTool.getSecondsDateStringWithMilles(1709590028000L));
		assertEquals(0, TimeTool.getMilles("2024-03-05"));
		assertEquals("2024-03-05", TimeTool.getYearMonthDay("2024-03-05 06:07:08"));
		assertEquals("06:07", TimeTool.getHourAndMinute("2024-03-05 06:07:08"));
	}

	@Test
	public void weekdaysRunFromSunday() {
		// the weather frame's weekday byte: 0 = Sunday ... 6 = Saturday
		assertEquals(0, TimeTool.getWeek("2024-03-03"));
		assertEquals(1, TimeTool.getWeek("2024-03-04 23:59:59"));
		assertEquals(6, TimeTool.getWeek("2024-03-09"));
		// home and world clock screens index the names by Calendar.DAY_OF_WEEK
		String[] names = TimeTool.getWeekDays();
		assertEquals("周日", names[Calendar.SUNDAY]);
		assertEquals("周一", names[Calendar.MONDAY]);
		assertEquals("周六", names[Calendar.SATURDAY]);
	}

	@Test
	public void zoneTransformGivesTheTargetWallTimeInThePhoneZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		Date noonUtc = new Date(1704110400000L); // 2024-01-01 12:00 UTC
		Calendar wall = Calendar.getInstance();
		wall.setTimeInMillis(TimeTool.dateTransformBetweenTimeZone(noonUtc, TimeZone.getTimeZone("America/New_York")));
		assertEquals(7, wall.get(Calendar.HOUR_OF_DAY));
		assertEquals(1, wall.get(Calendar.DAY_OF_MONTH));
		wall.setTimeInMillis(TimeTool.dateTransformBetweenTimeZone(noonUtc, TimeZone.getTimeZone("GMT+5:30")));
		assertEquals(17, wall.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, wall.get(Calendar.MINUTE));
		// summer time counts at the moment given
		wall.setTimeInMillis(TimeTool.dateTransformBetweenTimeZone(new Date(1719835200000L), // 2024-07-01 12:00 UTC
				TimeZone.getTimeZone("Europe/London")));
		assertEquals(13, wall.get(Calendar.HOUR_OF_DAY));
	}
}
