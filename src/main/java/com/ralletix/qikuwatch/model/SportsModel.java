/*
 * Abstract base for activity records that holds type, steps, duration, distance and calorie and
 * parcels them in a fixed order, with readParcel reading them back for subclasses. Nested helpers
 * map an activity type to a drawable resource id, compute the Monday-to-Sunday date range of a
 * week relative to today, and carry heart-rate samples that parcel themselves.
 */
package com.ralletix.qikuwatch.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class SportsModel implements Parcelable{
	
	public static class SportType {
		
		/** 总计 */
		public static final int All = 0;
		/** 汽车 */
		public static final int ByCar = 1;
		/** 步行 */
		public static final int Walk = 2;
		/** 跑步 */
		public static final int Run = 3;
		/** 骑行 */
		public static final int Cycle = 4;
		/** 睡眠 */
		public static final int Sleep = 5;
		/** 静止 */
		public static final int Still = 6;
		/** 未知 */
		public static final int Unknown = 7;
		
		/***
		 * 根据类型值获取对应的图标
		 */
		public static int getSportType(Context context, int type) {
			Resources r = context.getResources();
			int imageResoure = 0;
			// Types with no case, such as All and Unknown, leave the name as just "drawable/".
			String uri = "drawable/" ;
			switch (type) {
            case SportType.Walk:
            	uri += "icon_walk_default" ;
                break;
            case SportType.Run:
            	uri+= "icon_run_default";
                break;
            case SportType.Cycle:
            	uri += "icon_cycle_default";
                break;
            case SportType.Sleep:
            	uri +=  "icon_sleep_default";
                break;
            case SportType.Still:
            	uri += "icon_static_default";
            	break;
            case SportType.ByCar:
            	uri += "icon_drive_default";
                break;

            default:
                break;
       }
			// The name is resolved at runtime in the app's own package; getIdentifier returns 0
			// when no such resource exists, so a renamed drawable yields 0 rather than a compile
			// error.
			imageResoure = r.getIdentifier(uri, null, context.getPackageName());
			return imageResoure;
		}

	}
	
	/** 运动类型 */
	public int sporttype;

	/** 步数 */
	public long steps;

	/** 时长 */
	public long durations;

	/** 距离 */
	public long distance;
	
	/** 卡路里 */
	public long calorie;

	public static class Date {
		/** 开始年 */
		public int sYear;
		/** 开始月 */
		public int sMonth;
		/** 开始日 */
		public int sDay;
		/** 结束年 */
		public int eYear;
		/** 结束月 */
		public int eMonth;
		/** 结束日 */
		public int eDay;

		/**
		 * weekCount is a week offset from today, where 0 is this week and -1 is last week. Weeks
		 * run Monday to Sunday whatever the locale's first day of week.
		 */
		public Date(int weekCount) {
			Calendar sCalendar = Calendar.getInstance();
			// Setting Monday as first day must come before setting DAY_OF_WEEK; otherwise, in a
			// Sunday-first locale, setting SUNDAY would land on the Sunday before the Monday.
			sCalendar.setFirstDayOfWeek(Calendar.MONDAY);
			sCalendar.setTimeInMillis(System.currentTimeMillis());
			// For example, on a Wednesday with weekCount -1 the calendar moves to last Wednesday
			// and then to that week's Monday.
			sCalendar.add(Calendar.WEEK_OF_YEAR, weekCount);
			sCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			this.sYear = sCalendar.get(Calendar.YEAR);
			this.sMonth = sCalendar.get(Calendar.MONTH) + 1;
			this.sDay = sCalendar.get(Calendar.DAY_OF_MONTH);

			Calendar eCalendar = Calendar.getInstance();
			eCalendar.setFirstDayOfWeek(Calendar.MONDAY);
			eCalendar.setTimeInMillis(System.currentTimeMillis());
			eCalendar.add(Calendar.WEEK_OF_YEAR, weekCount);
			// Same steps as for the start, but pinned to Sunday, the last day of a Monday-first
			// week.
			eCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			this.eYear = eCalendar.get(Calendar.YEAR);
			this.eMonth = eCalendar.get(Calendar.MONTH) + 1;
			this.eDay = eCalendar.get(Calendar.DAY_OF_MONTH);
		}

		/**
		 * 
		 * @param dateString
		 *            yyyy-MM-dd
		 */
		public Date(String dateString) {
			// Turns the date into a week offset from today and then repeats the range computation,
			// so the result is the Monday-to-Sunday week containing that date.
			int weekCount = computeDateOffsetWithyyyyMMdd(dateString);
			Calendar sCalendar = Calendar.getInstance();
			sCalendar.setFirstDayOfWeek(Calendar.MONDAY);
			sCalendar.setTimeInMillis(System.currentTimeMillis());
			sCalendar.add(Calendar.WEEK_OF_YEAR, weekCount);
			sCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			this.sYear = sCalendar.get(Calendar.YEAR);
			this.sMonth = sCalendar.get(Calendar.MONTH) + 1;
			this.sDay = sCalendar.get(Calendar.DAY_OF_MONTH);

			Calendar eCalendar = Calendar.getInstance();
			eCalendar.setFirstDayOfWeek(Calendar.MONDAY);
			eCalendar.setTimeInMillis(System.currentTimeMillis());
			eCalendar.add(Calendar.WEEK_OF_YEAR, weekCount);
			eCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			this.eYear = eCalendar.get(Calendar.YEAR);
			this.eMonth = eCalendar.get(Calendar.MONTH) + 1;
			this.eDay = eCalendar.get(Calendar.DAY_OF_MONTH);
		}

		/**
		 * 计算对应周数的偏移量
		 * 
		 * @param yyyy_MM_dd
		 *            yyyy-MM-dd
		 */
		public static int computeDateOffsetWithyyyyMMdd(String yyyy_MM_dd) {
			Calendar calendar = Calendar.getInstance();
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			// Expects three dash-separated numbers; fewer parts throw
			// ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException.
			// The month in the string is 1-based and is converted to Calendar's 0-based month.
			String[] yyyyMMdd_array = yyyy_MM_dd.split("-");
			// set(year, month, day) keeps the current time of day, so both Mondays share it and
			// their difference is whole weeks apart from DST shifts.
			calendar.set(Integer.valueOf(yyyyMMdd_array[0]),
					Integer.valueOf(yyyyMMdd_array[1]) - 1,
					Integer.valueOf(yyyyMMdd_array[2]));
			calendar.get(Calendar.DAY_OF_WEEK); // settles the date before the weekday moves
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			long monday = calendar.getTimeInMillis();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			// Whole weeks between the two Mondays, also across years (rounded for DST hours).
			return Math.round((monday - calendar.getTimeInMillis()) / (7 * 24 * 3600 * 1000f));
		}
	}
	
	/**
	 * Heart-rate samples for one session; status becomes 1 only through the JSON constructor.
	 */
	public static class HeartRate implements Parcelable {
		/** 0 无心率数据，1 有心率数据 */
		public int status = 0;
		public String startDate;
		public float[] speeds;
		public byte[] rates;

		/**
		 * Leaves both arrays null; writeToParcel reads their lengths, so they must be set before
		 * parceling.
		 */
		public HeartRate() {
		}

		public HeartRate(String startDate, JSONArray rates_array,
				JSONArray speeds_array) {
			this.status = 1;
			this.startDate = startDate;
			// On a JSONException the rest keeps its defaults: unread entries stay 0, and speeds
			// stays null if the error came while reading rates.
			try {
				this.rates = new byte[rates_array.length()];
				for (int i = 0; i < rates_array.length(); i++) {
					rates[i] = (byte) rates_array.getInt(i);
				}

				this.speeds = new float[speeds_array.length()];
				for (int j = 0; j < speeds_array.length(); j++) {
					speeds[j] = (float) speeds_array.getDouble(j);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public static final Parcelable.Creator<HeartRate> CREATOR = new Creator<HeartRate>() {

			@Override
			public HeartRate[] newArray(int size) {
				return new HeartRate[size];
			}

			@Override
			public HeartRate createFromParcel(Parcel source) {
				HeartRate mHeartRate = new HeartRate();
				mHeartRate.status = source.readInt();
				mHeartRate.startDate = source.readString();
				// Each array is preceded by an explicit length so it can be sized before
				// readFloatArray or readByteArray fills it.
				mHeartRate.speeds = new float[source.readInt()];
				source.readFloatArray(mHeartRate.speeds);
				mHeartRate.rates = new byte[source.readInt()];
				source.readByteArray(mHeartRate.rates);
				return mHeartRate;
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Field order must match createFromParcel exactly.
			dest.writeInt(status);
			dest.writeString(startDate);
			dest.writeInt(speeds.length);
			dest.writeFloatArray(speeds);
			dest.writeInt(rates.length);
			dest.writeByteArray(rates);
		}
	}

	/**
	 * Reads the base fields in the order writeToParcel writes them; subclasses call it first and
	 * then read their own fields.
	 */
	protected void readParcel(Parcel parcel) {
		this.sporttype = parcel.readInt();
		this.steps = parcel.readLong();
		this.durations = parcel.readLong();
		this.distance = parcel.readLong();
		this.calorie = parcel.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.sporttype);
		dest.writeLong(this.steps);
		dest.writeLong(this.durations);
		dest.writeLong(this.distance);
		dest.writeLong(this.calorie);
	}
}
