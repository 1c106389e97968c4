/*
 * A horizontal tick ruler that the user drags: mValue is the tick under the centre line, and mMove
 * is the leftover pixel drag not yet turned into whole ticks. Touch moves, and Scroller fling
 * steps in computeScroll, both feed mMove into changeMoveAndValue, which shifts mValue by whole
 * ticks and clamps it to 0..mMaxValue. A release or the end of a fling goes through countMoveEnd,
 * which rounds, clamps and reports the value to the listener as an HH:MM string. onDraw paints a
 * centre shadow, then ticks and labels both ways from the centre, then the indicator.
 * initViewParam picks the mode, and onLayout must cache the size before the ticks land in place.
 */
package com.ralletix.qikuwatch.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import java.util.Locale;

/**
 * 刻度滑轮
 */

@SuppressLint("ClickableViewAccessibility")
public class ScaleWheelView extends View {

    private static final int TEXT_SIZE = 16;                 // 字体大小，单位dp
    private static final int ITEM_MAX_HEIGHT = 32;           // 每6格的刻度，单位dp
    private static final int ITEM_MID_HEIGHT = 22;           // 每3格的刻度,单位dp
    private static final int ITEM_MIN_HEIGHT = 12;           // 每1格的刻度，单位dp
    public static final int MOD_TYPE_ONE = 10;                // 每一个单位代表10分钟
    /**
     * Mode id whose value also sets the label threshold in countLeftStart: 2 * 10 = 20.
     */
    public static final int MOD_TYPE_HALF = 2;               // 每一个单位代表半小时
    private static final int ITEM_ONE_DIVIDER = 10;          // 每一个单位之间的间距（10分钟对应的间距）默认值
    private static final int ITEM_HALF_DIVIDER = 40;         // 每半小时对应的间距

    private int mMinVelocity;           // 最小滑动速率
    private float mDensity;             // 屏幕密度
    private int mModType = MOD_TYPE_ONE;       // 当前模式
    /**
     * Counted in ticks; in MOD_TYPE_HALF, initViewParam doubles it, so getValue returns the
     * doubled count.
     */
    private int mValue = 12;            // 当前值  2 MOD_TYPE_HALF  10,MOD_TYPE_ONE
    private int mWidth, mHeight;        // 此控件的宽度和高度
    /**
     * 144 ticks of 10 minutes make 1440 minutes, which computerScaleValue2String prints as 00:00.
     */
    private int mMaxValue = 144;        // 设置最大值  根据模式的不同而变化
    /**
     * Positive when the finger has moved left, which raises mValue.
     */
    private int mMove;                  // 拖动总位移距离
    private int mLastX;                 // 上一次触摸的X坐标
    private int mLineDivider = ITEM_ONE_DIVIDER;      // 刻度之间的间距

    /**
     * Field initialisers run after the View constructor, so getContext() is already set here.
     */
    private Scroller mScroller = new Scroller(getContext(), new LinearInterpolator());
    private OnValueChangeListener mListener;
    private VelocityTracker mVelocityTracker;

