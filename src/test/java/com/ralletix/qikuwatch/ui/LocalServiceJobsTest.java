/*
 * Runs the phone side of the local services end to end: weather cities, alarms, world clocks and
 * stocks, each opened from the screen a user starts on and driven through its picker activities.
 * Every step is checked in three places: the visible rows, the rows in the app's tables and the
 * frames sent to the connected watch. Frames are collected per kind through sent and awaitSent, so
 * most steps take a count first and then wait for that count plus what the step must send.
 * Activity results are passed back by hand with returnResult, and helpers at the end drive
 * touches, keys and view tree searches.
 */
package com.ralletix.qikuwatch.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.model.Stock;
import com.ralletix.qikuwatch.model.Weather;
import com.ralletix.qikuwatch.model.WorldTimeModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.stubs.AppLauncher;
import com.ralletix.qikuwatch.widget.alarmclock.Alarm;
import com.ralletix.qikuwatch.widget.alarmclock.Alarms;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialog;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The local services jobs end to end: each test starts at the screen the user starts from and
 * follows the app's own screens to the database, the app server replacement and the watch.
 */
public class LocalServiceJobsTest extends LocalServiceTestBase {
	/**
	 * Text in the watch frames is GB2312, where each Chinese character takes two bytes, so a
	 * two-character city name is 4 bytes long.
	 */
	static final Charset GB = Charset.forName("GB2312");

	/** The bound-watch screen's row opens the local services screen on its tab. */
	LocalServiceAcitivity openFromBoundWatch(int rowId) throws Exception {
		Activity bound = AppLauncher.startActivity(new Intent(RuntimeEnvironment.getApplication(), MyBindedWatchActivity.class));
		// Clicking the row records a launch rather than running it, so the for-result record is
		// taken off and the next started intent is launched by hand.
		bound.findViewById(rowId).performClick();
		shadowOf(bound).getNextStartedActivityForResult();
		return (LocalServiceAcitivity) AppLauncher.startActivity(shadowOf(bound).getNextStartedActivity());
	}

	@Test
	public void weatherOfLocatedAndSavedCities() throws Exception {
		connectWatch();
		LocalServiceAcitivity screen = openFromBoundWatch(R.id.rel_weather);
		// Fragment index 2 is the weather tab, 0 the alarms and 1 the world clock, as used
		// throughout these tests.
		final WeatherServiceFragment tab = (WeatherServiceFragment) screen.fragments.get(2);
		// Waits for the located city's weather to arrive before any field is read.
		await(() -> "3".equals(tab.mCurrWeatherTemperature.getText().toString()));
		// the stand-in locates Beijing: today's weather on top, the next days in the grid
		assertEquals("北京", tab.mCurrWeatherCity.getText().toString());
		assertEquals("晴转多云", tab.mCurrWeatherDesc.getText().toString());
		assertEquals("6°~-4°C", tab.mCurrWeatherValue.getText().toString());
		assertEquals(3, tab.mRecentlyWeatherList.getAdapter().getCount());
		// One 0x20 frame for the located city, along with a 0x07 frame whose payload is exactly
		// 0x20, 0.
		List<byte[]> weathers = awaitSent(0x20, 1);
		assertTrue(has(sent(0x07), 0x20, 0));
		// Bytes 5 to 8 carry 3, 6, -4 and 4: the current temperature, the high and low of 6°~-4°C,
		// and the GB2312 length of 北京, which starts at byte 9; bytes 3 and 4 are zero here.
		assertArrayEquals(new byte[] { 0, 0, 3, 6, -4, 4 }, Arrays.copyOfRange(weathers.get(0), 3, 9));
		assertEquals("北京", new String(weathers.get(0), 9, 4, GB));

		// add Shenzhen from the province and city picker
		addCity(screen, 2, 1);
		// The new city is row 0 of the saved list, and its tb_weathercity row keeps the province
		// and both codes.
		assertEquals("深圳", rowText(tab.mListView, 0, R.id.tv_weatherservice_item_cityname));
		List<Weather> saved = new Query().querylist(Weather.class, "tb_weathercity");
		assertEquals("广东", saved.get(0).getProvice());
		assertEquals("440300", saved.get(0).getCitycode());
		assertEquals("101280601", saved.get(0).getCityweathercode());
		// awaitCity waits until some 0x20 frame names 深圳; the last frame sent is the one for it.
		assertEquals("深圳", new String(last(awaitCity("深圳")), 9, 4, GB));
		await(() -> "晴转多云".equals(rowText(tab.mListView, 0, R.id.tv_weatherservice_item_state)));
		// the same city again is refused; a second one is taken; a third is over the limit
		addCity(screen, 2, 1);
		assertEquals("该城市已添加", toast());
		addCity(screen, 1, 0);
		// Two saved rows is the count at which the next add only shows the limit toast and starts
		// no picker.
		assertEquals(2, new Query().queryCount("tb_weathercity", null, null));
		screen.findViewById(R.id.iv_localservice_add).performClick();
		assertEquals("城市数量已达上限", toast());
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		// a tap shows the saved city on top and sends it
		awaitCity("上海");
		// Counting 0x20 frames before the tap lets awaitSent wait for exactly one more.
		int before = sent(0x20).size();
		clickRow(tab.mListView, 1);
		assertEquals("上海", tab.mCurrWeatherCity.getText().toString());
		assertEquals("11", tab.mCurrWeatherTemperature.getText().toString());
		assertEquals("上海", new String(last(awaitSent(0x20, before + 1)), 9, 4, GB));

		// swipe deletes Shenzhen from the list and the table, and the cities are sent again
		before = sent(0x07).size();
		// Row 0 is 深圳; after the delete 上海 moves up and one more 0x07 frame goes out beyond the
		// count taken before.
		swipeDelete(tab.mListView, 0);
		assertEquals("上海", tab.mListAdapter.getItem(0).getCity());
		assertEquals(1, tab.mListAdapter.getCount());
		assertEquals(0, new Query().queryCount("tb_weathercity", "citycode = ?", new String[] { "440300" }));
		awaitSent(0x07, before + 1);
	}

