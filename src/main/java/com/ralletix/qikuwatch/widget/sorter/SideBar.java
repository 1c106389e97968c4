/*
 * Draws LETTERS top to bottom in equal cells that fill the view's height and maps a touch's Y to a
 * cell. While a finger is down, the background darkens, the touched letter is highlighted and the
 * listener hears about it only when the cell changes. Lifting or cancel clears the selection.
 * mChoose links touch handling to drawing.
 */
package com.ralletix.qikuwatch.widget.sorter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical A-Z and # index bar. Touching or dragging over a letter reports it once per change.
 */
public class SideBar extends View {

	public static interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener mListener;
	private int mChoose = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A 540 px bar gives 540 / 27 = 20 px cells; text is 80 % of a cell, capped at 14 sp.
		float cell = getHeight() / (float) LETTERS.length;
		mPaint.setTextSize(Math.min(cell * 0.8f, 14 * getResources().getDisplayMetrics().scaledDensity));
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.rgb(0x33, 0x99, 0xFF) : Color.GRAY);
			// Each baseline sits about halfway down its cell: half the cell plus half the text
			// size, less half the descent.
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + (cell + mPaint.getTextSize()) / 2 - mPaint.descent() / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Y 270 on a 540 px bar gives 270 / 540 * 27 = 13.5, truncated to 13, "N". Past the bottom
		// the index reaches 27 or more and is skipped by the range check; just above the top it
		// truncates toward zero to 0, "A".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			setBackgroundColor(Color.TRANSPARENT);
		} else {
			setBackgroundColor(0x22000000);
			if (index != mChoose && index >= 0 && index < LETTERS.length) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS[index]);
				}
			}
		}
		invalidate();
		// Returning true keeps the rest of the gesture, moves and up, coming to this view.
		return true;
	}
}
