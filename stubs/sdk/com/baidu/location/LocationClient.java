package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Baidu location SDK's client (not served by any registry here); no location
 * device is rebuilt. Once started it reports, on the main thread and then every scan span, a
 * network fix (loc type 161) for the place that system properties name: location.province,
 * location.city, location.district, location.citycode, location.lat, location.lon (defaults:
 * Beijing).
 */
public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation fix = new BDLocation();
			fix.locType = 161;
			fix.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			fix.province = System.getProperty("location.province", "北京市");
			fix.city = System.getProperty("location.city", "北京市");
			fix.district = System.getProperty("location.district", "东城区");
			fix.cityCode = System.getProperty("location.citycode", "131");
			fix.latitude = Double.parseDouble(System.getProperty("location.lat", "39.915"));
			fix.longitude = Double.parseDouble(System.getProperty("location.lon", "116.404"));
			fix.radius = 40f;
			fix.addrStr = fix.province + fix.city + fix.district;
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(fix);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		started = true;
		handler.post(report);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}
}
