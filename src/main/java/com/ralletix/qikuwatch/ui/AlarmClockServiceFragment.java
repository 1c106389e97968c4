/*
 * Manages the alarm list. A background query reads tb_alarmclock newest first and then shows
 * either the list or the empty tip. Tapping a row opens AlarmClockAddActivity to edit that alarm,
 * and onAddEvent opens it for a new one, with at most three alarms. The host activity returns the
 * saved Alarm through onActivityCallback, and add() merges it into the list by alarmid. Each add,
 * delete or toggle calls CmdSyncTool.syncAlarmClock. MyThread sends the current time to mHandler,
 * which splits it into four single-digit texts.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.adapter.CommAdapter;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.base.BaseFragment;
import com.ralletix.qikuwatch.bluetooth.CmdSyncTool;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.toolbox.AsyncQueryTask;
import com.ralletix.qikuwatch.toolbox.DensityUtil;
import com.ralletix.qikuwatch.widget.ProgressLayout;
import com.ralletix.qikuwatch.widget.SlipButton;
import com.ralletix.qikuwatch.widget.alarmclock.Alarm;
import com.ralletix.qikuwatch.widget.alarmclock.Alarms;
import com.ralletix.qikuwatch.widget.alarmclock.DaysOfWeek;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenu;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuCreator;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuItem;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuListView;
import com.ralletix.qikuwatch.widget.swipemenu.XSwipeMenuListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 闹钟管理
 */
public class AlarmClockServiceFragment extends BaseFragment implements LocalServiceAcitivity.onAddEventListener, LocalServiceAcitivity.onActivityResultCallback {

    /**
     * The tip shows while no alarms exist; add() hides it, and delete() shows it again once the
     * list is empty.
     */
    @InjectView(R.id.linear_clocksevice_tip)
    LinearLayout mTipLayout;

    @InjectView(R.id.tv_clockservice_one)
    TextView mOneText;

    @InjectView(R.id.tv_clockservice_two)
    TextView mTowText;
    @InjectView(R.id.tv_clockservice_three)
    TextView mThreeText;
    @InjectView(R.id.tv_clockservice_four)
    TextView mFourText;

    @InjectView(R.id.xlist_localserviceclock_alarms)
    XSwipeMenuListView mListView;

    /**
     * Null until the first non-empty load or the first add, and null again after onDestroyView.
     */
    CommAdapter<Alarm> commAdapter;

    Query dbProcesstor;

