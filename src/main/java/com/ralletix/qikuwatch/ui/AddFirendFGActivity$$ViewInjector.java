/*
 * Binds four view fields of AddFirendFGActivity and wires its two click handlers when
 * ButterKnife.inject runs on that activity. inject looks up each id in the source, casts it into
 * the target field, and then attaches debounced listeners. reset clears the fields again.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.widget.RadarView;

public class AddFirendFGActivity$$ViewInjector<T extends com.ralletix.qikuwatch.ui.AddFirendFGActivity> implements ButterKnife.Injector<T> {

  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Required lookups make injection fail if the layout lacks the id. The quoted string names the
    // field for that error.
    view = finder.findRequiredView(source, R.id.rav_addfrined_fg_sao, "field 'radarView'");
    target.radarView = finder.castView(view, R.id.rav_addfrined_fg_sao, "field 'radarView'");
    view = finder.findRequiredView(source, R.id.main, "field 'main'");
    target.main = finder.castView(view, R.id.main, "field 'main'");
    view = finder.findRequiredView(source, R.id.iv_addfirends_fg_ownerlogo, "field 'mOwnerPhoto'");
    target.mOwnerPhoto = finder.castView(view, R.id.iv_addfirends_fg_ownerlogo, "field 'mOwnerPhoto'");
    view = finder.findRequiredView(source, R.id.tv_addfriend_fg_tip, "field 'mTipText'");
    target.mTipText = finder.castView(view, R.id.tv_addfriend_fg_tip, "field 'mTipText'");
    // At this point view still holds the tip TextView, so tapping the tip text itself calls
    // onKnowNearAddClick.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onKnowNearAddClick();
        }
      });
    // The add-all button is optional: if the layout has no such view, nothing is wired and no
    // error is raised.
    view = finder.findOptionalView(source, R.id.btn_addfriend_fg_all, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(View p0) {
            target.onAddAllFirend();
          }
        });
    }
  }

  /**
   * Only the four fields are nulled; the click listeners stay attached to their views.
   */
  @Override public void reset(T target) {
    target.radarView = null;
    target.main = null;
    target.mOwnerPhoto = null;
    target.mTipText = null;
  }
}
