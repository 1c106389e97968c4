/*
 * Builds one activity record, with a date string added to the base counters, from one of three
 * sources: a raw device byte record, a JSON object or an Android Parcel. The byte constructor
 * decodes fixed offsets of little-endian 4-byte fields plus one type byte. Parcel reading must
 * mirror writeToParcel: base fields first through readParcel, then time.
 */
package com.ralletix.qikuwatch.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.toolbox.TimeTool;

import org.json.JSONObject;

public class PassiveSportsModel extends SportsModel implements Parcelable{
	private static final long serialVersionUID = -6066383930012155715L;

	/** 日期 */
	public String time;
	
	public PassiveSportsModel() {
		super();
	}

	/** 每个字段为 4 字节小端序整数，类型为 1 字节 */
	public PassiveSportsModel(byte[] sports_data) {
		super();
		// Bytes 0 to 3 hold the timestamp, least significant byte first; for example bytes 0x10
		// 0x27 0x00 0x00 give 16 + 256*39 = 10000. The array must have at least 21 bytes.
		int l1 = 0xff & sports_data[0];
		int l2 = 256 * (0xff & sports_data[1]);
		int l3 = 256 * 256 * (0xff & sports_data[2]);
		int l4 = 256 * 256 * 256 * (0xff & sports_data[3]);
		long date = l1 + l2 + l3 +l4;
		// The raw value goes to the TimeTool helper unscaled, unlike the JSON constructor, which
		// multiplies its time by 1000.
		time = TimeTool.getMillesDateStringWithSeconds(date);
		
		// Byte 4 is the sport type; steps, duration, distance and calorie follow as 4-byte fields
		// at offsets 5, 9, 13 and 17.
		sporttype = 0xff & sports_data[4];
		l1 = 0xff & sports_data[5];
		l2 = 256 * (0xff & sports_data[6]);
		l3 = 256 * 256 * (0xff & sports_data[7]);
		l4 = 256 * 256 * 256 * (0xff & sports_data[8]);
		steps = l1 + l2 + l3 + l4;
		
		l1 = 0xff & sports_data[9];
		l2 = 256 * (0xff & sports_data[10]);
		l3 = 256 * 256 * (0xff & sports_data[11]);
		l4 = 256 * 256 * 256 * (0xff & sports_data[12]);
		durations = l1 + l2 + l3 + l4;
		
		l1 = 0xff & sports_data[13];
		l2 = 256 * (0xff & sports_data[14]);
		l3 = 256 * 256 * (0xff & sports_data[15]);
		l4 = 256 * 256 * 256 * (0xff & sports_data[16]);
		distance = l1 + l2 + l3 +l4;
		
		l1 = 0xff & sports_data[17];
		l2 = 256 * (0xff & sports_data[18]);
		l3 = 256 * 256 * (0xff & sports_data[19]);
		l4 = 256 * 256 * 256 * (0xff & sports_data[20]);
		calorie = l1 + l2 +l3 +l4;
	}
	
	/**
	 * Reads only type, time, duration and calorie, so steps and distance stay 0.
	 */
	public PassiveSportsModel(JSONObject jsonObject) {
		JsonUtil jsonUtil = new JsonUtil(jsonObject);
		this.sporttype = jsonUtil.getInt("type");
		this.time = TimeTool.getMillesDateStringWithMilles(1000*jsonUtil.getLong("time"));
		this.durations = jsonUtil.getInt("duration");
		this.calorie = jsonUtil.getInt("calorie");
	}

	public static final Parcelable.Creator<PassiveSportsModel> CREATOR = new Creator<PassiveSportsModel>() {
		@Override
		public PassiveSportsModel[] newArray(int size) {
			return new PassiveSportsModel[size];
		}
		
		@Override
		public PassiveSportsModel createFromParcel(Parcel parcel) {
			// Delegates to the Parcel constructor, so the read order lives in one place.
			return new PassiveSportsModel(parcel);
		}
	};
	
	public PassiveSportsModel(Parcel parcel){
		// Base fields come first because writeToParcel calls super before writing time.
		readParcel(parcel);
		this.time = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.time);
	}
}
