/*
 * Binds the activity's list view and search box from the inflated layout by resource id, and
 * clears both fields on reset. findRequiredView fails with the quoted field name when an id is
 * absent, and castView converts the found view to the field's type.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.widget.XListView;

public class WorldTimeSelectActivity$$ViewInjector<T extends WorldTimeSelectActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.xlist_common_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.xlist_common_list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.edit_addworldtime_search, "field 'mSearchEditText'");
    target.mSearchEditText = finder.castView(view, R.id.edit_addworldtime_search, "field 'mSearchEditText'");
  }

  @Override public void reset(T target) {
    target.mListView = null;
    target.mSearchEditText = null;
  }
}
