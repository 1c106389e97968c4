package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class MovementActivity$$ViewInjector<T extends MovementActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.iv_movement_back, "field 'iv_movement_back'");
    target.iv_movement_back = (ImageView) finder.castView(view, R.id.iv_movement_back, "field 'iv_movement_back'");
    view = (View) finder.findRequiredView(source, R.id.rb_movement_b, "field 'rb_movement_b'");
    target.rb_movement_b = (RadioButton) finder.castView(view, R.id.rb_movement_b, "field 'rb_movement_b'");
    view = (View) finder.findRequiredView(source, R.id.movement_rg, "field 'rg_title'");
    target.rg_title = (RadioGroup) finder.castView(view, R.id.movement_rg, "field 'rg_title'");
    view = (View) finder.findRequiredView(source, R.id.rb_movement_a, "field 'rb_movement_a'");
    target.rb_movement_a = (RadioButton) finder.castView(view, R.id.rb_movement_a, "field 'rb_movement_a'");
  }

  @Override public void reset(T target) {
    target.iv_movement_back = null;
    target.rb_movement_b = null;
    target.rg_title = null;
    target.rb_movement_a = null;
  }
}
