/*
 * Connects the week-record fragment to its layout. inject looks up each required view by id, casts
 * it to the field's type and stores it in the target. It then attaches debounced click listeners
 * to the next and previous arrows, but only when those optional views exist in the source. reset
 * sets the six view fields back to null.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;

public class MovementWeekRecordFragment$$ViewInjector<T extends MovementWeekRecordFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each required view is found and then cast into its field; the quoted field name goes into
    // the error raised if the id is missing from the source.
    view = finder.findRequiredView(source, R.id.movement_today_k, "field 'mKUnitTextView'");
    target.mKUnitTextView = finder.castView(view, R.id.movement_today_k, "field 'mKUnitTextView'");
    view = finder.findRequiredView(source, R.id.xlist_common_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.xlist_common_list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.record_distance, "field 'record_distance'");
    target.record_distance = finder.castView(view, R.id.record_distance, "field 'record_distance'");
    view = finder.findRequiredView(source, R.id.tv_sportstists_date, "field 'record_date'");
    target.record_date = finder.castView(view, R.id.tv_sportstists_date, "field 'record_date'");
    view = finder.findRequiredView(source, R.id.record_steps, "field 'record_steps'");
    target.record_steps = finder.castView(view, R.id.record_steps, "field 'record_steps'");
    view = finder.findRequiredView(source, R.id.record_dacal, "field 'record_dacal'");
    target.record_dacal = finder.castView(view, R.id.record_dacal, "field 'record_dacal'");
    // An absent arrow is skipped quietly, so its week handler can never fire and no error is
    // raised.
    view = finder.findOptionalView(source, R.id.iv_sportstists_next, null);
    if (view != null) {
      // The debouncing listener ignores a repeated tap that arrives before the previous click has
      // finished, so one quick double tap moves only one week.
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onNextWeekClick();
          }
        });
    }
    view = finder.findOptionalView(source, R.id.iv_sportstists_previous, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onPreviousWeekClick();
          }
        });
    }
  }

  /**
   * Only the view fields are cleared; the listeners already set stay on their views.
   */
  @Override public void reset(T target) {
    target.mKUnitTextView = null;
    target.mListView = null;
    target.record_distance = null;
    target.record_date = null;
    target.record_steps = null;
    target.record_dacal = null;
  }
}
