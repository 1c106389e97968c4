/*
 * Only the layout-inflation constructor is defined, so instances come from XML. The digital
 * typeface is set after the superclass reads the attributes, so it replaces any typeface given
 * there.
 */
package com.ralletix.qikuwatch.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralletix.qikuwatch.toolbox.TypeFaceUtil;

/**
 * TextView for numbers, drawn with the digital typeface (TypeFaceUtil.createDigitalTypeFace).
 */
public class DigitalfontTextView extends TextView {

	public DigitalfontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(TypeFaceUtil.createDigitalTypeFace(context));
	}
}
