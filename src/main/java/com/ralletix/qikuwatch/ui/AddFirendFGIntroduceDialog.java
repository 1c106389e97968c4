/*
 * Shows an introduction layout opened from the tip text of AddFirendFGActivity; tapping its finish
 * image closes it.
 */
package com.ralletix.qikuwatch.ui;

import android.app.Activity;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;

public class AddFirendFGIntroduceDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firend_addfirend_fgintroduce);
		// Injection must follow setContentView so that the injector can find iv_finished.
		ButterKnife.inject(this);
	}

	@Optional
	@OnClick({ R.id.iv_finished })
	public void onFinishedClick() {
		finish();
	}
}
