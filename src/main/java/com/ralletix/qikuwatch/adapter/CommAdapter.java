/*
 * Adapts a list of T for a list view; a subclass writes one item into a row in convert, using the
 * row's CommViewHolder. getView gets the holder back from a recycled row's tag, so a row's layout
 * and its child lookups are done once. notifyDataSetChanged(List) swaps in a new list and then
 * triggers the usual refresh.
 */
package com.ralletix.qikuwatch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Generic list adapter: each row inflates itemLayoutId once, keeps a CommViewHolder as its tag and
 * is filled by convert().
 */
public abstract class CommAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mDatas;
	protected final int mItemLayoutId;

	public CommAdapter(Context context, List<T> mDatas, int itemLayoutId) {
		this.mContext = context;
		this.mDatas = mDatas;
		this.mItemLayoutId = itemLayoutId;
	}

	public List<T> getData() {
		return mDatas;
	}

	@Override
	public int getCount() {
		// A null list reports 0 rows, so the adapter can exist before data arrives; getItem still
		// needs a non-null list.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the backing list with the given one and refreshes.
	 */
	public void notifyDataSetChanged(List<T> datas) {
		mDatas = datas;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommViewHolder holder;
		if (convertView == null) {
			// The holder's constructor stores itself as the new row's tag, which the else branch
			// reads back when the row is reused.
			holder = new CommViewHolder(LayoutInflater.from(mContext).inflate(mItemLayoutId, parent, false));
		} else {
			holder = (CommViewHolder) convertView.getTag();
		}
		// Set before convert, so getPosition inside convert returns this row's position even when
		// the row view is reused.
		holder.mPosition = position;
		convert(holder, getItem(position));
		return holder.getConvertView();
	}

	public abstract void convert(CommViewHolder helper, T item);
}
