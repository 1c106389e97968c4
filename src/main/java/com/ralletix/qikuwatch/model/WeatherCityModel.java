/*
 * A saved weather city of four text fields, stored in its table and passed between Android
 * components as a Parcelable. A Parcel is read back by position, so writeToParcel and CREATOR must
 * keep the same field order: city, provice, citycode, cityweathercode.
 */
package com.ralletix.qikuwatch.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved weather city (tb_weathercity). The fields are public so the reflective ORM also maps
 * them on the subclass Weather.
 */
public class WeatherCityModel implements Parcelable {
	public String city;
	public String provice;
	public String citycode;
	public String cityweathercode;

	public WeatherCityModel() {
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvice() {
		return provice;
	}

	public void setProvice(String provice) {
		this.provice = provice;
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

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A field added here must also be read in createFromParcel at the same position, or every
		// later field shifts by one.
		dest.writeString(city);
		dest.writeString(provice);
		dest.writeString(citycode);
		dest.writeString(cityweathercode);
	}

	public static final Parcelable.Creator<WeatherCityModel> CREATOR = new Creator<WeatherCityModel>() {
		@Override
		public WeatherCityModel createFromParcel(Parcel source) {
			// Uses the no-argument constructor and assigns the fields directly. A null string
			// written by writeToParcel reads back as null.
			WeatherCityModel model = new WeatherCityModel();
			model.city = source.readString();
			model.provice = source.readString();
			model.citycode = source.readString();
			model.cityweathercode = source.readString();
			return model;
		}

		@Override
		public WeatherCityModel[] newArray(int size) {
			return new WeatherCityModel[size];
		}
	};
}
