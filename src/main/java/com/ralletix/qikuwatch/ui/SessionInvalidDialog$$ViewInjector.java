/*
 * Looks up three required views in the source and assigns them to the dialog's fields:
 * btn_dialog_cancel to mConfirmBtn, tv_dialog_title to mTitleView and tv_dialog_content to
 * mContentView. reset nulls all three fields, and inject fails if any of the ids is missing from
 * the layout.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class SessionInvalidDialog$$ViewInjector<T extends SessionInvalidDialog> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_dialog_cancel, "field 'mConfirmBtn'");
    target.mConfirmBtn = finder.castView(view, R.id.btn_dialog_cancel, "field 'mConfirmBtn'");
    view = finder.findRequiredView(source, R.id.tv_dialog_title, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.tv_dialog_title, "field 'mTitleView'");
    view = finder.findRequiredView(source, R.id.tv_dialog_content, "field 'mContentView'");
    target.mContentView = finder.castView(view, R.id.tv_dialog_content, "field 'mContentView'");
  }

  @Override public void reset(T target) {
    target.mConfirmBtn = null;
    target.mTitleView = null;
    target.mContentView = null;
  }
}
