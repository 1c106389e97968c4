package com.ralletix.qikuwatch.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.adapter.StockAdapter;
import com.ralletix.qikuwatch.bluetooth.CmdSyncTool;
import com.ralletix.qikuwatch.model.CityModel;
import com.ralletix.qikuwatch.model.Stock;
import com.ralletix.qikuwatch.model.StockDetailModel;
import com.ralletix.qikuwatch.model.Weather;
import com.ralletix.qikuwatch.model.Weather.WeatherCode;
import com.ralletix.qikuwatch.model.WeatherInfoModel;
import com.ralletix.qikuwatch.model.WeatherTool;
import com.ralletix.qikuwatch.model.WorldTimeModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.stubs.AppLauncher;
import com.ralletix.qikuwatch.toolbox.AsyncRequest;
import com.ralletix.qikuwatch.toolbox.AsyncRequestQueue;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.widget.alarmclock.Alarm;
import com.ralletix.qikuwatch.widget.alarmclock.Alarms;
import com.ralletix.qikuwatch.widget.alarmclock.DaysOfWeek;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under the local services jobs: alarm ring times and repeat days, zone offsets and
 * differences, the watch frames' number coding, and the weather and quote replies.
 */
public class LocalServiceRulesTest extends LocalServiceTestBase {

	@Test
	public void alarmRingsAtTheNextTimeOnARepeatDay() {
		Calendar now = Calendar.getInstance();
		int h = now.get(Calendar.HOUR_OF_DAY), m = now.get(Calendar.MINUTE);
		int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// this minute has begun, so without repeat days it rings tomorrow
		assertEquals(at(1, h, m), ring(h, m, 0));
		// only today: a week on; today and the day after tomorrow: the day after tomorrow
		assertEquals(at(7, h, m), ring(h, m, 1 << today));
		assertEquals(at(2, h, m), ring(h, m, 1 << today | 1 << (today + 2) % 7));
		// an hour from now, no repeat: that hour (past midnight, tomorrow)
		Calendar later = (Calendar) now.clone();
		later.add(Calendar.HOUR_OF_DAY, 1);
		later.set(Calendar.SECOND, 0);
		later.set(Calendar.MILLISECOND, 0);
		assertEquals(later.getTimeInMillis(), ring(later.get(Calendar.HOUR_OF_DAY), m, 0));

		long inADay = System.currentTimeMillis() + (26 * 60 + 3) * 60000L;
		assertEquals("闹钟将在 1 天 2 小时 3 分钟后响起", Alarms.formatToast(null, inADay));
		// repeat texts, Monday first, Sunday last
		assertEquals("每天", new DaysOfWeek(0x7F).toString(null, true));
		assertEquals("永不", new DaysOfWeek(0).toString(null, true));
		assertEquals("", new DaysOfWeek(0).toString(null, false));
		assertEquals("Mon Sun", new DaysOfWeek(0x41).toString(null, true));
	}

	static long ring(int hour, int minute, int days) {
		Alarm alarm = new Alarm();
		alarm.setHour(hour);
		alarm.setMinute(minute);
		alarm.setAlarmtitle("t");
		alarm.setDays(days);
		return Alarms.addAlarm(RuntimeEnvironment.getApplication(), alarm);
	}

