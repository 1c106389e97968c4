/*
 * Wires the introduction screen's optional finish image to onFinishedClick when ButterKnife.inject
 * runs. The target has no injected fields, so reset has nothing to clear.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;

public class AddFirendFGIntroduceDialog$$ViewInjector<T extends com.ralletix.qikuwatch.ui.AddFirendFGIntroduceDialog> implements ButterKnife.Injector<T> {

  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing iv_finished view is tolerated and simply leaves nothing wired.
    view = finder.findOptionalView(source, R.id.iv_finished, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(View p0) {
            target.onFinishedClick();
          }
        });
    }
  }

  @Override public void reset(T target) {
  }
}
