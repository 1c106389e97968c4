/*
 * Keeps the wheel's place as a float count of items, mPosition, which every path changes:
 * setCurrentItem jumps to it, a drag moves it by the finger's travel divided by mItemHeight, and
 * after the finger lifts the Scroller drives it in pixels through computeScroll, first as a fling
 * and then as a glide to the rounded item. Each change goes through updateCurrentItem, which
 * notifies the listeners only when the rounded, clamped item differs. onDraw places the nearby
 * adapter rows from mPosition and reuses one cached view per drawn row. The row height comes from
 * measuring the first item once.
 */
package com.ralletix.qikuwatch.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel: shows getVisibleItems rows of the adapter's item views with the current
 * item in the middle between two lines. Drag or fling to turn it; it settles on a whole item, and
 * each change of the middle item is reported to the changing listeners.
 */
public class WheelView extends View {

	private final Paint mLinePaint = new Paint();
	private final Scroller mScroller;
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	/**
	 * Item views cached by drawn slot, not by adapter index; setViewAdapter clears them so an old
	 * adapter's rows are never passed back as convert views.
	 */
	private final List<View> mItemViews = new ArrayList<View>();
	private ArrayWheelAdapter<?> mAdapter;
	private int mVisibleItems = 5;
	private int mCurrentItem = 0;
	// Position of the middle of the wheel, in items (mCurrentItem is its rounded value).
	private float mPosition = 0;
	/**
	 * Zero means not measured yet; onMeasure fills it and setViewAdapter resets it.
	 */
	private int mItemHeight = 0;
	private float mLastY;
	private VelocityTracker mVelocityTracker;
	/**
	 * Set when the finger lifts: once the fling ends, computeScroll still owes one glide to a
	 * whole item.
	 */
	private boolean mSettling = false;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mLinePaint.setColor(Color.rgb(0xCC, 0xCC, 0xCC));
		mLinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		mAdapter = adapter;
		mItemViews.clear();
		// The next onMeasure then measures the new adapter's first item.
		mItemHeight = 0;
		requestLayout();
		invalidate();
	}

	public void setCurrentItem(int index) {
		// Stops a running fling or glide, which would otherwise overwrite the new position on the
		// next computeScroll.
		mScroller.forceFinished(true);
		mPosition = index;
		updateCurrentItem();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private void updateCurrentItem() {
		// Rounds, then clamps to the items: 2.6 with 3 items rounds to 3 and clamps to 2; with no
		// adapter, min gives -1 and max lifts it to 0.
		int item = Math.max(0, Math.min(Math.round(mPosition), getItemsCount() - 1));
		if (item != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = item;
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, old, item);
			}
		}
	}

	// The view for the slot-th drawn row, reused between draws.
	private View getItemView(int slot, int index, int width) {
		View convert = slot < mItemViews.size() ? mItemViews.get(slot) : null;
		View view = mAdapter.getItem(index, convert, null);
		if (convert == null) {
			// Inflated without a parent, the view has no layout params; TextView needs some.
			if (view.getLayoutParams() == null) {
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			mItemViews.add(view);
		}
		// Before the height is known the row reports its natural height; after that every row is
		// forced to mItemHeight.
		int heightSpec = mItemHeight > 0 ? MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		// Laid out at the origin, because onDraw places each row with a canvas translation.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (mItemHeight == 0 && getItemsCount() > 0) {
			mItemHeight = getItemView(0, 0, width).getMeasuredHeight();
		}
		if (mItemHeight == 0) {
			// Falls back to 40 dp when there are no items or the first item measures 0.
			mItemHeight = (int) (40 * getResources().getDisplayMetrics().density);
		}
		setMeasuredDimension(width, resolveSize(mItemHeight * mVisibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		float center = getHeight() / 2f;
		// One row beyond half on each side draws rows that are only partly scrolled in: with 5
		// visible and mPosition 4.3, rows 1 to 8 are drawn, capped at the last item.
		int half = mVisibleItems / 2 + 1;
		int first = Math.max(0, (int) Math.floor(mPosition) - half);
		int last = Math.min(count - 1, (int) Math.ceil(mPosition) + half);
		for (int i = first; i <= last; i++) {
			View view = getItemView(i - first, i, getWidth());
			canvas.save();
			// Row i's top is center - h/2 + (i - mPosition) * h. With height 200, h 40 and
			// position 2.5, row 2 starts at 60, half above the middle band.
			canvas.translate(0, center - mItemHeight / 2f + (i - mPosition) * mItemHeight);
			view.draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(0, center - mItemHeight / 2f, getWidth(), center - mItemHeight / 2f, mLinePaint);
		canvas.drawLine(0, center + mItemHeight / 2f, getWidth(), center + mItemHeight / 2f, mLinePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getItemsCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging down makes dy positive and lowers the position, so items follow the finger:
			// 20 px down at h 40 takes 0.5 items off.
			setPosition(mPosition - (event.getY() - mLastY) / mItemHeight);
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int max = (getItemsCount() - 1) * mItemHeight;
			// The velocity is in px per second and is negated like the drag. The fling runs in
			// pixels from mPosition * h, bounded to 0 through (count-1) * h.
			mScroller.fling(0, (int) (mPosition * mItemHeight), 0, (int) -mVelocityTracker.getYVelocity(), 0, 0, 0, max);
			mSettling = true;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			invalidate();
			break;
		}
		return true;
	}

	private void setPosition(float position) {
		mPosition = Math.max(0, Math.min(position, getItemsCount() - 1));
		updateCurrentItem();
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			setPosition(mScroller.getCurrY() / (float) mItemHeight);
		} else if (mSettling) {
			// After the fling, glide to the nearest whole item.
			mSettling = false;
			// At position 3.4 and h 40 the glide starts at 136 and moves by -16 to item 3.
			// mSettling is cleared first, so the glide's end starts no further glide.
			int from = (int) (mPosition * mItemHeight);
			mScroller.startScroll(0, from, 0, mCurrentItem * mItemHeight - from);
			invalidate();
		}
	}
}
