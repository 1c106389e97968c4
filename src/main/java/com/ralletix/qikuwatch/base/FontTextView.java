/*
 * Both constructors set the custom typeface after the superclass has read its attributes, so it
 * replaces any XML typeface, whether the view is built in code or inflated.
 */
package com.ralletix.qikuwatch.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralletix.qikuwatch.toolbox.TypeFaceUtil;

/**
 * TextView drawn with the app's custom font (TypeFaceUtil.createTypeFace).
 */
public class FontTextView extends TextView {

	public FontTextView(Context context) {
		super(context);
		setTypeface(TypeFaceUtil.createTypeFace(context));
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(TypeFaceUtil.createTypeFace(context));
	}
}
