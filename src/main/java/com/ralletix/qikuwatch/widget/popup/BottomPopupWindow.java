/*
 * Turns the base popup into a full-width sheet at the bottom of the window that slides in with the
 * input method animation. addCancelItem puts a separately rounded row in the root below the item
 * box, spaced by marginTop dp, so it stands apart from the grouped items.
 */
package com.ralletix.qikuwatch.widget.popup;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Action sheet at the bottom of the screen, with an optional separate cancel row.
 */
public class BottomPopupWindow extends APopupWindow {

	public BottomPopupWindow(Activity activity, View anchor) {
		super(activity, anchor);
		int pad = dp(10);
		mRootView.setPadding(pad, pad, pad, pad);
		// Full width combined with the 10 dp root padding leaves a 10 dp margin around the box and
		// the cancel row.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setAnimationStyle(android.R.style.Animation_InputMethod);
	}

	/** marginTop in dp */
	public void addCancelItem(String text, onClickItemListener listener, int marginTop) {
		TextView item = makeItem(text, listener);
		item.setBackgroundDrawable(roundRect(Color.WHITE, dp(8)));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dp(marginTop);
		mRootView.addView(item, lp);
	}

	@Override
	public void show() {
		// The anchor only supplies the window to attach to; the sheet is placed at the bottom, not
		// next to the anchor.
		showAtLocation(mAnchor, Gravity.BOTTOM, 0, 0);
	}
}
