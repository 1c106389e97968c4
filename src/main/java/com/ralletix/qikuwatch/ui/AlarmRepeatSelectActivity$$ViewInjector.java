/*
 * Binds the repeat-day screen's list view into mListView, throwing with the field name if the
 * layout lacks it, and nulls the field on reset.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class AlarmRepeatSelectActivity$$ViewInjector<T extends AlarmRepeatSelectActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.xlist_common_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.xlist_common_list, "field 'mListView'");
  }

  @Override public void reset(T target) {
    target.mListView = null;
  }
}
