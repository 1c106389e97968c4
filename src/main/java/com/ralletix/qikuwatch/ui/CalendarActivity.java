/*
 * Builds its screen in code with no layout resource: a DatePicker stacked above a confirm button.
 * The button's click handler reads the picker, hands the date back to the caller and closes the
 * screen.
 */
package com.ralletix.qikuwatch.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * Date picker screen. 确定 returns RESULT_OK with the extra "date" as yyyy-MM-dd; back cancels.
 */
public class CalendarActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final DatePicker picker = new DatePicker(this);
		layout.addView(picker);
		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DatePicker months run 0 to 11, so one is added. The %02d fields pad, so month
				// index 0 and day 5 end as -01-05. Locale.US keeps ASCII digits whatever the
				// device locale.
				String date = String.format(Locale.US, "%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1,
						picker.getDayOfMonth());
				setResult(RESULT_OK, new Intent().putExtra("date", date));
				finish();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}
}