	static long at(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void watchFramesCodeDaysZonesQuotesAndTemperatures() throws Exception {
		connectWatch();
		// a stored alarm read back from the table keeps its days in the frame: Sat + Sun, off
		Alarm weekend = new Alarm();
		weekend.setHour(9);
		weekend.setMinute(45);
		weekend.setAlarmtitle("周末");
		weekend.getDaysOfWeek().set(5, true);
		weekend.getDaysOfWeek().set(6, true);
		weekend.enabled = 0;
		Alarms.addAlarm(RuntimeEnvironment.getApplication(), weekend);
		CmdSyncTool.syncAlarmClock();
		assertArrayEquals(new byte[] { 9, 45, 0x60, 4 }, Arrays.copyOf(awaitSent(0x30, 1).get(0), 4));

		// zones: whole hours (signed) and the digits after the point
		CmdSyncTool.syncWorldClock(zone("新德里", 5.5f));
		CmdSyncTool.syncWorldClock(zone("圣保罗", -3f));
		CmdSyncTool.syncWorldClock(zone("加德满都", 5.75f));
		List<byte[]> zones = awaitSent(0xC0, 3);
		assertArrayEquals(new byte[] { 5, 5, 6 }, Arrays.copyOf(zones.get(0), 3));
		assertArrayEquals(new byte[] { -3, 0 }, Arrays.copyOf(zones.get(1), 2));
		assertArrayEquals(new byte[] { 5, 75 }, Arrays.copyOf(zones.get(2), 2));

		// a quote: sign in bit 7 of the change, prices split base 127, the unit char last
		StockDetailModel q = new StockDetailModel();
		q.setCode("600519");
		q.setName("A");
		q.increase = "-12.5%";
		q.nowPri = "300.5";
		q.todayStartPri = "3";
		q.yestodEndPri = "0.07";
		q.todayMax = "127.00";
		q.todayMin = "1.1";
		q.traNumber = "1234.5万";
		q.traAmount = "8亿";
		CmdSyncTool.syncStock(q);
		q.increase = "+3%";
		CmdSyncTool.syncStock(q);
		List<byte[]> quotes = awaitSent(0xA0, 2);
		assertArrayEquals(new byte[] { (byte) 0x8C, 50, 46, 2, 50, 3, 0, 0, 0, 0, 7, 0, 1, 0, 1, 0, 10,
				91, 9, 50, (byte) '万', 8, 0, 0, (byte) '亿' }, Arrays.copyOfRange(quotes.get(0), 8, 33));
		assertArrayEquals(new byte[] { 3, 0 }, Arrays.copyOfRange(quotes.get(1), 8, 10));

		// weather: date of the first day, weekday of the publish time (Sunday 0), temperatures
		// in two's complement
		Weather w = new Weather();
		w.setCity("哈尔滨");
		w.setPubtime("2026-03-08 07:00:00");
		w.setTemperature("-5");
		WeatherInfoModel day = new WeatherInfoModel();
		day.setDate("2026-03-09");
		day.setDayweatherlevel("11");
		day.setMtemperature(-2);
		day.setStemperature(-18);
		w.setWeatherOfDays(new ArrayList<WeatherInfoModel>(Arrays.asList(day)));
		CmdSyncTool.syncWeather(w);
		assertArrayEquals(new byte[] { 3, 9, 0, 11, 0, -5, -2, -18, 6 }, Arrays.copyOf(awaitSent(0x20, 1).get(0), 9));
	}

	static WorldTimeModel zone(String city, float gmt) {
		WorldTimeModel z = new WorldTimeModel();
		z.setCityname(city);
		z.setGmt(gmt);
		return z;
	}

	@Test
	public void zoneOffsetsAndDifferencesFromThePhoneZone() throws Exception {
		TimeZone phone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			// the picker reads "GMT+05:30" as 5.5 and shows it
			final WorldTimeSelectActivity picker = (WorldTimeSelectActivity) AppLauncher.startActivity(
					new Intent(RuntimeEnvironment.getApplication(), WorldTimeSelectActivity.class));
			await(() -> picker.mAdapter != null);
			picker.mSearchEditText.setText("xind");
			assertEquals(5.5f, ((WorldTimeModel) picker.mAdapter.getItem(0)).getGmt(), 0f);
			assertEquals("GMT+5.5", rowText(picker.mListView, 0, R.id.tv_wclockservice_item_info));
			picker.mSearchEditText.setText("shengb");
			assertEquals("GMT-3.0", rowText(picker.mListView, 0, R.id.tv_wclockservice_item_info));
			picker.mSearchEditText.setText("lund");
			assertEquals("GMT0.0", rowText(picker.mListView, 0, R.id.tv_wclockservice_item_info));

			// rows tell each city's time and how far it is ahead of or behind Beijing time
			saveZone("伦敦", 0f, "GMT+00:00", "2026-01-01 10:00:00");
			saveZone("新德里", 5.5f, "GMT+05:30", "2026-01-01 10:00:01");
			saveZone("东京", 9f, "GMT+09:00", "2026-01-01 10:00:02");
			LocalServiceAcitivity screen = (LocalServiceAcitivity) AppLauncher.startActivity(new Intent(
					RuntimeEnvironment.getApplication(), LocalServiceAcitivity.class).putExtra("index", 1));
			final WorldClockServiceFragment tab = (WorldClockServiceFragment) screen.fragments.get(1);
			await(() -> tab.mCommAdapter != null && rowText(tab.mListView, 2,
					R.id.tv_wclockservice_item_info).length() > 0);
			String[] expected = { "早1小时", "晚2.5小时", "晚8小时" };
			String[] zones = { "GMT+09:00", "GMT+05:30", "GMT+00:00" };
			for (int i = 0; i < 3; i++) {
				assertEquals(time(zones[i], "HH:mm") + "，" + expected[i],
						rowText(tab.mListView, i, R.id.tv_wclockservice_item_info));
			}

			// a phone in a half-hour zone (+5:30) keeps the half hour
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
			screen = (LocalServiceAcitivity) AppLauncher.startActivity(new Intent(
					RuntimeEnvironment.getApplication(), LocalServiceAcitivity.class).putExtra("index", 1));
			final WorldClockServiceFragment india = (WorldClockServiceFragment) screen.fragments.get(1);
			await(() -> india.mCommAdapter != null && rowText(india.mListView, 2,
					R.id.tv_wclockservice_item_info).length() > 0);
			assertEquals(time("GMT+09:00", "HH:mm") + "，早3.5小时", rowText(india.mListView, 0, R.id.tv_wclockservice_item_info));
			assertEquals(time("GMT+00:00", "HH:mm") + "，晚5.5小时", rowText(india.mListView, 2, R.id.tv_wclockservice_item_info));
		} finally {
			TimeZone.setDefault(phone);
		}
	}

