package com.ralletix.qikuwatch.widget.alarmclock;

import android.content.Context;

import java.text.DateFormatSymbols;

/**
 * Repeat days of an alarm as a bit set: bit 0 = Monday ... bit 6 = Sunday. All access goes
 * through getCoded/setCoded, so a subclass can keep the bits elsewhere.
 */
public class DaysOfWeek {
	private int mDays;

	public DaysOfWeek(int coded) {
		mDays = coded;
	}

	public int getCoded() {
		return mDays;
	}

	protected void setCoded(int coded) {
		mDays = coded;
	}

	public void set(int day, boolean set) {
		setCoded(set ? getCoded() | (1 << day) : getCoded() & ~(1 << day));
	}

	boolean isSet(int day) {
		return (getCoded() & (1 << day)) != 0;
	}

	public boolean[] getBooleanArray() {
		boolean[] days = new boolean[7];
		for (int i = 0; i < 7; i++) {
			days[i] = isSet(i);
		}
		return days;
	}

	/**
	 * "每天" for all seven days, "永不" (only when showNever) for none, else the short names of
	 * the set days in the default locale, Monday first.
	 */
	public String toString(Context context, boolean showNever) {
		int coded = getCoded() & 0x7f;
		if (coded == 0) {
			return showNever ? "永不" : "";
		}
		if (coded == 0x7f) {
			return "每天";
		}
		String[] names = new DateFormatSymbols().getShortWeekdays();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			if (isSet(i)) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				// Calendar.MONDAY is 2 ... Calendar.SUNDAY is 1
				sb.append(names[(i + 1) % 7 + 1]);
			}
		}
		return sb.toString();
	}
}
