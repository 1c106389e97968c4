/*
 * Shows the weather for the device's current city in a header and a forecast grid, lists up to two
 * saved cities with their weather, and sends weather to the watch through CmdSyncTool. initData
 * reads the saved cities from the tb_weathercity table into mListAdapter and resolves the current
 * city, either from a stored location entry or from a location callback. A city's weather is taken
 * from SmartWatchApplication's per-city cache or fetched with WeatherTool. onWeatherCityChanged
 * then fills the header and the grid and sends that city's weather. Cities are added from
 * SelectCityActivity's result and removed through the swipe menu, and each change updates both the
 * adapter list and the table.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.adapter.CommAdapter;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.base.BaseFragment;
import com.ralletix.qikuwatch.bluetooth.CmdSyncTool;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.Localtion;
import com.ralletix.qikuwatch.model.Weather;
import com.ralletix.qikuwatch.model.WeatherCityModel;
import com.ralletix.qikuwatch.model.WeatherInfoModel;
import com.ralletix.qikuwatch.model.WeatherTool;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.toolbox.AsyncQueryTask;
import com.ralletix.qikuwatch.toolbox.AsyncRequest;
import com.ralletix.qikuwatch.toolbox.AsyncRequestQueue;
import com.ralletix.qikuwatch.toolbox.AsyncRequestResponseListener;
import com.ralletix.qikuwatch.toolbox.DensityUtil;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenu;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuCreator;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuItem;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuListView;
import com.ralletix.qikuwatch.widget.swipemenu.XSwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosting LocalServiceAcitivity reaches this fragment through both interfaces: onAddEvent for
 * its add action and onActivityCallback for activity results.
 */
