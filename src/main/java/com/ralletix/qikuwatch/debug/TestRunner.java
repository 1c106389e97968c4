/*
 * Instrumentation tests that run parts of the app by hand and report only through Debugger logs,
 * with no assertions. Some write to the database through Query. Two read the gmt_info and
 * city_info tables and write them as JSON files to the SD card. Others build weather, alarm and
 * time messages and pass them to CmdSyncTool. Each test creates its own Query or model objects,
 * and the class keeps no fields between tests apart from the log tag.
 */
package com.ralletix.qikuwatch.debug;

import android.test.AndroidTestCase;

import com.ralletix.qikuwatch.bluetooth.CmdSyncTool;
import com.ralletix.qikuwatch.model.ChatModel;
import com.ralletix.qikuwatch.model.SportsModel;
import com.ralletix.qikuwatch.model.Weather;
import com.ralletix.qikuwatch.model.WeatherInfoModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.toolbox.FileUtil;
import com.ralletix.qikuwatch.widget.alarmclock.Alarm;
import com.ralletix.qikuwatch.widget.alarmclock.DaysOfWeek;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestRunner extends AndroidTestCase {
    private static final String TAG = "testRunner";


    /**
     * Logs a Chinese sample sentence through Debugger.writeLogtoFile, so the file log is tried
     * with non-ASCII text.
     */
    public void testWriteLogToFile() {
        String s = "我们一起吃饭吧";
        Debugger.writeLogtoFile("w", "test", s);
    }

    public void testDate() {
        // Passes -1 to the SportsModel.Date constructor and logs the start and end month and day
        // that it works out.
        SportsModel.Date date = new SportsModel.Date(-1);
        Debugger.d("date", date.sMonth + " Month " + date.sDay + " Day " + "---" + date.eMonth + " Month " + date.eDay + " Day");
    }

    /**
     * Inserts one hand-filled chat row into tb_chat and logs the id that Query.insert returns.
     */
    public void testInsertChatRecord() {
        Query dbProcesstor = new Query();
        ChatModel model = new ChatModel();
        model.content = "444";
        model.contenttype = 1;
        model.fromsubjid = "10000009";
        model.tosubjid = "10000010";
        model.msgid = "fadsf";
        model.readstatus = 1;
        model.status = 1;
        model.msgtime = 1434543117;
        model.username = "fdafa";
        model.userlogo = "";
        int id = dbProcesstor.insert("tb_chat", model);
        Debugger.d(TAG, "get id:" + id);
    }

    /**
     * Reads every gmt_info row as a GMT bean and writes all of them as one JSON array to gmt.json
     * on the SD card.
     */
    public void testWriteGMT() {
        Query dbProcesstor = new Query();
        List<GMT> dBeans = dbProcesstor.querylist(GMT.class, "gmt_info");
        JSONArray jsonArray = new JSONArray();
        for (GMT gmt : dBeans) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("countryname", gmt.getCountryname());
                jsonObject.put("areaname", gmt.getAreaname());
                // The zone code goes under the key "gmt", not "gmtcode".
                jsonObject.put("gmt", gmt.getGmtcode());

                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        Debugger.d("json", "get json array:" + jsonArray);
        String outfile = FileUtil.getSDCardPath() + File.separator + "gmt.json";
        String json = jsonArray.toString();
        FileWriter filerWriter;
        try {
            // FileWriter replaces any existing file at this path. An IOException is only printed,
            // so the test still passes.
            filerWriter = new FileWriter(outfile);
            BufferedWriter bufWriter = new BufferedWriter(filerWriter);
            bufWriter.write(json);
            bufWriter.flush();
            filerWriter.flush();
            bufWriter.close();
            filerWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Groups city_info rows by province into Province objects, each holding a list of City
     * entries, then writes every province as a JSON array to city.json.
     */
    public void testWriteJson() {
        // Keyed by province name; the HashMap's iteration order decides the order of provinces in
        // the output.
        Map<String, Province> provincesMap = new HashMap<String, Province>();
        Query dbProcesstor = new Query();
        List<Bean> dBeans = dbProcesstor.querylist(Bean.class, "city_info");
        ArrayList<City> citys = null;
        for (Bean bean : dBeans) {
            String key = bean.getProvince();
            Province pro = null;
            // Later row for a province already seen: it is added as a city unless a city with the
            // same name is already in the list.
            if (provincesMap.containsKey(key)) {
                pro = provincesMap.get(key);
                boolean isContains = false;
                // The duplicate check runs only when the row's city differs from its province.
                // Rows whose city equals the province are always added under their town name; e.g.
                // a row with province A, city A, town B adds a city named B.
                if (!bean.getCity().equals(bean.getProvince())) {
                    for (City city : pro.getCitys()) {
                        if (city.getCity().equals(bean.getCity())) {
                            isContains = true;// 判断这个城市在该省是否已经存在
                        }
                    }
                }
                if (!isContains) {
                    City c = new City();
                    if (bean.getCity().equals(key)) {
                        c.setCity(bean.getTown());
                    } else {
                        c.setCity(bean.getCity());
                    }
                    c.setCityCode(bean.getCityCode());
                    c.setCityWeatherCody(bean.getCityWeatherCode());
                    pro.getCitys().add(c);
                }
            } else {
                // First row for a province: that row's city code and weather code become the
                // province's own codes.
                pro = new Province();
                citys = new ArrayList<City>();
                pro.setCityCode(bean.getCityCode());
                pro.setCityWeatherCody(bean.getCityWeatherCode());
                pro.setProvince(bean.getProvince());
                pro.setCitys(citys);
                // When this first row's city equals the province, no City is added for it, whereas
                // later rows of that kind add their town.
                if (!bean.getCity().equals(bean.getProvince())) {
                    City city = new City();
                    city.setCity(bean.getCity());
                    city.setCityCode(bean.getCityCode());
                    city.setCityWeatherCody(bean.getCityWeatherCode());
                    citys.add(city);
                }
                provincesMap.put(key, pro);
            }

        }

        Debugger.d("json", "get map size:" + provincesMap.size());

        JSONArray array = new JSONArray();
        // Starts at -1 and goes up only after a province has been built, so the first one lands at
        // index 0 and the indexes stay consecutive.
        int index = -1;
        for (Map.Entry<String, Province> entry : provincesMap.entrySet()) {

            Province pr = entry.getValue();

            try {
                JSONObject object = new JSONObject();
                object.put("name", pr.getProvince());
                object.put("citycode", pr.getCityCode());
                object.put("cityweathercode", pr.getCityWeatherCody());
                JSONArray citysArray = new JSONArray();
                for (City city : pr.getCitys()) {
                    JSONObject cityObject = new JSONObject();
                    cityObject.put("citycode", city.getCityCode());
                    cityObject.put("cityweathercode", city.getCityWeatherCody());
                    cityObject.put("city", city.getCity());
                    citysArray.put(cityObject);
                }

                object.put("citys", citysArray);

                array.put(++index, object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same write as in testWriteGMT: any existing file is replaced, and IO errors are only
        // printed.
        String outfile = FileUtil.getSDCardPath() + File.separator + "city.json";
        String json = array.toString();
        FileWriter filerWriter;
        try {
            filerWriter = new FileWriter(outfile);
            BufferedWriter bufWriter = new BufferedWriter(filerWriter);
            bufWriter.write(json);
            bufWriter.flush();
            filerWriter.flush();
            bufWriter.close();
            filerWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Debugger.d("json", "get json str:" + array);
    }

    /**
     * Logs the default locale's country code and language code at error level.
     */
    public void testGgetLocalCountryZip() {
        String country = Locale.getDefault().getCountry();
        log(country);
        String language = Locale.getDefault().getLanguage();
        log(language);
    }

    /**
     * Routes through Debugger.e, so these messages show at error level under this class's tag.
     */
    private void log(String msg) {
        Debugger.e(TAG, msg);
    }

    /**
     * Builds a byte frame around the UTF-8 bytes of a city name and logs each byte. The frame
     * holds a fixed first byte, two zero bytes, the name length plus one, a fixed byte, the name
     * itself, a zero byte and a fixed last byte, which makes it 7 bytes longer than the name.
     */
    public void testGetInfo() {
        byte[] sName = null;
        try {
            sName = "深圳".getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // e.g. this two-character name is 6 UTF-8 bytes, which gives a 13-byte frame whose length
        // byte is 7.
        byte[] info = new byte[sName.length + 7];
        info[0] = 85;
        info[1] = 0;
        info[2] = 0;
        info[3] = (byte) (sName.length + 1);
        info[4] = 5;
        for (int i = 0; i < sName.length; i++) {
            info[i + 5] = sName[i];
        }
        info[5 + sName.length] = 0;
        info[5 + sName.length + 1] = 13;
        for (int i = 0; i < info.length; i++) {
            Debugger.e(TAG, "------" + info[i]);
        }
    }


    /**
     * Builds a Weather for one city with a single forecast day and passes it to
     * CmdSyncTool.syncWeather.
     */
    public void testSyncWeather() {
        Weather weather = new Weather();
        weather.setCity("深圳");
        weather.setPubtime("2015-06-24 15:30:02");
        weather.setTemperature("28");

        ArrayList<WeatherInfoModel> weatherOfDays = new ArrayList<WeatherInfoModel>();
        WeatherInfoModel weatherInfoModel = new WeatherInfoModel();
        weatherInfoModel.setDate("2015-06-25");
        weatherInfoModel.setDayweatherlevel("4");
        weatherInfoModel.setMtemperature(38);
        weatherInfoModel.setStemperature(15);
        weatherOfDays.add(weatherInfoModel);
        weather.setWeatherOfDays(weatherOfDays);

        CmdSyncTool.syncWeather(weather);
    }

    /**
     * Builds an 8:45 alarm that repeats on day indexes 1, 3 and 6 and passes it to
     * CmdSyncTool.syncAlarmClock.
     */
    public void testSyncAlarmClock() {
        Alarm alarm = new Alarm();
        alarm.label = "你吃早餐了没有哇";
        alarm.hour = 8;
        alarm.minute = 45;
        DaysOfWeek weeks = new DaysOfWeek(0);
        // All 7 day indexes are set one by one, so only 1, 3 and 6 end up true.
        for (int i = 0; i < 7; i++) {
            if (i == 1 || i == 3 || i == 6) {
                weeks.set(i, true);
            } else {
                weeks.set(i, false);
            }
        }
        alarm.daysOfWeek = weeks;
        CmdSyncTool.syncAlarmClock(alarm);
    }

    /**
     * This test and the next call their sync methods with no arguments and check nothing
     * afterwards.
     */
    public void testSyncSystemTime() {
        CmdSyncTool.syncSystemTime();
    }

    public void testSyncTimeZone() {
        CmdSyncTool.syncTimeZone();
    }
}
