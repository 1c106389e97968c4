package com.ralletix.qikuwatch.widget.alarmclock;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.provider.Table;

/**
 * One alarm, a row of tb_alarmclock. Field names match the columns for the reflective ORM; label
 * is the alarm's only name (getAlarmtitle/setAlarmtitle). alarmid -1 means not stored yet.
 */
public class Alarm implements Parcelable {
	public int alarmid = -1;
	public int hour;
	public int minute;
	public String label;
	public int enabled = 1;
	public String createtime;
	public int vibrate = 1;
	public int days;
	public long time;

	/**
	 * A view of days: it reads and writes the days field, so it also agrees for rows the ORM
	 * fills field by field.
	 */
	public DaysOfWeek daysOfWeek = new DaysOfWeek(0) {
		@Override
		public int getCoded() {
			return days;
		}

		@Override
		protected void setCoded(int coded) {
			days = coded;
		}
	};

	public Alarm() {
	}

	/**
	 * Default name for an alarm saved without one: "闹钟" plus the next ordinal.
	 */
	public static String nextID() {
		return "闹钟" + (new Query().queryCount(Table.TB_ALARMCLOCK, null, null) + 1);
	}

	public int getAlarmid() {
		return alarmid;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public String getAlarmtitle() {
		return label;
	}

	public void setAlarmtitle(String title) {
		this.label = title;
	}

	/** Switching on also moves the ring time to the next one after now. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled ? 1 : 0;
		if (enabled) {
			time = Alarms.calculateAlarm(this);
		}
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public DaysOfWeek getDaysOfWeek() {
		return daysOfWeek;
	}

	/**
	 * Copies the days into this alarm; daysOfWeek stays the view of days.
	 */
	public void setDaysOfWeek(DaysOfWeek daysOfWeek) {
		this.days = daysOfWeek.getCoded();
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(alarmid);
		dest.writeInt(hour);
		dest.writeInt(minute);
		dest.writeString(label);
		dest.writeInt(enabled);
		dest.writeString(createtime);
		dest.writeInt(vibrate);
		dest.writeInt(days);
		dest.writeLong(time);
	}

	public static final Parcelable.Creator<Alarm> CREATOR = new Creator<Alarm>() {
		@Override
		public Alarm createFromParcel(Parcel source) {
			Alarm alarm = new Alarm();
			alarm.alarmid = source.readInt();
			alarm.hour = source.readInt();
			alarm.minute = source.readInt();
			alarm.label = source.readString();
			alarm.enabled = source.readInt();
			alarm.createtime = source.readString();
			alarm.vibrate = source.readInt();
			alarm.days = source.readInt();
			alarm.time = source.readLong();
			return alarm;
		}

		@Override
		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
	};
}
