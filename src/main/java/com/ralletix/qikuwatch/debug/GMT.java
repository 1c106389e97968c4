/*
 * Holds one time-zone row's country name, area name and zone code; TestRunner reads these from the
 * gmt_info table and writes them out to gmt.json.
 */
package com.ralletix.qikuwatch.debug;

public class GMT {
    String countryname;
    String areaname;
    String gmtcode;

    public String getCountryname() {
        return countryname;
    }

    public void setCountryname(String countryname) {
        this.countryname = countryname;
    }

    public String getAreaname() {
        return areaname;
    }

    public void setAreaname(String areaname) {
        this.areaname = areaname;
    }

    public String getGmtcode() {
        return gmtcode;
    }

    public void setGmtcode(String gmtcode) {
        this.gmtcode = gmtcode;
    }

}
