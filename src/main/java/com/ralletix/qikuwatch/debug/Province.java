/*
 * Holds a province's name, codes and city list, with one getter and one setter per field; setCitys
 * stores the given list itself, not a copy.
 */
package com.ralletix.qikuwatch.debug;

import java.util.ArrayList;

/**
 * One province with its cities; testWriteJson writes it into city.json.
 */
public class Province {
    String province;
    String cityCode;
    String cityWeatherCody;
    ArrayList<City> citys;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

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

    public ArrayList<City> getCitys() {
        return citys;
    }

    public void setCitys(ArrayList<City> citys) {
        this.citys = citys;
    }
}
