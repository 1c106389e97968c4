/*
 * Static constructors for the three popup types; each only calls new with the given context or
 * activity and anchor, so callers still add items and call show() themselves.
 */
package com.ralletix.qikuwatch.widget.popup;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Creates the menu popups for an anchor view.
 */
public class PopupWindowFactory {

	public static ArrowPullDownPopupWindow buildPulldownPopupWindowWithArrow(Context context, View anchor) {
		return new ArrowPullDownPopupWindow(context, anchor);
	}

	public static BottomPopupWindow buildBottomPopupWindow(Activity activity, View anchor) {
		return new BottomPopupWindow(activity, anchor);
	}

	public static DatePickerPopupWindow buildDatePickerPopupWindow(Activity activity, View anchor) {
		return new DatePickerPopupWindow(activity, anchor);
	}
}
