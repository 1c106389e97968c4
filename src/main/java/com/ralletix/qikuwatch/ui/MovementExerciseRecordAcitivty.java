/*
 * Shows the details of one exercise session: the target, distance or duration, calories, steps,
 * fat, heart-rate and speed ranges, and two line charts. initView sets the layout, binds views and
 * adds a title bar whose right button opens a calendar. initData takes the "detail" parcelable
 * from the launching intent and draws it with onUiChanged. A picked date opens the selection
 * screen (request codes 1 then 2), and the session it returns is drawn through the same method.
 * Numbers are filled by UpdateCountDownTimer objects kept in fields so onDestroy can stop them.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.base.DigitalfontTextView;
import com.ralletix.qikuwatch.base.FontTextView;
import com.ralletix.qikuwatch.model.ActiveSportsModel;
import com.ralletix.qikuwatch.model.UpdateCountDownTimer;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.toolbox.MathTool;
import com.ralletix.qikuwatch.toolbox.SearchSortTool;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.widget.SmoothLineChartEquallySpaced;

public class MovementExerciseRecordAcitivty extends BaseActivity {

	@InjectView(R.id.exercise_end_time)
	DigitalfontTextView exercise_rate_etime;

	@InjectView(R.id.exercise_max)
	DigitalfontTextView exercise_rate_max;

	@InjectView(R.id.exercise_speed_end_time)
	DigitalfontTextView exercise_speed_etime;

	@InjectView(R.id.exercise_min)
	DigitalfontTextView exercise_rate_min;

	@InjectView(R.id.exercise_start_time)
	DigitalfontTextView exercise_rate_stime;

	@InjectView(R.id.exercise_record_dacal)
	DigitalfontTextView exercise_record_carioles;

	@InjectView(R.id.tv_movement_kk)
	TextView kkUnitText;

	@InjectView(R.id.exercise_record_tfat)
	DigitalfontTextView exercise_record_fat;

	@InjectView(R.id.smoothChartES_rate)
	SmoothLineChartEquallySpaced mRateChartEquallySpaced;

	@InjectView(R.id.smoothChartES_speed)
	SmoothLineChartEquallySpaced mSpeedChartEquallySpaced;

	@InjectView(R.id.exercise_record_time)
	FontTextView exercise_record_time;

	@InjectView(R.id.exercise_record_dist)
	DigitalfontTextView exercise_record_distance;

	@InjectView(R.id.exercise_speed_max)
	DigitalfontTextView exercise_speed_max;

	@InjectView(R.id.exercise_speed_min)
	DigitalfontTextView exercise_speed_min;

	@InjectView(R.id.exercise_record_foot)
	DigitalfontTextView exercise_record_steps;

	@InjectView(R.id.movement_today_k)
	TextView mKUnitTextView;

	@InjectView(R.id.exercise_record_tiem)
	DigitalfontTextView exercise_record_durations;

	@InjectView(R.id.exercise_speed_start_time)
	DigitalfontTextView exercise_speed_stime;
	/**
	 * Exactly one of these two containers is visible after onUiChanged: exercise_killer for a time
	 * target, exercise_time for a distance target.
	 */
	@InjectView(R.id.linear_ttime)
	LinearLayout exercise_time;
	@InjectView(R.id.linear_tiller)
	LinearLayout exercise_killer;

	private ActiveSportsModel mActiveSportsModel;

	/**
	 * One timer per number, each reassigned on every onUiChanged call; the distance and duration
	 * timers are created only in their own branch.
	 */
	private UpdateCountDownTimer mStepCountDownTimer;
	private UpdateCountDownTimer mDistanceCountDownTimer;
	private UpdateCountDownTimer mDurationCountDownTimer;
	private UpdateCountDownTimer mCarioreCountDownTimer;
	private UpdateCountDownTimer mFatCountDownTimer;

	@Override
	public void initView() {
		// The layout must be set before inject, because binding searches the views that are
		// current at that moment.
		setContentView(R.layout.movement_exercise_record);
		ButterKnife.inject(this);
		CommonTitleBar.addLeftBackAndMidTitleAndRightImg(this, 0,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				}, getString(R.string.movement_exercise_recordtitle),
				R.drawable.btn_movement_date, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								MovementExerciseRecordAcitivty.this,
								CalendarActivity.class);
						intent.putExtra("Record", true);
						startActivityForResult(intent, 1);
						overridePendingTransition(R.anim.avtivity_open, 0);
					}
				});
	}

	@Override
	public void initData() {
		// Without this extra the model is null, so onUiChanged draws nothing and the layout keeps
		// its own values.
		mActiveSportsModel = getIntent().getParcelableExtra("detail");
		onUiChanged(mActiveSportsModel);
	}

	@Override
	public void initEvent() {

	}

	@Override
	protected void onDestroy() {
		// Each timer is null-checked because none exist when no session was drawn, and after a
		// single drawing only one of the distance and duration timers exists.
		super.onDestroy();
		if (mStepCountDownTimer != null) {
			mStepCountDownTimer.stop();
			mStepCountDownTimer = null;
		}
		if (mDistanceCountDownTimer != null) {
			mDistanceCountDownTimer.stop();
			mDistanceCountDownTimer = null;
		}
		if (mDurationCountDownTimer != null) {
			mDurationCountDownTimer.stop();
			mDurationCountDownTimer = null;
		}
		if (mCarioreCountDownTimer != null) {
			mCarioreCountDownTimer.stop();
			mCarioreCountDownTimer = null;
		}
		if (mFatCountDownTimer != null) {
			mFatCountDownTimer.stop();
			mFatCountDownTimer = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so backing out of either screen keeps the current session
		// shown.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				if (data != null) {
					// The chosen date is passed on unchanged as "date"; the session picked there
					// comes back under request code 2.
					String date = data.getStringExtra("date");
					Intent selectIntent = new Intent();
					selectIntent.setClass(getApplicationContext(),
							MovementSelectExerciseActivity.class);
					selectIntent.putExtra("date", date);
					startActivityForResult(selectIntent, 2);
				}
				break;
			case 2:
				// The picked session, under "item", replaces the current one and is redrawn; the
				// case then falls into default, which only breaks.
				mActiveSportsModel = data.getParcelableExtra("item");
				onUiChanged(mActiveSportsModel);
			default:
				break;
			}
		}
	}

	/**
	 * Redraws every field from one session; a null session changes nothing. A targetTime above
	 * zero selects the time-target layout; otherwise the distance-target layout is used.
	 */
	public void onUiChanged(ActiveSportsModel activeSportsModel) {
		if (activeSportsModel != null) {
			int targett = activeSportsModel.targetTime;
			int targetd = activeSportsModel.targetDistance;

			if (targett > 0) {
				exercise_record_time.setText(getString(
						R.string.movement_exercise_target, targett
								+ getString(R.string.movement_minutes)));
				exercise_killer.setVisibility(View.VISIBLE);
				exercise_time.setVisibility(View.GONE);
				// Distance is divided by 1000 to choose the unit. 2500 gives 2.5, which is above
				// 1, so the movement_killer unit and MathTool.getDecimal(2, 2.5) are shown. 800
				// gives 0.8 and exactly 1000 gives 1.0; neither is above 1, so the movement_mill
				// unit and the raw value are shown.
				float distance = activeSportsModel.distance / 1000.0f;
				if (distance > 1) {
					kkUnitText.setText(getString(R.string.movement_killer));
					mDistanceCountDownTimer = new UpdateCountDownTimer(
							exercise_record_distance,
							MathTool.getDecimal(2, distance));
				} else {
					kkUnitText.setText(getString(R.string.movement_mill));
					mDistanceCountDownTimer = new UpdateCountDownTimer(
							exercise_record_distance,
							activeSportsModel.distance);
				}
				mDistanceCountDownTimer.start();
			} else {
				exercise_record_time.setText(getString(
						R.string.movement_exercise_target, targetd
								+ getString(R.string.movement_killer)));
				exercise_killer.setVisibility(View.GONE);
				exercise_time.setVisibility(View.VISIBLE);
				// Durations are divided by 60 and rounded half up: 150 gives 3, 89 gives 1.
				mDurationCountDownTimer = new UpdateCountDownTimer(
						exercise_record_durations, Math.round(activeSportsModel.durations / 60.0f));
				mDurationCountDownTimer.start();
			}
			// Calories above 10000 switch to the movement_daka unit and a value divided by 1000,
			// so 12500 is shown through MathTool.getDecimal(1, 12.5). Exactly 10000 stays raw
			// under movement_ka.
			if (activeSportsModel.calorie > 10000) {
				mKUnitTextView.setText(getString(R.string.movement_daka));
				mCarioreCountDownTimer = new UpdateCountDownTimer(
						exercise_record_carioles, MathTool.getDecimal(1,
								activeSportsModel.calorie / 1000.0f));
			} else {
				mKUnitTextView.setText(getString(R.string.movement_ka));
				mCarioreCountDownTimer = new UpdateCountDownTimer(
						exercise_record_carioles, activeSportsModel.calorie);
			}

			mStepCountDownTimer = new UpdateCountDownTimer(
					exercise_record_steps, activeSportsModel.steps);
			mFatCountDownTimer = new UpdateCountDownTimer(exercise_record_fat,
					activeSportsModel.fat);

			// Steps, calories and fat start here; the distance or duration timer was already
			// started in its branch above.
			mStepCountDownTimer.start();
			mCarioreCountDownTimer.start();
			mFatCountDownTimer.start();

			String start_time = TimeTool
					.getHourAndMinute(activeSportsModel.startDate);
			String end_time = TimeTool
					.getHourAndMinute(activeSportsModel.endDate);
			exercise_rate_stime.setText(start_time);
			exercise_rate_etime.setText(end_time);

			exercise_speed_stime.setText(start_time);
			exercise_speed_etime.setText(end_time);

			// Entry 0 of the result is shown as the minimum and entry 1 as the maximum; the same
			// order holds for speeds below.
			int[] rate_Min_Max = SearchSortTool
					.getMaxOrMin(activeSportsModel.heartRate.rates);
			exercise_rate_min.setText("" + rate_Min_Max[0]);
			exercise_rate_max.setText("" + rate_Min_Max[1]);
			setRateUI(activeSportsModel.heartRate.rates);

			float[] speed_Min_Max = SearchSortTool
					.getMaxOrMin(activeSportsModel.heartRate.speeds);
			exercise_speed_min.setText("" + speed_Min_Max[0]);
			exercise_speed_max.setText("" + speed_Min_Max[1]);
			setSpeedUI(activeSportsModel.heartRate.speeds);

		}
	}

	private void setRateUI(byte[] rates) {
		float[] rate_array = new float[rates.length];
		for (int i = 0; i < rates.length; i++) {
			// Bytes are signed in Java; masking with 0xFF maps them to 0..255, so a stored -56
			// plots as 200.
			rate_array[i] = rates[i] & 0xFF;
		}
		mRateChartEquallySpaced.setData(rate_array);
	}

	private void setSpeedUI(float[] speed) {
		mSpeedChartEquallySpaced.setData(speed);
	}
}
