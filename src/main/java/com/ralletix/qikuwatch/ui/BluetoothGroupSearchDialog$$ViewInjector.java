/*
 * Wires the dialog's cancel and OK buttons to onCancel and onConfirm when those views exist in the
 * layout. A button that is absent is skipped rather than causing a failure.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;

public class BluetoothGroupSearchDialog$$ViewInjector<T extends BluetoothGroupSearchDialog> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findOptionalView(source, R.id.btn_dialog_cancel, null);
    if (view != null) {
      // DebouncingOnClickListener ignores clicks that arrive while an earlier one is still
      // pending, so a quick double tap runs the handler once.
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(View p0) {
            target.onCancel();
          }
        });
    }
    view = (View) finder.findOptionalView(source, R.id.btn_dialog_ok, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(View p0) {
            target.onConfirm();
          }
        });
    }
  }

  /**
   * Nothing to clear, because only listeners are set and no fields are bound.
   */
  @Override public void reset(T target) {
  }
}
