/*
 * Holds one city's code, weather code and display name; TestRunner fills these while grouping
 * city_info rows under each province before writing them to city.json.
 */
package com.ralletix.qikuwatch.debug;

public class City {

    String cityCode;
    String cityWeatherCody;
    String city;

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityWeatherCody() {
        return cityWeatherCody;
    }

    public void setCityWeatherCody(String cityWeatherCody) {
        this.cityWeatherCody = cityWeatherCody;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

}
