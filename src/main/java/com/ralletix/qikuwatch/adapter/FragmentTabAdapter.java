/*
 * The constructor adds every fragment hidden in one transaction and registers as the RadioGroup's
 * listener. After that, a user's check or setCurrentTab leads to showTab, which shows one fragment
 * and hides the rest. mCurrentTab holds the index on screen, so selecting the same tab again does
 * nothing. The extra listener hears every check change that matches a button, including one caused
 * by setCurrentTab.
 */
package com.ralletix.qikuwatch.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Binds a RadioGroup to fragments in one container: the n-th RadioButton shows the n-th fragment.
 * All fragments are added once and only shown or hidden afterwards, so their views survive tab
 * switches.
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {

	private final FragmentActivity mActivity;
	private final List<Fragment> mFragments;
	private final RadioGroup mRgs;
	/**
	 * -1 means no tab is shown yet, so the first showTab with any valid index always runs.
	 */
	private int mCurrentTab = -1;
	private OnRgsExtraCheckedChangedListener mExtraListener;

	public interface OnRgsExtraCheckedChangedListener {
		public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index);
	}

	public FragmentTabAdapter(FragmentActivity activity, List<Fragment> fragments, int containerId, RadioGroup rgs) {
		mActivity = activity;
		mFragments = fragments;
		mRgs = rgs;
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		for (Fragment fragment : fragments) {
			ft.add(containerId, fragment);
			ft.hide(fragment);
		}
		// Until setCurrentTab or a check picks a tab, all fragments stay hidden.
		ft.commit();
		rgs.setOnCheckedChangeListener(this);
	}

	/**
	 * Checks the index-th RadioButton and shows its fragment.
	 */
	public void setCurrentTab(int index) {
		RadioButton button = getButton(index);
		if (button != null) {
			// Checking the button fires onCheckedChanged, which already shows the tab, so the
			// showTab below then returns early. It still does the work when the button was already
			// checked or the index has no RadioButton.
			button.setChecked(true);
		}
		showTab(index);
	}

	public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener listener) {
		mExtraListener = listener;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Turns the checked id back into an index by scanning the RadioButtons in child order. An
		// id that matches none of the first size() buttons is ignored.
		for (int i = 0; i < mFragments.size(); i++) {
			RadioButton button = getButton(i);
			if (button != null && button.getId() == checkedId) {
				showTab(i);
				if (mExtraListener != null) {
					mExtraListener.OnRgsExtraCheckedChanged(group, checkedId, i);
				}
				return;
			}
		}
	}

	// The index-th RadioButton child, skipping other children such as dividers.
	private RadioButton getButton(int index) {
		for (int i = 0, n = 0; i < mRgs.getChildCount(); i++) {
			if (mRgs.getChildAt(i) instanceof RadioButton) {
				// n counts only RadioButtons, so with children [button, divider, button] index 1
				// resolves to child 2.
				if (n++ == index) {
					return (RadioButton) mRgs.getChildAt(i);
				}
			}
		}
		return null;
	}

	private void showTab(int index) {
		// An index out of range, or the tab already shown, commits no transaction.
		if (index == mCurrentTab || index < 0 || index >= mFragments.size()) {
			return;
		}
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < mFragments.size(); i++) {
			if (i == index) {
				ft.show(mFragments.get(i));
			} else {
				ft.hide(mFragments.get(i));
			}
		}
		ft.commit();
		mCurrentTab = index;
	}
}
