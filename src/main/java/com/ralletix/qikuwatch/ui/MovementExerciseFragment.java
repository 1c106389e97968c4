/*
 * Shows the watch's current exercise session in a header and a list of past sessions. When the
 * page becomes visible, it reads records one at a time from the watch over Bluetooth, then appends
 * pages fetched from the server to the same list. onSportChanged drives the reading: a one-byte
 * count reply leads to indexed record requests, each record is followed by a heart-rate request,
 * and the reply for the last record builds the list, starts the server fetch and uploads the watch
 * records. A record with status 0 fills the header with a progress wheel, animated by a worker
 * thread, and four counting timers. The Bluetooth listeners are added in onAttach and removed in
 * onDetach.
 */
package com.ralletix.qikuwatch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.adapter.CommAdapter;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.base.BaseFragment;
import com.ralletix.qikuwatch.base.DigitalfontTextView;
import com.ralletix.qikuwatch.base.FontTextView;
import com.ralletix.qikuwatch.bluetooth.BluetoothCmd;
import com.ralletix.qikuwatch.bluetooth.BluetoothConnectStatus;
import com.ralletix.qikuwatch.bluetooth.BluetoothDataChangedListener;
import com.ralletix.qikuwatch.bluetooth.BluetoothEventListener;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;
import com.ralletix.qikuwatch.bluetooth.CmdSendTool;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.ActiveSportsModel;
import com.ralletix.qikuwatch.model.SportsModel;
import com.ralletix.qikuwatch.model.UpdateCountDownTimer;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonURL;
import com.ralletix.qikuwatch.pub.CommonPrompt;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.MathTool;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.widget.ProgressWheel;
import com.ralletix.qikuwatch.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * InflateParams lint is suppressed because initView inflates the layout with a null parent.
 */
@SuppressLint("InflateParams")
public class MovementExerciseFragment extends BaseFragment implements BluetoothEventListener, BluetoothDataChangedListener, XListView.IXListViewListener
{
	private View MovementExerciseView;

	/**
	 * Holds the records read from the watch, in arrival order; it stays null until
	 * startReadBleData creates it, and the delayed runnable, the reply handlers and setAdapter all
	 * use it.
	 */
	private List<ActiveSportsModel> activeSportsModelsList;

	// 进度条的进度、百分比
	private int pieProgress = 0, mCurrPercent = 0;

	// 目标
	private FontTextView movement_exercise_type;
	// 完成量
	private DigitalfontTextView movement_finish;
	// 画圈圈
	private ProgressWheel progress;
	// 运动数据
	private DigitalfontTextView movement_steps, movement_distance, movement_heart_rate, movement_dacal;
	private TextView kkUnitText;
	private FontTextView mKUnitTextView;
	private XListView movement_elist;
	CommAdapter<ActiveSportsModel> adapter;

	// 可动画跳动的计数器
	private UpdateCountDownTimer mStepCountDownTimer, mDistanceCountDownTimer, mRateCountDownTimer, mCarioreCountDownTimer;
	
	private RequestWrapper mRequestWrapper;

	// 当前运动记录索引
	private int mActiveSportsIndex = 0;
	/**
	 * -1 means no count reply has arrived yet; setUserVisibleHint starts a Bluetooth read only in
	 * that state, so once any count is received, later visits do not read again.
	 */
	private int mActiveSportsCount = -1;

	/**
	 * Makes sure the history request (argument 0x00) is sent only once, so a second empty count
	 * reply goes on to the server fetch instead of asking again.
	 */
	private boolean hasRequested = false;

	// 线程的标识符
	private volatile Boolean wheelRunning = false;

	// 进度条动画线程
	final Runnable r = new Runnable()
	{

		// Steps the wheel from pieProgress up to mCurrPercent, posting one increment per step
		// every 30 ms, so a target of 50 percent takes about 1.5 seconds and 100 percent about 3
		// seconds.
		public void run()
		{
			wheelRunning = true;
			Debugger.d("sport", "start pieProgress");
			while (pieProgress < mCurrPercent)
			{
				mHandler.post(increment);
				pieProgress++;
				Debugger.d("sport", "pieProgress value:" + pieProgress);
				try
				{
					Thread.sleep(30);
					Debugger.d("sport", "pieProgress sleep:30milles");
				}
				catch (InterruptedException e)
				{
					// An interrupt only cuts one pause short; the loop keeps going until the
					// target percent is reached.
					e.printStackTrace();
				}
			}
			// Cleared only after the last step, so a new animation can start only once this one
			// has finished.
			wheelRunning = false;
		}
	};
	private Handler mHandler = new Handler();

