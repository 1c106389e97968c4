package com.ralletix.qikuwatch.widget.alarmclock;

import android.content.ContentValues;
import android.content.Context;

import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.provider.Table;

import java.util.Calendar;

/**
 * Stores alarms in tb_alarmclock (synchronous writes) and computes their next ring time.
 */
public class Alarms {

	/**
	 * Inserts the alarm without its alarmid and writes the new id back. Returns the next ring time
	 * in ms, which is also stored as time.
	 */
	public static long addAlarm(Context context, Alarm alarm) {
		alarm.time = calculateAlarm(alarm);
		alarm.alarmid = new Query().insert(Table.TB_ALARMCLOCK, alarm, new String[] { "alarmid" });
		return alarm.time;
	}

	/**
	 * Updates the stored row of the alarm. Returns the next ring time in ms, also stored as time.
	 */
	public static long setAlarm(Context context, Alarm alarm) {
		alarm.time = calculateAlarm(alarm);
		ContentValues values = new ContentValues();
		values.put("hour", alarm.hour);
		values.put("minute", alarm.minute);
		values.put("label", alarm.label);
		values.put("enabled", alarm.enabled);
		values.put("createtime", alarm.createtime);
		values.put("vibrate", alarm.vibrate);
		values.put("days", alarm.days);
		values.put("time", alarm.time);
		new Query().update(Table.TB_ALARMCLOCK, values, "alarmid = ?",
				new String[] { String.valueOf(alarm.alarmid) });
		return alarm.time;
	}

	/**
	 * Stores the enabled flag; switching on also stores a fresh next ring time.
	 */
	public static void enableAlarm(Context context, int alarmid, boolean enabled) {
		Query query = new Query();
		String[] args = new String[] { String.valueOf(alarmid) };
		ContentValues values = new ContentValues();
		values.put("enabled", enabled ? 1 : 0);
		Alarm alarm = query.query(Alarm.class, Table.TB_ALARMCLOCK, "alarmid = ?", args);
		if (enabled && alarm != null) {
			values.put("time", calculateAlarm(alarm));
		}
		query.update(Table.TB_ALARMCLOCK, values, "alarmid = ?", args);
	}

	public static void deleteAlarm(Context context, int alarmid) {
		new Query().delete(Table.TB_ALARMCLOCK, "alarmid = ?", new String[] { String.valueOf(alarmid) });
	}

	/**
	 * The first hour:minute after now that falls on one of the alarm's days (any day when none is
	 * set).
	 */
	static long calculateAlarm(Alarm alarm) {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		c.set(Calendar.HOUR_OF_DAY, alarm.hour);
		c.set(Calendar.MINUTE, alarm.minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTimeInMillis() <= now) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		DaysOfWeek days = alarm.getDaysOfWeek();
		if ((days.getCoded() & 0x7f) != 0) {
			// Calendar.MONDAY (2) is index 0 ... Calendar.SUNDAY (1) is index 6
			while (!days.isSet((c.get(Calendar.DAY_OF_WEEK) + 5) % 7)) {
				c.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		return c.getTimeInMillis();
	}

	/**
	 * "闹钟将在 X 天 Y 小时 Z 分钟后响起" for the time left until millis, minutes rounded up.
	 */
	public static String formatToast(Context context, long millis) {
		long minutes = (millis - System.currentTimeMillis() + 59999) / 60000;
		return "闹钟将在 " + minutes / (24 * 60) + " 天 " + minutes / 60 % 24 + " 小时 " + minutes % 60
				+ " 分钟后响起";
	}
}
