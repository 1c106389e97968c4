/*
 * A LinearLayout that fills its whole area with a four-stop radial gradient centred on its
 * top-left corner, with its children drawn on top. init turns drawing on, onMeasure records the
 * size, and onDraw rebuilds the shader from that size on each pass, using the height as the
 * radius.
 */
package com.ralletix.qikuwatch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralletix.qikuwatch.debug.Debugger;

/**
 * 径向渐变背景布局
 *
 */
public class RadialGradientLayout extends LinearLayout {

    private static final int[] GRADIENT_COLORS =
            { 0xff2e2e2e,0xff252323,0xff1d191a,0xff0f090b};
    /**
     * Must hold as many entries as GRADIENT_COLORS, rising from 0 to 1.
     */
    private static final float[] COLOR_LOCATIONS = { 0f, 0.15f, 0.7f, 1f };

    Paint mPaint;        // 画笔
    RadialGradient mRadialGradient;

    public RadialGradientLayout(Context context) {
        super(context);
        init();
    }

    public RadialGradientLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadialGradientLayout(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    int width;
    int height;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         // Width and height are the spec sizes rather than the measured result, so under
         // wrap_content they are the parent's limit.
         width = MeasureSpec.getSize(widthMeasureSpec);
         height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        Debugger.d("view","get width:"+width + " get height:"+height);
    }
    /**
     * 初始化
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.FILL);

        // Layouts skip onDraw by default; without this the gradient would never be painted.
        setWillNotDraw(false);
    }



    @Override
    protected void onDraw(Canvas canvas) {
        Debugger.d("view"," onDraw get width:"+width + " get height:"+height);
        // 以左上角为圆心的径向渐变
        mRadialGradient = new RadialGradient(0, 0, height,
                GRADIENT_COLORS, COLOR_LOCATIONS, Shader.TileMode.MIRROR);

        // 设置几何图形使用该着色器
        mPaint.setShader(mRadialGradient);
        canvas.drawRect(0, 0, width, height, mPaint);


        super.onDraw(canvas);
    }
}
