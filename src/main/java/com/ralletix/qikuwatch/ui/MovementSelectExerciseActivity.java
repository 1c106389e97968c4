/*
 * Lists the exercise sessions recorded on one day and returns the one the user taps. initData
 * reads the "date" extra, creates the progress layout and requests that day's sessions from the
 * server. The response is parsed into ActiveSportsModel items and shown through a CommAdapter. A
 * tap puts the chosen item into the intent as "item" and finishes with RESULT_OK, which the record
 * screen reads for request code 2. Error text replaces the list when the request fails, parsing
 * fails or the day has no sessions.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.adapter.CommAdapter;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.model.ActiveSportsModel;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonPrompt;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.MathTool;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.widget.ProgressLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovementSelectExerciseActivity extends BaseActivity {

	@InjectView(R.id.movement_select_list)
	ListView movement_select_list;

	/**
	 * Created in initData rather than injected; the response callbacks switch it between the list
	 * and an error text.
	 */
	ProgressLayout progressLayout;

	/**
	 * Created on the first fetch and reused afterwards.
	 */
	private RequestWrapper mRequestWrapper;

	private String date;

	@Override
	public void initView() {
		setContentView(R.layout.movement_select_exercise_record);
		ButterKnife.inject(this);
	}

	@Override
	public void initData() {
		date = getIntent().getStringExtra("date");
		progressLayout = ProgressLayout.getProgressLayout(this);
		getRecordsOfDay(date);
	}

	@Override
	public void initEvent() {
		CommonTitleBar.addLeftBackAndMidTitle(this, 0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		}, getString(R.string.movement_exercise_selectlist));
		movement_select_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The launching intent is reused as the result, so its "date" extra goes back
				// along with the tapped session under "item".
				Intent data = getIntent();
				ActiveSportsModel activeSportsModel = (ActiveSportsModel) movement_select_list
						.getAdapter().getItem(position);
				data.putExtra("item", activeSportsModel);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	private void getRecordsOfDay(String date) {
		if (mRequestWrapper == null) {
			mRequestWrapper = new RequestWrapper(this);
		}
		// The dialog is shown before the request, and both listeners hide it whatever the outcome.
		showLoadingDialog(CommonPrompt.getNetworkLoading());
		// Midnight of the given day ("date" plus " 00:00:00") is turned into a timestamp by
		// TimeTool, cast to int and sent as the "time" parameter of exercise/dayTrain.
		int timestamp = (int) TimeTool.JavaLongTimeToPHP(TimeTool
				.getMilles(date + " 00:00:00"));
		Map<String, String> params = new HashMap<String, String>();
		params.put("time", timestamp + "");
		String request_url = ApiBuilder.buildParaMapToRequestURL(
				"exercise/dayTrain", params);

		mRequestWrapper.doGet(request_url,
				new RequestWrapper.WrapperResponseListener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						ResponseResult responseResult = ResponseResult
								.buildResponse(response);
						// A code other than Ok leaves the progress layout as it was; only the
						// dialog is hidden.
						if (responseResult._code == ResponseResultCode.Ok) {
							try {
								JSONArray data = response.getJSONArray("data");
								List<ActiveSportsModel> activeSportsModels = new ArrayList<ActiveSportsModel>();
								for (int index = 0; index < data.length(); index++) {
									ActiveSportsModel item = new ActiveSportsModel(
											data.getJSONObject(index));
									activeSportsModels.add(item);
								}
								// An empty data array gives both a short toast and the no-data
								// error text.
								if (activeSportsModels.size() == 0) {
									showTipToast(
											getString(R.string.movement_exercise_record_nodata),
											Toast.LENGTH_SHORT);
									progressLayout
											.showErrorText(getString(R.string.movement_exercise_record_nodata));
								} else {
									setAdapterData(activeSportsModels);
									progressLayout.showContent();
								}
							} catch (JSONException e) {
								// A parse failure at any item discards the partly built list and
								// shows the same no-data text.
								e.printStackTrace();
								progressLayout
										.showErrorText(getString(R.string.movement_exercise_record_nodata));
							}
						}
						hideLoadingDialog();
					}
				}, new RequestWrapper.WrapperErrorListener() {

					@Override
					public void onErrorResponse(String jsonError) {
						// A failed request calls showErrorText without a message, unlike the
						// no-data cases.
						progressLayout.showErrorText();
						hideLoadingDialog();
					}
				});
	}

	private void setAdapterData(List<ActiveSportsModel> activeSportsModels) {
		// Each row hides its title section, shows the start and end times, and states the target
		// with a percent from MathTool.getPercent.
		CommAdapter<ActiveSportsModel> adapter = new CommAdapter<ActiveSportsModel>(
				this, activeSportsModels, R.layout.item_exercise_movement) {

			@Override
			public void convert(CommViewHolder helper, ActiveSportsModel t) {
				LinearLayout linear_title = helper
						.getView(R.id.linear_exercise_title);
				linear_title.setVisibility(View.GONE);

				String startT = TimeTool.getHourAndMinute(t.startDate);
				String endT = TimeTool.getHourAndMinute(t.endDate);
				helper.setText(R.id.item_exercise_time, startT + " - " + endT);

				int targetd = t.targetDistance;
				int targett = t.targetTime;
				if (targett > 0) {
					// The cast binds before the division, so durations are divided by 60 with
					// truncation: 1500 gives 25 and 150 gives 2. getPercent then compares that
					// with the target minutes.
					int percent = MathTool.getPercent((int) t.durations / 60,
							targett);
					helper.setText(R.id.item_exercise_target, getString(
							R.string.movement_exercise_targets, targett
									+ getString(R.string.movement_minutes),
							percent));
				} else {
					// Distance is likewise cast and divided by 1000 with truncation: 2500 gives 2,
					// and anything under 1000 gives 0.
					int percent = MathTool.getPercent((int) t.distance / 1000,
							targetd);
					helper.setText(R.id.item_exercise_target, getString(
							R.string.movement_exercise_targets,
							getString(R.string.movement_exercise_target_d,
									targetd), percent));
				}
			}
		};
		movement_select_list.setAdapter(adapter);
	}
}
