/*
 * Caches typefaces loaded from a font asset in static fields and styles TextView text with
 * underline, colour and size spans. Each typeface getter loads its font on the first call and
 * keeps it until clear() drops both, after which the next call loads it again.
 */
package com.ralletix.qikuwatch.toolbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

public class TypeFaceUtil {

	private static Typeface mTypeface = null;
	private static Typeface mDigitalTypeface = null;
	
	public static Typeface createTypeFace(Context ctx) {

		
		if (mTypeface == null) {
			// Both getters load the same asset path, but each keeps its own Typeface instance.
			mTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/ttr.otf");
		}
		return mTypeface;
	}
	
	// 格式为数字的时候
	public static Typeface createDigitalTypeFace(Context ctx) {

		 
		if (mDigitalTypeface == null) {
			mDigitalTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/ttr.otf");
		}
		return mDigitalTypeface;
	}
	public static void clear(){
		mTypeface = null;
		mDigitalTypeface = null;
	}
	
	/**
	 * 下划线
	 */
	public static void addTextUnderLine(TextView tv){
		if(tv != null){
			// setFlags replaces every paint flag with the underline flag alone, which is why
			// anti-aliasing has to be set again afterwards.
			tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			tv.getPaint().setAntiAlias(true);//抗锯齿  
		}
	}

	public static void setSpanColor(TextView textView,int color,int preindex,int atindex){
		
		// The text is rebuilt from the plain string, so any spans already on it are lost. The
		// colour covers preindex up to but not including atindex, and out-of-range indices make
		// setSpan throw.
		SpannableStringBuilder builder = new SpannableStringBuilder(textView.getText().toString());
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
		builder.setSpan(colorSpan, preindex, atindex , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		 textView.setText(builder);
	}

	public static void setSpanSizeAndColor (TextView textView,int color,int size,int preindex,int atindex){
		ColorStateList colors = ColorStateList.valueOf(color);
		SpannableStringBuilder builder = new SpannableStringBuilder(textView.getText().toString());
		// The size is in pixels, and EXCLUSIVE_INCLUSIVE means text inserted at atindex later also
		// takes this style.
		TextAppearanceSpan span = new TextAppearanceSpan(null, Typeface.NORMAL, size, colors, null);
		builder.setSpan(span, preindex, atindex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		textView.setText(builder);
	}
}
