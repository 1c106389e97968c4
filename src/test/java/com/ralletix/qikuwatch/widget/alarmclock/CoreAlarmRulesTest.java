package com.ralletix.qikuwatch.widget.alarmclock;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Repeat days (bit i = day i, Monday = 0, as the alarm frame and the repeat list use them) and the
 * next ring time computed from them.
 */
public class CoreAlarmRulesTest {

	@Test
	public void repeatDaysAreBitsMondayFirstAndReadTheStoredDays() {
		Alarm alarm = new Alarm();
		DaysOfWeek days = alarm.getDaysOfWeek();
		days.set(0, true);
		days.set(6, true);
		assertEquals(0x41, alarm.days);
		assertArrayEquals(new boolean[] { true, false, false, false, false, false, true }, days.getBooleanArray());
		String[] names = new DateFormatSymbols().getShortWeekdays();
		assertEquals(names[Calendar.MONDAY] + " " + names[Calendar.SUNDAY], days.toString(null, true));
		days.set(6, false);
		assertEquals(1, alarm.days);
		// a row loaded from the table fills days only
		alarm.days = 0;
		assertEquals("永不", days.toString(null, true));
		assertEquals("", days.toString(null, false));
		alarm.days = 0x7f;
		assertEquals("每天", days.toString(null, true));
	}

	@Test
	public void nextRingIsTheFirstRepeatDayAfterNow() {
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -1); // today's ring time has gone by
		Alarm alarm = new Alarm();
		alarm.hour = past.get(Calendar.HOUR_OF_DAY);
		alarm.minute = past.get(Calendar.MINUTE);
		for (int day = 0; day < 7; day++) {
			alarm.days = 1 << day;
			long now = System.currentTimeMillis();
			Calendar ring = Calendar.getInstance();
			ring.setTimeInMillis(Alarms.calculateAlarm(alarm));
			assertEquals(day, (ring.get(Calendar.DAY_OF_WEEK) + 5) % 7);
			assertEquals(alarm.hour, ring.get(Calendar.HOUR_OF_DAY));
			assertEquals(alarm.minute, ring.get(Calendar.MINUTE));
			assertTrue(ring.getTimeInMillis() > now && ring.getTimeInMillis() <= now + 7 * 86400000L);
		}
		// every day, or no day set: the next occurrence, within a day
		for (int days : new int[] { 0x7f, 0 }) {
			alarm.days = days;
			long wait = Alarms.calculateAlarm(alarm) - System.currentTimeMillis();
			assertTrue(wait > 0 && wait <= 86400000L);
		}
	}
}
