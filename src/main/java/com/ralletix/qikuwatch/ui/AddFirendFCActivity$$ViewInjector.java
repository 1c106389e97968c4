/*
 * Binds the three views that AddFirendFCActivity marks with @InjectView. inject finds each view by
 * id in the source, casts it to the field's type and stores it, and reset sets the fields back to
 * null.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class AddFirendFCActivity$$ViewInjector<T extends com.ralletix.qikuwatch.ui.AddFirendFCActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws an exception naming the field when the layout lacks this id, so a
    // renamed view id fails here rather than later.
    view = finder.findRequiredView(source, R.id.sidrbar, "field 'sideBar'");
    target.sideBar = finder.castView(view, R.id.sidrbar, "field 'sideBar'");
    view = finder.findRequiredView(source, R.id.lv_addfirend_fc_content, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.lv_addfirend_fc_content, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.edit_addfriend_fc_search, "field 'mSearchEditText'");
    target.mSearchEditText = finder.castView(view, R.id.edit_addfriend_fc_search, "field 'mSearchEditText'");
  }

  @Override public void reset(T target) {
    target.sideBar = null;
    target.mListView = null;
    target.mSearchEditText = null;
  }
}
