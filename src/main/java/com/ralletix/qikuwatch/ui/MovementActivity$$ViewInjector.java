/*
 * Binds MovementActivity's back icon, its radio group and the group's two radio buttons to the
 * activity's fields, casting each to the field's own type, and nulls them in reset.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class MovementActivity$$ViewInjector<T extends MovementActivity> implements ButterKnife.Injector<T> {
  /**
   * Each lookup requires the id in source, and a missing view fails with the quoted field
   * description instead of leaving the field null.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iv_movement_back, "field 'iv_movement_back'");
    target.iv_movement_back = finder.castView(view, R.id.iv_movement_back, "field 'iv_movement_back'");
    view = finder.findRequiredView(source, R.id.rb_movement_b, "field 'rb_movement_b'");
    target.rb_movement_b = finder.castView(view, R.id.rb_movement_b, "field 'rb_movement_b'");
    view = finder.findRequiredView(source, R.id.movement_rg, "field 'rg_title'");
    target.rg_title = finder.castView(view, R.id.movement_rg, "field 'rg_title'");
    view = finder.findRequiredView(source, R.id.rb_movement_a, "field 'rb_movement_a'");
    target.rb_movement_a = finder.castView(view, R.id.rb_movement_a, "field 'rb_movement_a'");
  }

  @Override public void reset(T target) {
    target.iv_movement_back = null;
    target.rb_movement_b = null;
    target.rg_title = null;
    target.rb_movement_a = null;
  }
}
