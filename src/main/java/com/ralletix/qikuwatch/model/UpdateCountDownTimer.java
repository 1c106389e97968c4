/*
 * Animates a TextView counting from 0 up to a target: each tick shows the target scaled by the
 * fraction of time elapsed, rounded to an integer, and the finish shows the exact target. A flag
 * appends a percent sign, and stop cancels the timer and detaches the view so that later callbacks
 * write nothing.
 */
package com.ralletix.qikuwatch.model;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Use the class to Update number animation change from start to end number in
 * milliseconds used in this class
 * 
 * 
 */
public class UpdateCountDownTimer extends CountDownTimer {

	public static final long ANIMATION_MILLES = 2000;
	/**
	 * Tick interval in milliseconds for the two-argument constructor.
	 */
	public static final long ANIMATION_INMILLES = 50;
	/**
	 * Total duration, kept for computing the elapsed fraction in onTick.
	 */
	private long millisInfuture;

	private float mTarget; // 目标值
	private boolean isPercent;

	private TextView mTextView;

	public UpdateCountDownTimer(long millisInFuture, long countDownInterval,
			TextView textView, float target) {
		super(millisInFuture, countDownInterval);
		this.mTextView = textView;
		this.millisInfuture = millisInFuture;
		this.mTarget = target;
	}

	public UpdateCountDownTimer(TextView textView, float target) {
		super(ANIMATION_MILLES, ANIMATION_INMILLES);
		this.millisInfuture = ANIMATION_MILLES;
		this.mTarget = target;
		this.mTextView = textView;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// For example, with 2000 ms in total and 1500 ms left the fraction is 0.25, so a target of
		// 80 shows 20.
		float FinishedPercent = (float) (millisInfuture - millisUntilFinished)
				/ (float) millisInfuture; // 完成度
		int currentProgress = Math.round(mTarget * FinishedPercent); // 当前进度值
		String displayValue = isPercent ? String.valueOf(currentProgress) + "%"
				: String.valueOf(currentProgress);
		if (mTextView != null)
			mTextView.setText(displayValue);
	}

	@Override
	public void onFinish() {
		if (mTextView != null) {
			String targetString = String.valueOf(mTarget);
			// A fraction starting with 0 shows the rounded whole number, so 12.0 shows "12";
			// otherwise the float's own text is shown, so 12.5 shows "12.5".
			if (targetString.split("\\.")[1].startsWith("0")) {
				String displayValue0 = isPercent ? String
						.valueOf(Math.round(mTarget)) + "%" : String
						.valueOf(Math.round(mTarget));
				mTextView.setText(displayValue0);
			} else {
				String displayValue1 = isPercent ? targetString + "%"
						: targetString;
				mTextView.setText(displayValue1);
			}
		}
	}

	public void setIsPercent(boolean isPercent) {
		this.isPercent = isPercent;
	}

	/**
	 * Clearing the view after cancel makes any callback still pending skip the setText calls.
	 */
	public void stop() {
		cancel();
		this.mTextView = null;
	}
}
