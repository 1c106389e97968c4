/*
 * Converts between dp, sp and pixels with the display metrics read once at construction.
 */
package com.ralletix.qikuwatch.toolbox;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * dp/sp/px conversions with the display metrics of the given context.
 */
public class DensityUtil {

	private DisplayMetrics mDisplayMetrics;

	public DensityUtil(Context context) {
		mDisplayMetrics = context.getResources().getDisplayMetrics();
	}

	public int dip2px(int dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 7 dp at density
		// 1.5 is 10.5, plus 0.5 gives 11.
		return (int) (dip * mDisplayMetrics.density + 0.5f);
	}

	public int px2sp(float px) {
		// Same rounding, but divides by scaledDensity, which includes the user's font scale.
		return (int) (px / mDisplayMetrics.scaledDensity + 0.5f);
	}

	public DisplayMetrics getDisplayMetrics() {
		return mDisplayMetrics;
	}

}
