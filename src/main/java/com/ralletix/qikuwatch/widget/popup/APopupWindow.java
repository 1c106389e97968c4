/*
 * Builds the shared content of the menu popups: a vertical root holding a light gray rounded box
 * for the item rows. addItem makes a centered text row through makeItem and gives it a white
 * background, rounded only at the edge its ItemPosition names. Every row after the first gets a
 * top margin, so the gray box shows through as a thin divider. Subclasses may add views to the
 * root around the box and place the popup in show().
 */
package com.ralletix.qikuwatch.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Base of the menu popups: a vertical root holding a rounded item box whose gray shows between the
 * items as dividers. An item click dismisses the popup and then calls the item's listener, if any.
 * Subclasses place the popup in show().
 */
public abstract class APopupWindow extends PopupWindow {

	/**
	 * The callback receives the clicked item view.
	 */
	public static interface onClickItemListener {
		public void clickItem(View v);
	}

	/** Where an item sits in the box; TOP and BOTTOM get the rounded corners. */
	public static enum ItemPosition {
		TOP, MIDDLE, BOTTOM
	}

	protected Context mContext;
	protected View mAnchor;
	protected LinearLayout mRootView;
	protected LinearLayout mItemLayout;
	/**
	 * Divider height in dp. It is read as each item is added, so a change affects only rows added
	 * afterwards.
	 */
	protected float mDivideHeight = 0.5f;

	public APopupWindow(Context context, View anchor) {
		super(context);
		mContext = context;
		mAnchor = anchor;
		mRootView = new LinearLayout(context);
		mRootView.setOrientation(LinearLayout.VERTICAL);
		mItemLayout = new LinearLayout(context);
		mItemLayout.setOrientation(LinearLayout.VERTICAL);
		mItemLayout.setBackgroundDrawable(roundRect(0xFFDDDDDD, dp(8)));
		mRootView.addView(mItemLayout);
		setContentView(mRootView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background together with outside-touchable and focusable lets taps outside
		// and the back key close the popup.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	protected int dp(float value) {
		return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	protected GradientDrawable roundRect(int color, float radius) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setCornerRadius(radius);
		return d;
	}

	protected TextView makeItem(String text, final onClickItemListener listener) {
		TextView item = new TextView(mContext);
		item.setText(text);
		item.setTextSize(16);
		item.setTextColor(Color.BLACK);
		item.setGravity(Gravity.CENTER);
		item.setMinHeight(dp(48));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is gone before the listener runs; a null listener makes the item a
				// plain close action.
				dismiss();
				if (listener != null) {
					listener.clickItem(v);
				}
			}
		});
		return item;
	}

	public void addItem(String text, onClickItemListener listener, ItemPosition pos) {
		TextView item = makeItem(text, listener);
		// Radii come in x,y pairs from top-left clockwise: TOP rounds the two upper corners,
		// BOTTOM the two lower ones, and MIDDLE or null leaves all square.
		float r = dp(8);
		GradientDrawable bg = roundRect(Color.WHITE, 0);
		if (pos == ItemPosition.TOP) {
			bg.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
		} else if (pos == ItemPosition.BOTTOM) {
			bg.setCornerRadii(new float[] { 0, 0, 0, 0, r, r, r, r });
		}
		item.setBackgroundDrawable(bg);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (mItemLayout.getChildCount() > 0) {
			// 0.5 dp is 1 px at density 1 (0.5 + 0.5), but 0 px at 0.75 (0.375 + 0.5 = 0.875,
			// truncated), so Math.max keeps the divider at least 1 px.
			lp.topMargin = Math.max(1, dp(mDivideHeight));
		}
		mItemLayout.addView(item, lp);
	}

	public abstract void show();
}
