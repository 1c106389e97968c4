/*
 * Wraps an XListView as the refreshable view and bridges its callbacks: XListView's refresh calls
 * the base class's OnRefreshListener, and load-more is ignored. setMode turns XListView's pull
 * refresh on or off, onRefreshComplete stops its refreshing state, and the adapter and click
 * listener are passed straight to it.
 */
package com.ralletix.qikuwatch.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralletix.qikuwatch.widget.XListView;

/**
 * Pull-to-refresh list: the inner ListView is an XListView, so it has one header row and item
 * positions are adapter index + 1. It starts in Mode.PULL_FROM_START.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		((XListView) mRefreshableView).setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// The base constructor already built mRefreshableView through
				// createRefreshableView, so the cast to XListView holds here.
				callRefreshListener();
			}

			@Override
			public void onLoadMore() {
			}
		});
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		// Null attributes keep the container's id and XML attributes off the inner list.
		return new XListView(context, null);
	}

	@Override
	public void setMode(Mode mode) {
		((XListView) mRefreshableView).setPullRefreshEnable(mode == Mode.PULL_FROM_START);
	}

	@Override
	public void onRefreshComplete() {
		((XListView) mRefreshableView).stopRefresh();
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}
}
