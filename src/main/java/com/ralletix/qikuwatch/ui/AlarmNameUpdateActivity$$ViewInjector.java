/*
 * Binds the alarm-name screen's text field from its layout into the activity's mContentEditText,
 * and clears that reference on reset.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class AlarmNameUpdateActivity$$ViewInjector<T extends AlarmNameUpdateActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the layout lacks this id, naming the field in its message.
    view = finder.findRequiredView(source, R.id.edit_alarmnameupdate_content, "field 'mContentEditText'");
    target.mContentEditText = finder.castView(view, R.id.edit_alarmnameupdate_content, "field 'mContentEditText'");
  }

  @Override public void reset(T target) {
    target.mContentEditText = null;
  }
}
