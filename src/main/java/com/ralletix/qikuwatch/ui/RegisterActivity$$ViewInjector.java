/*
 * Binds the six view fields of a RegisterActivity to views found by resource id through
 * ButterKnife's Finder, and clears them again. inject looks up each id in the source as a required
 * view, casts it to the field's declared type and assigns it. reset nulls the same six fields so
 * the activity no longer holds those views.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class RegisterActivity$$ViewInjector<T extends com.ralletix.qikuwatch.ui.RegisterActivity> implements ButterKnife.Injector<T> {
  /**
   * Each lookup and cast gets a description naming the target field, so a missing view or wrong
   * type can be reported against that field.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.eidt_register_mobile, "field 'mobile_num_tv'");
    target.mobile_num_tv = finder.castView(view, R.id.eidt_register_mobile, "field 'mobile_num_tv'");
    view = finder.findRequiredView(source, R.id.cb_register_sns, "field 'sns_check'");
    target.sns_check = finder.castView(view, R.id.cb_register_sns, "field 'sns_check'");
    view = finder.findRequiredView(source, R.id.tv_register_countrycode, "field 'country_mobile_prefix_text'");
    target.country_mobile_prefix_text = finder.castView(view, R.id.tv_register_countrycode, "field 'country_mobile_prefix_text'");
    view = finder.findRequiredView(source, R.id.tv_register_snss, "field 'snss_check'");
    target.snss_check = finder.castView(view, R.id.tv_register_snss, "field 'snss_check'");
    view = finder.findRequiredView(source, R.id.btn_register, "field 'button_next'");
    target.button_next = finder.castView(view, R.id.btn_register, "field 'button_next'");
    view = finder.findRequiredView(source, R.id.linear_register_choose, "field 'country_mobile_prefix_llayout'");
    target.country_mobile_prefix_llayout = finder.castView(view, R.id.linear_register_choose, "field 'country_mobile_prefix_llayout'");
  }

  /**
   * Must clear exactly the fields inject sets; a field bound in inject but left out here would
   * keep pointing at its old view.
   */
  @Override public void reset(T target) {
    target.mobile_num_tv = null;
    target.sns_check = null;
    target.country_mobile_prefix_text = null;
    target.snss_check = null;
    target.button_next = null;
    target.country_mobile_prefix_llayout = null;
  }
}
