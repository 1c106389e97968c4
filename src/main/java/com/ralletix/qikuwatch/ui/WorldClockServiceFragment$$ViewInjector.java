/*
 * Looks up five views by id in an inflated layout and stores them in the fragment's fields, then
 * nulls the same fields on reset. Each id is found through ButterKnife's finder as a required view
 * and cast to the field's declared type. The quoted field name is passed only for the finder's
 * error message.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.widget.ClockWidget;
import com.ralletix.qikuwatch.widget.swipemenu.XSwipeMenuListView;

public class WorldClockServiceFragment$$ViewInjector<T extends WorldClockServiceFragment> implements ButterKnife.Injector<T> {
  /**
   * Each field is assigned directly, so the fragment's fields must stay non-private and keep the
   * types shown.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_wclockservice_date, "field 'mDate'");
    target.mDate = finder.castView(view, R.id.tv_wclockservice_date, "field 'mDate'");
    view = finder.findRequiredView(source, R.id.xlist_wclockservice_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.xlist_wclockservice_list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.cw_clock, "field 'mClockWidget'");
    target.mClockWidget = finder.castView(view, R.id.cw_clock, "field 'mClockWidget'");
    view = finder.findRequiredView(source, R.id.linear_wclockservice_tip, "field 'mTipLayout'");
    target.mTipLayout = finder.castView(view, R.id.linear_wclockservice_tip, "field 'mTipLayout'");
    view = finder.findRequiredView(source, R.id.tv_wclockservice_loc, "field 'mLocCity'");
    target.mLocCity = finder.castView(view, R.id.tv_wclockservice_loc, "field 'mLocCity'");
  }

  /**
   * Nulls exactly the five fields inject set, so the fragment keeps no references to the old
   * views.
   */
  @Override public void reset(T target) {
    target.mDate = null;
    target.mListView = null;
    target.mClockWidget = null;
    target.mTipLayout = null;
    target.mLocCity = null;
  }
}