	private final Runnable increment = new Runnable()
	{
		public void run()
		{
			progress.incrementProgress();
		}
	};

	// 若等待后仍无当前运动记录，则读取历史记录
	private Runnable delayGetSportRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs 5 seconds after the first request; if no record has been added by then, it asks
			// for history without waiting any longer.
			if(activeSportsModelsList.size()==0){
				Debugger.d("sport", "no current record ,and get history records");
				CmdSendTool.getSportData(0x00);
			}
		}
	};

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Registered here and removed in onDetach, so replies reach this fragment only while it is
		// attached.
		BluetoothLeServiceManager.getInstance().addBluetoothDataChangedListener(this);
		BluetoothLeServiceManager.getInstance().addBluetoothEventListener(this);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Cancels the pending fallback request so it cannot fire after the views are gone.
		stopReadBleData();
		// Timers are stopped and set to null so they stop updating views that are being destroyed.
		if (mStepCountDownTimer != null) {
			mStepCountDownTimer.stop();
			mStepCountDownTimer = null;
		}
		if (mDistanceCountDownTimer != null) {
			mDistanceCountDownTimer.stop();
			mDistanceCountDownTimer = null;
		}
		if (mRateCountDownTimer != null) {
			mRateCountDownTimer.stop();
			mRateCountDownTimer = null;
		}
		if (mCarioreCountDownTimer != null) {
			mCarioreCountDownTimer.stop();
			mCarioreCountDownTimer = null;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		BluetoothLeServiceManager.getInstance().removeBluetoothDataChangedListener(this);
		BluetoothLeServiceManager.getInstance().removeBluetoothEventListener(this);
	}

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		MovementExerciseView = LayoutInflater.from(getActivity()).inflate(R.layout.movement_exercise, null);

		movement_exercise_type = (FontTextView)MovementExerciseView.findViewById(R.id.movement_exercise_type);

		movement_finish = (DigitalfontTextView)MovementExerciseView.findViewById(R.id.movement_finish);

		movement_steps = (DigitalfontTextView)MovementExerciseView.findViewById(R.id.movement_steps);
		movement_distance = (DigitalfontTextView)MovementExerciseView.findViewById(R.id.movement_distance);
		kkUnitText = (TextView)MovementExerciseView.findViewById(R.id.tv_movement_kk);
		movement_heart_rate = (DigitalfontTextView)MovementExerciseView.findViewById(R.id.movement_heart_rate);
		movement_dacal = (DigitalfontTextView)MovementExerciseView.findViewById(R.id.movement_dacal);
		mKUnitTextView = (FontTextView)MovementExerciseView.findViewById(R.id.movement_today_k);

		movement_elist = (XListView)MovementExerciseView.findViewById(R.id.movement_elist);

		progress = (ProgressWheel)MovementExerciseView.findViewById(R.id.progress_bar);
		// Clears any old count so the wheel starts from zero before animationWithProgress spins
		// it.
		progress.resetCount();
		return MovementExerciseView;
	}

	@Override
	public void initData()
	{
		// Pull-to-refresh stays off; pull-to-load is turned on only after a full page comes back
		// from the server.
		movement_elist.setPullRefreshEnable(false);
		movement_elist.setPullLoadEnable(false);

		mRequestWrapper = new RequestWrapper(getActivity());
	}

	@Override
	public void initEvent()
	{
		movement_elist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent detail = new Intent();
				detail.setClass(getActivity(), MovementExerciseRecordAcitivty.class);
				// The list position is shifted down by one before indexing the adapter, so
				// position 1 opens the first record.
				ActiveSportsModel activeSportsModel = adapter.getItem(position - 1);
				detail.putExtra("detail", activeSportsModel);
				startActivity(detail);
			}
		});

		movement_elist.setXListViewListener(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			// Reads from the watch only while no count has been received yet.
			if (mActiveSportsCount == -1) {
				startReadBleData();
			}

			// 有运动目标
			animationWithProgress();
		}
		else
		{
			// When the page is hidden, each counting timer is stopped and dropped;
			// onActiveUIChanged creates new ones.
			if (mStepCountDownTimer != null) {
				mStepCountDownTimer.stop();
				mStepCountDownTimer = null;
			}
			if (mDistanceCountDownTimer != null) {
				mDistanceCountDownTimer.stop();
				mDistanceCountDownTimer = null;
			}
			if (mRateCountDownTimer != null) {
				mRateCountDownTimer.stop();
				mRateCountDownTimer = null;
			}
			if (mCarioreCountDownTimer != null) {
				mCarioreCountDownTimer.stop();
				mCarioreCountDownTimer = null;
			}
		}
	}

	@Override
	public void onBluetoothConnectEvent(int status) {
		// On disconnect, cancels the fallback request and the loading dialog, since no further
		// replies will arrive.
		if (status == BluetoothConnectStatus.STATE_DISCONNECTED) {
			stopReadBleData();
			hideLoadingDialog();
			showToast(getString(R.string.home_connect_downed), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onBluetoothBondEvent(boolean isbind, String address) {
	}

	@Override
	public void onSportChanged(int cmd, byte[] value) {
		if (cmd == BluetoothCmd.Get_Sport) {
			Debugger.d("sport", "onSportChanged");
			// A one-byte reply carries the number of stored records; any longer reply is a single
			// record.
			if (value.length == 1) {
				mActiveSportsCount = value[0];
				Debugger.d("sport", "get sport total count:" + mActiveSportsCount);
				// Records are requested by index with 0x80 ORed in, starting from
				// mActiveSportsIndex, until the index reaches the count.
				if (mActiveSportsCount > 0 && mActiveSportsIndex < mActiveSportsCount) {
					Debugger.d("sport", "get sport index == :" + mActiveSportsIndex + " 's data");
					CmdSendTool.getSportData(0x80 | mActiveSportsIndex);
				} else if (hasRequested) {
					Debugger.d("sport", "no history data");
					// runOnUiThread runs the adapter and dialog work on the main thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setAdapter(activeSportsModelsList);
							showLoadingDialog(CommonPrompt.getNetworkLoading());
							Debugger.d("sport", "get server list 's data");
							getActiveSportsRecord();
						}
					});
				} else {
					// The first empty count reply leads to one history request; hasRequested makes
					// the next empty reply go to the server instead.
					hasRequested = true;
					stopReadBleData();
					CmdSendTool.getSportData(0X00);
				}
			} else {
				ActiveSportsModel activeSportsModel = new ActiveSportsModel(value);
				activeSportsModelsList.add(activeSportsModel);
				// Status 0 marks the current session. Its heart rate is requested with 0x02, and
				// the fallback is cancelled because a current record has arrived.
				if (activeSportsModel.status == 0) {
					Debugger.d("sport", "----> get current's heart and rate");
					hasRequested = true;
					stopReadBleData();
					CmdSendTool.getHeartAndRate(0x02);
				} else {
					// The index moves past this record before its heart rate is requested, so the
					// request uses index - 1; with index 2, the request is 0x80 | 2 and the index
					// becomes 3.
					++mActiveSportsIndex;
					Debugger.d("sport", "----> get " + (mActiveSportsIndex - 1) + "'s heart and rate");
					CmdSendTool.getHeartAndRate(0x80 | (mActiveSportsIndex - 1));
				}
			}
		}
		else if (cmd == BluetoothCmd.Get_Heart_Rate) {
			// The heart-rate reply is attached to the record whose startDate matches, before
			// deciding what to request next.
			SportsModel.HeartRate heartRate = ActiveSportsModel.getHeartRate(value);
			adapterActiveSportsItem(heartRate);
			// The current session's heart rate arrives while the count is still unknown, so the
			// history count is asked for next.
			if (heartRate.status == 0 && mActiveSportsCount < 0) {
				Debugger.d("sport", "direct get history records");
				CmdSendTool.getSportData(0x00);
			} else if (mActiveSportsIndex == mActiveSportsCount) {
				stopReadBleData();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setAdapter(activeSportsModelsList);
						showLoadingDialog(CommonPrompt.getNetworkLoading());
						getActiveSportsRecord();
					}
				});
				uploadActiveSportsData(activeSportsModelsList);
			} else {
				// Otherwise the next indexed record is requested with the index already advanced.
				CmdSendTool.getSportData(0x80 | mActiveSportsIndex);
			}
		}
	}

	@Override
	public void onDataChanged(int type, byte[] value) {

	}

	@Override
	public void onAckChanged(int value) {

	}

	@Override
	public void onBatteryPowerChanged(int value) {
	}

	@Override
	public void onReconnectAfterDelayClosed(int type, int value) {

	}

	private void animationWithProgress()
	{
		// Does nothing while a thread is still counting or when there is no positive percent to
		// show.
		if (wheelRunning || mCurrPercent <= 0) return;

		pieProgress = 0;
		progress.resetCount();
		progress.spin();
		// The loop sleeps between steps, so it runs on a thread of its own and posts each step to
		// the wheel on the UI thread.
		wheelRunning = true;
		new Thread(r).start();
	}

	/**
	 * Fills the header from the current session: a target percent for the wheel and four counting
	 * timers for steps, distance, heart rate and calories.
	 */
	private void onActiveUIChanged(ActiveSportsModel activeSportsModel)
	{
		if(activeSportsModel!=null){
			int targett = activeSportsModel.targetTime;
			int targetd = activeSportsModel.targetDistance;
			int p1, p2;
			// A time target takes precedence. It is multiplied by 60 before being compared with
			// durations, so a target of 30 becomes 1800.
			if (targett > 0) {
				p1 = MathTool.getPercent(activeSportsModel.durations, (targett*60));
				movement_exercise_type.setText(getString(R.string.movement_exercise_target, targett + getString(R.string.movement_minutes)));
				movement_finish.setText(p1 + "%");
				mCurrPercent = p1;
			} else {
				// Without a time target, the distance target is multiplied by 1000, so a target of
				// 5 is compared with a distance of 5000.
				p2 = MathTool.getPercent(activeSportsModel.distance, targetd*1000);
				movement_exercise_type.setText(getString(R.string.movement_exercise_target, targetd + getString(R.string.movement_killer)));
				movement_finish.setText(p2 + "%");
				mCurrPercent = p2;
			}

			animationWithProgress();

			mStepCountDownTimer = new UpdateCountDownTimer(movement_steps, activeSportsModel.steps);
			float distanceKilometer = (float)activeSportsModel.distance / 1000;
			// Switches units only above one: a distance of 1500 shows 1.5 with the movement_killer
			// unit, while 1000 gives exactly 1.0 and still shows 1000 with the movement_mill unit.
			if (distanceKilometer > 1) {
				kkUnitText.setText(getString(R.string.movement_killer));
				mDistanceCountDownTimer = new UpdateCountDownTimer(movement_distance, MathTool.getDecimal(2, distanceKilometer));
			} else {
				kkUnitText.setText(getString(R.string.movement_mill));
				mDistanceCountDownTimer = new UpdateCountDownTimer(movement_distance, activeSportsModel.distance);
			}
			// Masking with 0xff turns the signed first rate byte into 0 to 255. The record's
			// heartRate must be set and hold at least one rate.
			mRateCountDownTimer = new UpdateCountDownTimer(movement_heart_rate, activeSportsModel.heartRate.rates[0] & 0x0ff);
			// Above 10000, the calorie value is divided by 1000 and shown with one decimal, so
			// 12500 shows 12.5 with the movement_daka unit.
			if (activeSportsModel.calorie > 10000) {
				mKUnitTextView.setText(getString(R.string.movement_daka));
				mCarioreCountDownTimer = new UpdateCountDownTimer(movement_dacal, MathTool.getDecimal(1, (float)activeSportsModel.calorie/1000));
			} else {
				mKUnitTextView.setText(getString(R.string.movement_ka));
				mCarioreCountDownTimer = new UpdateCountDownTimer(movement_dacal, activeSportsModel.calorie);
			}
			mStepCountDownTimer.start();
			mDistanceCountDownTimer.start();
			mRateCountDownTimer.start();
			mCarioreCountDownTimer.start();
		}
	}

	private void startReadBleData() {
		Debugger.d("sport", "start get sport data-------------->");
		// A fresh list is made on each read, so records from an earlier read do not carry over.
		activeSportsModelsList = new ArrayList<ActiveSportsModel>();
		if(!BluetoothLeServiceManager.getInstance().isConnected()){
			showToast(getString(R.string.movement_ble_grapdata_failuer), Toast.LENGTH_SHORT);
			// Without a connection, the server is queried only if no list has been built yet.
			if(adapter==null){
				showLoadingDialog(CommonPrompt.getNetworkLoading());
				getActiveSportsRecord();
			}
		}else{
			showLoadingDialog(CommonPrompt.getNetworkLoading());
			// Restarts paging at the first server page, because the server results will be
			// appended after the new Bluetooth records.
			mPageIndex =1;
			activeSportsModelsList.clear();
			// Asks for the current session (0x02); delayGetSportRunnable asks for history if
			// nothing arrives within 5 seconds.
			CmdSendTool.getSportData(0x02);
			mHandler.postDelayed(delayGetSportRunnable, 5000);
		}
	}

	private void stopReadBleData() {
		mHandler.removeCallbacks(delayGetSportRunnable);
	}

	private void adapterActiveSportsItem(SportsModel.HeartRate heartRate) {
		if (heartRate == null) return;
		for (ActiveSportsModel activeSportsModel : activeSportsModelsList) {
			// Records are matched by startDate; only the first match gets the heart rate, and a
			// reply with no match is dropped.
			if (activeSportsModel.startDate.equals(heartRate.startDate)) {
				activeSportsModel.heartRate = heartRate;
				break;
			}
		}
	}

	private void setAdapter(List<ActiveSportsModel> mList)
	{
		hideLoadingDialog();
		// Only a first record with status 0 drives the header; if the list is empty or holds
		// history only, the header is left as it is.
		if(mList.size() > 0 && mList.get(0).status==0){
			onActiveUIChanged(mList.get(0));
		}
		adapter = new CommAdapter<ActiveSportsModel>(getActivity(), mList, R.layout.item_exercise_movement)
		{
			@Override
			public void convert(CommViewHolder helper, ActiveSportsModel item)
			{
				// The date header is shown only when the part of startDate before the first space
				// differs from the previous item's, so records from the same day share one header.
				String ymd = item.startDate.split(" ")[0];
				LinearLayout title_layout = helper.getView(R.id.linear_exercise_title);
				TextView dateView = helper.getView(R.id.item_exercise_date);
				if (helper.getPosition() > 0) {
					// Uses the adapter field, which is set by the time rows are drawn, to read the
					// previous row.
					ActiveSportsModel last = adapter.getItem(helper.getPosition() - 1);
					if (last.startDate.split(" ")[0].equals(ymd)) {
						title_layout.setVisibility(View.GONE);
					} else {
						title_layout.setVisibility(View.VISIBLE);
					}
				} else {
					title_layout.setVisibility(View.VISIBLE);
				}

				if ( title_layout.getVisibility() == View.VISIBLE) {
					dateView.setText(TimeTool.friendly_date(item.startDate));
				}

				String startT = TimeTool.getHourAndMinute(item.startDate);
				String endT = TimeTool.getHourAndMinute(item.endDate);
				helper.setText(R.id.item_exercise_time, startT + " - " + endT);
				int targetd = item.targetDistance;
				int targett = item.targetTime;
				// Each row uses the same target rule as the header: a time target if set,
				// otherwise a distance target.
				if (targett > 0) {
					int p1 = MathTool.getPercent(item.durations, (targett*60));
					helper.setText(R.id.item_exercise_target, getString(R.string.movement_exercise_targets,
							targett + getString(R.string.movement_minutes), p1));
				} else {
					int p2 = MathTool.getPercent(item.distance, (targetd*1000));
					helper.setText(R.id.item_exercise_target, getString(R.string.movement_exercise_targets,
							getString(R.string.movement_exercise_target_d, targetd), p2));
				}
			}
		};

		movement_elist.setAdapter(adapter);
	}

	/**
	 * 上传主动运动数据
	 */
	private void uploadActiveSportsData(List<ActiveSportsModel> activeSportsModels) {
		// Returns with no request when there is nothing to upload.
		if (activeSportsModels == null || activeSportsModels.size() == 0) {
			return;
		}
		String request_url = CommonURL.BASE_URL + "exercise/uploadTrain";
		String userid = SmartWatchApplication.UserSession.Uid;
		String token = SmartWatchApplication.UserSession.User_Token;
		JSONObject upload_Object = new JSONObject();
		try {
			// Uid must be numeric text: Integer.valueOf throws NumberFormatException, which this
			// catch does not handle.
			upload_Object.put("userid", Integer.valueOf(userid));
			upload_Object.put("access_token", token);
			JSONArray output = ActiveSportsModel.getJSONArray(activeSportsModels);
			// If the model produces an empty array, nothing is posted.
			if (output.length() == 0) return;
			upload_Object.put("datas", output);
			Debugger.d("sport", "upload JSON:" + output.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mRequestWrapper.doPost(request_url, upload_Object, new RequestWrapper.WrapperResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Debugger.d("sport", "get activesport upload response:" + response.toString());
				ResponseResult responseResult = ResponseResult.buildResponse(response);
				if (responseResult._code == ResponseResultCode.Ok) {
					// After a successful upload, command 0x03 is sent to the watch.
					CmdSendTool.getSportData(0x03);
				}
			}
		}, new RequestWrapper.WrapperErrorListener() {
			@Override
			public void onErrorResponse(String error) {
				Debugger.e("sport", "get activesport upload error");
			}
		});
	}

	private void getActiveSportsRecord() {
		Map<String, String> params = new HashMap<String, String>();
		// mPageIndex is 1-based and moves forward only after a successful page.
		params.put("page", mPageIndex + "");
		params.put("pageSize", PAGE_SIZE + "");
		String request_url = ApiBuilder.buildParaMapToRequestURL("exercise/getTrain", params);
		// Creates the wrapper here if initData has not run yet, because a read can begin from
		// setUserVisibleHint.
		if (mRequestWrapper == null) {
			mRequestWrapper = new RequestWrapper(getActivity());
		}
		mRequestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideLoadingDialog();
				ResponseResult responseResult = ResponseResult.buildResponse(response);
				if (responseResult._code == ResponseResultCode.Ok) {
					try {
						JSONArray data = response.getJSONArray("data");
						List<ActiveSportsModel> activeSportsModels = new ArrayList<ActiveSportsModel>();
						for (int index = 0; index < data.length(); index++) {
							ActiveSportsModel item = new ActiveSportsModel(data.getJSONObject(index));
							activeSportsModels.add(item);
						}

						// If the Bluetooth path never built the list, it is built here from the
						// Bluetooth records, so server pages are appended after them.
						if(adapter == null){
							setAdapter(activeSportsModelsList);
						}

						adapter.getData().addAll(activeSportsModels);
						adapter.notifyDataSetChanged();
						mPageIndex++;
						// A page shorter than PAGE_SIZE is treated as the last one: paging stops
						// and pull-to-load is turned off.
						if (activeSportsModels.size() < PAGE_SIZE) {
							mhasMore = false;
							movement_elist.setPullLoadEnable(false);
						} else {
							movement_elist.setPullLoadEnable(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mRefreshing = false;
				movement_elist.stopLoadMore();
			}
		}, new RequestWrapper.WrapperErrorListener() {
			@Override
			public void onErrorResponse(String error) {
				hideLoadingDialog();
				// When the first page fails and more pages are still expected, pull-to-load is
				// turned on so the user can retry.
				if (mPageIndex == 1 && mhasMore) {//第一页数据没加载出来
					movement_elist.setPullLoadEnable(true);
				}
				mRefreshing = false;
				movement_elist.stopLoadMore();
			}
		});
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Ignores a pull while a page request is still running, so pages are never requested twice
		// at once.
		if (mRefreshing) return;
		mRefreshing = true;
		getActiveSportsRecord();
	}
}
