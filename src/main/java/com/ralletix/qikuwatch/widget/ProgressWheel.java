/*
 * Draws a full background rim and, on top of it, either a rotating 60-degree arc or a progress arc
 * that starts at the top. The three public methods only change mProgress and mSpinning and ask for
 * a redraw, and onDraw reads those fields. While spinning, each frame moves the arc and schedules
 * the next frame itself, so the animation runs until a call clears mSpinning.
 */
package com.ralletix.qikuwatch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress ring in percent: incrementProgress() adds one percent. spin() turns a short
 * arc round until the next incrementProgress() or resetCount().
 */
public class ProgressWheel extends View {

	private static final int SPIN_DEGREES = 60;

	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private int mProgress = 0;
	private boolean mSpinning = false;
	private int mSpinStart = 0;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float width = 8 * getResources().getDisplayMetrics().density;
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(width);
		mRimPaint.setColor(Color.rgb(0x35, 0x3B, 0x47));
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(width);
		mBarPaint.setStrokeCap(Paint.Cap.ROUND);
		mBarPaint.setColor(Color.rgb(0xFF, 0x8A, 0x3D));
	}

	public void resetCount() {
		mProgress = 0;
		mSpinning = false;
		invalidate();
	}

	public void spin() {
		mSpinning = true;
		invalidate();
	}

	public void incrementProgress() {
		mSpinning = false;
		mProgress++;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is centred on the oval's edge, so the bounds are inset by half its width to
		// keep the ring inside the padding.
		float half = mRimPaint.getStrokeWidth() / 2;
		mBounds.set(getPaddingLeft() + half, getPaddingTop() + half, getWidth() - getPaddingRight() - half,
				getHeight() - getPaddingBottom() - half);
		canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
		if (mSpinning) {
			canvas.drawArc(mBounds, mSpinStart - 90, SPIN_DEGREES, false, mBarPaint);
			// The arc moves 6 degrees per frame with frames about 16 ms apart, so a full turn
			// takes 60 frames, roughly one second.
			mSpinStart = (mSpinStart + 6) % 360;
			postInvalidateDelayed(16);
		} else if (mProgress > 0) {
			// Progress above 100 is clamped to a full circle. For example, 25 sweeps 90 degrees
			// clockwise from -90, which is the top.
			canvas.drawArc(mBounds, -90, Math.min(mProgress, 100) * 3.6f, false, mBarPaint);
		}
	}
}
