package com.ralletix.qikuwatch.widget.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Drop-down menu under the anchor, right edges aligned, with an optional arrow icon above the
 * items near the right edge.
 */
public class ArrowPullDownPopupWindow extends APopupWindow {

	private float mLayoutWidth = 160f;
	private int mYoff;
	private ImageView mArrowView;
	private int mArrowRight;

	public ArrowPullDownPopupWindow(Context context, View anchor) {
		super(context, anchor);
	}

	/** width in dp */
	public void setLayoutWidth(float width) {
		mLayoutWidth = width;
	}

	/** divider height between items, in dp */
	public void setDivideHeight(float height) {
		mDivideHeight = height;
	}

	public void setYoff(int yoff) {
		mYoff = yoff;
	}

	public void addArrowIcon(int drawableRes) {
		mArrowView = new ImageView(mContext);
		mArrowView.setImageResource(drawableRes);
		mRootView.addView(mArrowView, 0);
	}

	/** distance of the arrow from the right edge, in dp */
	public void setArrowIconShowRight(int right) {
		mArrowRight = right;
	}

	@Override
	public void show() {
		if (mArrowView != null) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mArrowView.getLayoutParams();
			lp.gravity = Gravity.RIGHT;
			lp.rightMargin = dp(mArrowRight);
		}
		int width = dp(mLayoutWidth);
		setWidth(width);
		showAsDropDown(mAnchor, mAnchor.getWidth() - width, mYoff);
	}
}