    ProgressLayout mProgressLayout;

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	return inflater.inflate(R.layout.manage_localservice_clockfragment, null);
    }

    @Override
    public void initData() {
	// 设置加载
	mListView.setPullRefreshEnable(false);
	mProgressLayout = ProgressLayout.getProgressLayout(getView());
	dbProcesstor = new Query();
	// 加载数据
	new AsyncQueryTask<List<Alarm>>() {
	    @Override
	    public void onPrepareExecute() {
		super.onPrepareExecute();
		mProgressLayout.showProgress();
	    }

	    @Override
	    public List<Alarm> onStartExecute() {
		// Stored rows carry only the coded day value, so each Alarm gets a DaysOfWeek rebuilt from
		// getDays before the list uses it.
		List<Alarm> list = dbProcesstor.querylist(Alarm.class, "tb_alarmclock", "createtime desc");
		for (Alarm alarm : list) {
		    alarm.setDaysOfWeek(new DaysOfWeek(alarm.getDays()));
		}
		return list;
	    }

	    @Override
	    public void onCompleteExecute(List<Alarm> result) {
		// The two branches pass opposite ids to showContent: the list's id when there are no
		// alarms, and the tip's id when there are some.
		if (result.size() == 0) {
		    List<Integer> ids = new ArrayList<Integer>();
		    ids.add(R.id.xlist_localserviceclock_alarms);
		    mProgressLayout.showContent(ids);
		} else {
		    setAdapter(result);
		    List<Integer> ids = new ArrayList<Integer>();
		    ids.add(R.id.linear_clocksevice_tip);
		    mProgressLayout.showContent(ids);
		    // 同步闹钟数据
		    CmdSyncTool.syncAlarmClock();
		}
	    }
	}.start();

	// MyThread refreshes the four digit texts every 10 seconds until onDestroyView clears
	// isInvidete; a view created again sets it again.
	isInvidete = true;
	MyThread thread = new MyThread();
	thread.start();
    }

    @Override
    public void initEvent() {
	// Edits reuse the add screen with request code 1; its result reaches this fragment through
	// onActivityCallback.
	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent detail = new Intent();
		detail.setClass(getActivity(), AlarmClockAddActivity.class);
		// The adapter item is taken one before the clicked position, so a click at position 1
		// opens the first alarm.
		Alarm alarm = commAdapter.getItem(position - 1);
		detail.putExtra("intent.extra.alarm", alarm);
		startActivityForResult(detail, 1);
	    }
	});
    }

    @Override
    public void onDestroyView() {
	super.onDestroyView();
	isInvidete = false;
	// the next view gets its own adapter from initData
	commAdapter = null;
    }

    @Override
    public void onDetach() {
	super.onDetach();
    }

    private void setAdapter(List<Alarm> list) {
	// The adapter is built once per view. Later calls keep the existing data, so the empty list
	// from add() only matters when no adapter exists yet.
	if (commAdapter == null) {
	    commAdapter = new CommAdapter<Alarm>(getActivity(), list, R.layout.manage_localservice_clock_item) {
		@Override
		public void convert(CommViewHolder helper, Alarm item) {

		    // The time text is hour and minute joined with no padding, so 7:05 shows as "7:5".
		    helper.setText(R.id.tv_clockservice_item_time, new StringBuilder(String.valueOf(item.getHour())).append(":").append(item.getMinute()).toString());
		    helper.setText(R.id.tv_clockservice_item_week, item.getDaysOfWeek().toString(getActivity(), true));
		    helper.setText(R.id.tv_clockservice_item_title, item.getAlarmtitle());
		    SlipButton slipButton = helper.getView(R.id.sb_clockservice_item_selector);
		    slipButton.setCheck(item.enabled == 1);

		    // Toggling the switch updates the item, calls Alarms.enableAlarm with its id, shows
		    // the next-ring toast only when switching on, and then syncs.
		    slipButton.SetOnChangedListener(new SlipButton.OnChangedListener() {

			@Override
			public void OnChanged(boolean CheckState) {
			    Debugger.d("alarm", "CheckState:" + CheckState);
			    item.setEnabled(CheckState);
			    Alarms.enableAlarm(getActivity(), item.alarmid, CheckState);
			    if (CheckState) {
				String text = Alarms.formatToast(getActivity(), item.getTime());
				showToast(text, 0);
			    }
			    // 同步闹钟数据
			    CmdSyncTool.syncAlarmClock();
			}
		    });
		}
	    };
	    mListView.setAdapter(commAdapter);
	    initSwipeMenuListView();
	}
    }

    private void add(Alarm model) {
	// The tip is hidden before the adapter is made, because the first alarm may arrive when the
	// load found none.
	if (mTipLayout.getVisibility() != View.GONE) {
	    mTipLayout.setVisibility(View.GONE);
	}
	// This builds the adapter when none exists yet, so the loop below has a data list to work on.
	setAdapter(new ArrayList<Alarm>());
	// 这里需要过滤重复闹钟
	boolean isExists = false;
	// An alarm with the same alarmid is replaced in place, so an edit to alarm 5 keeps its row. An
	// unknown id is put at index 0, matching the newest-first load order.
	for (Alarm alarm : commAdapter.getData()) {
	    if (alarm.alarmid == model.alarmid) {// 如果已经存在则替换
		int index = commAdapter.getData().indexOf(alarm);
		commAdapter.getData().set(index, model);
		isExists = true;
		break;
	    }
	}
	if (!isExists) {
	    commAdapter.getData().add(0, model);
	}
	commAdapter.notifyDataSetChanged();

	if (mListView.getVisibility() != View.VISIBLE)
	    mListView.setVisibility(View.VISIBLE);

	// 同步闹钟数据
	CmdSyncTool.syncAlarmClock();

    }

    private void delete(int position) {
	Debugger.d("delete", "get delete position:" + position);
	Alarm model = commAdapter.getItem(position);
	// The alarm is deleted from storage by id first, and then its row is taken out of the
	// adapter's data at the same position.
	Alarms.deleteAlarm(getActivity(), model.getAlarmid());
	commAdapter.getData().remove(position);
	commAdapter.notifyDataSetChanged();
	// Removing the last alarm switches back to the tip and hides the list.
	if (commAdapter.getData().size() == 0) {
	    mTipLayout.setVisibility(View.VISIBLE);
	    mListView.setVisibility(View.GONE);
	}
	// 同步闹钟数据
	CmdSyncTool.syncAlarmClock();

    }

    private void initSwipeMenuListView() {
	SwipeMenuCreator creator = new SwipeMenuCreator() {
	    @Override
	    public void create(SwipeMenu menu) {
		// create "delete" item
		SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
		// set item background
		deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
		// set item width
		deleteItem.setWidth(new DensityUtil(getActivity()).dip2px(80));
		// set item title
		deleteItem.setTitleSize(18);
		deleteItem.setTitle(getString(R.string.localservice_wclock_delete));
		// set item title color
		deleteItem.setTitleColor(getResources().getColor(R.color.white));
		deleteItem.setIcon(null);
		// add to menu
		menu.addMenuItem(deleteItem);
	    }
	};
	mListView.setMenuCreator(creator);

	// listener item click event
	mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
	    @Override
	    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		// Only one menu item exists, so only index 0 deletes the row at the swiped position.
		switch (index) {
		case 0:
		    delete(position);
		    break;
		}
		return false;
	    }
	});

	// set SwipeListener
	mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

	    @Override
	    public void onSwipeStart(int position) {
		// swipe start
	    }

	    @Override
	    public void onSwipeEnd(int position) {
		// swipe end
	    }
	});
    }

    @Override
    public void onAddEvent() {
	// A count of three or more blocks adding; a null adapter means no alarms were loaded, so
	// adding is allowed.
	if (commAdapter != null && commAdapter.getCount() >= 3) {
	    showToast(getString(R.string.localservice_clock_maxtip), 0);
	} else {
	    Intent addIntent = new Intent();
	    addIntent.setClass(getActivity(), AlarmClockAddActivity.class);
	    startActivityForResult(addIntent, 2);
	}
    }

    @Override
    public void onActivityCallback(int requestCode, Intent data) {
	// The request code is ignored: adds and edits both go through add(), which tells them apart by
	// alarmid. A result without "clockinfo" is skipped.
	Alarm model = data.getParcelableExtra("clockinfo");
	if (model != null) {
	    add(model);
	}
    }

    /**
     * Set in initData, cleared in onDestroyView. MyThread then exits after its current sleep.
     */
    boolean isInvidete = true;
    /**
     * The worker thread never touches views; it passes two-digit strings here, and this handler
     * sets the texts.
     */
    private Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    String hour = msg.getData().getString("hour");
	    String minute = msg.getData().getString("minute");
	    // Both strings are two digits, so 09:05 puts "0", "9", "0", "5" in the four texts.
	    mOneText.setText(hour.substring(0, 1));
	    mTowText.setText(hour.substring(1, 2));
	    mThreeText.setText(minute.substring(0, 1));
	    mFourText.setText(minute.substring(1, 2));

	};
    };

    class MyThread extends Thread {
	@Override
	public void run() {
	    super.run();
	    // When InterruptedException is caught below, the interrupt flag is cleared, so after that
	    // only isInvidete ends the loop.
	    while (!Thread.interrupted() && isInvidete) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		Message msg = mHandler.obtainMessage();
		Bundle data = new Bundle();
		// "%1$02d" zero-pads the value so the handler can always take two characters.
		data.putString("hour", String.format("%1$02d", hour));
		data.putString("minute", String.format("%1$02d", minute));
		msg.setData(data);
		mHandler.sendMessage(msg);

		try {
		    // The displayed time can lag the clock by up to ten seconds.
		    Thread.sleep(10 * 1000);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

}
