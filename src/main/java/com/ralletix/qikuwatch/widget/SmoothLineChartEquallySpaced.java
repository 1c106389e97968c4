/*
 * onDraw maps the values into the padded area. Points are spaced evenly along x, and y is inverted
 * so that the maximum is at the top and the minimum at the bottom. It then builds a cubic path,
 * strokes it, and extends the same path down to the bottom edge and closes it to fill the area
 * under the curve. setData stores the array itself and triggers a redraw.
 */
package com.ralletix.qikuwatch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Line chart of values at equally spaced x positions, joined by a smooth curve (cubic segments
 * whose control points follow the neighbouring slopes) over a translucent fill.
 */
public class SmoothLineChartEquallySpaced extends View {

	private static final float SMOOTHNESS = 0.3f;

	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final float mPadding;
	private float[] mValues;

	public SmoothLineChartEquallySpaced(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mPadding = 6 * density;
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(2 * density);
		mLinePaint.setColor(Color.rgb(0xFF, 0x8A, 0x3D));
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(Color.argb(0x40, 0xFF, 0x8A, 0x3D));
	}

	public void setData(float[] values) {
		mValues = values;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mValues == null || mValues.length == 0) {
			return;
		}
		int n = mValues.length;
		float min = mValues[0], max = mValues[0];
		for (float v : mValues) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		float width = getWidth() - 2 * mPadding, height = getHeight() - 2 * mPadding;
		float range = max - min;
		// For example, with min 10, max 30 and height 200, the value 20 maps to mPadding + 100 and
		// 30 maps to mPadding.
		float[] xs = new float[n], ys = new float[n];
		for (int i = 0; i < n; i++) {
			// For example, with n = 5 and width 400, x falls at mPadding + 0, 100, 200, 300 and
			// 400. A single value is centred.
			xs[i] = mPadding + (n == 1 ? width / 2 : width * i / (n - 1));
			// A flat series is drawn across the middle.
			ys[i] = mPadding + (range == 0 ? height / 2 : height * (max - mValues[i]) / range);
		}
		if (n == 1) {
			// With one value the range is 0, so the value is drawn as a horizontal line at
			// mid-height across the full width.
			canvas.drawLine(mPadding, ys[0], mPadding + width, ys[0], mLinePaint);
			return;
		}
		mPath.reset();
		mPath.moveTo(xs[0], ys[0]);
		for (int i = 1; i < n; i++) {
			float s0 = slope(xs, ys, i - 1), s1 = slope(xs, ys, i);
			// Each control point lies 0.3 of the segment width inside its end, along that point's
			// slope. For example, a 100 px segment gives dx 30, and the first control point is at
			// x + 30, y + s0 * 30.
			float dx = (xs[i] - xs[i - 1]) * SMOOTHNESS;
			mPath.cubicTo(xs[i - 1] + dx, ys[i - 1] + s0 * dx, xs[i] - dx, ys[i] - s1 * dx, xs[i], ys[i]);
		}
		canvas.drawPath(mPath, mLinePaint);
		// The stroked curve is reused for the fill. Extending it to getHeight() fills down through
		// the bottom padding as well.
		mPath.lineTo(xs[n - 1], getHeight());
		mPath.lineTo(xs[0], getHeight());
		mPath.close();
		canvas.drawPath(mPath, mFillPaint);
	}

	// Slope at point i from its neighbours (one-sided at the ends).
	private static float slope(float[] xs, float[] ys, int i) {
		// This is only reached with n >= 2, so a and b differ and their x values differ. For
		// example, i = 2 uses points 1 and 3, and i = 0 uses points 0 and 1.
		int a = Math.max(i - 1, 0), b = Math.min(i + 1, xs.length - 1);
		return (ys[b] - ys[a]) / (xs[b] - xs[a]);
	}
}