    public ScaleWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getContext().getResources().getDisplayMetrics().density;
        log_Reader("get Density:" + mDensity);
        mMinVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        setBackgroundDrawable(createBackground());
    }

    /**
     * 创建背景
     */
    private GradientDrawable createBackground() {
        int radius = 0;
        int strokeWidth = 1;
        float mRadius = radius * mDensity;
        float mStrokeWidth = strokeWidth * mDensity;
        int mStrokeColor = Color.parseColor("#D2D2D2");

        // Left, top and right padding equal the stroke width, 1 times density, so 2 px at density
        // 2; bottom padding stays 0.
        setPadding((int) mStrokeWidth, (int) mStrokeWidth, (int) mStrokeWidth, 0);
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFF8FFFD, 0xffffffff, 0xFFF8FFFD});
        gradientDrawable.setCornerRadius(mRadius);
        gradientDrawable.setStroke((int) mStrokeWidth, mStrokeColor);
        return gradientDrawable;
    }

    /**
     * 初始化控件的各项参数，外部调用
     *
     * @param defaultValue 默认值
     * @param maxValue     最大值
     * @param model        模式
     */
    public void initViewParam(int defaultValue, int maxValue, int model) {

        // Any other model value leaves the mode, value and maximum unchanged, yet the drag state
        // below is still reset and the listener still notified.
        switch (model) {
            case MOD_TYPE_ONE:
                mModType = MOD_TYPE_ONE;
                mLineDivider = ITEM_ONE_DIVIDER;
                mValue = defaultValue;
                mMaxValue = maxValue;
                break;
            case MOD_TYPE_HALF:
                mModType = MOD_TYPE_HALF;
                mLineDivider = ITEM_HALF_DIVIDER;
                // Example: defaultValue 6 and maxValue 24 become mValue 12 and mMaxValue 48.
                mValue = defaultValue * 2;
                mMaxValue = maxValue * 2;
                break;
        }


        invalidate();

        mLastX = 0;
        mMove = 0;
        notifyValueChange();
    }

    /**
     * 设置监听
     *
     * @param listener 监听
     */
    public void setValueChangeListener(OnValueChangeListener listener) {
        this.mListener = listener;
    }

    /**
     * 获得当前value
     *
     * @return value 当前值
     */
    public float getValue() {
        // Returns the raw tick count, not the HH:MM text sent to the listener.
        return mValue;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The drawing methods read these cached sizes, so nothing is placed correctly before the
        // first layout.
        mWidth = getWidth();
        mHeight = getHeight();
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // This order sets the stacking: the shadow lies under the ticks, and the indicator is
        // drawn on top.
        drawCenterShadow(canvas);
        drawScaleLine(canvas);
        drawMiddleLine(canvas);
    }

    /**
     * 绘制时间刻度
     */
    private void drawScaleLine(Canvas canvas) {
        canvas.save();
        int color = Color.parseColor("#9E9E9E");            // 刻度的颜色
        // 直线画笔
        Paint mLinePaint = new Paint();
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setColor(color);
        // 字体画笔
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(TEXT_SIZE * mDensity);  // 用了一下，必须用dp
        textPaint.setColor(color);
        // 单个数字和冒号的宽度
        final int width = mWidth;
        int length;
        float mTextWidth;
        int mNumSize = 4;
        mTextWidth = Layout.getDesiredWidth("0", textPaint);
        float tWidth = Layout.getDesiredWidth(":", textPaint);
        log_Reader("tWidth:" + tWidth);
        int item;
        // Each pass draws one tick right of the centre and one left of it, and length grows by two
        // tick spacings per pass until it passes four widths. At width 1000, spacing 10 and
        // density 2 that is items 0 to 100, reaching 2000 px each way; the bounds checks skip
        // ticks outside the view. Item 0 is drawn at the centre by both halves.
        for (length = 0, item = 0; length <= (width * 4); item++) {
            float left = width / 2 - mMove + mLineDivider * item * mDensity;   // 右边坐标
            log_Reader("xPosition:" + left);
            if (left + getPaddingRight() < mWidth) {                // 将控件的宽度做一个限制
                // Every 6th tick is long and labelled, every 3rd is medium, and the rest are
                // short; each one is drawn inward from both the top and bottom edges.
                if ((mValue + item) % 6 == 0) {                     // 刻度为6整数的倍数，最长的刻度
                    canvas.drawLine(left, getPaddingTop(), left, ITEM_MAX_HEIGHT * mDensity, mLinePaint);
                    canvas.drawLine(left, mHeight - getPaddingBottom(),
                            left, mHeight - getPaddingBottom() - ITEM_MAX_HEIGHT * mDensity, mLinePaint);

                    // 超过最大值时不绘制文字
                    if ((mValue + item) <= mMaxValue) {
                        // 绘制文字
                        switch (mModType) {
                            case MOD_TYPE_ONE:
                                // In MOD_TYPE_ONE a labelled tick at 90 gives 900 minutes, shown
                                // as 15:00; the text is centred on a width of four digits plus a
                                // colon.
                                canvas.drawText(computerScaleText((mValue + item) * 10), left - (mNumSize * mTextWidth + tWidth) / 2.0f,
                                        getPaddingTop() + (ITEM_MAX_HEIGHT + mTextWidth) * mDensity, textPaint);
                                break;
                            case MOD_TYPE_HALF:
                                // In MOD_TYPE_HALF the label is the tick value halved, so 12 shows
                                // 6, drawn near the bottom edge.
                                canvas.drawText(String.valueOf((mValue + item) / 2), countLeftStart(mValue + item, left, mTextWidth), getHeight() - mTextWidth, textPaint);

                                break;
                        }
                    }
                } else if ((mValue + item) % 3 == 0) {              // 刻度为3的整数倍，次长刻度
                    canvas.drawLine(left, getPaddingTop(), left, ITEM_MID_HEIGHT * mDensity, mLinePaint);
                    canvas.drawLine(left, mHeight - getPaddingBottom(),
                            left, mHeight - getPaddingBottom() - ITEM_MID_HEIGHT * mDensity, mLinePaint);
                } else {                                            // 绘制最小刻度
                    canvas.drawLine(left, getPaddingTop(), left, ITEM_MIN_HEIGHT * mDensity, mLinePaint);
                    canvas.drawLine(left, mHeight - getPaddingBottom(),
                            left, mHeight - getPaddingBottom() - ITEM_MIN_HEIGHT * mDensity, mLinePaint);
                }
            }

            // 调换一下方向，绘制左边的数值
            left = width / 2 - mMove - mLineDivider * item * mDensity;                 // 左边坐标
            if (left > getPaddingLeft()) {                               // 将控件的宽度做一个限制
                // Java's % keeps the sign, so -6 % 6 is 0 and ticks left of zero still get long
                // and medium heights, but the >= 0 check below leaves them unlabelled.
                if ((mValue - item) % 6 == 0) {                          // 刻度为6整数的倍数，最长的刻度
                    canvas.drawLine(left, getPaddingTop(), left, ITEM_MAX_HEIGHT * mDensity, mLinePaint);
                    canvas.drawLine(left, mHeight - getPaddingBottom(),
                            left, mHeight - getPaddingBottom() - ITEM_MAX_HEIGHT * mDensity, mLinePaint);

                    if ((mValue - item) >= 0) {
                        // 绘制文字

                        switch (mModType) {
                            case MOD_TYPE_ONE:
                                canvas.drawText(computerScaleText((mValue - item) * 10), left - (mNumSize * mTextWidth + tWidth) / 2.0f,
                                        getPaddingTop() + (ITEM_MAX_HEIGHT + mTextWidth) * mDensity, textPaint);
                                break;
                            case MOD_TYPE_HALF:
                                canvas.drawText(String.valueOf((mValue - item) / 2), countLeftStart(mValue - item, left, mTextWidth), getHeight() - mTextWidth, textPaint);

                                break;
                        }
                    }

                } else if ((mValue - item) % 3 == 0) {                              // 刻度为3的整数倍，次长刻度
                    canvas.drawLine(left, getPaddingTop(), left, ITEM_MID_HEIGHT * mDensity, mLinePaint);
                    canvas.drawLine(left, mHeight - getPaddingBottom(),
                            left, mHeight - getPaddingBottom() - ITEM_MID_HEIGHT * mDensity, mLinePaint);
                } else {
                    canvas.drawLine(left, getPaddingTop(), left, ITEM_MIN_HEIGHT * mDensity, mLinePaint);
                    canvas.drawLine(left, mHeight - getPaddingBottom(),
                            left, mHeight - getPaddingBottom() - ITEM_MIN_HEIGHT * mDensity, mLinePaint);
                }
            }
            length += (mLineDivider * 2 * mDensity);
        }
        canvas.restore();
    }

    /**
     * 计算时间刻度的时间
     *
     * @param value 分钟数
     * @return 整点时间文字
     */
    private static String computerScaleText(int value) {
        // Only the hour is shown: 900 minutes gives 15:00, and exactly 1440 wraps to 00:00.
        int value_one = value / 60;                 // 得到小时数
        value_one = value_one == 24 ? 0 : value_one;             // 到24点时置0
        int value_two = 0;                             // 分钟数固定为0
        String s = String.format(Locale.CHINA, "%02d:%02d", value_one, value_two);
        return s;
    }


    private static String computerScaleValue2String(int value) {
        // value is in 10-minute ticks: 75 gives 750 minutes, printed as 12:30, and 144 gives
        // 00:00.
        int v = value * 10;
        int value_one = v / 60;                 // 得到小时数
        int value_two = v % 60;                 // 得到分钟数
        value_one = value_one == 24 ? 0 : value_one;             // 到24点时置0
        String s = String.format(Locale.CHINA, "%02d:%02d", value_one, value_two);
        return s;
    }

    /**
     * 文字的起始位置，需要计算文字长度
     *
     * @param value      当前文字值
     * @param left       当前刻度左坐标
     * @param mTextWidth 文字长度
     * @return 文字起始横坐标
     */
    private float countLeftStart(int value, float left, float mTextWidth) {
        float l;
        // Below 20 the halved label has one digit and is shifted half a digit width left; from 20
        // on it has two digits and is shifted a full digit width, which centres either one on the
        // tick.
        if (value < (MOD_TYPE_HALF * 10)) {
            l = left - 1 * mTextWidth / 2;
        } else {
            l = left - mTextWidth * 2 / 2;
        }
        return l;
    }

    /**
     * 绘制中间时间起始线
     *
     * @param canvas
     */
    private void drawMiddleLine(Canvas canvas) {
        int indexWidth = 4;
        int indexTitleWidth = 14;
        int indexTitleHight = 18;
        String color = "#21C190";

        int paintColor = Color.parseColor(color);
        canvas.save();
        // 中间指示线
        Paint redPaint = new Paint();
        redPaint.setStrokeWidth(indexWidth);
        redPaint.setColor(paintColor);
        // These sizes are raw pixels, not scaled by density: a 4 px line, plus triangles 28 px
        // wide and 18 px deep at the top and bottom.
        canvas.drawLine(mWidth / 2, 0, mWidth / 2, mHeight, redPaint);
        // 顶部倒三角
        Paint ovalPaint = new Paint();
        ovalPaint.setColor(paintColor);
        ovalPaint.setStrokeWidth(1);
        ovalPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ovalPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        Path path = new Path();
        path.moveTo(mWidth / 2 - indexTitleWidth, 0);
        path.lineTo(mWidth / 2, indexTitleHight);
        path.lineTo(mWidth / 2 + indexTitleWidth, 0);
        canvas.drawPath(path, ovalPaint);
        // 底部三角
        Path path2 = new Path();
        path2.moveTo(mWidth / 2 - indexTitleWidth, mHeight);
        path2.lineTo(mWidth / 2, mHeight - indexTitleHight);
        path2.lineTo(mWidth / 2 + indexTitleWidth, mHeight);
        canvas.drawPath(path2, ovalPaint);
        canvas.restore();
    }

    /**
     * 中间半透明的阴影效果
     *
     * @param canvas
     */
    private void drawCenterShadow(Canvas canvas) {
        canvas.save();
        int shadow_width = 80;
        String color = "#E2F9F2";
        int paintColor = Color.parseColor(color);

        // 中间阴影background
        Paint shadowRectPain = new Paint();
        shadowRectPain.setColor(paintColor);
        shadowRectPain.setStyle(Paint.Style.FILL);
        // setAlpha after setColor overrides the colour's own alpha, giving 80 of 255.
        shadowRectPain.setAlpha(80);

        // The band spans 80 px on each side of the centre, in raw pixels.
        Rect rect = new Rect(mWidth / 2 - shadow_width, 0, mWidth / 2 + shadow_width, mHeight);
        canvas.drawRect(rect, shadowRectPain);
        canvas.restore();
    }

    /**
     * 捕获触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        int x = (int) event.getX();

        // The tracker is created on the first event and then reused for every later one.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                log_Reader("ACTION_DOWN");
                // A new touch stops any running fling and starts the drag from this x with no
                // leftover offset.
                mScroller.forceFinished(true);
                mLastX = x;
                mMove = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                log_Reader("ACTION_UP | ACTION_CANCEL");
                // The drag is snapped and reported before a fling starts; countMoveEnd zeroes
                // mLastX, which matches the fling's start x of 0, so computeScroll measures fling
                // steps from the right origin.
                countMoveEnd();
                countVelocityTracker(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                log_Reader("ACTION_MOVE");
                // Moving the finger 30 px left adds 30 to mMove.
                mMove += (mLastX - x);
                changeMoveAndValue();
                break;
        }
        // Not reached on release, which returns early.
        mLastX = x;
        return true;
    }

    private void countVelocityTracker(MotionEvent event) {
        // 1000 gives pixels per second, which is compared with the system's minimum fling speed.
        mVelocityTracker.computeCurrentVelocity(1000);
        float xVelocity = mVelocityTracker.getXVelocity();
        if (Math.abs(xVelocity) > mMinVelocity) {
            // The fling has unbounded x limits; it ends on its own, or when changeMoveAndValue
            // clamps at 0 or mMaxValue and force-finishes it.
            mScroller.fling(0, 0, (int) xVelocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        }
    }

    /**
     * 当移动时根据偏移值修改刻度和数值
     */
    private void changeMoveAndValue() {
        // Division truncates toward zero: at 20 px per tick (spacing 10, density 2), mMove 47
        // gives 2 ticks and leaves 7, and -47 gives -2 and leaves -7.
        int tValue = (int) (mMove / (mLineDivider * mDensity));
        if (Math.abs(tValue) > 0) {
            mValue += tValue;
            mMove -= tValue * mLineDivider * mDensity;
            // Reaching either end drops the leftover offset and stops a fling; an mValue of
            // exactly 0 also counts as an end.
            if (mValue <= 0 || mValue > mMaxValue) {
                mValue = mValue <= 0 ? 0 : mMaxValue;
                mMove = 0;
                mScroller.forceFinished(true);
            }
        }
        postInvalidate();
    }

    /**
     * 粗略计算移动的距离，得到刻度
     */
    private void countMoveEnd() {
        // The leftover is rounded rather than truncated: 7 of 20 px is 0.35 and adds nothing,
        // while 12 px is 0.6 and adds one tick.
        int roundMove = Math.round(mMove / (mLineDivider * mDensity));
        mValue = mValue + roundMove;                // 设置当前长度

        mValue = mValue <= 0 ? 0 : mValue;
        mValue = mValue > mMaxValue ? mMaxValue : mValue;
        mLastX = 0;
        mMove = 0;

        notifyValueChange();
        postInvalidate();
    }

    /**
     * 通知数值监听
     */
    private void notifyValueChange() {
        if (mListener != null) {
            // MOD_TYPE_ONE ticks are already 10-minute units, so 75 is sent as 12:30.
            if (mModType == MOD_TYPE_ONE)
                mListener.onValueChange(computerScaleValue2String(mValue));
            // In MOD_TYPE_HALF each tick is half an hour, that is three 10-minute units of
            // MOD_TYPE_ONE.
            if (mModType == MOD_TYPE_HALF)
                mListener.onValueChange(computerScaleValue2String(mValue * 3));
        }

        Log.d("wheel", "get mValue:" + mValue);
    }

    /**
     * 滑动
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        log_Reader("computeScroll");
        // computeScrollOffset is true while the fling runs; each step turns the scroller's x
        // change into mMove, and the postInvalidate in changeMoveAndValue brings the next call.
        if (mScroller.computeScrollOffset()) {
            log_Reader("computeScroll method-->");
            // At the final x the leftover is snapped and reported, and no step is taken.
            if (mScroller.getCurrX() == mScroller.getFinalX()) {
                countMoveEnd();
            } else {
                int xPosition = mScroller.getCurrX();
                mMove += (mLastX - xPosition);
                changeMoveAndValue();
                mLastX = xPosition;
                // A fling stopped at either end is finished here, as at its final x.
                if (mScroller.isFinished()) {
                    countMoveEnd();
                }
            }
        }
    }

    /**
     * 滑动栏监听
     */
    public interface OnValueChangeListener {
        /**
         * 当数值更改
         * @param value 当前值
         */
        void onValueChange(String value);
    }

    /**
     * Every debug message here, including one for each tick position drawn, is logged under the
     * tag wheel.
     */
    private void log_Reader(String log) {
        Log.d("wheel", log);
    }

}