	@Test
	public void alarmsAddSwitchEditDelete() throws Exception {
		connectWatch();
		// Stored before the screen opens; 下班 is created one second later and lists first, and its
		// 0x7F days show as 每天.
		alarm(13, 30, "午睡", 0, "2026-01-01 10:00:00");
		alarm(18, 0, "下班", 0x7F, "2026-01-01 10:00:01");
		LocalServiceAcitivity screen = openFromBoundWatch(R.id.rel_my_clock);
		final AlarmClockServiceFragment tab = (AlarmClockServiceFragment) screen.fragments.get(0);
		// the stored alarms, newest first, are listed and sent; the digits show the phone's clock
		awaitSent(0x30, 2);
		assertTrue(has(sent(0x07), 0x30, 0));
		assertEquals("下班", rowText(tab.mListView, 0, R.id.tv_clockservice_item_title));
		assertEquals("每天", rowText(tab.mListView, 0, R.id.tv_clockservice_item_week));
		assertEquals("13:30", rowText(tab.mListView, 1, R.id.tv_clockservice_item_time));
		String digits = "" + tab.mOneText.getText() + tab.mTowText.getText() + tab.mThreeText.getText() + tab.mFourText.getText();
		SimpleDateFormat hhmm = new SimpleDateFormat("HHmm", Locale.US);
		// The four digit views spell the phone's HHmm; the previous minute is accepted too, for a
		// minute that turns between drawing and checking.
		assertTrue(digits.equals(hhmm.format(new Date())) || digits.equals(hhmm.format(new Date(System.currentTimeMillis() - 60000))));

		// add 07:05 on Monday and Wednesday named 起床
		screen.findViewById(R.id.iv_localservice_add).performClick();
		AlarmClockAddActivity add = (AlarmClockAddActivity) next(screen);
		// Wheel items 7 and 5 give hour 7 and minute 5.
		add.mHourWheelView.setCurrentItem(7);
		add.mMinuteWheelView.setCurrentItem(5);
		add.findViewById(R.id.relative_addclock_repeat).performClick();
		AlarmRepeatSelectActivity repeat = (AlarmRepeatSelectActivity) next(add);
		// Rows 0 and 2 of the repeat list are Monday and Wednesday, stored below as days 5, that
		// is bit 0 plus bit 2.
		clickRow(repeat.mListView, 0);
		clickRow(repeat.mListView, 2);
		// Back finishes the picker with its choice, and returnResult passes that result into the
		// add screen.
		back(repeat);
		returnResult(add, repeat);
		assertEquals("Mon Wed", add.mRepeatText.getText().toString());
		add.findViewById(R.id.relative_addclock_clockname).performClick();
		AlarmNameUpdateActivity name = (AlarmNameUpdateActivity) next(add);
		name.mContentEditText.setText("起床");
		back(name);
		returnResult(add, name);
		// Saving resends every alarm, so with three alarms the count must grow by three 0x30
		// frames.
		int frames = sent(0x30).size();
		titleButton(add, R.id.layout_right).performClick();
		assertTrue(toast().startsWith("闹钟将在 "));
		returnResult(screen, add);
		// The list shows the time without zero padding and the new alarm on top.
		assertEquals("7:5", rowText(tab.mListView, 0, R.id.tv_clockservice_item_time));
		assertEquals("起床", rowText(tab.mListView, 0, R.id.tv_clockservice_item_title));
		Alarm stored = stored("起床");
		assertEquals(7, stored.hour);
		assertEquals(5, stored.days);
		assertEquals(1, stored.enabled);
		byte[] frame = last(awaitSent(0x30, frames + 3));
		// The frame starts with hour 7, minute 5, then days 5 with 0x80 added while enabled,
		// giving 0x85, then the GB2312 length 4 of 起床, which follows from byte 4.
		assertArrayEquals(new byte[] { 7, 5, (byte) 0x85, 4 }, Arrays.copyOf(frame, 4));
		assertEquals("起床", new String(frame, 4, 4, GB));

		// three alarms are the most
		screen.findViewById(R.id.iv_localservice_add).performClick();
		assertEquals("最多只能添加3个闹钟", toast());

		// the switch turns it off and on again, with the time left to ringing
		frames = sent(0x30).size();
		// The row's switch is flipped with a touch down and up; each flip stores the enabled flag
		// and resends all three alarms, and byte 2 drops 0x80 while off, leaving 5.
		tap(rowView(tab.mListView, 0, R.id.sb_clockservice_item_selector));
		assertEquals(0, stored("起床").enabled);
		assertEquals(5, last(awaitSent(0x30, frames + 3))[2]);
		tap(rowView(tab.mListView, 0, R.id.sb_clockservice_item_selector));
		assertEquals(1, stored("起床").enabled);
		// Switching on shows the same toast Alarms.formatToast builds from the alarm's time.
		assertEquals(Alarms.formatToast(screen, stored("起床").time), toast());

		// a tap edits it: the hour moves, the days stay
		clickRow(tab.mListView, 0);
		add = (AlarmClockAddActivity) next(screen);
		assertEquals("Mon Wed", add.mRepeatText.getText().toString());
		add.mHourWheelView.setCurrentItem(8);
		frames = sent(0x30).size();
		titleButton(add, R.id.layout_right).performClick();
		returnResult(screen, add);
		// The edit replaces the alarm in place, so the count stays 3, and byte 2 keeps 0x85
		// because the days are unchanged.
		assertEquals(3, tab.commAdapter.getCount());
		assertEquals("8:5", rowText(tab.mListView, 0, R.id.tv_clockservice_item_time));
		assertEquals(8, stored("起床").hour);
		assertEquals((byte) 0x85, last(awaitSent(0x30, frames + 3))[2]);

		// swipe deletes the nap
		swipeDelete(tab.mListView, 2);
		// The nap, the oldest, sits at row 2, and the delete takes it out of tb_alarmclock too.
		assertNull(stored("午睡"));
		assertEquals(2, tab.commAdapter.getCount());
	}

