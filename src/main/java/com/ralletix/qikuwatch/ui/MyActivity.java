/*
 * Shows the user's settings screen with the watch binding state, the app version, and links to the
 * profile, stock, feedback and bound-watch screens. initView sets the layout and injects the
 * fields, so it has to run before initData and initEvent, which touch those fields. The title
 * bar's right image starts a timed sync that pushes credentials, time, personal info, clocks and
 * weather to the watch, and the version row queries the server and may offer a download. watchId,
 * read from the application session, decides which binding widgets show and whether the binding
 * row reacts to clicks.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.base.FontTextView;
import com.ralletix.qikuwatch.bluetooth.BluetoothCmd;
import com.ralletix.qikuwatch.bluetooth.CmdSyncTool;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.Localtion;
import com.ralletix.qikuwatch.model.Weather;
import com.ralletix.qikuwatch.model.WeatherTool;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.NewVersionService;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.AsyncQueryTask;
import com.ralletix.qikuwatch.toolbox.DeviceUitl;
import com.ralletix.qikuwatch.toolbox.IntentUtils;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialog;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialogClickListener;
import com.ralletix.qikuwatch.widget.dialog.DialogFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyActivity extends BaseActivity implements View.OnClickListener {

	@InjectView(R.id.rel_my_stock)
	RelativeLayout rel_my_stock;
	@InjectView(R.id.rel_binding)
	RelativeLayout rel_binding;
	@InjectView(R.id.tv_my_binding)
	FontTextView tv_my_binding;
	@InjectView(R.id.image_my_binding)
	ImageView image_my_binding;
	@InjectView(R.id.tv_my_softversion)
	FontTextView tv_my_softversion;
	@InjectView(R.id.rel_my_feedback)
	RelativeLayout rel_my_feedback;
	@InjectView(R.id.btn_my_binding)
	FontTextView btn_my_binding;
	@InjectView(R.id.rel_my_info)
	RelativeLayout rel_my_info;
	@InjectView(R.id.myinfo1)
	FontTextView myinfo1;
	@InjectView(R.id.rel_softversion)
	RelativeLayout rel_softversion;

	/**
	 * Copy of the session's watch id; empty or null means no watch is bound. It is read in
	 * initData and again after a RESULT_OK from the bound-watch screen.
	 */
	private String watchId;
	/**
	 * Holds the most recent version-check request so onDestroy can stop it; each getVersion call
	 * replaces it.
	 */
	RequestWrapper mRequestWrapper = null;
	
	@Override
	public void initView() {
		setContentView(R.layout.my_main);
		ButterKnife.inject(this);
		// The right-side image doubles as a refresh button: clicking it spins the icon, shows a
		// loading dialog and starts sync.
		CommonTitleBar.addLeftBackAndMidTitleAndRightImg(this, getString(R.string.my_title), R.drawable.default_ptr_rotate, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onAnimationStart(v);
				showLoadingDialog(getString(R.string.my_sync));
				sync();
				// The dialog and the spin end after a fixed 3500 ms whatever the sync's progress,
				// since nothing here waits on the sync calls.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hideLoadingDialog();
						onAnimationEnd(v);
					}
				}, 3500);
			}
		});
	}

	@Override
	public void initData() {
		// The label shows "V" plus the package version name, e.g. "V1.2.0" for a version name of
		// 1.2.0.
		tv_my_softversion.setText("V" + DeviceUitl.getVersionName(this));
		watchId = SmartWatchApplication.UserSession.WatchId;
		onWatchStatusUIChanged();
	}

	@Override
	public void initEvent() {
		// rel_binding is left out here; onWatchStatusUIChanged attaches or removes its listener
		// depending on whether a watch is bound.
		rel_my_info.setOnClickListener(this);
		btn_my_binding.setOnClickListener(this);
		rel_my_stock.setOnClickListener(this);
		rel_my_feedback.setOnClickListener(this);
		rel_softversion.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_my_info:
			IntentUtils.startActivity(this, MyInfoActivity.class);
			break;
		case R.id.rel_binding:
			// Started for a result with request code 1; onActivityResult reacts to RESULT_OK
			// without checking the request code.
			IntentUtils.startResultActivity(this, MyBindedWatchActivity.class, 1);
			break;
		case R.id.btn_my_binding:
			// The bind button acts only when no watch is bound: it opens HomeActivity and closes
			// this screen. With a watch bound, the click does nothing.
			if (TextUtils.isEmpty(watchId)) {
				IntentUtils.startActivity(this, HomeActivity.class);
				finish();
			}
			break;
		case R.id.rel_my_stock:
			IntentUtils.startActivity(this, StockActivity.class);
			break;
		case R.id.rel_my_feedback:
			IntentUtils.startActivity(this, MyFeedbackActivity.class);
			break;
		case R.id.rel_softversion:
			// Sends the integer version code as a string (e.g. 12 becomes "12") with the platform
			// "android".
			String version = DeviceUitl.getVersionCode(this) + "";
			getVersion(version, "android");
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// MyBindedWatchActivity returns RESULT_OK after an unbind, so the id is read again from
		// the session and the binding widgets are redrawn.
		if (RESULT_OK == resultCode) {
			watchId = SmartWatchApplication.UserSession.WatchId;
			onWatchStatusUIChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops any pending version-check request and drops the reference before the base teardown
		// runs.
		if (null != mRequestWrapper) {
			mRequestWrapper.stopRequest();
			mRequestWrapper = null;
		}
		super.onDestroy();
	}
	
	
	private void onAnimationStart(View v) {
		final int ROTATION_ANIMATION_DURATION = 1200;
		final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
		
		// Rotates from 0 to 720 degrees about the view's centre (0.5 of its own width and height).
		// At 1200 ms per cycle the icon makes two turns every 1.2 s, and INFINITE with RESTART
		// repeats this until onAnimationEnd clears it.
		Animation mRotateAnimation = new RotateAnimation(0F, 720F,
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
		mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
		mRotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
		mRotateAnimation.setRepeatMode(RotateAnimation.RESTART);
		
		v.startAnimation(mRotateAnimation);
	}
	
	private void onAnimationEnd(View v) {
		// clearAnimation stops the running rotation, and setAnimation(null) drops the reference so
		// the view keeps no animation.
		if (v != null) {
			v.clearAnimation();
			v.setAnimation(null);
		}
	}

	// ---------------------------------------------------------------------------------------------
	
	private void onWatchStatusUIChanged() {
		// Unbound: show the text and the bind button, hide the bound icon, and remove the row's
		// listener so tapping it does nothing. Bound: the reverse, with the button INVISIBLE so it
		// keeps its layout space, and the row opening the bound-watch screen.
		if (TextUtils.isEmpty(watchId)) {
			tv_my_binding.setVisibility(View.VISIBLE);
			btn_my_binding.setVisibility(View.VISIBLE);
			image_my_binding.setVisibility(View.GONE);
			rel_binding.setOnClickListener(null);
			tv_my_binding.setText("MyWatch");
			btn_my_binding.setText(getString(R.string.my_binding));
		} else {
            tv_my_binding.setVisibility(View.GONE);
            btn_my_binding.setVisibility(View.INVISIBLE);
            image_my_binding.setVisibility(View.VISIBLE);
            rel_binding.setOnClickListener(this);
		}
	}

	/**
	 * Confirm dialog offering an update. The middle button starts NewVersionService with the
	 * download URL as the "url" extra; no listener is set for the left button here.
	 */
	private void showNewVersionDialog(String newVersionName, final String newVersionUrl) {
		AnimationDialog dialog = DialogFactory.createConfirmDialog(this);
		dialog.setTitle(getString(R.string.my_softversion_green_title));
		dialog.setContentText(getString(R.string.my_softversion_green_content, newVersionName));
		dialog.setLeftBtnText(getString(R.string.my_softversion_green_cancel));
		dialog.setMidBtnText(getString(R.string.my_softversion_green_ok));
		dialog.setMiddleListener(new AnimationDialogClickListener() {
			@Override
			public void onAnimationDialogClick(Object obj) {
				Intent intent = new Intent(getApplicationContext(), NewVersionService.class);
				intent.putExtra("url", newVersionUrl);
				startService(intent);
			}
		});
		dialog.show();
	}
	
	private void getVersion(String version, String plat) {
		Map<String, String> inputParams = new HashMap<String, String>();
		inputParams.put("version", version);
		inputParams.put("plat", plat);
		showLoadingDialog(getString(R.string.my_softversion_getting));
		mRequestWrapper = new RequestWrapper(getApplicationContext());
		// The query becomes setting/checkVersion with the version and plat parameters, built by
		// ApiBuilder.
		String request_url = ApiBuilder.buildParaMapToRequestURL("setting/checkVersion", inputParams);
		mRequestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Debugger.e("getversion", "---get response:" + response);
				hideLoadingDialog();
				// Only a response whose code equals ResponseResultCode.Ok is parsed; other codes
				// just close the dialog. The data field holds a JSON string that is parsed a
				// second time.
				if (ResponseResult.buildResponse(response)._code == ResponseResultCode.Ok) {
					try {
						if (tv_my_softversion != null) {
							JSONObject json = new JSONObject(response.getString("data"));
							// A new_version of 1 brings a download URL and opens the update
							// dialog; 0 rewrites the label with the current version; any other
							// value changes nothing.
							int new_version = json.getInt("new_version");
							if (new_version == 1) {
								String downloadUrl = json.getString("download");
								showNewVersionDialog(new_version + "", downloadUrl);
							} else if (new_version == 0) {
								tv_my_softversion.setText(getString(R.string.my_softversion_tip, "V" + DeviceUitl.getVersionName(MyActivity.this)));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new RequestWrapper.WrapperErrorListener() {
			@Override
			public void onErrorResponse(String jsonError) {
				// Errors only log and close the dialog; the user sees no message.
				Debugger.e("login", "get error:" + jsonError);
				hideLoadingDialog();
			}
		});
	}
	
	
	// ---------------------------------------------------------------------------------------------
	
	private void sync(){
		// Credentials and clock settings go first, then personal data, alarms and world clocks.
		// Weather comes last and may finish later, because it can wait for a location fix and a
		// network query.
		CmdSyncTool.syncPwd();
		CmdSyncTool.syncUserid();
		CmdSyncTool.syncSystemTime();
		CmdSyncTool.syncTimeZone();

		CmdSyncTool.syncPersonalInfo();
		CmdSyncTool.syncAlarmClock();
		CmdSyncTool.syncWorldClock();
		syncCurrCityWeather();
	}
	
	private void syncCurrCityWeather(){
		// Sends Set_Weather through syncStartEndCmd with a byte of 0 before the lookup. It then
		// uses the cached location if the application has one; otherwise it registers a callback
		// and starts a location request.
		CmdSyncTool.syncStartEndCmd(BluetoothCmd.Set_Weather, (byte) 0);
		Localtion.LocationEntry lentry = SmartWatchApplication.getLocationEntry();
		if (lentry != null) {
			getCurrCityWeather(lentry);
		} else {
			Localtion.registerLocationResult(new Localtion.LocationResult() {
				public void onLocation(Localtion.LocationEntry lentry) {
					getCurrCityWeather(lentry);
				}
			});
			Localtion.startLocation();
		}
	}
	
	private void getCurrCityWeather(final Localtion.LocationEntry lentry) {
		 final Weather weather = new Weather();
		 weather.setCity(lentry.locCity);
		 weather.setProvice(lentry.locProvice);
		 // The weather lookup runs in onStartExecute, and onCompleteExecute receives its result.
		 // The watch is updated only when at least one day's forecast came back, so an empty or
		 // null day list sends nothing.
		 new AsyncQueryTask<Weather>() {
			 @Override
			 public Weather onStartExecute() {
			  return WeatherTool.getCityWeather(weather);
			 }
			 @Override
			 public void onCompleteExecute(Weather result) {
			  final Weather cityWeather = result;
			  if(cityWeather.getWeatherOfDays()!=null&&cityWeather.getWeatherOfDays().size()>0){
				  CmdSyncTool.syncWeather(cityWeather);
				  CmdSyncTool.syncWeather();
			  }
			 }
		 }.start();
	}
}
