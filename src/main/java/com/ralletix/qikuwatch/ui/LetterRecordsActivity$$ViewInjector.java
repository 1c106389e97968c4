/*
 * Connects the conversation list and the search box of the letter records screen to the activity's
 * fields. inject looks up each view by id as a required view and casts it. reset sets both fields
 * back to null.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.widget.swipemenu.XSwipeMenuListView;

public class LetterRecordsActivity$$ViewInjector<T extends com.ralletix.qikuwatch.ui.LetterRecordsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.xlist_common_list, "field 'mXListView'");
    target.mXListView = finder.castView(view, R.id.xlist_common_list, "field 'mXListView'");
    view = finder.findRequiredView(source, R.id.edit_letter_search, "field 'mSearchContent'");
    target.mSearchContent = finder.castView(view, R.id.edit_letter_search, "field 'mSearchContent'");
  }

  /**
   * Only the two view fields are cleared here.
   */
  @Override public void reset(T target) {
    target.mXListView = null;
    target.mSearchContent = null;
  }
}
