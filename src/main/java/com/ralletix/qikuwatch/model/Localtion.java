/*
 * Wraps a single Baidu LocationClient in static state. startLocation sets battery-saving mode,
 * gcj02 coordinates, a 3000 ms scan interval and address lookup, then starts the client. The
 * listener ignores results whose type is not 161, so scanning continues. On a 161 result it builds
 * a LocationEntry, stores it in the application, stops the client, and passes the entry once to
 * the registered callback before clearing it. registerLocationResult must be called before that
 * fix arrives, or the entry reaches only the application.
 */
package com.ralletix.qikuwatch.model;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ralletix.qikuwatch.SmartWatchApplication;

import java.io.Serializable;

/**
 * 
 * 定位完成，返回当前经纬度
 * 
 */
public class Localtion {
	private final static int DELAY_LOC = 3000;
	private static LocationClient mLocationClient = null;
	private static MyLocationListener myLocationListener = null;
	private static LocationResult mLocationResult = null;

	public static interface LocationResult {
		public void onLocation(LocationEntry locaResult);
	}

	private static void initLocation(LocationClient mLocationClient) {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
		option.setCoorType("gcj02");// 坐标类型gcj02
		option.setScanSpan(DELAY_LOC);// 设置发起定位请求的间隔时间为3000ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息

		mLocationClient.setLocOption(option);
	}

	/**
	 * Each call builds a new client and listener and overwrites the static references.
	 */
	public static void startLocation() {
		Log.d("BaiduLocationApiDem", "start location...");
		SmartWatchApplication context = SmartWatchApplication.getAppContext();
		mLocationClient = new LocationClient(context);
		initLocation(mLocationClient);
		myLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(myLocationListener);
		mLocationClient.start();
	}

	/**
	 * Safe to call more than once: the null check skips the client calls when it is already
	 * stopped.
	 */
	public static void stopLocation() {
		Log.d("BaiduLocationApiDem", "stop location!");
		if (mLocationClient != null) {
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(myLocationListener);
			mLocationClient = null;
		}
		myLocationListener = null;
	}

	public static void registerLocationResult(LocationResult locationResult) {
		mLocationResult = locationResult;
	}

	public static void destoryLocationResult() {
		if (mLocationResult != null) {
			mLocationResult = null;
		}
	}

	/**
	 * 实现实时位置回调监听
	 */
	private static class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.i("BaiduLocationApiDem", "get locatin code:" + location.getLocType());
			StringBuffer sb = new StringBuffer(256);
			sb.append("time : ");
			sb.append(location.getTime());
			sb.append("\nerror code : ");
			sb.append(location.getLocType());
			sb.append("\nlatitude : ");
			sb.append(location.getLatitude());
			sb.append("\nlontitude : ");
			sb.append(location.getLongitude());
			sb.append("\nradius : ");
			sb.append(location.getRadius());
			// 只处理定位类型161的结果
			if (location.getLocType() == 161) {
				Log.i("BaiduLocationApiDem", "location Succ!");
				sb.append("\naddr : ");
				sb.append(location.getAddrStr());
				sb.append("\noperationers : ");
				sb.append(location.getOperators());
				LocationEntry entry = new LocationEntry();
				entry.lat = location.getLatitude();
				entry.lon = location.getLongitude();
				entry.locProvice = location.getProvince();
				// Removes every "市" character from the city name, so a name ending in 市 is stored
				// without that suffix.
				entry.locCity = location.getCity().replace("市", "");
				entry.locArea = location.getDistrict();
				entry.locCityCode = location.getCityCode();
				SmartWatchApplication.setLocationEntry(entry);
				Log.i("BaiduLocationApiDem", "get locArea:" + entry.locArea);
				// The client is stopped before the callback runs, so only one fix is delivered.
				// The callback is cleared afterwards, which makes each registration one-shot.
				stopLocation();
				if (mLocationResult != null) {
					mLocationResult.onLocation(entry);
				}
				destoryLocationResult();
			}
			Log.i("BaiduLocationApiDem", sb.toString());
		}
	}

	/**
	 * Strings default to empty and coordinates to 0, so a field that is never filled reads as ""
	 * or 0.0.
	 */
	public final static class LocationEntry implements Serializable {
		private static final long serialVersionUID = 100000L;
		public String locProvice = "";
		public String locCity = "";
		public String locArea = "";
		public String locCityCode = "";
		public double lat = 0;
		public double lon = 0;
	}
}
