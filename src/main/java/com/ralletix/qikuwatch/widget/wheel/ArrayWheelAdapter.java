package com.ralletix.qikuwatch.widget.wheel;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel items from an array. Each item is the layout set by setItemResource with its text in the
 * TextView setItemTextResource names; without a layout a plain centred TextView is used.
 */
public class ArrayWheelAdapter<T> {

	private final Context mContext;
	private final T[] mItems;
	private int mItemResourceId;
	private int mItemTextResourceId;

	public ArrayWheelAdapter(Context context, T[] items) {
		mContext = context;
		mItems = items;
	}

	public void setItemResource(int itemResourceId) {
		mItemResourceId = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		mItemTextResourceId = itemTextResourceId;
	}

	int getItemsCount() {
		return mItems.length;
	}

	View getItem(int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			if (mItemResourceId != 0) {
				convertView = LayoutInflater.from(mContext).inflate(mItemResourceId, parent, false);
			} else {
				TextView text = new TextView(mContext);
				text.setGravity(Gravity.CENTER);
				text.setTextSize(20);
				convertView = text;
			}
		}
		TextView text = (TextView) (mItemTextResourceId != 0 ? convertView.findViewById(mItemTextResourceId) : convertView);
		text.setText(String.valueOf(mItems[index]));
		return convertView;
	}
}
