/*
 * Draws a radar-style display: three fixed concentric rings, a bitmap that turns about the view
 * centre while scanning, and child views placed at random points over it. start() sets isstart and
 * launches a ScanThread that posts a step to the UI thread every 10 ms. Each step increments the
 * angle counter start and invalidates, and onDraw then rotates by start % 360. stop() clears
 * isstart, which ends the thread's loop and makes onDraw skip the sweep; start() can be called
 * again afterwards. addSubView needs the view laid out first, since the random position comes from
 * getWidth() and getHeight().
 */
package com.ralletix.qikuwatch.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.toolbox.DensityUtil;
import com.ralletix.qikuwatch.toolbox.MathTool;

public class RadarView extends FrameLayout {
    private static final int RADAR_COLOR2 = Color.parseColor("#494647");
    private int viewSize = 0;
    private Context mContext;
    private ScanThread mThread;
    private Paint mPaintLine;
    private Paint mPaintSector;
    private Paint mPaintRadar;
    private Shader mShader = null;
    /**
     * Set by start() and cleared by stop(); the scan thread's loop and onDraw both read it.
     */
    public boolean isstart = false;
    /**
     * Sweep angle in degrees; it keeps growing and onDraw reduces it with % 360, so 725 draws at 5
     * degrees.
     */
    private int start = 0;
    private int screenHeight = 0;
    private int screenWidth = 0;
    private Bitmap sweepBitmap;
    DensityUtil densityUtil;
    private int statusHeight;
    private int titleHeight;

    public RadarView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void initPaint() {
        mPaintLine = new Paint();
        mPaintLine.setStrokeWidth(3);
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setColor(RADAR_COLOR2);

        mPaintSector = new Paint();
        mPaintSector.setColor(RADAR_COLOR2);
        mPaintSector.setShader(mShader);
        mPaintSector.setAntiAlias(true);

        mPaintRadar = new Paint();
        mPaintRadar.setStrokeWidth(3);
        mPaintRadar.setStyle(Paint.Style.STROKE);
        mPaintRadar.setShadowLayer(screenHeight / 2, screenWidth, screenHeight, Color.BLUE);

        densityUtil = new DensityUtil(mContext);
        titleHeight = densityUtil.dip2px(50);
    }

    /**
     * A later onMeasure replaces viewSize with the measured height, so this size lasts only until
     * the next measure pass.
     */
    public void setViewSize(int size) {
        viewSize = size;
        setMeasuredDimension(viewSize, viewSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // viewSize follows the height alone and serves as the vertical centre and ring size in
        // onDraw, while the width passes through unchanged.
        int viewsHeight = MeasureSpec.getSize(heightMeasureSpec);
        int ViewsWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewSize = viewsHeight;
        setMeasuredDimension(ViewsWidth, viewSize);
    }

    private void init() {
        initPaint();
        mThread = new ScanThread(this);
        // Giving the layout a background drawable lets it run onDraw, which a FrameLayout
        // otherwise skips.
        this.setBackgroundColor(Color.TRANSPARENT);
        screenHeight = new DensityUtil(mContext).getDisplayMetrics().heightPixels;
        screenWidth = new DensityUtil(mContext).getDisplayMetrics().widthPixels;
        mShader =
                new SweepGradient(screenWidth/2, viewSize/2, new int[] {
                        Color.TRANSPARENT, RADAR_COLOR2
                }, null);
        if (sweepBitmap == null) {
            sweepBitmap = Bitmap.createBitmap(BitmapFactory
                    .decodeResource(mContext.getResources(), R.drawable.sao));
        }
        densityUtil = new DensityUtil(mContext);
    }

    protected class ScanThread extends Thread {
        private RadarView view;

        public ScanThread(RadarView radarView) {
            view = radarView;
        }

        @Override
        public void run() {
            // Loops until stop() clears isstart, or a later start() has replaced this thread.
            // Each pass posts one step to the UI thread, so start is only changed on the UI
            // thread, and the sweep turns one degree per step, taking at least 3.6 s per full
            // turn.
            while (isstart && mThread == this) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        start++;
                        view.invalidate();
                    }
                });
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void start() {
        // 先置标志位，避免扫描线程启动时读到 false 而立即退出
        isstart = true;
        // A Thread can run only once, so each start() runs a new one.
        mThread = new ScanThread(this);
        mThread.start();
        // stop() drops sweepBitmap, so a restart decodes it again; onDraw needs it whenever
        // isstart is true.
        if (sweepBitmap == null) {
            sweepBitmap = Bitmap.createBitmap(BitmapFactory
                    .decodeResource(mContext.getResources(), R.drawable.sao));
        }
    }

    public void stop() {
        if (isstart) {
            isstart = false;
        }
        // isstart is cleared before sweepBitmap is dropped, and onDraw only touches sweepBitmap
        // while isstart is true.
        sweepBitmap = null;
    }


    /**
     * 添加Child View
     *
     * @param child
     */
    public void addSubView(View child) {
        if (child != null) {
            // The position is chosen before addView, so the child appears at its random spot as
            // soon as it is added.
            int[] xy = getRamdomXY();
            child.setX(xy[0]);
            child.setY(xy[1]);
            addView(child);
        }
    }

    /**
     * 移除Child View
     *
     * @param tag
     */
    public void removeSubView(String tag) {
        // Removes just the first RadarChildView whose tag string equals tag; breaking right after
        // removeView keeps the shifted indexes from being walked. tag must not be null.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadarChildView) {
                RadarChildView radarChildView = (RadarChildView) child;
                if (tag.equals(radarChildView.getTag().toString())) {
                    removeView(child);
                    break;
                }
            }

        }
        requestLayout();
    }

    /**
     * 获取随机位置
     */
    private int[] getRamdomXY() {

        // x falls between dip2px(50) and width minus that; y falls between statusHeight +
        // titleHeight and height minus dip2px(180), both relative to this view.
        int[] xyInt = new int[2];
        int min_x = densityUtil.dip2px(50);
        int max_x = getWidth() - min_x;
        xyInt[0] = MathTool.RandomWithMinMax(min_x, max_x);

        int min_y = statusHeight + titleHeight;
        int max_y = getHeight() - densityUtil.dip2px(180);
        xyInt[1] = MathTool.RandomWithMinMax(min_y, max_y);

        return xyInt;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The three rings share the centre (screenWidth/2, viewSize/2); each radius is half of
        // viewSize minus an inset (dip2px of 10, 100, then 210) and minus titleHeight, so each
        // ring sits inside the one before.
        canvas.drawCircle(screenWidth/2, viewSize/2, viewSize / 2 - densityUtil.dip2px(10)-titleHeight, mPaintLine);
        canvas.drawCircle(screenWidth/2, viewSize/2, viewSize / 2 - densityUtil.dip2px(100)-titleHeight, mPaintLine);
        canvas.drawCircle(screenWidth/2, viewSize/2, viewSize / 2 - densityUtil.dip2px(210)-titleHeight, mPaintLine);

        if (isstart) {
            canvas.save();
            // The rotation pivots on the view centre, and the bitmap's top-left corner is placed
            // at that centre, so the bitmap swings around its own corner.
            canvas.rotate(start % 360, getWidth() / 2, getHeight() / 2);
            canvas.drawBitmap(sweepBitmap, getWidth() / 2, getHeight() / 2, mPaintRadar);
            canvas.restore();
        }
        super.onDraw(canvas);
    }

}
