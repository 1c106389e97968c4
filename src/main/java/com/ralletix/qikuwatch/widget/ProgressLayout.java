package com.ralletix.qikuwatch.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralletix.qikuwatch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Container that shows either a centred spinner, an error text, or its content (the children
 * declared in the layout). Layouts place it under the id R.id.progress_layout. It starts showing
 * the content.
 */
public class ProgressLayout extends RelativeLayout {

	private final ProgressBar mProgressBar;
	private final TextView mErrorText;
	// Nested views hidden by the last showContent(ids), shown again by the next show call.
	private final List<View> mHiddenViews = new ArrayList<View>();

	public ProgressLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProgressBar = new ProgressBar(context);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		mProgressBar.setVisibility(GONE);
		addView(mProgressBar, lp);
		mErrorText = new TextView(context);
		mErrorText.setGravity(Gravity.CENTER);
		mErrorText.setTextColor(Color.GRAY);
		mErrorText.setTextSize(16);
		mErrorText.setText("加载失败");
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		mErrorText.setVisibility(GONE);
		addView(mErrorText, lp);
	}

	public static ProgressLayout getProgressLayout(Activity activity) {
		return (ProgressLayout) activity.findViewById(R.id.progress_layout);
	}

	public static ProgressLayout getProgressLayout(View view) {
		return (ProgressLayout) view.findViewById(R.id.progress_layout);
	}

	public void showProgress() {
		setContentVisibility(GONE, null);
		mErrorText.setVisibility(GONE);
		mProgressBar.setVisibility(VISIBLE);
	}

	public void showContent() {
		showContent(null);
	}

	/**
	 * Shows the content, except the views with the given ids (direct children or deeper).
	 */
	public void showContent(List<Integer> idsToHide) {
		mProgressBar.setVisibility(GONE);
		mErrorText.setVisibility(GONE);
		setContentVisibility(VISIBLE, idsToHide);
	}

	public void showErrorText() {
		showErrorText(null);
	}

	/**
	 * Hides the content and shows the text; null keeps the last text (default "加载失败").
	 */
	public void showErrorText(String text) {
		if (text != null) {
			mErrorText.setText(text);
		}
		setContentVisibility(GONE, null);
		mProgressBar.setVisibility(GONE);
		mErrorText.setVisibility(VISIBLE);
	}

	private void setContentVisibility(int visibility, List<Integer> idsToHide) {
		for (View view : mHiddenViews) {
			view.setVisibility(VISIBLE);
		}
		mHiddenViews.clear();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mProgressBar && child != mErrorText) {
				child.setVisibility(visibility);
			}
		}
		if (idsToHide != null) {
			for (Integer id : idsToHide) {
				View view = findViewById(id);
				if (view != null && view != this) {
					view.setVisibility(GONE);
					mHiddenViews.add(view);
				}
			}
		}
	}
}