public class WeatherServiceFragment extends BaseFragment implements LocalServiceAcitivity.onAddEventListener,
		LocalServiceAcitivity.onActivityResultCallback {

	@InjectView(R.id.tv_weatherservice_temperature)
	TextView mCurrWeatherTemperature;
	@InjectView(R.id.iv_weatherservice_stateimg)
	ImageView mCurrWeatherImg;
	@InjectView(R.id.tv_weatherservice_state)
	TextView mCurrWeatherDesc;
	@InjectView(R.id.gv_weatherservice_recently)
	GridView mRecentlyWeatherList;
	@InjectView(R.id.xlist_weatherservice_list)
	XSwipeMenuListView mListView;
	@InjectView(R.id.tv_weatherservice_temputers)
	TextView mCurrWeatherValue;
	@InjectView(R.id.tv_weatherservice_cityname)
	TextView mCurrWeatherCity;

	/**
	 * Reads and writes the saved-city table tb_weathercity. It is created in initData before the
	 * first query runs.
	 */
	Query dbProcesstor;
	/**
	 * Replaced by a new adapter each time a city's weather is shown.
	 */
	CommAdapter<WeatherInfoModel> mGridApdater;
	/**
	 * Null until setWeatherCitysAdapter first runs and null again after onDestroyView. onAddEvent
	 * and onActivityCallback both check it for null.
	 */
	CommAdapter<Weather> mListAdapter;
	/**
	 * Runs the weather fetches for list rows that have no cached weather. It is released and
	 * cleared in onDestroyView.
	 */
	AsyncRequestQueue mAsyncLoadQueue;
	/**
	 * The current location's city. It stays null until the first location entry is handled, and
	 * add and delete check for that.
	 */
	Weather mCurrCityWeather;

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing a null parent means the container's layout params are not applied to the
		// inflated root.
		return inflater.inflate(R.layout.manage_localservice_weatherfragment, null);
	}

	@Override
	public void initData() {

		mListView.setPullRefreshEnable(false);
		dbProcesstor = new Query();
		mAsyncLoadQueue = new AsyncRequestQueue();
		// The saved cities are read in onStartExecute, and the list is handed to
		// setWeatherCitysAdapter in onCompleteExecute.
		new AsyncQueryTask<List<Weather>>() {
			@Override
			public List<Weather> onStartExecute() {
				return dbProcesstor.querylist(Weather.class, "tb_weathercity");
			}

			@Override
			public void onCompleteExecute(List<Weather> result) {
				setWeatherCitysAdapter(result);
			}
		}.start();

		// This runs right after the query task is started, without waiting for the task to
		// complete.
		changeDefaultCityWeather();
	}

	@Override
	public void initEvent() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The list position is shifted down by one before the adapter is indexed, so
				// tapping list position 1 shows saved city 0.
				final Weather weather = mListAdapter.getItem(position - 1);
				onWeatherCityChanged(weather);
			}
		});
	}

	@Override
	public void onAddEvent() {
		// At most two saved cities. Request code 3 is not checked in onActivityCallback, which
		// handles every result it receives. Until the saved cities have loaded the tap does
		// nothing, as neither the limit nor a repeat could be checked.
		if (mListAdapter == null) {
			return;
		}
		// With 0 or 1 saved city the picker opens. With 2 cities the max-count toast is shown
		// instead.
		if (mListAdapter.getCount() < 2) {
			Intent addIntent = new Intent();
			addIntent.setClass(getActivity(), SelectCityActivity.class);
			this.startActivityForResult(addIntent, 3);
		} else {
			showToast(getString(R.string.localservice_weather_maxtip), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onActivityCallback(int requestCode, Intent data) {

		// The picked city arrives in the "model" extra. If that extra is absent, the callback does
		// nothing.
		WeatherCityModel weatherCityModel = data.getParcelableExtra("model");
		if (weatherCityModel != null) {
			boolean isRepeat = false;
			if (mListAdapter != null && mListAdapter.getData() != null) {
				// Repeats are found by comparing city names, so a city already in the list by name
				// is rejected with a toast.
				for (Weather model : mListAdapter.getData()) {
					if (model.city.equals(weatherCityModel.city)) {

						isRepeat = true;
						showToast(getString(R.string.localservice_weather_repeated), Toast.LENGTH_SHORT);
						break;
					}
				}
			}

			if (!isRepeat) {
				// Only the city name, the codes and the province are copied. The row's convert
				// later finds the weather in the cache or fetches it.
				Weather weatherModel = new Weather();
				weatherModel.setCity(weatherCityModel.getCity());
				weatherModel.setCitycode(weatherCityModel.getCitycode());
				weatherModel.setCityweathercode(weatherCityModel.getCityweathercode());
				weatherModel.setProvice(weatherCityModel.getProvice());

				add(weatherModel);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The queue and the list adapter are dropped so that a later view creation gets fresh
		// ones from initData(). The location request started in changeDefaultCityWeather() is
		// stopped here as well.
		if (mAsyncLoadQueue != null) {
			mAsyncLoadQueue.release();
			mAsyncLoadQueue = null;
		}
		mListAdapter = null;
		Localtion.stopLocation();
	}

	private void getCurrCityWeather(Localtion.LocationEntry locationEntry) {

		// Only province and city are set from the location entry. The weather fields stay empty
		// until a cached or fetched Weather arrives.
		mCurrCityWeather = new Weather();
		mCurrCityWeather.setProvice(locationEntry.locProvice);
		mCurrCityWeather.setCity(locationEntry.locCity);

		// The city name is shown right away, before any weather is known.
		mCurrWeatherCity.setText(mCurrCityWeather.city);

		final Weather weatherModelTmp = SmartWatchApplication.getCityWeather(mCurrCityWeather.city);
		if (weatherModelTmp != null) {
			// The cached object replaces the one just built, so mCurrCityWeather now carries the
			// weather days.
			mCurrCityWeather = weatherModelTmp;
			onWeatherCityChanged(mCurrCityWeather);
		} else {
			// 获取对应的天气信息
			new AsyncQueryTask<Weather>() {
				@Override
				public Weather onStartExecute() {
					return WeatherTool.getCityWeather(mCurrCityWeather);
				}

				@Override
				public void onCompleteExecute(Weather result) {
					// The result is shown and synced only when it has at least one day. Otherwise
					// the header keeps just the city name.
					if (result.getWeatherOfDays() != null && result.getWeatherOfDays().size() > 0) {
						onWeatherCityChanged(result);
						CmdSyncTool.syncWeather();
					}
				}
			}.start();
		}

	}

	/**
	 * The city is shown, persisted, and then the current city's cached weather is pushed to the
	 * watch. Before the first location fix there is no current city, and nothing is sent here.
	 */
	private void add(Weather weatherModel) {

		// Because the adapter already exists once cities have loaded, this empty list is discarded
		// and the new city is appended to the list already shown. For example, one saved city A
		// gives [A, new].
		setWeatherCitysAdapter(new ArrayList<Weather>());
		mListAdapter.getData().add(weatherModel);
		mListAdapter.notifyDataSetChanged();
		// The table is written after the list is updated on screen.
		dbProcesstor.insert("tb_weathercity", weatherModel);

		final Weather weatherModelTmp = mCurrCityWeather == null ? null
				: SmartWatchApplication.getCityWeather(mCurrCityWeather.city);
		if (weatherModelTmp != null) {

			// The same start command that changeDefaultCityWeather sends comes before the current
			// city's cached weather and the no-argument sync.
			CmdSyncTool.syncStartEndCmd(32, (byte) 0);
			CmdSyncTool.syncWeather(weatherModelTmp);
			CmdSyncTool.syncWeather();
		}
	}

	private void delete(int position) {
		// The item is read before it is removed, because the removal shifts later items down.
		// Unlike the item click, the position is used without a shift.
		WeatherCityModel model = mListAdapter.getItem(position);
		mListAdapter.getData().remove(position);
		mListAdapter.notifyDataSetChanged();
		// Rows are removed by city code, while repeats are detected by city name.
		dbProcesstor.delete("tb_weathercity", "citycode = ? ", new String[] { model.getCitycode() });

		// This sends the start command again and resolves the current city again, which can show
		// and send that city's weather.
		changeDefaultCityWeather();

		// After the no-argument sync, the current city's weather is sent again, but only if it is
		// in the cache.
		CmdSyncTool.syncWeather();
		final Weather weatherModelTmp = mCurrCityWeather == null ? null
				: SmartWatchApplication.getCityWeather(mCurrCityWeather.city);
		if (weatherModelTmp != null) {
			CmdSyncTool.syncWeather(weatherModelTmp);
		}
	}

	private void setRecentWeekWeathers(List<WeatherInfoModel> weatherModels) {

		// A new adapter is built over the given list on each call. The grid shows exactly the days
		// it is handed.
		mGridApdater = new CommAdapter<WeatherInfoModel>(getActivity(), weatherModels, R.layout.manage_weather_griditem) {
			@Override
			public void convert(CommViewHolder helper, WeatherInfoModel item) {
				helper.setText(R.id.tv_weather_griditem_date, TimeTool.friendly_daytime(item.getDate()));
				String stemputer = getString(R.string.localservice_weather_temputer, "" + item.getStemperature());
				String mtemputer = getString(R.string.localservice_weather_temputer, "" + item.getMtemperature());
				// The text reads as the m value, a tilde, the s value and "C", with each value
				// formatted through localservice_weather_temputer.
				helper.setText(R.id.tv_weather_griditem_temputer, mtemputer + "~" + stemputer + "C");
				helper.setImageResource(R.id.tv_weather_griditem_stateimg,
						WeatherTool.getWeatherInfoIcion(getActivity(), item.getDayweatherlevel()));
			}
		};
		mRecentlyWeatherList.setAdapter(mGridApdater);
	}

	private void changeDefaultCityWeather() {

		// The start command is sent before the location lookup on every call, including calls from
		// delete.
		CmdSyncTool.syncStartEndCmd(32, (byte) 0);
		final Localtion.LocationEntry locationEntry = SmartWatchApplication.getLocationEntry();
		// A stored location entry is used at once, and no location request is started.
		if (locationEntry != null) {
			getCurrCityWeather(locationEntry);
		} else {

			// The listener is registered before location starts, so it is already in place when
			// the first result arrives.
			Localtion.registerLocationResult(new Localtion.LocationResult() {
				@Override
				public void onLocation(Localtion.LocationEntry locationEntry) {
					getCurrCityWeather(locationEntry);
				}
			});

			Localtion.startLocation();
		}

	}

	private void onWeatherCityChanged(Weather weatherModel) {
		// A null mCurrWeatherImg means the views are unbound, as after the injector's reset. In
		// that case nothing is shown or sent. A Weather with no days, such as a freshly added
		// city, is skipped the same way.
		if (weatherModel.getWeatherOfDays() != null && mCurrWeatherImg != null) {
			mCurrWeatherCity.setText(weatherModel.getCity());
			// Day 0 feeds the header. The remaining days feed the grid below.
			WeatherInfoModel weatherInfoModel = weatherModel.getWeatherOfDays().get(0);
			String state = "";
			// When the day and night texts match, one text is shown, so "Sunny"/"Sunny" gives
			// "Sunny". Otherwise both texts go into localservice_weather_info.
			if (weatherInfoModel.getDayinfo().equals(weatherInfoModel.getNightinfo())) {
				state = weatherInfoModel.getDayinfo();
			} else {
				state = getString(R.string.localservice_weather_info, weatherInfoModel.getDayinfo(),
						weatherInfoModel.getNightinfo());
			}

			mCurrWeatherDesc.setText(state);
			mCurrWeatherTemperature.setText(weatherModel.getTemperature());
			mCurrWeatherImg.setImageResource(WeatherTool.getWeatherInfoIcion(getActivity(),
					weatherInfoModel.getDayweatherlevel()));

			String stemputer = getString(R.string.localservice_weather_temputer, weatherInfoModel.getStemperature() + "");
			String mtemputer = getString(R.string.localservice_weather_temputer, weatherInfoModel.getMtemperature() + "");

			mCurrWeatherValue.setText(mtemputer + "~" + stemputer + "C");

			// The range ends before the last day. With 7 days, indices 1 to 5 reach the grid,
			// which is five cells.
			setRecentWeekWeathers(weatherModel.getWeatherOfDays().subList(1,
					weatherModel.getWeatherOfDays().size() - 1));

			// The watch receives the weather of whichever city was just shown, whether that is the
			// current location or a tapped saved city.
			CmdSyncTool.syncWeather(weatherModel);
		}
	}

	private void setWeatherCitysAdapter(List<Weather> modeldatas) {
		// The adapter is created once per view. Later calls leave the list that is already shown
		// in place.
		if (mListAdapter == null) {

			// The list that is passed in becomes the adapter's data, and add and delete change it
			// through getData().
			mListAdapter = new CommAdapter<Weather>(getActivity(), modeldatas, R.layout.manage_weather_listitem) {

				@Override
				public void convert(final CommViewHolder helper, final Weather item) {
					helper.setText(R.id.tv_weatherservice_item_cityname, item.getCity());
					// The cache is looked up by city name, so any entry with the same name
					// matches.
					final Weather weatherModelTmp = SmartWatchApplication.getCityWeather(item.getCity());
					if (weatherModelTmp != null) {
						// The cached Weather replaces the bare row item, so a later tap on the row
						// passes weather days to onWeatherCityChanged.
						getData().set(helper.getPosition(), weatherModelTmp);
						WeatherInfoModel weatherInfoModel = weatherModelTmp.getWeatherOfDays().get(0);
						String state = "";
						if (weatherInfoModel.getDayinfo().equals(weatherInfoModel.getNightinfo())) {
							state = weatherInfoModel.getDayinfo();
						} else {
							state = getString(R.string.localservice_weather_info, weatherInfoModel.getDayinfo(),
									weatherInfoModel.getNightinfo());
						}

						helper.setText(R.id.tv_weatherservice_item_state, state);
						String stemputer = getString(R.string.localservice_weather_temputer, weatherInfoModel
								.getStemperature() + "");
						String mtemputer = getString(R.string.localservice_weather_temputer, weatherInfoModel
								.getMtemperature() + "");
						helper.setText(R.id.tv_weatherservice_item_temputer, mtemputer + "~" + stemputer + "C");

						helper.setImageResource(R.id.iv_weatherservice_item_temptuerimg, WeatherTool
								.getWeatherInfoIcion(getActivity(), weatherInfoModel.getDayweatherlevel()));

					} else {

						// While the fetch is pending, the row shows empty texts and the default
						// weather icon.
						helper.setText(R.id.tv_weatherservice_item_state, "");
						helper.setText(R.id.tv_weatherservice_item_temputer, "");
						helper.setImageResource(R.id.iv_weatherservice_item_temptuerimg, R.drawable.weather);

						// The request is queued together with the row's position. Its response
						// fills this row holder's views.
						mAsyncLoadQueue.addTask(new AsyncRequest<Weather>(getActivity(),
								new AsyncRequestResponseListener() {
									@Override
									public void onResponse(Object result) {
										Debugger.d("queue", "queue onResponse!");
										if (result != null) {
											Weather model = (Weather) result;
											if (model.getWeatherOfDays() != null && model.getWeatherOfDays().size() > 0) {
												Debugger.d("queue", "queue onResponse and set Weather");
												WeatherInfoModel weatherInfoModel = item.getWeatherOfDays().get(0);
												String state = "";
												if (weatherInfoModel.getDayinfo().equals(
														weatherInfoModel.getNightinfo())) {
													state = weatherInfoModel.getDayinfo();
												} else {
													state = getString(R.string.localservice_weather_info,
															weatherInfoModel.getDayinfo(), weatherInfoModel.getNightinfo());
												}

												helper.setText(R.id.tv_weatherservice_item_state, state);
												String stemputer = getString(R.string.localservice_weather_temputer,
														weatherInfoModel.getStemperature() + "");
												String mtemputer = getString(R.string.localservice_weather_temputer,
														weatherInfoModel.getMtemperature() + "");
												helper.setText(R.id.tv_weatherservice_item_temputer, mtemputer + "~"
														+ stemputer + "C");

												// The row's item is put in the application cache, so
												// the next binding of this city takes the cached
												// branch.
												SmartWatchApplication.addCityWeather(item);
												helper.setImageResource(R.id.iv_weatherservice_item_temptuerimg,
														WeatherTool.getWeatherInfoIcion(getActivity(), weatherInfoModel
																.getDayweatherlevel()));
											}
										}
									}
								}) {
							@Override
							protected Weather running() {
								// The request's work is a WeatherTool lookup for this row's city.
								return WeatherTool.getCityWeather(item);
							}
						}, helper.getPosition());
					}
				}
			};

			// The adapter is set on the list only here, when it is first created.
			mListView.setAdapter(mListAdapter);
			// The swipe menu is set up together with the adapter creation, so it is set up once
			// per view.
			initSwipeMenuListView();
		}
	}

	private void initSwipeMenuListView() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// Each row gets a single menu item, a delete button 80 dp wide, converted to
				// pixels below, with a white title and no icon.
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				deleteItem.setWidth(new DensityUtil(getActivity()).dip2px(80));
				deleteItem.setTitleSize(18);
				deleteItem.setTitle(getString(R.string.localservice_wclock_delete));
				deleteItem.setTitleColor(getResources().getColor(R.color.white));
				deleteItem.setIcon(null);
				menu.addMenuItem(deleteItem);
			}
		};

		mListView.setMenuCreator(creator);

		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Index 0 is the only item the creator adds, and it deletes the row at the given
				// position.
				switch (index) {
				case 0:
					delete(position);
					break;
				}
				return false;
			}
		});

		mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {
			}
		});

	}


}
