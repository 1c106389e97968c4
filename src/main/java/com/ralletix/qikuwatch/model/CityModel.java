/*
 * Holds a province name with its list of sub-cities and two code strings, using plain getters and
 * setters. Only the nested sub-city type can travel in a Parcel. It writes its three strings in a
 * fixed order, and its creator reads them back in that same order.
 */
package com.ralletix.qikuwatch.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CityModel {
	String provicename;
	ArrayList<CitySubModel> citys;
	String citycode;
	String cityweathercode;

	public String getProviceName() {
		return provicename;
	}

	public void setProviceName(String proviceName) {
		this.provicename = proviceName;
	}

	public ArrayList<CitySubModel> getCitys() {
		return citys;
	}

	public void setCitys(ArrayList<CitySubModel> citys) {
		this.citys = citys;
	}

	public String getCitycode() {
		return citycode;
	}

	public void setCitycode(String citycode) {
		this.citycode = citycode;
	}

	public String getCityweathercode() {
		return cityweathercode;
	}

	public void setCityweathercode(String cityweathercode) {
		this.cityweathercode = cityweathercode;
	}

	/**
	 * Sub-city entry that can be parcelled, with a name and two codes, so lists of sub-cities can
	 * be passed through Parcels.
	 */
	public static class CitySubModel implements Parcelable {
		String subcityname;
		String subcitycode;
		String subweathercode;

		public String getSubcitycode() {
			return subcitycode;
		}

		public void setSubcitycode(String subcitycode) {
			this.subcitycode = subcitycode;
		}

		public String getSubweathercode() {
			return subweathercode;
		}

		public void setSubweathercode(String subweathercode) {
			this.subweathercode = subweathercode;
		}

		public String getSubcityname() {
			return subcityname;
		}

		public void setSubcityname(String subcityname) {
			this.subcityname = subcityname;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Fields are written as name, sub-city code, weather code. createFromParcel reads them
			// in this order, so the two orders must change together.
			dest.writeString(subcityname);
			dest.writeString(subcitycode);
			dest.writeString(subweathercode);
		}

		public static final Parcelable.Creator<CitySubModel> CREATOR = new Parcelable.Creator<CitySubModel>() {

			@Override
			public CitySubModel createFromParcel(Parcel source) {
				// Builds a blank instance and fills it through the setters rather than through a
				// Parcel constructor; the read order mirrors writeToParcel.
				CitySubModel objModel = new CitySubModel();
				objModel.setSubcityname(source.readString());
				objModel.setSubcitycode(source.readString());
				objModel.setSubweathercode(source.readString());
				return objModel;
			}

			@Override
			public CitySubModel[] newArray(int size) {
				return new CitySubModel[size];
			}
		};

	}
}
