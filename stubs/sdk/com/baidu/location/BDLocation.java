package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's fix (not served by any registry here).
 */
public class BDLocation {
	int locType;
	String time;
	double latitude;
	double longitude;
	float radius;
	String addrStr;
	String province;
	String city;
	String district;
	String cityCode;

	public int getLocType() {
		return locType;
	}

	public String getTime() {
		return time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public int getOperators() {
		return 0;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getCityCode() {
		return cityCode;
	}
}
