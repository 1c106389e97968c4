/*
 * Creates or edits one alarm: the hour and minute come from two wheels, and the repeat days and
 * name come from two picker screens. initData takes an existing Alarm from the launching intent or
 * starts a new one at the current time. It fills both digit arrays before it builds the wheels.
 * The wheel listeners keep hour_index and minute_index current, and onSaveClick reads them to
 * store the alarm through Alarms. It returns the saved Alarm in the result intent under
 * "clockinfo".
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.widget.alarmclock.Alarm;
import com.ralletix.qikuwatch.widget.alarmclock.Alarms;
import com.ralletix.qikuwatch.widget.alarmclock.DaysOfWeek;
import com.ralletix.qikuwatch.widget.wheel.ArrayWheelAdapter;
import com.ralletix.qikuwatch.widget.wheel.OnWheelChangedListener;
import com.ralletix.qikuwatch.widget.wheel.WheelView;

import java.util.Calendar;

/**
 * 添加闹钟界面
 */
public class AlarmClockAddActivity extends BaseActivity {
    /**
     * Each entry is the two-digit text of its own index, so index 7 holds "07"; a wheel position
     * equals the hour or minute it shows.
     */
    String[] hours = new String[24];
    String[] minutes = new String[60];

    @InjectView(R.id.wheel_hour)
    WheelView mHourWheelView;

    @InjectView(R.id.wheel_minute)
    WheelView mMinuteWheelView;

    @InjectView(R.id.tv_addclock_reapetname)
    TextView mRepeatText;

    @InjectView(R.id.tv_addclock_clockname)
    TextView mClockNameText;

    Alarm mAlarmClockModel;

    /**
     * Both indices stay at -1 until initData sets them, and the wheel listeners change them after
     * that.
     */
    int hour_index = -1;
    int minute_index = -1;

