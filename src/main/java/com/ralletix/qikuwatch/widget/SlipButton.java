/*
 * The view draws the switch only from mChecked: the track colour and the knob's side both follow
 * it. Touch handling consumes every event. It records x on ACTION_DOWN and decides the new state
 * on ACTION_UP by comparing the two positions. ACTION_CANCEL and moves change nothing.
 */
package com.ralletix.qikuwatch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch: a rounded track with a round knob. A tap or a slide toggles it and calls the
 * OnChangedListener; setCheck() changes the state without calling it.
 */
public class SlipButton extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private boolean mChecked = false;
	private float mDownX;
	private OnChangedListener mListener;

	public interface OnChangedListener {
		public void OnChanged(boolean checkState);
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCheck(boolean check) {
		mChecked = check;
		invalidate();
	}

	public void SetOnChangedListener(OnChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize lets an exact spec win and lets an at-most spec cap the 50 by 28 dp default.
		// With no constraint, the default is kept.
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// The radius is half the height, so the track ends are semicircles. The knob sits r from
		// the left (off) or the right (on) and is 2 dp smaller, which leaves a rim of track colour
		// around it.
		float r = h / 2f;
		mRect.set(0, 0, w, h);
		mPaint.setColor(mChecked ? Color.rgb(0x4C, 0xD9, 0x64) : Color.rgb(0xCC, 0xCC, 0xCC));
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(mChecked ? w - r : r, r, r - 2 * getResources().getDisplayMetrics().density, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			// Stops a scrolling parent from taking over the gesture, so a horizontal slide still
			// reaches ACTION_UP here.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_UP:
			boolean check = !mChecked;
			// A slide sets the state by direction; a tap toggles it.
			if (Math.abs(event.getX() - mDownX) > getWidth() / 4f) {
				// The threshold is a quarter of the width. On a 50 dp switch, a move of more than
				// 12.5 dp to the right sets on and one to the left sets off, whatever the current
				// state. A shorter move toggles.
				check = event.getX() > mDownX;
			}
			// The listener is called only on a real change, so a slide toward the current state
			// does nothing.
			if (check != mChecked) {
				mChecked = check;
				invalidate();
				if (mListener != null) {
					mListener.OnChanged(mChecked);
				}
			}
			return true;
		default:
			return true;
		}
	}
}
