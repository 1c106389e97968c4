/*
 * EditText whose only addition is setBold, which toggles fake bold on the view's Paint;
 * setTypeface just passes through to the superclass.
 */
package com.ralletix.qikuwatch.base;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class BaseEditText extends EditText {

	public BaseEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseEditText(Context context) {
		super(context);
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
	}
	
	/**
	 * 设置字体加粗
	 * @param isbold
	 */
	private void setFontBoldStyle(boolean isbold){
		Paint paint =this.getPaint(); 
		// Fake bold thickens the strokes of the current typeface instead of selecting a bold face.
		paint.setFakeBoldText(isbold);
	}
	
	public void setBold(boolean isbold){
		setFontBoldStyle(isbold);
	}

}