    @Override
    public void initView() {
	setContentView(R.layout.manage_addlocalclock);
	// This fills the annotated view fields; initData uses them, so it needs this step to have run
	// first.
	ButterKnife.inject(this);
	CommonTitleBar.addAllTitle(this, getString(R.string.localservice_addclock_cancel), getString(R.string.localservice_addclock_title), getString(R.string.localservice_addclock_save), new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		onSaveClick();
	    }
	});
    }

    @Override
    public void initData() {
	initHourAndMinute();
	// The list screen passes an Alarm under this key when an existing alarm is edited; with no
	// extra, a fresh Alarm is made.
	mAlarmClockModel = getIntent().getParcelableExtra("intent.extra.alarm");
	if (mAlarmClockModel == null) {
	    mAlarmClockModel = new Alarm();
	    Calendar c = Calendar.getInstance();
	    c.setTimeInMillis(System.currentTimeMillis());
	    // A new alarm opens at the current time, so at 14:37 the wheels start at indices 14 and
	    // 37.
	    hour_index = c.get(Calendar.HOUR_OF_DAY);
	    minute_index = c.get(Calendar.MINUTE);
	} else {
	    hour_index = mAlarmClockModel.getHour();
	    minute_index = mAlarmClockModel.getMinute();
	    // The repeat and name texts are filled only for an existing alarm; a new one leaves the
	    // layout's text in place.
	    mRepeatText.setText(mAlarmClockModel.daysOfWeek.toString(getApplicationContext(), true));
	    mClockNameText.setText(mAlarmClockModel.getAlarmtitle());
	}
	initWheelData();
    }

    @Override
    public void initEvent() {
    }

    public void onSaveClick() {
	// The wheel index maps back through the arrays, so index 9 gives "09" and Integer.valueOf
	// makes it 9.
	String hour_time = hours[hour_index];
	String minute_time = minutes[minute_index];
	mAlarmClockModel.setHour(Integer.valueOf(hour_time));
	mAlarmClockModel.setMinute(Integer.valueOf(minute_time));
	mAlarmClockModel.setCreatetime(TimeTool.getStringTime());
	String clockName = "";
	// An empty name field is replaced by Alarm.nextID(), so a saved alarm always has a non-empty
	// label.
	if (TextUtils.isEmpty(mClockNameText.getText().toString())) {
	    clockName = Alarm.nextID();
	} else {
	    clockName = mClockNameText.getText().toString();
	}
	mAlarmClockModel.label = clockName;
	long timeMilles = -1l;
	// An alarm id of -1 means the alarm is not stored yet, so it is added; any other id updates
	// the stored alarm. The returned time is stored on the model for the toast.
	if (mAlarmClockModel.getAlarmid() == -1) {
	    timeMilles = Alarms.addAlarm(getApplicationContext(), mAlarmClockModel);
	} else {
	    timeMilles = Alarms.setAlarm(getApplicationContext(), mAlarmClockModel);
	}
	mAlarmClockModel.setTime(timeMilles);

	// The launching intent is reused as the result, with the saved Alarm added to it under
	// "clockinfo".
	Intent data = getIntent();
	data.putExtra("clockinfo", mAlarmClockModel);
	setResult(RESULT_OK, data);
	// The confirmation toast appears only when the alarm is enabled (enabled == 1).
	if (mAlarmClockModel.enabled == 1) {
	    String text = Alarms.formatToast(this, mAlarmClockModel.getTime());
	    showTipToast(text, 0);
	}
	finish();
    }

    @OnClick(R.id.relative_addclock_repeat)
    @Optional
    public void onRepeatSelect() {
	Intent selectIntent = new Intent();
	selectIntent.setClass(getApplicationContext(), AlarmRepeatSelectActivity.class);
	// The current repeat days go out as a boolean array, and request code 1 brings the edited
	// array back.
	selectIntent.putExtra("days", mAlarmClockModel.getDaysOfWeek().getBooleanArray());
	startActivityForResult(selectIntent, 1);
    }

    @OnClick(R.id.relative_addclock_clockname)
    @Optional
    public void onAlarmNameUpdate() {
	Intent selectIntent = new Intent();
	selectIntent.setClass(getApplicationContext(), AlarmNameUpdateActivity.class);
	// Request code 2 carries the current title out and brings the new name back.
	selectIntent.putExtra("name", mAlarmClockModel.getAlarmtitle());
	startActivityForResult(selectIntent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Canceled pickers leave the alarm unchanged; only RESULT_OK results are applied.
	if (resultCode == RESULT_OK) {
	    switch (requestCode) {
	    case 1:
		boolean[] days = data.getBooleanArrayExtra("days");
		DaysOfWeek daysOfWeek = mAlarmClockModel.getDaysOfWeek();
		// The returned flags are copied into the alarm's DaysOfWeek by index, and the coded form
		// is then stored with setDays, so the day flags and the stored value stay in step.
		for (int i = 0; i < days.length; i++) {
		    daysOfWeek.set(i, days[i]);
		}
		mAlarmClockModel.setDays(daysOfWeek.getCoded());
		mRepeatText.setText(daysOfWeek.toString(getApplicationContext(), true));
		break;
	    case 2:
		String alarmName = data.getStringExtra("name");
		mAlarmClockModel.setAlarmtitle(alarmName);
		mClockNameText.setText(alarmName);
		break;
	    }
	}

    }

    private void initHourAndMinute() {
	for (int i = 0; i < 24; i++) {
	    // "%02d" pads to two digits, so 5 becomes "05"; this keeps the wheel items one width.
	    hours[i] = String.format("%02d", i);
	}
	for (int i = 0; i < 60; i++) {
	    minutes[i] = String.format("%02d", i);
	}
    }

    private void initWheelData() {
	mHourWheelView.setVisibleItems(5);
	ArrayWheelAdapter<String> hour_adapter = new ArrayWheelAdapter<String>(this, hours);
	hour_adapter.setItemResource(R.layout.widget_wheel_item);
	hour_adapter.setItemTextResource(R.id.tv_wheel_item);
	mHourWheelView.setViewAdapter(hour_adapter);
	// The initial position is set before the listeners are added, so the indices keep the values
	// chosen in initData.
	mHourWheelView.setCurrentItem(hour_index);

	mMinuteWheelView.setVisibleItems(5);
	ArrayWheelAdapter<String> minute_adapter = new ArrayWheelAdapter<String>(this, minutes);
	minute_adapter.setItemResource(R.layout.widget_wheel_item);
	minute_adapter.setItemTextResource(R.id.tv_wheel_item);
	mMinuteWheelView.setViewAdapter(minute_adapter);
	mMinuteWheelView.setCurrentItem(minute_index);
	// Each turn of the hour wheel writes the new position to hour_index, which is the only way
	// onSaveClick learns the user's choice.
	mHourWheelView.addChangingListener(new OnWheelChangedListener() {

	    @Override
	    public void onChanged(WheelView wheel, int oldValue, int newValue) {
		hour_index = newValue;
	    }
	});
	mMinuteWheelView.addChangingListener(new OnWheelChangedListener() {

	    @Override
	    public void onChanged(WheelView wheel, int oldValue, int newValue) {
		minute_index = newValue;
	    }
	});
    }
}