	static void saveZone(String city, float gmt, String desc, String created) {
		WorldTimeModel z = zone(city, gmt);
		z.setGmtdesc(desc);
		z.setCreatetime(created);
		new Query().insert("tb_worldtime", z);
	}

	@Test
	public void weatherAndQuoteRepliesAreRead() throws Exception {
		// 360 weather codes to the watch's levels
		int[] levels = { WeatherTool.getWeatherInfoFor360("0"), WeatherTool.getWeatherInfoFor360(" 8 "),
				WeatherTool.getWeatherInfoFor360("53"), WeatherTool.getWeatherInfoFor360("301"),
				WeatherTool.getWeatherInfoFor360("302"), WeatherTool.getWeatherInfoFor360("32"),
				WeatherTool.getWeatherInfoFor360("99"), WeatherTool.getWeatherInfoFor360("晴") };
		assertArrayEquals(new int[] { WeatherCode.Sunny_Day, WeatherCode.Middle_Rain, WeatherCode.Jansa,
				WeatherCode.Rain, WeatherCode.Snow, WeatherCode.Fog, WeatherCode.UnKnown, WeatherCode.UnKnown }, levels);

		// day array gives the high, night array the low; a day that is no object is skipped
		JSONObject data = new JSONObject("{pubTime:'1773000000',temperature:'-3',direct:'北风',power:'3级',windspeed:'4',"
				+ "weather:[{date:'2026-03-09',info:{day:['14','小雪','-1','x','3-4级'],night:['1','多云','-9']}},"
				+ "'2026-03-10',"
				+ "{date:'2026-03-11',info:{day:['2','阴','4','x','微风'],night:['13','阵雪','-6']}}]}");
		Weather w = Weather.parseJsonWithQiqoo360(data, new Weather());
		assertEquals(2, w.getWeatherOfDays().size());
		WeatherInfoModel first = w.getWeatherOfDays().get(0);
		assertEquals(-1, first.getMtemperature());
		assertEquals(-9, first.getStemperature());
		assertEquals("11", first.getDayweatherlevel());
		assertEquals("1", first.getNightweatherleve());
		assertEquals("3-4级", first.getWind());
		assertEquals("2026-03-11", w.getWeatherOfDays().get(1).getDate());
		assertEquals("-3", w.getTemperature());

		// the cache gives today's weather of a city and drops older weather
		w.setCity("测试");
		w.setPubtime(TimeTool.getStringTime());
		SmartWatchApplication.addCityWeather(w);
		assertSame(w, SmartWatchApplication.getCityWeather("测试"));
		w.setPubtime("2020-01-01 08:00:00");
		assertNull(SmartWatchApplication.getCityWeather("测试"));
		w.setPubtime(TimeTool.getStringTime());
		assertNull(SmartWatchApplication.getCityWeather("测试"));

		// a city the server does not know leaves the weather without days
		Weather unknown = new Weather();
		unknown.setCity("无名");
		assertNull(WeatherTool.getCityWeather(unknown).getWeatherOfDays());

		// a quote reply fills the model; an empty one leaves it empty
		StockDetailModel quote = new StockDetailModel();
		StockDetailModel.parseStock(quote, call("shares/sharesData", "sharesCodes", "sh600519"));
		assertEquals("+0.94%", quote.increase);
		assertEquals("1672.30", quote.yestodEndPri);
		assertEquals("48.36亿", quote.traAmount);
		StockDetailModel none = new StockDetailModel();
		StockDetailModel.parseStock(none, call("shares/sharesData", "sharesCodes", "sz999999"));
		assertNull(none.nowPri);
	}

