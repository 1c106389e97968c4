package com.ralletix.qikuwatch.toolbox;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers in the default time zone. Watch and server times are seconds, app times are
 * milliseconds; date-time text is "yyyy-MM-dd HH:mm:ss", which also sorts lexically.
 */
public class TimeTool {

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE = "yyyy-MM-dd";

	private static String format(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
	}

	/**
	 * Parses the leading part of text; null when it does not match.
	 */
	private static Date parse(String pattern, String text) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" to milliseconds; 0 when it cannot be parsed
	 */
	public static long getMilles(String dateTime) {
		Date date = parse(DATE_TIME, dateTime);
		return date == null ? 0 : date.getTime();
	}

	/** 毫秒转秒 */
	public static long JavaLongTimeToPHP(long millis) {
		return millis / 1000;
	}

	/** 秒转毫秒 */
	public static long PHPLongTimeToJava(long seconds) {
		return seconds * 1000;
	}

	/** 毫秒 to "yyyy-MM-dd HH:mm:ss" */
	public static String getMillesDateStringWithMilles(long millis) {
		return format(DATE_TIME, millis);
	}

	/** 秒 to "yyyy-MM-dd HH:mm:ss" */
	public static String getMillesDateStringWithSeconds(long seconds) {
		return format(DATE_TIME, seconds * 1000);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" from milliseconds. Callers also pass seconds (weather and server
	 * stamps), so a value below 10^11, which as milliseconds would be in 1973, is taken as
	 * seconds.
	 */
	public static String getSecondsDateStringWithMilles(long time) {
		if (time < 100000000000L) {
			time = time * 1000;
		}
		return format(DATE_TIME, time);
	}

	/** 当前时间 "yyyy-MM-dd HH:mm:ss" */
	public static String getStringTime() {
		return format(DATE_TIME, System.currentTimeMillis());
	}

	/** 今天 "yyyy-MM-dd" */
	public static String getYearMonthDay() {
		return format(DATE, System.currentTimeMillis());
	}

	/**
	 * Date part "yyyy-MM-dd" of a date-time text; the text itself when it cannot be parsed
	 */
	public static String getYearMonthDay(String dateTime) {
		Date date = parse(DATE, dateTime);
		return date == null ? dateTime : format(DATE, date.getTime());
	}

	/**
	 * Weekday of a "yyyy-MM-dd..." text, 0 = Sunday … 6 = Saturday as the watch expects
	 */
	public static int getWeek(String date) {
		Calendar calendar = Calendar.getInstance();
		Date d = parse(DATE, date);
		if (d != null) {
			calendar.setTime(d);
		}
		return calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * Indexed by Calendar.DAY_OF_WEEK (1 = Sunday … 7 = Saturday); index 0 is unused.
	 */
	public static String[] getWeekDays() {
		return new String[] { "", "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	}

	/**
	 * Shifts date by the offset difference between target and the default zone, so a
	 * default-zone Calendar set to the result shows the target zone's wall time.
	 */
	public static long dateTransformBetweenTimeZone(Date date, TimeZone target) {
		long time = date.getTime();
		return time + target.getOffset(time) - TimeZone.getDefault().getOffset(time);
	}

	/**
	 * Whole calendar days from today to the day of millis (negative in the past).
	 */
	private static int daysFromToday(long millis) {
		return Math.round((startOfDay(millis) - startOfDay(System.currentTimeMillis())) / 86400000f);
	}

	private static long startOfDay(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Chat list time from milliseconds: 刚刚, N分钟前, N小时前 today, 昨天, 前天, then MM-dd this year
	 * or yyyy-MM-dd.
	 */
	public static String friendly_time(long millis) {
		long span = System.currentTimeMillis() - millis;
		int days = daysFromToday(millis);
		if (days == 0 && span < 60 * 1000L) {
			return "刚刚";
		} else if (days == 0 && span < 60 * 60 * 1000L) {
			return span / (60 * 1000L) + "分钟前";
		} else if (days == 0) {
			return span > 0 ? span / (60 * 60 * 1000L) + "小时前" : format("HH:mm", millis);
		} else if (days == -1) {
			return "昨天";
		} else if (days == -2) {
			return "前天";
		}
		boolean thisYear = format("yyyy", millis).equals(format("yyyy", System.currentTimeMillis()));
		return format(thisYear ? "MM-dd" : DATE, millis);
	}

	/**
	 * Day header from "yyyy-MM-dd...": 今天, 昨天, 前天, otherwise "yyyy-MM-dd".
	 */
	public static String friendly_date(String dateTime) {
		Date date = parse(DATE, dateTime);
		if (date == null) {
			return dateTime;
		}
		int days = daysFromToday(date.getTime());
		if (days == 0) {
			return "今天";
		} else if (days == -1) {
			return "昨天";
		} else if (days == -2) {
			return "前天";
		}
		return format(DATE, date.getTime());
	}

	/**
	 * Forecast day from "yyyy-MM-dd...": 昨天, 今天, 明天, 后天, otherwise "MM-dd".
	 */
	public static String friendly_daytime(String dateTime) {
		Date date = parse(DATE, dateTime);
		if (date == null) {
			return dateTime;
		}
		switch (daysFromToday(date.getTime())) {
		case -1:
			return "昨天";
		case 0:
			return "今天";
		case 1:
			return "明天";
		case 2:
			return "后天";
		default:
			return format("MM-dd", date.getTime());
		}
	}

	/** "yyyy-MM-dd HH:mm:ss" to "HH:mm" */
	public static String getHourAndMinute(String dateTime) {
		return reformat(dateTime, "HH:mm");
	}

	/** "yyyy-MM-dd HH:mm:ss" to "MM-dd" */
	public static String getMonthDay(String dateTime) {
		return reformat(dateTime, "MM-dd");
	}

	/** "yyyy-MM-dd HH:mm:ss" to "HH:mm:ss" */
	public static String getHourMinuteSeconds(String dateTime) {
		return reformat(dateTime, "HH:mm:ss");
	}

	private static String reformat(String dateTime, String pattern) {
		Date date = parse(DATE_TIME, dateTime);
		return date == null ? "" : format(pattern, date.getTime());
	}

	/**
	 * Duration in milliseconds as "H小时M分钟", or "M分钟" under an hour.
	 */
	public static String calculateHourMintueWithUnit(long millis) {
		long minutes = millis / (60 * 1000L);
		long hours = minutes / 60;
		minutes = minutes % 60;
		return hours > 0 ? hours + "小时" + minutes + "分钟" : minutes + "分钟";
	}

}
