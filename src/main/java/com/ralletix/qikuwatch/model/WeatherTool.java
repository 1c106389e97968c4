package com.ralletix.qikuwatch.model;

import android.content.Context;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.model.Weather.WeatherCode;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonURL;
import com.ralletix.qikuwatch.toolbox.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches city weather from the app server and maps provider weather codes to Weather.WeatherCode.
 */
public class WeatherTool {

	/**
	 * 360 (national standard) weather codes 0..31 by index; other codes are handled in
	 * getWeatherInfoFor360.
	 */
	private static final int[] CODES_360 = { WeatherCode.Sunny_Day, WeatherCode.Partly_Cloudy,
			WeatherCode.Cloudy_Day, WeatherCode.Shower, WeatherCode.Thunderstorms, WeatherCode.Hailstone,
			WeatherCode.Sleet, WeatherCode.Rain, WeatherCode.Middle_Rain, WeatherCode.Large_Rain,
			WeatherCode.Rainstorm, WeatherCode.Rainstorm, WeatherCode.Rainstorm, WeatherCode.Snow,
			WeatherCode.Snow, WeatherCode.Middle_Snow, WeatherCode.Large_Snow, WeatherCode.Large_Snow,
			WeatherCode.Fog, WeatherCode.Glaze, WeatherCode.Sandstorm, WeatherCode.Middle_Rain,
			WeatherCode.Large_Rain, WeatherCode.Rainstorm, WeatherCode.Rainstorm, WeatherCode.Rainstorm,
			WeatherCode.Middle_Snow, WeatherCode.Large_Snow, WeatherCode.Large_Snow, WeatherCode.Dust,
			WeatherCode.Dust, WeatherCode.Dust_Devil };

	/**
	 * Blocking: fetches weather/getWeather for the city (city, provice and cityweathercode when
	 * set), fills the argument in place from the reply's data and caches it. Always returns the
	 * argument; on failure it is left as it was.
	 */
	public static Weather getCityWeather(Weather weather) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("city", weather.getCity());
		params.put("provice", weather.getProvice());
		params.put("cityweathercode", weather.getCityweathercode());
		try {
			byte[] body = HttpRequest.doGet(ApiBuilder.buildParaMapToRequestURL(CommonURL.weather_url, params));
			JSONObject json = new JSONObject(new String(body, "UTF-8"));
			if (json.getJSONObject("_status").getInt("_code") == 200) {
				Weather.parseJsonWithQiqoo360(json.getJSONObject("data"), weather);
				SmartWatchApplication.addCityWeather(weather);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return weather;
	}

	/**
	 * The drawable weather_&lt;level&gt; for a WeatherCode level, or R.drawable.weather when there is
	 * none.
	 */
	public static int getWeatherInfoIcion(Context context, String level) {
		int id = context.getResources().getIdentifier("weather_" + level, "drawable",
				context.getPackageName());
		return id == 0 ? R.drawable.weather : id;
	}

	/**
	 * Maps an OpenWeatherMap-style condition id (2xx thunder ... 8xx clouds, 9xx extreme).
	 */
	public static int getWeatherInfoForInternal(int id) {
		switch (id / 100) {
		case 2:
			return id >= 210 && id <= 221 ? WeatherCode.Lightning : WeatherCode.Thunderstorms;
		case 3:
			return WeatherCode.Rain;
		case 5:
			if (id == 511)
				return WeatherCode.Glaze;
			if (id >= 520)
				return WeatherCode.Shower;
			return id == 500 ? WeatherCode.Rain : id == 501 ? WeatherCode.Middle_Rain
					: id == 502 ? WeatherCode.Large_Rain : WeatherCode.Rainstorm;
		case 6:
			if (id >= 611 && id <= 616)
				return WeatherCode.Sleet;
			// x0 light, x1 snow, x2 heavy (600..602, 620..622)
			return id % 10 == 0 ? WeatherCode.Snow : id % 10 == 1 ? WeatherCode.Middle_Snow
					: WeatherCode.Large_Snow;
		case 7:
			if (id == 701 || id == 741)
				return WeatherCode.Fog;
			if (id == 711 || id == 721)
				return WeatherCode.Jansa;
			return id == 731 ? WeatherCode.Haze : id == 781 ? WeatherCode.Tornado : WeatherCode.Dust;
		case 8:
			return id == 800 ? WeatherCode.Sunny_Day : id <= 802 ? WeatherCode.Partly_Cloudy
					: WeatherCode.Cloudy_Day;
		case 9:
			if (id == 900)
				return WeatherCode.Tornado;
			if (id == 901 || id == 902 || id >= 960)
				return WeatherCode.Hurricane;
			return id == 906 ? WeatherCode.Hailstone : WeatherCode.Dust;
		}
		return WeatherCode.UnKnown;
	}

	/**
	 * Maps a 360 weather code (the first element of a day's info array, e.g. "0" sunny, "7" light
	 * rain, "53" haze).
	 */
	public static int getWeatherInfoFor360(String code) {
		int c;
		try {
			c = Integer.parseInt(code.trim());
		} catch (Exception e) {
			return WeatherCode.UnKnown;
		}
		if (c >= 0 && c < CODES_360.length)
			return CODES_360[c];
		if (c == 32 || c == 49 || c == 57 || c == 58)
			return WeatherCode.Fog;
		if (c >= 53 && c <= 56)
			return WeatherCode.Jansa;
		if (c == 301)
			return WeatherCode.Rain;
		if (c == 302)
			return WeatherCode.Snow;
		return WeatherCode.UnKnown;
	}
}
