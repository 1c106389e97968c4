/*
 * Lays out a fixed-size white popup for one stock quote: a header row with the name and a ×
 * control, then the eight labels with their value views, two label-value pairs per row.
 * setViewData fills the header and the values in the same order as LABELS, so the two orders must
 * stay aligned. The × only calls the listener passed in, which must close the popup.
 */
package com.ralletix.qikuwatch.widget.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralletix.qikuwatch.model.StockDetailModel;

/**
 * Quote panel of one stock: name, a close control and the eight quote fields in two columns.
 */
public class PopupWindowStock extends PopupWindow {

	/**
	 * setViewData writes model fields into mValueViews by this same index, so reordering here
	 * means reordering there.
	 */
	private static final String[] LABELS = { "当前价格", "涨跌额", "今日开盘价", "昨日收盘价", "最高价格", "最低价格", "交易量", "交易额" };

	private TextView mNameView;
	private TextView[] mValueViews = new TextView[LABELS.length];

	public PopupWindowStock(Activity activity, View.OnClickListener closeListener, int width, int height) {
		super(width, height);
		int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(pad, pad, pad, pad);
		LinearLayout row = new LinearLayout(activity);
		root.addView(row);
		mNameView = addText(row, 18, Color.BLACK, Gravity.LEFT);
		TextView close = addText(row, 18, Color.GRAY, Gravity.RIGHT);
		close.setText("×");
		close.setOnClickListener(closeListener);
		for (int i = 0; i < LABELS.length; i++) {
			// A new row starts at each even index, so 8 labels give 4 rows holding pairs 0-1, 2-3,
			// 4-5 and 6-7.
			if (i % 2 == 0) {
				row = new LinearLayout(activity);
				row.setPadding(0, pad / 2, 0, 0);
				root.addView(row);
			}
			addText(row, 14, Color.GRAY, Gravity.LEFT).setText(LABELS[i]);
			mValueViews[i] = addText(row, 14, Color.BLACK, Gravity.LEFT);
		}
		setContentView(root);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	private TextView addText(LinearLayout row, float sp, int color, int gravity) {
		TextView view = new TextView(row.getContext());
		view.setTextSize(sp);
		view.setTextColor(color);
		view.setGravity(gravity);
		// Width 0 with weight 1 shares each row equally: the name and × take half each, and a
		// quote row's four views a quarter each.
		row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return view;
	}

	public void setViewData(StockDetailModel model) {
		// Name and code are joined by one space; a null from either shows as the text null.
		mNameView.setText(model.getName() + " " + model.getCode());
		String[] values = { model.nowPri, model.increase, model.todayStartPri, model.yestodEndPri, model.todayMax,
				model.todayMin, model.traNumber, model.traAmount };
		// values has 8 entries, the same length as mValueViews, so every index is in range.
		for (int i = 0; i < values.length; i++) {
			mValueViews[i].setText(values[i]);
		}
	}
}