	@Test
	public void lateQuotesRefreshedQueuesAndParcelledCities() throws Exception {
		// a quote that comes back after its row was bound to another stock leaves that row alone
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final StockAdapter adapter = new StockAdapter(activity, new ArrayList<Stock>(Arrays.asList(
				stock("sz", "000001", "平安银行"), stock("sh", "600519", "贵州茅台"))));
		ListView parent = new ListView(activity);
		View row = adapter.getView(0, null, parent);
		adapter.showDelete(true); // edit mode fetches nothing
		adapter.getView(1, row, parent);
		await(() -> adapter.getItem(0) != null);
		assertEquals("贵州茅台", ((TextView) row.findViewById(R.id.item_stock_name)).getText().toString());
		assertEquals("0.0", ((TextView) row.findViewById(R.id.item_stock_stockcount)).getText().toString());

		// a dispatch still pending when the list refreshes (release, then restore) takes from the
		// queue it was made for
		final List<Runnable> pending = new ArrayList<Runnable>();
		AsyncRequestQueue queue = new AsyncRequestQueue();
		java.lang.reflect.Field pool = AsyncRequestQueue.class.getDeclaredField("mES");
		pool.setAccessible(true);
		pool.set(queue, new AbstractExecutorService() {
			public void execute(Runnable r) { pending.add(r); }
			public void shutdown() {}
			public List<Runnable> shutdownNow() { return pending; }
			public boolean isShutdown() { return false; }
			public boolean isTerminated() { return false; }
			public boolean awaitTermination(long t, TimeUnit u) { return true; }
		});
		queue.addTask(new AsyncRequest<String>(activity, null) {
			protected String running() { return ""; }
		}, 0);
		queue.release();
		queue.restore();
		pending.remove(0).run();
		assertEquals(1, pending.size());

		// a province's cities, as fragment arguments, come back from a parcel
		CityModel.CitySubModel city = new CityModel.CitySubModel();
		city.setSubcityname("深圳");
		city.setSubweathercode("101280601");
		Bundle args = new Bundle();
		args.putParcelableArrayList("citys", new ArrayList<CityModel.CitySubModel>(Arrays.asList(city)));
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(args);
		parcel.setDataPosition(0);
		Bundle back = parcel.readBundle(CityModel.class.getClassLoader());
		parcel.recycle();
		assertEquals("101280601", ((CityModel.CitySubModel) back.getParcelableArrayList("citys").get(0)).getSubweathercode());
	}

	static Stock stock(String exchange, String code, String name) {
		Stock s = new Stock();
		s.setExchange(exchange);
		s.setCode(code);
		s.setName(name);
		return s;
	}
}
