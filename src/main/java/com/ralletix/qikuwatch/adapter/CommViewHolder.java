/*
 * Caches the child views of one row for CommAdapter, keyed by view id; the adapter finds the
 * holder again through the row's tag.
 */
package com.ralletix.qikuwatch.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row holder of CommAdapter: caches the row's child views by id and knows the row's current
 * position.
 */
public class CommViewHolder {

	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;
	/**
	 * Package-private so CommAdapter can overwrite it on each getView, because a recycled row can
	 * show a different position.
	 */
	int mPosition;

	CommViewHolder(View convertView) {
		mConvertView = convertView;
		convertView.setTag(this);
	}

	View getConvertView() {
		return mConvertView;
	}

	@SuppressWarnings("unchecked")
	public <V extends View> V getView(int viewId) {
		View view = mViews.get(viewId);
		// The first request for an id searches the row with findViewById, and later requests use
		// the SparseArray; an id that is not found caches null and is searched again next time.
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		// The cast is unchecked, so the caller's target type must match the view, or the
		// assignment throws ClassCastException.
		return (V) view;
	}

	public void setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
	}

	public void setImageResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		view.setImageResource(resId);
	}

	public int getPosition() {
		return mPosition;
	}
}
