/*
 * Bottom sheet with a Holo spinner date picker inside the item box, a 确定 row rounded at the bottom
 * beneath it and a separate 取消 row. 确定 dismisses and then sends the formatted date to the
 * listener; 取消 only dismisses, since its listener is null.
 */
package com.ralletix.qikuwatch.widget.popup;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;

import java.util.Locale;

/**
 * Bottom sheet with a spinner date picker; 确定 passes the date as yyyy-MM-dd.
 */
public class DatePickerPopupWindow extends BottomPopupWindow {

	public static interface OnDatePickerInfoListener {
		public void onDateReceiver(String date);
	}

	private DatePicker mDatePicker;
	private OnDatePickerInfoListener mListener;

	public DatePickerPopupWindow(Activity activity, View anchor) {
		super(activity, anchor);
		mDatePicker = new DatePicker(activity, null, 0, android.R.style.Widget_Holo_DatePicker);
		// Hiding the calendar view leaves only the spinners in the sheet.
		mDatePicker.setCalendarViewShown(false);
		mDatePicker.setBackgroundColor(Color.WHITE);
		mItemLayout.addView(mDatePicker);
		addItem("确定", new onClickItemListener() {
			@Override
			public void clickItem(View v) {
				if (mListener != null) {
					// DatePicker months run 0-11, so 1 is added; month index 0 becomes 01.
					// Locale.US keeps the digits ASCII whatever the device locale.
					mListener.onDateReceiver(String.format(Locale.US, "%04d-%02d-%02d", mDatePicker.getYear(),
							mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth()));
				}
			}
		}, ItemPosition.BOTTOM);
		addCancelItem("取消", null, 10);
	}

	public void setOnDatePickerInfoListener(OnDatePickerInfoListener listener) {
		mListener = listener;
	}
}
