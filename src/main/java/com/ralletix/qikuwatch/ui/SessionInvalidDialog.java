/*
 * Activity shown as a one-button confirm dialog with a fixed title and message; its button ends
 * the session and returns to the login screen. onCreate sets the layout, binds the views with
 * ButterKnife, fills their texts and wires the button. The back key is swallowed, so the button is
 * the only way out. The button opens LoginActivity with the stored mobile number and password as
 * extras, then logs out, disconnects Bluetooth and calls AppManager.finishAllActivity.
 */
package com.ralletix.qikuwatch.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.AppManager;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;

public class SessionInvalidDialog extends Activity{

	public static final String Action ="com.ralletix.qikuwatch.login.confilct";
	
	@InjectView(R.id.btn_dialog_cancel)
	Button mConfirmBtn;
	@InjectView(R.id.tv_dialog_title)
	TextView mTitleView;
	@InjectView(R.id.tv_dialog_content)
	TextView mContentView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_simple_confirm);
		// Must follow setContentView, because injection looks the views up in the content view
		// just set.
		ButterKnife.inject(this);

		mTitleView.setText(getString(R.string.dialog_confirm_title));
		mContentView.setText(getString(R.string.my_info_loginconfilct_content));
		mConfirmBtn.setText(getString(R.string.letter_chat_notfirend_cancel));
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				
				//退出app
				Intent mIntent = new Intent();
				mIntent.setClass(SessionInvalidDialog.this, LoginActivity.class);
				String mobile = SmartWatchApplication.getLoginInfo().getMobile_No();
				String pwd = SmartWatchApplication.getLoginInfo().getPassword();
	            mIntent.putExtra("mobile", mobile);
	            mIntent.putExtra("pwd", pwd);
	            startActivity(mIntent);
	            
				SmartWatchApplication.loginOut();
				BluetoothLeServiceManager.getInstance().disconnectBluetooth(true);
				AppManager.getAppManager().finishAllActivity("LoginActivity");
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the dialog can only be left through the button.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the view references that inject assigned.
		ButterKnife.reset(this);
	}
}
