/*
 * Reuses the button-less AnimationDialog as a list menu: the content text is hidden, the panel's
 * tap-to-close is removed and a ListView is added under the title. setListData installs an adapter
 * over the given strings. A row click dismisses and then reports the row index to the listener
 * from setListItemListener.
 */
package com.ralletix.qikuwatch.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Button-less dialog with a list of rows; a row click closes it and passes the row index.
 */
public class ContextMenuAnimationDialog extends AnimationDialog {

	private ListView mListView;
	private OnDialogListItemClickListener mListItemListener;

	public ContextMenuAnimationDialog(Context context) {
		super(context, 0);
		mContentView.setVisibility(View.GONE);
		// The base constructor made the whole panel and outside taps close the dialog; undoing
		// both leaves a row click or the back key as the ways to close it.
		mRootView.setOnClickListener(null);
		setCanceledOnTouchOutside(false);
		mListView = new ListView(context);
		mRootView.addView(mListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the 0-based adapter index of the row; with no listener set, the
				// click only closes the menu.
				dismiss();
				if (mListItemListener != null) {
					mListItemListener.onItemClick(position);
				}
			}
		});
	}

	public void setListItemListener(OnDialogListItemClickListener listener) {
		mListItemListener = listener;
	}

	public void setListData(ArrayList<String> data) {
		mListView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, data) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// the dialog theme's light list text would not show on the white panel
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setTextColor(Color.BLACK);
				return row;
			}
		});
	}
}
