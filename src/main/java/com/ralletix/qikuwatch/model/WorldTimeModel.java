/*
 * A world clock city, kept in its table and passed between components as a Parcelable. Five fields
 * are written and read back in one fixed order, with gmt as a float between the strings. Only the
 * fields declared here go into the parcel, so anything held by SortModel is not carried across.
 */
package com.ralletix.qikuwatch.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A world clock city (tb_worldtime). gmt is the offset in hours, gmtdesc the time zone id.
 */
public class WorldTimeModel extends SortModel implements Parcelable {
	String countryname;
	String cityname;
	/**
	 * A float, so fractional offsets such as 5.5 hours can be held.
	 */
	float gmt;
	String gmtdesc;
	String createtime;

	public WorldTimeModel() {
	}

	public String getCountryname() {
		return countryname;
	}

	public void setCountryname(String countryname) {
		this.countryname = countryname;
	}

	public String getCityname() {
		return cityname;
	}

	public void setCityname(String cityname) {
		this.cityname = cityname;
	}

	public float getGmt() {
		return gmt;
	}

	public void setGmt(float gmt) {
		this.gmt = gmt;
	}

	public String getGmtdesc() {
		return gmtdesc;
	}

	public void setGmtdesc(String gmtdesc) {
		this.gmtdesc = gmtdesc;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(countryname);
		dest.writeString(cityname);
		// writeFloat has to line up with readFloat in createFromParcel. Reading this slot with
		// readString would misalign every field after it.
		dest.writeFloat(gmt);
		dest.writeString(gmtdesc);
		dest.writeString(createtime);
	}

	public static final Parcelable.Creator<WorldTimeModel> CREATOR = new Creator<WorldTimeModel>() {
		@Override
		public WorldTimeModel createFromParcel(Parcel source) {
			// Fields are assigned in exactly the order writeToParcel wrote them.
			WorldTimeModel model = new WorldTimeModel();
			model.countryname = source.readString();
			model.cityname = source.readString();
			model.gmt = source.readFloat();
			model.gmtdesc = source.readString();
			model.createtime = source.readString();
			return model;
		}

		@Override
		public WorldTimeModel[] newArray(int size) {
			return new WorldTimeModel[size];
		}
	};
}
