package com.ralletix.qikuwatch.debug;

/**
 * One row of the city_info table (DBHelper) as read by Query.querylist; fields match its columns
 * ignoring case.
 */
public class Bean {
    String province;
    String city;
    String town;
    String cityCode;
    String cityWeatherCode;

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getTown() {
        return town;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getCityWeatherCode() {
        return cityWeatherCode;
    }
}
