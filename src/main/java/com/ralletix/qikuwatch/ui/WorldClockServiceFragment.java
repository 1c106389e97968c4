/*
 * Shows saved world clocks in a swipe-to-delete list, beside a clock face, date and place label
 * for the chosen zone. initData loads the rows from the tb_worldtime table, fills the list through
 * setAdapter, resets the clock to the device zone and starts a thread that has mHandler redraw the
 * clock once a second until onDestroyView clears isInvidete. Each row's time text comes from a
 * request in mAsyncLoadQueue keyed by row position, and stopping a scroll drops requests for rows
 * out of view. New cities arrive in onActivityCallback, and both adding and deleting write the
 * table and call CmdSyncTool.syncWorldClock.
 */
package com.ralletix.qikuwatch.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.adapter.CommAdapter;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.base.BaseFragment;
import com.ralletix.qikuwatch.bluetooth.CmdSyncTool;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.WorldTimeModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.toolbox.AsyncQueryTask;
import com.ralletix.qikuwatch.toolbox.AsyncRequest;
import com.ralletix.qikuwatch.toolbox.AsyncRequestQueue;
import com.ralletix.qikuwatch.toolbox.AsyncRequestResponseListener;
import com.ralletix.qikuwatch.toolbox.DensityUtil;
import com.ralletix.qikuwatch.toolbox.SimpleBitSet;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.widget.ClockWidget;
import com.ralletix.qikuwatch.widget.ProgressLayout;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenu;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuCreator;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuItem;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuListView;
import com.ralletix.qikuwatch.widget.swipemenu.XSwipeMenuListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WorldClockServiceFragment extends BaseFragment implements
		LocalServiceAcitivity.onAddEventListener,
		LocalServiceAcitivity.onActivityResultCallback,
		AbsListView.OnScrollListener {
	/**
	 * Filled by WorldClockServiceFragment$$ViewInjector, which assigns these fields directly, so
	 * they cannot be private.
	 */
	@InjectView(R.id.tv_wclockservice_date)
	TextView mDate;
	@InjectView(R.id.xlist_wclockservice_list)
	XSwipeMenuListView mListView;
	@InjectView(R.id.cw_clock)
	ClockWidget mClockWidget;
	@InjectView(R.id.linear_wclockservice_tip)
	LinearLayout mTipLayout;
	@InjectView(R.id.tv_wclockservice_loc)
	TextView mLocCity;

	/**
	 * Built once per view by setAdapter and nulled in onDestroyView; onAddEvent and
	 * onActivityCallback treat null as no list shown yet.
	 */
	CommAdapter<WorldTimeModel> mCommAdapter;
	// 用这个控件来显示进度状态
	ProgressLayout mProgressLayout;
	/**
	 * Indexed directly by Calendar.DAY_OF_WEEK, whose values run 1 (Sunday) to 7.
	 */
	static String[] weeks = TimeTool.getWeekDays();
	// 异步加载列表内容
	AsyncRequestQueue mAsyncLoadQueue;

	/**
	 * Adapter index of the previously selected row; -1 means none, and delete sets it back to -1.
	 */
	int mLastCheckPosition = -1;
	int mCurrCheckPosition = -1;
	/**
	 * One flag per adapter index marking the selected row, read in convert to set each row's
	 * selected state.
	 */
	SimpleBitSet simpleBitSet;
	/**
	 * Recorded by onScroll; used when scrolling stops to drop load requests for rows outside this
	 * range.
	 */
	int firstVisiblePosition = 0;
	int lastVisiblePosition = 0;

	/**
	 * Set in initData, cleared in onDestroyView; this is the only thing that stops myThread.
	 */
	boolean isInvidete = true;
	/**
	 * GMT id shown on the clock face, or empty while the device's default zone is shown.
	 */
	String mCurrGmt = "";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Made per attach rather than per view, so the flags and the queue survive view
		// re-creation until onDetach releases the queue.
		simpleBitSet = new SimpleBitSet(32);
		mAsyncLoadQueue = new AsyncRequestQueue();
	}

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.manage_localservice_wclockfragment,
				null);
	}

	@Override
	public void initData() {
		mListView.setPullRefreshEnable(false);
		mProgressLayout = ProgressLayout.getProgressLayout(getView());
		// 异步处理数据
		new AsyncQueryTask<List<WorldTimeModel>>() {

			@Override
			public void onPrepareExecute() {
				super.onPrepareExecute();
				// 显示正在加载进度条
				mProgressLayout.showProgress();
			}

			@Override
			public List<WorldTimeModel> onStartExecute() {
				// 查询需要的数据
				Query dbProcesstor = new Query();
				// Rows come newest first by createtime, the same order add keeps by inserting at
				// index 0.
				return dbProcesstor.querylist(WorldTimeModel.class,
						"tb_worldtime", "createtime desc");
			}

			@Override
			public void onCompleteExecute(List<WorldTimeModel> result) {
				if (result.size() == 0) {
					// 显示空白内容
					List<Integer> ids = new ArrayList<Integer>();
					ids.add(R.id.xlist_wclockservice_list);// 隐藏listview内容
					mProgressLayout.showContent(ids);
				} else {
					setAdapter(result);
					List<Integer> ids = new ArrayList<Integer>();
					ids.add(R.id.linear_wclockservice_tip);// 隐藏添加世界时钟的提示
					mProgressLayout.showContent(ids);
				}
			}
		}.start();// 启动线程
		// Runs before the query answers, so the clock face and date start in the device zone.
		changeDefaultCountry();
		// Set again before the thread starts, because onDestroyView left it false and a new thread
		// would otherwise exit at once.
		isInvidete = true;
		myThread mThread = new myThread();
		mThread.start();
		CmdSyncTool.syncWorldClock();
	}

	/**
	 * Handler() binds to the creating thread's looper, so invalidate runs there and myThread only
	 * sends empty messages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mClockWidget.invalidate();
		}
	};

	class myThread extends Thread {

		@Override
		public void run() {
			super.run();
			// Stops at the first check after isInvidete turns false, at most about one sleep
			// later.
			while (!Thread.interrupted()) {
				if (!isInvidete) {
					break;
				}
				mHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	@Override
	public void initEvent() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Click positions are one above adapter indices here: a click at position 1
				// selects item 0.
				mCurrCheckPosition = position - 1;
				if (!simpleBitSet.get(mCurrCheckPosition)) {
					simpleBitSet.set(mCurrCheckPosition, true);
				}
				// The old flag is cleared only when a different row was picked, so tapping the
				// selected row again keeps it set.
				if (mLastCheckPosition != -1 && mLastCheckPosition != mCurrCheckPosition) {
					simpleBitSet.set(mLastCheckPosition, false);
				}
				// 保留上一次点击的position
				mLastCheckPosition = mCurrCheckPosition;
				Debugger.e("delete", "get curr item position:"
						+ mCurrCheckPosition);
				WorldTimeModel model = mCommAdapter.getItem(mCurrCheckPosition);
				changeCountry(model);
				// Redraws the rows so convert applies the new selection flags.
				mCommAdapter.notifyDataSetChanged();
			}
		});
		mListView.setOnScrollListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isInvidete = false;
		// the next view gets its own adapter from initData
		mCommAdapter = null;
	}

	public void onDetach() {
		super.onDetach();
		// The queue is created in onAttach, so it is released here once per attach.
		if (mAsyncLoadQueue != null) {
			mAsyncLoadQueue.release();
			mAsyncLoadQueue = null;
		}
	}

	private void changeDefaultCountry() {
		mCurrGmt = "";
		mClockWidget.setDefaultZone();// 初始化时钟控件状态
		mLocCity.setText(
				getResources().getString(
						R.string.localservice_wclock_default_country));
		Calendar calendars = Calendar.getInstance();
		calendars.setTimeInMillis(System.currentTimeMillis());
		int dayOfWeek = calendars.get(Calendar.DAY_OF_WEEK);
		String week = weeks[dayOfWeek];
		// Calendar.MONTH starts at 0, so 5 March becomes "03/05".
		String date = String.format(Locale.getDefault(), "%02d/%02d",
				calendars.get(Calendar.MONTH) + 1,
				calendars.get(Calendar.DAY_OF_MONTH));
		mDate.setText(week + " " + date);
	}

	private void changeCountry(WorldTimeModel model) {
		// Kept until delete calls changeDefaultCountry, which resets it to empty.
		mCurrGmt = model.getGmtdesc();
		mClockWidget.setTimeZone(mCurrGmt);
		mLocCity.setText(model.getCountryname() + "," + model.getCityname());
		Calendar calendars = Calendar.getInstance();
		// The converted millis are read through a default-zone Calendar, so the weekday and date
		// shown are that value's fields.
		calendars.setTime(new Date(getTargetTimeZoneTime(model.getGmtdesc())));
		String week = weeks[calendars.get(Calendar.DAY_OF_WEEK)];
		String date = String.format(Locale.getDefault(), "%02d/%02d",
				calendars.get(Calendar.MONTH) + 1,
				calendars.get(Calendar.DAY_OF_MONTH));
		mDate.setText(week + " " + date);
	}

	private void add(WorldTimeModel model) {
		// Pending loads stop before the list changes, since every row's position shifts by one
		// when the new entry goes in at index 0.
		mAsyncLoadQueue.stop();// 停止未完成的异步加载
		if (mTipLayout.getVisibility() != View.GONE) {
			mTipLayout.setVisibility(View.GONE);
		}
		// Builds the adapter only when none exists, as on a first add to an empty list; otherwise
		// this list is ignored and the new row goes into the existing data.
		setAdapter(new ArrayList<WorldTimeModel>());
		mCommAdapter.getData().add(0, model);
		mCommAdapter.notifyDataSetChanged();
		if (mListView.getVisibility() != View.VISIBLE) {
			mListView.setVisibility(View.VISIBLE);
		}
		// 保存到数据库
		Query dbProcesstor = new Query();
		dbProcesstor.insert("tb_worldtime", model);
		CmdSyncTool.syncWorldClock();
	}

	private void delete(int position) {
		// The task keyed by this position is dropped and the queue stopped before the row and its
		// database entry go.
		mAsyncLoadQueue.removeTask(position);
		mAsyncLoadQueue.stop();
		WorldTimeModel model = mCommAdapter.getItem(position);
		Query dbProcesstor = new Query();
		// Matches by city name, which onActivityCallback keeps unique within the list.
		dbProcesstor.delete("tb_worldtime", "cityname = ? ",
				new String[] { model.getCityname() });
		// Selection is wiped because indices after the removed row shift down; the clock then
		// reverts to the device zone.
		mCurrCheckPosition = -1;
		mLastCheckPosition = -1;
		simpleBitSet.reset();
		mCommAdapter.getData().remove(position);
		mCommAdapter.notifyDataSetChanged();
		Debugger.d("service", "get list size:" + mCommAdapter.getData().size());
		changeDefaultCountry();
		CmdSyncTool.syncWorldClock();
	}

	private long getTargetTimeZoneTime(String gmt) {
		// TimeZone.getTimeZone returns GMT for an id it cannot parse, so an unknown gmtdesc shows
		// GMT time.
		TimeZone targetTimeZone = TimeZone.getTimeZone(gmt);
		return TimeTool.dateTransformBetweenTimeZone(new Date(),
				targetTimeZone);
	}

	private void setAdapter(List<WorldTimeModel> result) {
		// Only the first call for a view builds the adapter; later lists are ignored.
		if (mCommAdapter == null) {
			mCommAdapter = new CommAdapter<WorldTimeModel>(getActivity(),
					result, R.layout.manage_localservice_wclock_item) {
				@Override
				public void convert(final CommViewHolder helper,
						final WorldTimeModel item) {

					RelativeLayout layout = helper.getView(R.id.relative_parent);
					// Selection comes from the bit set rather than the view, so a reused row view
					// drops a stale highlight.
					if (simpleBitSet.get(helper.getPosition())) {
						layout.setSelected(true);
					} else {
						layout.setSelected(false);
					}
					helper.setText(R.id.tv_wclockservice_item_cityname,
							item.getCityname());
					// 异步加载内容
					Debugger.d("queue", "get ItemView position:"
							+ helper.getPosition());
					// Each bound row queues one request; its answer sets that row's info text.
					AsyncRequest<String> runnale = new AsyncRequest<String>(
							getActivity(), new AsyncRequestResponseListener() {
								@Override
								public void onResponse(Object object) {
									String time = (String) object;
									Debugger.d("time", "get position:"
											+ helper.getPosition() + "respone:"
											+ time);
									helper.setText(
											R.id.tv_wclockservice_item_info,
											time);
								}
							}) {
						@Override
						protected String running() {
							long target = getTargetTimeZoneTime(item.getGmtdesc());
							Calendar calendars = Calendar.getInstance();
							calendars.setTime(new Date(target));
							String currtime = String.format("%1$02d:%2$02d",
									calendars.get(Calendar.HOUR_OF_DAY),
									calendars.get(Calendar.MINUTE));
							// Hours as a float, so half-hour zones keep the half: 19800000 ms
							// (+5:30) gives 5.5. Raw offset excludes daylight saving.
							float currGMT = TimeZone.getDefault()
									.getRawOffset() / 3600000f;
							// Hours the item's zone is ahead of the device: item 9 on a +8 device
							// gives 1, shown with the early string as "1"; item 5.5 gives -2.5,
							// shown with the later string as "2.5".
							float gmt = item.getGmt() - currGMT;
							Debugger.d("time", "get gmt offset:" + gmt);
							String gmttime;
							if (gmt >= 0) {
								gmttime = getResources()
										.getString(
												R.string.localservice_wclock_content_early,
												currtime, filterFloat(gmt));
							} else {
								gmttime = getResources()
										.getString(
												R.string.localservice_wclock_content_later,
												currtime, filterFloat(gmt));
							}

							return gmttime;
						}
					};
					runnale.setWhileEnable(true);
					// Keyed by position so delete and onScrollStateChanged can drop it by index.
					mAsyncLoadQueue.addTask(runnale, helper.getPosition());

				}

			};

			mListView.setAdapter(mCommAdapter);

			// Runs only with the first adapter, so the swipe handlers are not added again on later
			// calls.
			initSwipeMenuListView();
		}
	}

	private String filterFloat(float f) {
		// Rounds to three decimals and drops the minus sign, since the early or later string
		// already gives the direction.
		String result = String
				.valueOf(new BigDecimal(f).setScale(3, BigDecimal.ROUND_HALF_UP)
						.floatValue()).replace("-", "");
		// Cuts a trailing ".0": 1.0 gives "1.0" then "1", while 2.5 stays "2.5".
		if (result.endsWith("0")) {
			result = result.substring(0, result.length() - 2);
		}
		if (result.endsWith(".")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	private void initSwipeMenuListView() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				// 80 dp converted to pixels for the screen's density.
				deleteItem.setWidth(new DensityUtil(getActivity()).dip2px(80));
				deleteItem.setTitleSize(18);
				deleteItem.setTitle(getResources().getString(
						R.string.localservice_wclock_delete));
				deleteItem.setTitleColor(getResources()
						.getColor(R.color.white));
				deleteItem.setIcon(null);
				menu.addMenuItem(deleteItem);
			}
		};
		mListView.setMenuCreator(creator);
		mListView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						// The creator adds a single item, so index 0 is delete and any other index
						// does nothing.
						switch (index) {
						case 0:
							delete(position);
							break;
						default:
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

	@Override
	public void onAddEvent() {
		// Caps the list at three clocks; with no adapter yet the picker always opens.
		if (mCommAdapter != null && mCommAdapter.getCount() >= 3) {
			showToast(
					getResources().getString(
							R.string.localservice_wclock_maxtip),
					Toast.LENGTH_SHORT);
		} else {
			// 跳转到选择地点界面
			Intent addIntent = new Intent();
			addIntent.setClass(getActivity(), WorldTimeSelectActivity.class);
			// Request code 2; onActivityCallback does not check requestCode.
			startActivityForResult(addIntent, 2);
		}
	}

	@Override
	public void onActivityCallback(int requestCode, Intent data) {
		Debugger.d("callback", "onActivityCallback");
		WorldTimeModel model = data.getParcelableExtra("model");
		if (mCommAdapter != null) {
			boolean repeated = false;
			for (WorldTimeModel time : mCommAdapter.getData()) {
				// Duplicates are judged by city name alone; a repeat only shows a toast.
				if (model.getCityname().equals(time.getCityname())) {
					repeated = true;
					showToast(
							getResources().getString(
									R.string.localservice_wclock_repeatadd),
							Toast.LENGTH_SHORT);
					break;
				}
			}
			if (!repeated) {
				add(model);
			}
		} else {
			// With no adapter there is nothing to compare against, so the entry is added directly.
			add(model);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Debugger.d("queue", "OnscrollStateChanged");
		Debugger.d("queue", "get firstVisible:" + firstVisiblePosition);
		Debugger.d("queue", "get lastVisible:" + lastVisiblePosition);
		// 移除不可见项的加载请求
		if (scrollState == SCROLL_STATE_IDLE) {
			// On idle, tasks keyed outside firstVisiblePosition..lastVisiblePosition are dropped.
			// With first 2 and 5 visible, 0–1 and 6 up to getCount()-2 go.
			for (int i = firstVisiblePosition - 1; i >= 0; i--) {
				// Removal uses the same position keys that convert passed to addTask.
				mAsyncLoadQueue.removeTask(i);
			}
			for (int i = lastVisiblePosition + 1; i < view.getCount() - 1; i++) {
				mAsyncLoadQueue.removeTask(i);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		firstVisiblePosition = firstVisibleItem;
		// With firstVisibleItem 2 and 5 visible rows this stores 5, one below the last visible
		// position, 6.
		lastVisiblePosition = firstVisibleItem + visibleItemCount - 2;
	}

}
