/*
 * Base for adapters whose SortModel items stay ordered by PinyinComparator. The list is sorted at
 * construction and again before every notifyDataSetChanged, and two helpers map between rows and
 * first sort letters.
 */
package com.ralletix.qikuwatch.adapter;

import android.content.Context;

import com.ralletix.qikuwatch.model.SortModel;
import com.ralletix.qikuwatch.widget.sorter.PinyinComparator;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class SorterAdapter<T  extends SortModel> extends CommAdapter<T> {
	
	
	public SorterAdapter(Context context, List<T> mDatas, int itemLayoutId) {
		super(context, mDatas, itemLayoutId);
		if(mDatas != null){
			sort(mDatas);
		}
	}
	
	/**
	 * Returns the first sort letter's char code as it is, without upper-casing; returns 0 for
	 * empty data.
	 */
	public int getSectionForPosition(int position) {
		List<T> data = getData();
		if (data == null || data.size() == 0) {
			return 0;
		}else {
			return data.get(position).getSortLetters().charAt(0);
		}
	}
	
	/**
	 * Finds the first row whose upper-cased first letter equals the code, e.g. 66 for B; returns
	 * -1 when none matches.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = getData().get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public void notifyDataSetChanged() {
		if(getData() != null){
			sort(mDatas);
		}
		super.notifyDataSetChanged();
	}
	
	public static void sort(List<? extends SortModel> list){
		PinyinComparator pinyinComparator = new PinyinComparator();
		Collections.sort(list, pinyinComparator);
	}
	
}
