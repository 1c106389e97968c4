/*
 * Binds NewFirendActivity's views for ButterKnife. The XListView is a required view stored in
 * mListView, while three optional text views, when present, get debounced click handlers that call
 * onAddFriendFG, onSearchMobileFirend and onAddFriendFC.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;

public class NewFirendActivity$$ViewInjector<T extends com.ralletix.qikuwatch.ui.NewFirendActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.xlist_common_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.xlist_common_list, "field 'mListView'");
    // Each optional lookup passes null as its description and skips the listener when the layout
    // lacks that ID, so a layout may leave out any of the three.
    view = finder.findOptionalView(source, R.id.tv_addfriend_fg, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.onAddFriendFG();
          }
        });
    }
    view = finder.findOptionalView(source, R.id.tv_newfirends_search, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.onSearchMobileFirend();
          }
        });
    }
    view = finder.findOptionalView(source, R.id.tv_addfriend_fc, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.onAddFriendFC();
          }
        });
    }
  }

  /**
   * Only mListView is cleared; the click listeners set by inject stay on their views.
   */
  @Override public void reset(T target) {
    target.mListView = null;
  }
}
