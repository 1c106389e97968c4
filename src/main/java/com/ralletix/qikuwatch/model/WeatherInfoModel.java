/*
 * Holds one forecast day: date, day and night condition codes and descriptions as strings, minimum
 * and maximum temperatures as ints, and wind. Weather's parsers fill it through the setters; the
 * Kelvin-based parser sets only date, day code, day description and the two temperatures.
 */
package com.ralletix.qikuwatch.model;

/**
 * 描述：天气数据实体
 */
public class WeatherInfoModel {
	/** 预报当天日期 */
	String date;
	/** 白天、夜晚的天气代码 */
	String dayweatherlevel, nightweatherleve;
	/** 白天天气信息 */
	String dayinfo;
	/** 夜晚天气信息 */
	String nightinfo;
	/** 最低温度 */
	int stemperature;
	/** 最高温度 */
	int mtemperature;

	/**
	 * Set only by the day and night parser, from index 4 of the day array; otherwise it stays
	 * null.
	 */
	String wind;

	/**
	 * stemperature is the minimum and mtemperature the maximum; both stay 0 when never set.
	 */
	public int getStemperature() {
		return stemperature;
	}

	public void setStemperature(int stemperature) {
		this.stemperature = stemperature;
	}

	public int getMtemperature() {
		return mtemperature;
	}

	public void setMtemperature(int mtemperature) {
		this.mtemperature = mtemperature;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getWind() {
		return wind;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}

	public String getDayinfo() {
		return dayinfo;
	}

	public void setDayinfo(String dayinfo) {
		this.dayinfo = dayinfo;
	}

	public String getNightinfo() {
		return nightinfo;
	}

	public void setNightinfo(String nightinfo) {
		this.nightinfo = nightinfo;
	}

	public String getDayweatherlevel() {
		return dayweatherlevel;
	}

	public void setDayweatherlevel(String dayweatherlevel) {
		this.dayweatherlevel = dayweatherlevel;
	}

	public String getNightweatherleve() {
		return nightweatherleve;
	}

	public void setNightweatherleve(String nightweatherleve) {
		this.nightweatherleve = nightweatherleve;
	}

}