	@Test
	public void worldClockAddTapDelete() throws Exception {
		connectWatch();
		LocalServiceAcitivity screen = openFromBoundWatch(R.id.rel_my_worldclock);
		final WorldClockServiceFragment tab = (WorldClockServiceFragment) screen.fragments.get(1);
		// Opening the tab sends a 0x07 frame; with no zones saved the tip layout is shown.
		awaitSent(0x07, 1);
		assertEquals("本地时间", tab.mLocCity.getText().toString());
		await(() -> tab.mTipLayout.getVisibility() == View.VISIBLE);

		// the zone picker finds Tokyo by pinyin; the row tells its time and how far ahead it is
		addZone(screen, "dongj", "东京");
		await(() -> rowText(tab.mListView, 0, R.id.tv_wclockservice_item_info).length() > 0);
		// The row joins Tokyo's HH:mm with 早9小时 for its GMT+09:00 offset, and the first zone hides
		// the tip.
		assertEquals(time("GMT+09:00", "HH:mm") + "，早9小时", rowText(tab.mListView, 0, R.id.tv_wclockservice_item_info));
		assertEquals(View.GONE, tab.mTipLayout.getVisibility());
		List<WorldTimeModel> saved = new Query().querylist(WorldTimeModel.class, "tb_worldtime");
		assertEquals("GMT+09:00", saved.get(0).getGmtdesc());
		assertEquals(9f, saved.get(0).getGmt(), 0f);
		byte[] frame = last(awaitSent(0xC0, 1));
		// The frame starts with the offset 9, a 0, and the GB2312 length 4 of 东京, which follows
		// from byte 3.
		assertArrayEquals(new byte[] { 9, 0, 4 }, Arrays.copyOf(frame, 3));
		assertEquals("东京", new String(frame, 3, 4, GB));

		addZone(screen, "niu", "纽约");
		await(() -> rowText(tab.mListView, 0, R.id.tv_wclockservice_item_info).endsWith("，晚5小时"));
		// New York is listed first and its frame starts with -5, 0; three 0xC0 frames by now means
		// adding it resent both zones.
		assertArrayEquals(new byte[] { -5, 0 }, Arrays.copyOf(last(awaitSent(0xC0, 3)), 2));
		addZone(screen, "dongj", "东京");
		assertEquals("该城市已添加", toast());
		addZone(screen, "lun", "伦敦");
		// Tokyo again is refused by name, London becomes the third zone, and a fourth add only
		// shows the limit toast.
		assertEquals(3, new Query().queryCount("tb_worldtime", null, null));
		screen.findViewById(R.id.iv_localservice_add).performClick();
		assertEquals("最多只能添加3个城市", toast());

		// a tap puts the clock and the date on New York
		clickRow(tab.mListView, 1);
		assertEquals("美国,纽约", tab.mLocCity.getText().toString());
		// Row 1 is New York, since the rows run London, New York, Tokyo with the newest first; the
		// date text ends with New York's MM/dd.
		assertTrue(tab.mDate.getText().toString().endsWith(time("GMT-05:00", "MM/dd")));

		// swipe deletes Tokyo; the clock goes back to local time and the rest is sent again
		int frames = sent(0xC0).size();
		// Row 2 is Tokyo; deleting it puts the clock back on local time and resends the two zones
		// that are left.
		swipeDelete(tab.mListView, 2);
		assertEquals(0, new Query().queryCount("tb_worldtime", "cityname = ?", new String[] { "东京" }));
		assertEquals("本地时间", tab.mLocCity.getText().toString());
		awaitSent(0xC0, frames + 2);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
	public void stocksSearchQuoteRefreshDelete() throws Exception {
		connectWatch();
		// A stock saved in tb_stock before the screen opens, so its quote is fetched on start.
		Stock bank = new Stock();
		bank.setCode("000001");
		bank.setExchange("sz");
		bank.setName("平安银行");
		new Query().insert("tb_stock", bank);
		Activity my = AppLauncher.startActivity(new Intent(RuntimeEnvironment.getApplication(), MyActivity.class));
		my.findViewById(R.id.rel_my_stock).performClick();
		final StockActivity stocks = (StockActivity) AppLauncher.startActivity(shadowOf(my).getNextStartedActivity());
		// list_stock wraps the ListView as its first child.
		final ListView list = (ListView) ((ViewGroup) stocks.list_stock).getChildAt(0);
		// the saved stock gets its live quote, which goes to the watch
		await(() -> "11.08".equals(rowText(list, 0, R.id.item_stock_stockcount)));
		assertEquals("0.98%", rowText(list, 0, R.id.item_stock_point));
		// the whole percentage shows beside the arrow in the badge
		TextView point = (TextView) rowView(list, 0, R.id.item_stock_point);
		// The text's drawn width has to fit inside the badge after its compound paddings, so the
		// percentage is not cut off; native graphics make measureText real.
		assertTrue(point.getPaint().measureText(point.getText().toString()) <= point.getWidth() - point.getCompoundPaddingLeft()
				- point.getCompoundPaddingRight());
		byte[] quote = last(awaitSent(0xA0, 1));
		assertEquals("000001", new String(quote, 0, 6, GB));
		assertArrayEquals(new byte[] { (byte) 0x80, 98, 11, 0, 8 }, Arrays.copyOfRange(quote, 15, 20));

		// search: no match, then Moutai, added once
		stocks.edit_stock.requestFocus();
		// Focusing the search field opens the search screen.
		final StockSearchActivity search = (StockSearchActivity) next(stocks);
		enter(search, "xyz");
		// With no match the progress layout shows the not-found text instead of a list.
		await(() -> shown(search.mProgressLayout, "未找到符合条件的股票"));
		enter(search, "600519");
		await(() -> search.adapter != null);
		assertEquals("贵州茅台", rowText(search.mListView, 0, R.id.tv_stocksearch_item_name));
		assertEquals("上海", rowText(search.mListView, 0, R.id.tv_stocksearch_item_loc));
		assertEquals(View.GONE, rowView(search.mListView, 0, R.id.tv_stocksearch_item_status).getVisibility());
		// Two clicks on the same result store it only once, and the row then shows its added
		// status.
		clickRow(search.mListView, 0);
		clickRow(search.mListView, 0);
		assertEquals(View.VISIBLE, rowView(search.mListView, 0, R.id.tv_stocksearch_item_status).getVisibility());
		assertEquals(1, new Query().queryCount("tb_stock", "code = ?", new String[] { "600519" }));
		// The left title button leaves search, and returnResult hands its result to the stock
		// list, which then shows Moutai's quote on row 1.
		titleButton(search, R.id.layout_left).performClick();
		returnResult(stocks, search);
		await(() -> list.getAdapter().getCount() == 4 && "1688.00".equals(rowText(list, 1, R.id.item_stock_stockcount)));
		assertEquals("0.94%", rowText(list, 1, R.id.item_stock_point));

		// a tap shows the quote in the popup
		clickRow(list, 1);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertTrue(texts(popup.getContentView()).containsAll(Arrays.asList("贵州茅台 600519", "1688.00", "+0.94%", "2.87万")));

		// pulling the list fetches the quotes again and sends them
		int starts = sent(0x07).size(), quotes = sent(0xA0).size();
		pull(list);
		AppLauncher.pump(600);
		awaitSent(0xA0, quotes + 2);
		assertTrue(sent(0x07).size() > starts);

		// edit mode: delete the bank after confirming
		titleButton(stocks, R.id.layout_right).performClick();
		rowView(list, 0, R.id.item_stock_image).performClick();
		AnimationDialog confirm = (AnimationDialog) ShadowDialog.getLatestDialog();
		starts = sent(0x07).size();
		// Confirming deletes 000001 from tb_stock, sends one more 0x07 frame and leaves Moutai on
		// row 0.
		find(confirm.getWindow().getDecorView(), "确定").performClick();
		assertEquals(0, new Query().queryCount("tb_stock", "code = ?", new String[] { "000001" }));
		awaitSent(0x07, starts + 1);
		assertEquals("贵州茅台", rowText(list, 0, R.id.item_stock_name));
	}

	@Test
	public void locatedCityGivesWeatherOnHomeAndWeatherTab() throws Exception {
		// The home screen shows these properties as the located province and city, as its
		// assertions check; finally clears them so later tests see neither.
		System.setProperty("location.province", "浙江省");
		System.setProperty("location.city", "杭州市");
		try {
			watchInRange();
			register("13913130001", "pw1234", "Local");
			signIn("13913130001", "pw1234");
			final HomeActivity home = (HomeActivity) AppLauncher.startActivity(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
			// Waits until the weather icon is the weather_19 drawable; the city then shows without
			// the 市 suffix.
			await(() -> home.mWeatherImageView.getDrawable() != null
					&& shadowOf(home.mWeatherImageView.getDrawable()).getCreatedFromResId() == R.drawable.weather_19);
			assertEquals("杭州", home.mCityTextView.getText().toString());
			assertEquals("浙江省", SmartWatchApplication.getLocationEntry().locProvice);

			home.findViewById(R.id.mian_center_rel).performClick();
			LocalServiceAcitivity screen = (LocalServiceAcitivity) AppLauncher.startActivity(shadowOf(home).getNextStartedActivity());
			((RadioButton) screen.findViewById(R.id.rb_localservice_c)).performClick();
			final WeatherServiceFragment tab = (WeatherServiceFragment) screen.fragments.get(2);
			// The weather tab also uses the located city and shows its own current temperature, 9.
			await(() -> "9".equals(tab.mCurrWeatherTemperature.getText().toString()));
			assertEquals("杭州", tab.mCurrWeatherCity.getText().toString());
			assertEquals("霾转阴", tab.mCurrWeatherDesc.getText().toString());
		} finally {
			System.clearProperty("location.province");
			System.clearProperty("location.city");
		}
	}

	@Test
	public void tabsSwitchWithoutLosingLists() throws Exception {
		// One alarm, one zone and one city are stored before the screen opens at index 0, the
		// alarms tab.
		alarm(6, 30, "晨跑", 0, "2026-01-01 10:00:00");
		WorldTimeModel paris = new WorldTimeModel();
		paris.setCountryname("法国");
		paris.setCityname("巴黎");
		paris.setGmt(1f);
		paris.setGmtdesc("GMT+01:00");
		new Query().insert("tb_worldtime", paris);
		Weather shanghai = new Weather();
		shanghai.setProvice("上海");
		shanghai.setCity("上海");
		shanghai.setCitycode("310000");
		new Query().insert("tb_weathercity", shanghai);
		LocalServiceAcitivity screen = (LocalServiceAcitivity) AppLauncher.startActivity(
				new Intent(RuntimeEnvironment.getApplication(), LocalServiceAcitivity.class).putExtra("index", 0));
		AlarmClockServiceFragment alarms = (AlarmClockServiceFragment) screen.fragments.get(0);
		WorldClockServiceFragment zones = (WorldClockServiceFragment) screen.fragments.get(1);
		// Both lists load asynchronously, so await waits for both adapters.
		await(() -> alarms.commAdapter != null && zones.mCommAdapter != null);
		assertTrue(alarms.isVisible());

		((RadioButton) screen.findViewById(R.id.rb_localservice_b)).performClick();
		// Idling the main looper lets the tab switch's fragment change run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(zones.isVisible() && !alarms.isVisible());
		assertEquals("巴黎", rowText(zones.mListView, 0, R.id.tv_wclockservice_item_cityname));
		// add belongs to the tab shown
		screen.findViewById(R.id.iv_localservice_add).performClick();
		// Add starts the picker of the tab now shown, not of the one first opened.
		assertEquals(WorldTimeSelectActivity.class.getName(),
				shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

		((RadioButton) screen.findViewById(R.id.rb_localservice_c)).performClick();
		((RadioButton) screen.findViewById(R.id.rb_localservice_a)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarms.isVisible() && !zones.isVisible());
		assertEquals("晨跑", rowText(alarms.mListView, 0, R.id.tv_clockservice_item_title));
		// Passing through the weather tab and back leaves the zone list's count unchanged.
		assertEquals(1, zones.mCommAdapter.getCount());
		screen.findViewById(R.id.iv_localservice_add).performClick();
		assertEquals(AlarmClockAddActivity.class.getName(),
				shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// views destroyed and made again while the fragments stay list, tick and swipe as before
		final WeatherServiceFragment weather = (WeatherServiceFragment) screen.fragments.get(2);
		await(() -> weather.mListAdapter != null);
		FragmentManager fm = screen.getSupportFragmentManager();
		// Detaching and attaching the three fragments destroys and remakes their views while the
		// fragment objects and their fields stay.
		fm.beginTransaction().detach(alarms).detach(zones).detach(weather).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(alarms).attach(zones).attach(weather).commit();
		fm.executePendingTransactions();
		// Fresh adapters are waited for again; the alarm row and the phone-time digits are
		// rebuilt, the digits allowing the previous minute as above.
		await(() -> alarms.commAdapter != null && zones.mCommAdapter != null && weather.mListAdapter != null);
		assertEquals("晨跑", rowText(alarms.mListView, 0, R.id.tv_clockservice_item_title));
		String digits = "" + alarms.mOneText.getText() + alarms.mTowText.getText() + alarms.mThreeText.getText() + alarms.mFourText.getText();
		SimpleDateFormat hhmm = new SimpleDateFormat("HHmm", Locale.US);
		assertTrue(digits.equals(hhmm.format(new Date())) || digits.equals(hhmm.format(new Date(System.currentTimeMillis() - 60000))));
		((RadioButton) screen.findViewById(R.id.rb_localservice_b)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("巴黎", rowText(zones.mListView, 0, R.id.tv_wclockservice_item_cityname));
		// After a clear, 1.5 s of pumped time must invalidate the clock widget again, so the tick
		// goes on after the views were remade.
		shadowOf(zones.mClockWidget).clearWasInvalidated();
		AppLauncher.pump(1500);
		assertTrue("clock ticks", shadowOf(zones.mClockWidget).wasInvalidated());
		((RadioButton) screen.findViewById(R.id.rb_localservice_c)).performClick();
		assertEquals("上海", rowText(weather.mListView, 0, R.id.tv_weatherservice_item_cityname));
		// Swiping on the remade weather list still deletes the one saved city from the table.
		swipeDelete(weather.mListView, 0);
		assertEquals(0, new Query().queryCount("tb_weathercity", null, null));
	}

	@Test
	public void addsTypingAndResultsBeforeTheListsHaveLoaded() throws Exception {
		Stock bank = new Stock();
		bank.setCode("000001");
		bank.setExchange("sz");
		bank.setName("平安银行");
		new Query().insert("tb_stock", bank);
		// the database reads and the asset parse wait until runAll
		final PausedExecutorService held = new PausedExecutorService();
		// AsyncTasks now wait in held until runAll is called; the override is cleared in finally
		// so later tests run tasks as usual.
		ShadowPausedAsyncTask.overrideExecutor(held);
		try {
			// add on the weather tab waits for the saved cities, which it counts and compares
			LocalServiceAcitivity screen = (LocalServiceAcitivity) AppLauncher.startActivity(
					new Intent(RuntimeEnvironment.getApplication(), LocalServiceAcitivity.class).putExtra("index", 2));
			final WeatherServiceFragment tab = (WeatherServiceFragment) screen.fragments.get(2);
			// Add before the saved cities are read starts nothing.
			screen.findViewById(R.id.iv_localservice_add).performClick();
			assertNull(shadowOf(screen).getNextStartedActivityForResult());
			// a zone typed while the zones load filters them once loaded
			final WorldTimeSelectActivity picker = (WorldTimeSelectActivity) AppLauncher.startActivity(
					new Intent(RuntimeEnvironment.getApplication(), WorldTimeSelectActivity.class));
			// The search text is set before the zone list exists.
			picker.mSearchEditText.setText("dongj");
			// a stock added in search before the saved ones were read: the list shows them all
			StockActivity stocks = (StockActivity) AppLauncher.startActivity(new Intent(RuntimeEnvironment.getApplication(), StockActivity.class));
			stocks.edit_stock.requestFocus();
			// The search screen's result comes back as RESULT_OK with an empty intent before the
			// saved stocks have been read.
			shadowOf(stocks).receiveResult(shadowOf(stocks).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
			final ListView list = (ListView) ((ViewGroup) stocks.list_stock).getChildAt(0);
			// Each poll runs every held task, so tasks queued by finished ones run on a later
			// poll; runAll's count is always at least 0, and the check holds once all three lists
			// have adapters.
			await(() -> held.runAll() >= 0 && tab.mListAdapter != null && picker.mAdapter != null && list.getAdapter() != null);
			assertEquals("东京", rowText(picker.mListView, 0, R.id.tv_wclockservice_item_cityname));
			assertEquals("平安银行", rowText(list, 0, R.id.item_stock_name));
			// Once the cities are read, add opens SelectCityActivity.
			screen.findViewById(R.id.iv_localservice_add).performClick();
			assertEquals(SelectCityActivity.class.getName(),
					shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	/** Picks the first zone the pinyin search leaves, from add on the world clock tab. */
	void addZone(LocalServiceAcitivity screen, String pinyin, String city) throws Exception {
		// The zone adapter is awaited before typing so the filter works on loaded zones, and row 0
		// must be the expected city before it is picked.
		screen.findViewById(R.id.iv_localservice_add).performClick();
		final WorldTimeSelectActivity picker = (WorldTimeSelectActivity) next(screen);
		await(() -> picker.mAdapter != null);
		picker.mSearchEditText.setText(pinyin);
		assertEquals(city, rowText(picker.mListView, 0, R.id.tv_wclockservice_item_cityname));
		clickRow(picker.mListView, 0);
		returnResult(screen, picker);
	}

	static Alarm alarm(int hour, int minute, String label, int days, String created) {
		Alarm alarm = new Alarm();
		alarm.setHour(hour);
		alarm.setMinute(minute);
		alarm.setAlarmtitle(label);
		alarm.setDays(days);
		alarm.setCreatetime(created);
		Alarms.addAlarm(RuntimeEnvironment.getApplication(), alarm);
		return alarm;
	}

	static Alarm stored(String label) {
		return new Query().query(Alarm.class, "tb_alarmclock", "label = ?", new String[] { label });
	}

	static void back(Activity activity) {
		// Only key down is sent, straight to onKeyDown rather than through dispatchKeyEvent.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static View titleButton(Activity activity, int side) {
		// side is the id of a title side layout, and its first child is the button.
		return ((ViewGroup) activity.findViewById(side)).getChildAt(0);
	}

	static void tap(View view) {
		// Down and up at (5, 5), 50 ms apart, make a tap; idling the main looper then runs what
		// the touch posted.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags the list down from its top and lets go. */
	static void pull(ListView list) {
		layout(list);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		// Moves go from y 40 to 400 in 20 px steps, each with event time t + y so time grows with
		// distance; the release at 400 comes at t + 500.
		for (int y = 40; y <= 400; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	static void enter(StockSearchActivity search, String key) {
		// Only the Enter key down is sent, and it starts the search.
		search.mSearchEditText.setText(key);
		search.mSearchEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	static boolean shown(View root, String text) {
		return texts(root).contains(text);
	}

	/** The texts of the visible TextViews under root. */
	static List<String> texts(View root) {
		// Depth first in child order; a view that is not VISIBLE ends the walk there, so its
		// children are left out even if they are VISIBLE themselves.
		List<String> out = new ArrayList<String>();
		if (root.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (root instanceof TextView) {
			out.add(((TextView) root).getText().toString());
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			out.addAll(texts(((ViewGroup) root).getChildAt(i)));
		}
		return out;
	}

	/** Add on the weather tab, then the province and the city rows of the picker. */
	void addCity(LocalServiceAcitivity screen, int province, int city) throws Exception {
		// province and city are row positions: rows 2 and 1 give 深圳 in the weather test. The
		// province list must have more than two rows before a click, and a city pick finishes the
		// picker at once.
		screen.findViewById(R.id.iv_localservice_add).performClick();
		final SelectCityActivity picker = (SelectCityActivity) next(screen);
		await(() -> provinces(picker).getAdapter().getCount() > 2);
		clickRow(provinces(picker), province);
		AppLauncher.pump(100);
		ListView cities = (ListView) picker.getSupportFragmentManager().getFragments().get(1).getView()
				.findViewById(R.id.xlist_common_list);
		clickRow(cities, city);
		assertTrue(picker.isFinishing());
		returnResult(screen, picker);
	}

	static ListView provinces(SelectCityActivity picker) {
		return (ListView) picker.getSupportFragmentManager().getFragments().get(0).getView()
				.findViewById(R.id.xlist_common_list);
	}

	/**
	 * Byte 8 of a 0x20 frame is the name's GB2312 length and the name starts at byte 9; once any
	 * frame names city, all 0x20 frames sent so far are returned.
	 */
	List<byte[]> awaitCity(final String city) throws Exception {
		await(() -> {
			for (byte[] w : sent(0x20)) {
				if (new String(w, 9, w[8], GB).equals(city)) {
					return true;
				}
			}
			return false;
		});
		return sent(0x20);
	}

	/**
	 * A frame matches only with the same length and every byte equal; payload ints are cast to
	 * byte, so 0xC0 equals byte -64. An empty list gives false.
	 */
	static boolean has(List<byte[]> frames, int... payload) {
		for (byte[] f : frames) {
			boolean same = f.length == payload.length;
			for (int i = 0; same && i < f.length; i++) {
				same = f[i] == (byte) payload[i];
			}
			if (same) {
				return true;
			}
		}
		return false;
	}

	static byte[] last(List<byte[]> list) {
		// Throws IndexOutOfBoundsException on an empty list, so callers wait for frames first.
		return list.get(list.size() - 1);
	}
}
