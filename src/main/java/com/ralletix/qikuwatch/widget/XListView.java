/*
 * The header row is a text view whose layout height follows the drag, and its text shows the pull,
 * release and refreshing states. onTouchEvent drives the gesture. While the list is at the top,
 * moves resize the header. On release, or on any event other than down or move, it decides whether
 * to refresh or collapse and whether to load more. mRefreshing and mLoading block repeat callbacks
 * until stopRefresh or stopLoadMore clears them.
 */
package com.ralletix.qikuwatch.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with exactly one header row (pull-to-refresh) and one footer row (load more), both
 * built in code, so item positions are adapter index + 1. Dragging down at the top past a
 * threshold and releasing calls onRefresh; when loading is enabled, a tap on the footer or a drag
 * up at the bottom calls onLoadMore. stopRefresh/stopLoadMore reset the rows.
 */
public class XListView extends ListView {

	private static final String TEXT_PULL = "下拉刷新";
	private static final String TEXT_RELEASE = "松开刷新";
	private static final String TEXT_REFRESHING = "正在刷新...";
	private static final String TEXT_MORE = "查看更多";
	private static final String TEXT_LOADING = "正在加载...";

	private final TextView mHeaderText;
	private final TextView mFooterText;
	private final int mThreshold;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = false;
	private boolean mRefreshing = false;
	private boolean mLoading = false;
	private float mLastY = -1;
	private float mDownY = -1;
	// The header was pulled in this gesture, so the list must not treat it as a tap.
	private boolean mPulling = false;
	private IXListViewListener mListener;

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The threshold is 60 dp. The footer row is three quarters of it, 45 dp.
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mHeaderText = createRowText(context, TEXT_PULL);
		LinearLayout header = new LinearLayout(context);
		// A height of 0 keeps the header hidden until it is pulled.
		header.addView(mHeaderText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);
		mFooterText = createRowText(context, TEXT_MORE);
		// The footer stays hidden until setPullLoadEnable(true).
		mFooterText.setVisibility(GONE);
		mFooterText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		LinearLayout footer = new LinearLayout(context);
		footer.addView(mFooterText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mThreshold * 3 / 4));
		addFooterView(footer, null, false);
		setHeaderDividersEnabled(false);
		setFooterDividersEnabled(false);
	}

	private static TextView createRowText(Context context, String text) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.GRAY);
		view.setTextSize(14);
		view.setText(text);
		return view;
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			stopRefresh();
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Toggling clears any running load state and resets the footer text.
		mLoading = false;
		mFooterText.setText(TEXT_MORE);
		mFooterText.setVisibility(enable ? VISIBLE : GONE);
	}

	public void stopRefresh() {
		mRefreshing = false;
		// mRefreshing is cleared first, so setHeaderHeight puts back the pull text while
		// collapsing the header.
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterText.setText(TEXT_MORE);
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderText.getLayoutParams();
		// Negative heights clamp to 0. While refreshing, the text is left as it is, so
		// TEXT_REFRESHING stays.
		lp.height = Math.max(0, height);
		mHeaderText.setLayoutParams(lp);
		if (!mRefreshing) {
			mHeaderText.setText(lp.height >= mThreshold ? TEXT_RELEASE : TEXT_PULL);
		}
	}

	private void startLoadMore() {
		// Ignores calls while loading is disabled or a load is running, so footer taps and drags
		// cannot call onLoadMore twice.
		if (mEnablePullLoad && !mLoading) {
			mLoading = true;
			mFooterText.setText(TEXT_LOADING);
			if (mListener != null) {
				mListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = mDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// mLastY is -1 before any down and after each reset, so the first move then acts as
			// the start of the gesture.
			if (mLastY == -1) {
				mLastY = mDownY = ev.getRawY();
			}
			// dy is the movement since the last event. The header grows by half of it, so a 120 px
			// drag opens it by 60 px.
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int height = mHeaderText.getLayoutParams().height;
			// The header resizes while it is already open or the finger moves down, so dragging up
			// shrinks an open header. Returning true keeps the list from scrolling, and
			// setSelection(0) holds the top row in place.
			if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
				setHeaderHeight(height + (int) (dy / 2));
				setSelection(0);
				mPulling = true;
				return true;
			}
			break;
		default:
			// Load more needs the finger to have risen more than half the threshold since the
			// down, with the last row (the footer) visible. At density 2 the threshold is 120 px,
			// so the finger must rise more than 60 px.
			if (ev.getAction() == MotionEvent.ACTION_UP && mLastY != -1 && mDownY - ev.getRawY() > mThreshold / 2
					&& getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
			mLastY = mDownY = -1;
			// A release at or past the threshold starts a refresh and locks the header at the
			// threshold height. mRefreshing is set before the resize so the refreshing text is
			// kept. A shorter pull collapses the header.
			if (!mRefreshing && mHeaderText.getLayoutParams().height > 0) {
				if (mHeaderText.getLayoutParams().height >= mThreshold) {
					mRefreshing = true;
					mHeaderText.setText(TEXT_REFRESHING);
					setHeaderHeight(mThreshold);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			if (mPulling) {
				mPulling = false;
				// The ListView receives a cancel copy instead of the up, so it ends its own
				// gesture state without treating the release as an item click.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
