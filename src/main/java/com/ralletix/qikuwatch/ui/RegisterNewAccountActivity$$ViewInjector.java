/*
 * Binds the three view fields of a RegisterNewAccountActivity by resource id through ButterKnife's
 * Finder, casting each found view to the field's type, and nulls the same fields again in reset.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class RegisterNewAccountActivity$$ViewInjector<T extends com.ralletix.qikuwatch.ui.RegisterNewAccountActivity> implements ButterKnife.Injector<T> {
  /**
   * Each view is required; the description names the field so a failed lookup or cast can point to
   * it.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_register, "field 'button_next'");
    target.button_next = finder.castView(view, R.id.btn_register, "field 'button_next'");
    view = finder.findRequiredView(source, R.id.tv_register_countrycode, "field 'country_mobile_prefix_text'");
    target.country_mobile_prefix_text = finder.castView(view, R.id.tv_register_countrycode, "field 'country_mobile_prefix_text'");
    view = finder.findRequiredView(source, R.id.tv_register_mobile, "field 'mobile_prefix_text'");
    target.mobile_prefix_text = finder.castView(view, R.id.tv_register_mobile, "field 'mobile_prefix_text'");
  }

  /**
   * Must clear the same three fields inject assigns.
   */
  @Override public void reset(T target) {
    target.button_next = null;
    target.country_mobile_prefix_text = null;
    target.mobile_prefix_text = null;
  }
}
