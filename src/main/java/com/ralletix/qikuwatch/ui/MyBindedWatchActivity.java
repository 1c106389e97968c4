/*
 * Shows details of the bound watch and lets the user open clock or weather settings or unbind the
 * watch. On creation it registers itself as a Bluetooth data listener. When the watch hardware
 * version is not cached, it asks the watch and fills the label once a Get_Msp_Version reply
 * reaches onDataChanged. Unbinding asks for confirmation and calls the server; on success it
 * clears the session's watch id and the stored MAC, disconnects Bluetooth and returns RESULT_OK so
 * the caller refreshes. onDestroy removes the listener and stops any request.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.bluetooth.BluetoothCmd;
import com.ralletix.qikuwatch.bluetooth.BluetoothDataChangedListener;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;
import com.ralletix.qikuwatch.bluetooth.CmdSendTool;
import com.ralletix.qikuwatch.bluetooth.CmdSyncTool;
import com.ralletix.qikuwatch.bluetooth.Util;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialogClickListener;
import com.ralletix.qikuwatch.widget.dialog.ConfirmAnimationDialog;
import com.ralletix.qikuwatch.widget.dialog.DialogFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyBindedWatchActivity extends BaseActivity implements BluetoothDataChangedListener {
	@InjectView(R.id.tv_ble_ver)
	TextView mWatchBleVer;
	@InjectView(R.id.tv_mywatch_ver)
	TextView mWatchVer;
	@InjectView(R.id.tv_mywatchname)
	TextView mWatchNameAddr;

	/**
	 * Pending unbind request, kept so onDestroy can stop it.
	 */
	private RequestWrapper mRequestWrapper = null;

	@Override
	public void initView() {
		setContentView(R.layout.my_bindedwatch_main);
		ButterKnife.inject(this);
		// This registration is paired with the removal in onDestroy.
		BluetoothLeServiceManager.getInstance().addBluetoothDataChangedListener(MyBindedWatchActivity.this);
	}

	@Override
	public void initData() {
		CommonTitleBar.addLeftBackAndMidTitle(this, getString(R.string.my_bindedwatch_title));

		mWatchBleVer.setText(SmartWatchApplication.Version.Hardware_Ble_Version);
		mWatchNameAddr.setText(SmartWatchApplication.UserSession.WatchId);

		String msp = SmartWatchApplication.Version.Hardware_Watch_Version;
		// With no cached version the label is set to the empty value now and filled in later by
		// onDataChanged, once the watch answers the request sent here.
		if (TextUtils.isEmpty(msp)) {
			CmdSendTool.getWatchHardwareVersion();
		}
		mWatchVer.setText(msp);
	}

	@Override
	public void initEvent() {
	}

	@Optional
	@OnClick(R.id.rel_my_clock)
	public void onAlarmClockClick() {
		// All three handlers open LocalServiceAcitivity and differ only in the "index" extra: 0
		// here, 1 for the world clock and 2 for weather.
		Intent localService = new Intent();
		localService.setClass(getApplicationContext(), LocalServiceAcitivity.class);
		localService.putExtra("index", 0);
		startActivity(localService);
	}

	@Optional
	@OnClick(R.id.rel_my_worldclock)
	public void onWorldClockClick() {
		Intent localService = new Intent();
		localService.setClass(getApplicationContext(), LocalServiceAcitivity.class);
		localService.putExtra("index", 1);
		startActivity(localService);
	}

	@Optional
	@OnClick(R.id.rel_weather)
	public void onWeatherClick() {
		Intent localService = new Intent();
		localService.setClass(getApplicationContext(), LocalServiceAcitivity.class);
		localService.putExtra("index", 2);
		startActivity(localService);
	}

	@Optional
	@OnClick(R.id.btn_mywatch_unbind)
	public void onUnbindWatch() {
		ConfirmAnimationDialog dialog = DialogFactory.createConfirmDialog(this);
		dialog.setTitle(getString(R.string.my_bindedwatch_unbind));
		dialog.setContentText(getString(R.string.my_bindedwatch_unbind_content));
		// The confirm action sits on the left button and cancel on the middle one. Only the left
		// listener is set, and it calls unbinding with the session's current watch id.
		dialog.setLeftBtnText(getString(R.string.my_bindedwatch_unbind_ok));
		dialog.setMidBtnText(getString(R.string.my_bindedwatch_unbind_cancel));
		dialog.setLeftListener(new AnimationDialogClickListener() {
			@Override
			public void onAnimationDialogClick(Object obj) {
				unbinding(SmartWatchApplication.UserSession.WatchId);
			}
		});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BluetoothLeServiceManager.getInstance().removeBluetoothDataChangedListener(MyBindedWatchActivity.this);
		if (null != mRequestWrapper) {
			mRequestWrapper.stopRequest();
			mRequestWrapper = null;
		}
	}

	// ------------------------------------------------------------------------------------------------------------------

	private void unbinding(final String watchId) {
		// Sends watch/unbindWatch with the watch id. The loading dialog is shown after the request
		// is issued and hidden in both callbacks.
		Map<String, String> inputParams = new HashMap<String, String>();
		inputParams.put("watchId", watchId);
		mRequestWrapper = new RequestWrapper(getApplicationContext());
		String request_url = ApiBuilder.buildParaMapToRequestURL("watch/unbindWatch", inputParams);
		mRequestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Debugger.e("binding", "get response:" + response);
				// Only code 200 counts as success. The watch-side user id, the session id and the
				// stored MAC are cleared before the bond change is reported and Bluetooth
				// disconnects; RESULT_OK then makes MyActivity redraw its binding widgets. Other
				// codes only close the dialog.
				if (ResponseResult.buildResponse(response)._code == 200) {
					CmdSyncTool.syncEmptyUserid();
					SmartWatchApplication.UserSession.WatchId = null;
					Util.setBindBLeMac(getApplicationContext(), "");
					BluetoothLeServiceManager.getInstance().triggerBondChanged(false, watchId);
					BluetoothLeServiceManager.getInstance().disconnectBluetooth(true);
					showTipToast(getString(R.string.my_untie_binding_succ), 0);
					setResult(RESULT_OK);
					finish();
				}
				hideLoadingDialog();
			}
		}, new RequestWrapper.WrapperErrorListener() {
			@Override
			public void onErrorResponse(String jsonError) {
				hideLoadingDialog();
				// Network errors show the raw error text as a toast.
				showTipToast(jsonError, 0);
			}
		});
		showLoadingDialog(getString(R.string.my_bindedwatch_unbinding));
	}

	// ------------------------------------------------------------------------------------------------------------------

	@Override
	public void onBatteryPowerChanged(int power) {
	}

	@Override
	public void onAckChanged(int cmd) {
	}

	@Override
	public void onDataChanged(int cmd, byte[] data) {
		// Only Get_Msp_Version replies are handled. The payload bytes are decoded with the
		// platform default charset and cached on the application. The label is updated through
		// runOnUiThread because the TextView may only be touched from the UI thread.
		switch (cmd) {
		case BluetoothCmd.Get_Msp_Version: {
			// watch hardware version reply
			final String msp_Version = new String(data);
			SmartWatchApplication.Version.Hardware_Watch_Version = msp_Version;
			MyBindedWatchActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWatchVer.setText(msp_Version);
				}
			});
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onSportChanged(int cmd, byte[] data) {
	}
}
