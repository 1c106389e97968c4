/*
 * Builds a rounded white message panel in code and puts it in a theme dialog whose window
 * background is transparent, so only the panel shows. The constructor uses the button count to
 * decide whether to add a button row or to make the whole panel a close target. Subclasses reach
 * the root, title and content views through the protected fields. Text setters fill the views and
 * listener setters store callbacks. onClick is shared by both buttons and the panel: it dismisses
 * first, then picks the listener by which view was clicked.
 */
package com.ralletix.qikuwatch.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rounded message dialog built in code: title, content text and 0-2 buttons (left, middle). Any
 * button dismisses the dialog and then calls its listener, if one is set. With no buttons a tap
 * closes it.
 */
public class AnimationDialog extends Dialog implements View.OnClickListener {

	/**
	 * Lets callers handle key events without depending on the platform interface; setKeyListener
	 * adapts it.
	 */
	public static interface KeyListener {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event);
	}

	protected LinearLayout mRootView;
	protected TextView mTitleView;
	protected TextView mContentView;
	private Button mLeftBtn;
	private Button mMidBtn;
	private AnimationDialogClickListener mLeftListener;
	private AnimationDialogClickListener mMiddleListener;

	/** buttons: 0 none, 1 left only (its default text is 确定), 2 left 取消 + middle 确定 */
	protected AnimationDialog(Context context, int buttons) {
		// Theme_Dialog gives a floating window. requestWindowFeature has to run before the
		// setContentView at the end of this constructor.
		super(context, android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background lets the root's own rounded drawable show its corners
		// instead of the theme's frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mRootView = new LinearLayout(context);
		mRootView.setOrientation(LinearLayout.VERTICAL);
		mRootView.setBackgroundDrawable(roundRect(Color.WHITE, dp(8)));
		int pad = dp(16);
		mRootView.setPadding(pad, pad, pad, pad);
		mRootView.setMinimumWidth(dp(260));
		mTitleView = addText(18, Color.BLACK);
		mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
		// The title starts hidden and appears only once setTitle is called, so message-only
		// dialogs leave no gap for it.
		mTitleView.setVisibility(View.GONE);
		mContentView = addText(15, Color.DKGRAY);
		mContentView.setPadding(0, dp(8), 0, dp(8));
		// With 1 button, the left one reads 确定. With 2, the left reads 取消 and the middle one 确定.
		if (buttons > 0) {
			LinearLayout row = new LinearLayout(context);
			mRootView.addView(row);
			mLeftBtn = addButton(row, buttons == 1 ? "确定" : "取消");
			if (buttons > 1) {
				mMidBtn = addButton(row, "确定");
			}
		} else {
			// Without buttons, a tap outside or on the panel itself is the only touch that closes
			// it.
			setCanceledOnTouchOutside(true);
			mRootView.setOnClickListener(this);
		}
		setContentView(mRootView);
	}

	/**
	 * Converts dp to whole pixels, rounding to nearest: 16 dp at density 1.5 gives 24.0 + 0.5,
	 * truncated to 24; 8 dp at 1.33 gives 10.64 + 0.5, truncated to 11.
	 */
	protected int dp(float value) {
		return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
	}

	static GradientDrawable roundRect(int color, float radius) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setCornerRadius(radius);
		return d;
	}

	private TextView addText(float sp, int color) {
		TextView view = new TextView(getContext());
		view.setTextSize(sp);
		view.setTextColor(color);
		view.setGravity(Gravity.CENTER);
		mRootView.addView(view);
		return view;
	}

	private Button addButton(LinearLayout row, String text) {
		Button btn = new Button(getContext());
		btn.setText(text);
		btn.setOnClickListener(this);
		// Width 0 with weight 1 splits the row's width equally among however many buttons it
		// holds.
		row.addView(btn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return btn;
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
		mTitleView.setVisibility(View.VISIBLE);
	}

	public void setContentText(String text) {
		mContentView.setText(text);
	}

	/**
	 * Needs a dialog built with at least one button, since mLeftBtn is only created then.
	 * setMidBtnText likewise needs two.
	 */
	public void setLeftBtnText(String text) {
		mLeftBtn.setText(text);
	}

	public void setMidBtnText(String text) {
		mMidBtn.setText(text);
	}

	public void setLeftListener(AnimationDialogClickListener listener) {
		mLeftListener = listener;
	}

	public void setMiddleListener(AnimationDialogClickListener listener) {
		mMiddleListener = listener;
	}

	/**
	 * The wrapped listener's return value decides whether the key is consumed; returning true for
	 * back, for example, keeps the dialog open.
	 */
	public void setKeyListener(final KeyListener listener) {
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return listener.onKey(dialog, keyCode, event);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Dismissing before the callback means the listener runs with this dialog already closed
		// and can open another. A click on the root panel matches neither button, so it only
		// dismisses.
		dismiss();
		AnimationDialogClickListener listener = v == mLeftBtn ? mLeftListener : v == mMidBtn ? mMiddleListener : null;
		if (listener != null) {
			listener.onAnimationDialogClick(this);
		}
	}
}
