/*
 * Draws a square analog clock face: onMeasure forces the view square, then each onDraw paints the
 * dial and then the hour, minute and second hands over it. The hands read a Calendar that holds
 * the current time shifted into targetTimeZone by TimeTool. setTimeZone and setDefaultZone write
 * both fields and invalidate, and drawHand refreshes the Calendar on every draw. One Paint is
 * shared by the dial and the hands, so each drawing step sets its own color, width and style
 * before it draws.
 */
package com.ralletix.qikuwatch.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.toolbox.TimeTool;

import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint({ "ResourceAsColor", "DrawAllocation" })
public class ClockWidget extends View {
	// Used only to build mTotalOffset.
	private int radius = 10; 
	private float mBigCircleStorkeWidth = 2;
	// Inset of every tick mark from the view edge: init sets it to 2 + 10 = 12 px, so marks start
	// inside the grey outer ring.
	private float  mTotalOffset=0f;
	private float mHourWidth = 3f;
	private float mMinuteWidth = 2.5f;
	private float mSecondWidth = 1f;
	Paint  paint;
	private int measuredWidth;
	private int measuredHeight;
	// Shared by the zone setters and drawHand; only HOUR, MINUTE and SECOND are read from it.
	private Calendar calendar = Calendar.getInstance();
	// init sets this to the default zone, so it is non-null from construction onward.
	TimeZone targetTimeZone;
	public ClockWidget(Context context) {
		super(context);
		init();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			measuredHeight = measuredWidth;
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
			measuredWidth = measuredHeight;
		}
		Debugger.d("www", "get measure wdith:" + measuredWidth);
		Debugger.d("www", "get measuredHeight:" + measuredHeight);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	@SuppressLint("NewApi")
	private void init() {
		// Runs from both constructors; the offset is computed here because the field initialisers
		// above must already hold the ring width and radius.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mTotalOffset=mBigCircleStorkeWidth+radius;
		paint=new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3f);
		setDefaultZone();
	}
	
	public ClockWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	// Java's TimeZone.getTimeZone falls back to GMT for an unknown id, so a bad id draws GMT time
	// rather than failing.
	public void setTimeZone(String TimeZoneId){
		targetTimeZone=TimeZone.getTimeZone(TimeZoneId);
		long targetDate = TimeTool.dateTransformBetweenTimeZone(
				new java.util.Date(), targetTimeZone);
		calendar.setTimeInMillis(targetDate);
		invalidate();
	}
	
	public void setDefaultZone(){
		targetTimeZone=TimeZone.getDefault();
		long targetDate = TimeTool.dateTransformBetweenTimeZone(
				new java.util.Date(), targetTimeZone);
		calendar.setTimeInMillis(targetDate);
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		Debugger.d("draw", "onDraw");
		drawDial(canvas, paint);
		drawHand(canvas, paint);
	}

	
	
	public void drawHand(Canvas canvas,Paint paint){
		int width = measuredWidth;
		int height =measuredHeight;
        
        
		// Re-reads the clock on each draw, so a redraw shows the time at that moment, not the time
		// of the last zone change.
		if(targetTimeZone!=null){
			long targetDate = TimeTool.dateTransformBetweenTimeZone(
					new java.util.Date(), targetTimeZone);
			calendar.setTimeInMillis(targetDate);
		}
		
		// HOUR is 0 to 11, so 15:30 yields 3 and fits the 12-hour dial.
		int hour = calendar.get(Calendar.HOUR);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		
		Debugger.d("draw", "hour:"+hour+" minute:"+minute+" second:"+second);
		// Fractions make hands creep between marks: at 3:30:15, hour = (3 + 30/60)/12 × 360 =
		// 105°, minute = (30 + 15/60)/60 × 360 = 181.5°, second = 15/60 × 360 = 90°.
		float hAngle=((hour+minute/60f)/12f)*360f;
		float mAngle=((minute+second/60f)/60f)*360f;
		float sAngle=(second/60f)*360f;
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(mHourWidth);
		// Each hand is drawn pointing straight up and then rotated about the centre; restore keeps
		// the rotation from reaching the next hand.
		canvas.save();
		canvas.rotate(hAngle, width / 2, height / 2);
		Path hPath = new Path();
		hPath.moveTo(width / 2, height / 2);
		// Hand lengths use integer division: for a 200 px view, the hour hand runs from 100 to 50
		// (length 50), the minute hand to 33 (length 67) and the second hand to 20 (length 80).
		hPath.lineTo(width / 2, height / 4);
		canvas.drawPath(hPath, paint);
		canvas.restore();
		
		paint.setStrokeWidth(mMinuteWidth);
		paint.setColor(Color.WHITE);
		canvas.save();
		canvas.rotate(mAngle, width / 2, height / 2);
		Path mPath = new Path();
		mPath.moveTo(width / 2, height / 2);
		mPath.lineTo(width / 2, height/6);
		canvas.drawPath(mPath, paint);
		canvas.restore();
		
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(mSecondWidth);
		canvas.save();		
		canvas.rotate(sAngle, width / 2, height / 2);
		Path sPath = new Path();
		sPath.moveTo(width / 2, height / 2);
		sPath.lineTo(width / 2, height / 10);	
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(sPath, paint);
		canvas.restore();	
	}
	
	// Draws the outer ring, the centre dot and twelve tick marks, leaving the Paint in STROKE
	// style for drawHand.
	public void drawDial(Canvas canvas,Paint paint){
		int width = measuredWidth;
		int height =measuredHeight;
		
		
		paint.setColor(Color.rgb(143,141,142));
		paint.setStrokeWidth(mBigCircleStorkeWidth);
		// The 2 px inset keeps the 2 px stroke inside the view bounds.
		canvas.drawCircle(width / 2,height / 2, width / 2 - 2, paint);
		
		// The centre dot is filled; STROKE is restored right after, because the tick marks and
		// hands need outlines only.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		// For a 200 px view the dot radius is 200/38 = 5.
		canvas.drawCircle(width / 2, height / 2, width / 38, paint);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.rgb(143,141,142));
		// The four long marks at 9, 12, 3 and 6 o'clock are height/18 long (11 px at 200 px),
		// measured inward from mTotalOffset.
		Path vHourPath = new Path();
		vHourPath.moveTo(mTotalOffset, height / 2);
		vHourPath.lineTo(height/18+mTotalOffset, height / 2);
		canvas.drawPath(vHourPath, paint);

		
		Path HHourPath = new Path();
		HHourPath.moveTo(width / 2, mTotalOffset);
		HHourPath.lineTo(width / 2, height/18+mTotalOffset);
		canvas.drawPath(HHourPath, paint);
		
		
		Path vHourPath4 = new Path();
		vHourPath4.moveTo(width-mTotalOffset, height / 2);
		// The right mark uses width/18 where the others use height/18; the view is square, so the
		// lengths match.
		vHourPath4.lineTo(width-(width/18+mTotalOffset), height / 2);
		canvas.drawPath(vHourPath4, paint);

		Path HHourPath3 = new Path();
		HHourPath3.moveTo(width / 2, height-mTotalOffset);
		HHourPath3.lineTo(width / 2, height-height/18-mTotalOffset);
		canvas.drawPath(HHourPath3, paint);

		// Each rotated block draws four short marks (width/52) 90° apart, here turned 30°
		// clockwise; the next block uses 60°. save/restore keeps each rotation from reaching later
		// drawing.
		canvas.save();
		canvas.rotate(30f, width / 2,height / 2);
		Path vHourPath11 = new Path();
		vHourPath11.moveTo(mTotalOffset, height / 2);
		vHourPath11.lineTo(width/52 + mTotalOffset, height / 2);
		canvas.drawPath(vHourPath11, paint);
		
		Path HHourPath1 = new Path();  
		HHourPath1.moveTo(width / 2, mTotalOffset);
		HHourPath1.lineTo(width / 2, height/52+mTotalOffset);
		canvas.drawPath(HHourPath1, paint);
		
		
		Path vHourPath41 = new Path();
		vHourPath41.moveTo(width-mTotalOffset, height / 2);
		vHourPath41.lineTo(width-width/52-mTotalOffset, height / 2);
		canvas.drawPath(vHourPath41, paint);

		Path HHourPath31 = new Path();
		HHourPath31.moveTo(width / 2, height-mTotalOffset);
		HHourPath31.lineTo(width / 2, height-height/52-mTotalOffset);
		canvas.drawPath(HHourPath31, paint);
		canvas.restore();
		
		canvas.save();
		// 360/6f is 60°, which places this block's marks at the 2, 5, 8 and 11 o'clock positions.
		canvas.rotate(360/6f, width / 2,height / 2);
		Path vHourPath111 = new Path();
		vHourPath111.moveTo(mTotalOffset, height / 2);
		vHourPath111.lineTo(width/52 + mTotalOffset, height / 2);
		canvas.drawPath(vHourPath111, paint);
		
		Path HHourPath11 = new Path();  
		HHourPath11.moveTo(width / 2, mTotalOffset);
		HHourPath11.lineTo(width / 2, height/52+mTotalOffset);
		canvas.drawPath(HHourPath11, paint);
		
		
		Path vHourPath411 = new Path();
		vHourPath411.moveTo(width-mTotalOffset, height / 2);
		vHourPath411.lineTo(width-width/52-mTotalOffset, height / 2);
		canvas.drawPath(vHourPath411, paint);

		Path HHourPath311 = new Path();
		HHourPath311.moveTo(width / 2, height-mTotalOffset);
		HHourPath311.lineTo(width / 2, height-height/52-mTotalOffset);
		canvas.drawPath(HHourPath311, paint);
		canvas.restore();
		
	}

}
