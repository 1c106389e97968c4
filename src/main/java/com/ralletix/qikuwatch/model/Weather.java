/*
 * Extends a city model with publish time, current temperature, wind fields and a list of per-day
 * forecasts. One static parser builds a new object from a response with data.city and data.list,
 * using only the first list entry and converting Kelvin to Celsius. The other parser fills an
 * existing object from a response with top-level fields and a "weather" array of day and night
 * entries. WeatherCode names integer condition codes.
 */
package com.ralletix.qikuwatch.model;

import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.toolbox.TimeTool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather extends WeatherCityModel{
	/**
	 * Fields are package-private and set by the parsers or the setters below.
	 */
	String pubtime;
	String temperature;
	String windspeed;
	String winddirect;
	String windpower;
	ArrayList<WeatherInfoModel> weatherOfDays;
	public String getPubtime() {
		return pubtime;
	}
	public void setPubtime(String pubtime) {
		this.pubtime = pubtime;
	}
	public String getTemperature() {
		return temperature;
	}
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}
	public String getWindspeed() {
		return windspeed;
	}
	public void setWindspeed(String windspeed) {
		this.windspeed = windspeed;
	}
	public String getWinddirect() {
		return winddirect;
	}
	public void setWinddirect(String winddirect) {
		this.winddirect = winddirect;
	}
	public String getWindpower() {
		return windpower;
	}
	public void setWindpower(String windpower) {
		this.windpower = windpower;
	}
	public ArrayList<WeatherInfoModel> getWeatherOfDays() {
		return weatherOfDays;
	}
	public void setWeatherOfDays(ArrayList<WeatherInfoModel> weatherOfDays) {
		this.weatherOfDays = weatherOfDays;
	}

	/** 天气代码 */
	public static final class WeatherCode {
		/**
		 * UnKnown is -1, outside the 0 to 24 range of named conditions.
		 */
		public static final int UnKnown = -1;
		/** 晴天 */
		public static final int Sunny_Day = 0;
		/** 晴 */
		public static final int Partly_Cloudy = 1;
		/** 阴 */
		public static final int Cloudy_Day = 2;
		/** 阵雨 */
		public static final int Shower = 3;
		/** 雷阵雨 */
		public static final int Thunderstorms = 4;
		/** 冰雹 */
		public static final int Hailstone = 5;
		/** 雨夹雪 */
		public static final int Sleet = 6;
		/** 小雨 */
		public static final int Rain = 7;
		/** 中雨 */
		public static final int Middle_Rain = 8;
		/** 大雨 */
		public static final int Large_Rain = 9;
		/** 暴雨 */
		public static final int Rainstorm = 10;
		/** 小雪 */
		public static final int Snow = 11;
		/** 中雪 */
		public static final int Middle_Snow = 12;
		/** 大雪 */
		public static final int Large_Snow = 13;
		/** 雾 */
		public static final int Fog = 14;
		/** 飓风 */
		public static final int Hurricane = 15;
		/** 冻雨 */
		public static final int Glaze = 16;
		/** 沙尘暴 */
		public static final int Sandstorm = 17;
		/** 风 */
		public static final int Dust = 18;
		/** 霾 */
		public static final int Jansa = 19;
		/** 雾霾 */
		public static final int Dirt = 20;
		/** 尘卷风 */
		public static final int Haze = 21;
		/** 强沙暴 */
		public static final int Dust_Devil = 22;
		/** 雷 */
		public static final int Lightning = 23;
		/** 龙卷风 */
		public static final int Tornado = 24;

	}
	/**
	 * Only list[0] is parsed, even when the list holds more days. An empty list gives the current
	 * time, temperature "0" and an empty forecast list.
	 */
	public static Weather parseJsonWithExternal(JSONObject jsonObject) {
		Weather wm = new Weather();
		JsonUtil baseGson = new JsonUtil(jsonObject);
		JsonUtil data_gson = new JsonUtil(baseGson.getJSONObject("data"));
		JsonUtil cityGson = new JsonUtil(data_gson.getJSONObject("city"));
		wm.setCitycode(String.valueOf(cityGson.getInt("id")));
		wm.setCity(cityGson.getString("name"));
		wm.setProvice(cityGson.getString("country"));
		JSONArray list_array = data_gson.getJSONArray("list");
		ArrayList<WeatherInfoModel> weatherOfDays = new ArrayList<WeatherInfoModel>();
		
		if(list_array.length()>0){
			try {
				JSONObject nObject = list_array.getJSONObject(0);
				JsonUtil a_dayGson = new JsonUtil(nObject);
				// The formatted "dt" value also serves as the forecast entry's date.
				wm.setPubtime(TimeTool.getSecondsDateStringWithMilles(a_dayGson.getLong("dt")));
				WeatherInfoModel info = new WeatherInfoModel();
				info.setDate(wm.getPubtime());
				JSONObject a_tempJsonObject = a_dayGson
						.getJSONObject("temp");
				// 开氏温度转摄氏度
				wm.setTemperature(Math.round(a_tempJsonObject.getDouble("day") - 273.15) + "");
				info.setStemperature((int) Math.round(a_tempJsonObject
						.getDouble("min") - 273.15));
				info.setMtemperature((int) Math.round(a_tempJsonObject
						.getDouble("max") - 273.15));
				JSONObject a_weatherJsonObject = a_dayGson.getJSONArray(
						"weather").getJSONObject(0);
				// The condition id is mapped through WeatherTool and stored as its decimal string.
				info.setDayweatherlevel(WeatherTool.getWeatherInfoForInternal(a_weatherJsonObject.getInt("id")) + "");
				info.setDayinfo(a_weatherJsonObject.getString("main"));
				weatherOfDays.add(info);
				// If parsing throws before this point, weatherOfDays stays null on the returned
				// object, though pubtime may already be set.
				wm.setWeatherOfDays(weatherOfDays);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			wm.setPubtime(TimeTool.getStringTime());
			wm.setTemperature("0");
			wm.setWeatherOfDays(weatherOfDays);
		}
			
		
		
		return wm;
	}

	/**
	 * Fills the passed-in Weather and returns that same instance, so city fields already set on it
	 * are kept.
	 */
	public static Weather parseJsonWithQiqoo360(JSONObject jsonObject, Weather wm) {
		JsonUtil baseGson = new JsonUtil(jsonObject);
		Debugger.d("ApiBuilder","get weather response:"+jsonObject);
		wm.setPubtime(baseGson.getTimeValue(baseGson
				.getString("pubTime")));
		wm.setTemperature(baseGson.getString("temperature"));
		wm.setWinddirect(baseGson.getString("direct"));
		wm.setWindpower(baseGson.getString("power"));
		wm.setWindspeed(baseGson.getString("windspeed"));

		ArrayList<WeatherInfoModel> weatherOfDays = new ArrayList<WeatherInfoModel>();
		JSONArray wheaterlist = baseGson.getJSONArray("weather");
		for (int i = 0; i < wheaterlist.length(); i++) {
			try {
				JSONObject a_dayObject = wheaterlist.getJSONObject(i);
				JsonUtil a_dayGson = new JsonUtil(a_dayObject);
				WeatherInfoModel info = new WeatherInfoModel();
				info.setDate(a_dayGson.getString("date"));
				JsonUtil a_infoGson = new JsonUtil(a_dayGson.getJSONObject("info"));
				// Day and night arrays are read by position: 0 the condition, 1 the description, 2
				// the temperature, and for the day array 4 the wind. Day temperature becomes the
				// maximum and night temperature the minimum.
				ArrayList<String> day = a_infoGson.getStringJSONArray("day");
				info.setDayweatherlevel(WeatherTool.getWeatherInfoFor360(day.get(0)) + "");
				info.setDayinfo(day.get(1));
				// A non-numeric temperature throws NumberFormatException, and a short array throws
				// IndexOutOfBoundsException; neither is caught by the JSONException handler.
				info.setMtemperature(Integer.valueOf(day.get(2)));
				info.setWind(day.get(4));
				ArrayList<String> night = a_infoGson.getStringJSONArray("night");
				info.setNightweatherleve(WeatherTool.getWeatherInfoFor360(night.get(0)) + "");
				info.setNightinfo(night.get(1));
				info.setStemperature(Integer.valueOf(night.get(2)));
				weatherOfDays.add(info);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		wm.setWeatherOfDays(weatherOfDays);
		return wm;
	}


}
