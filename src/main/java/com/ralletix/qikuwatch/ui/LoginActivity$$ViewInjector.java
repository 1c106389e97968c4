/*
 * Binds the nine login-screen views into the matching package-private fields of a LoginActivity,
 * and clears them again. ButterKnife.inject(this) in LoginActivity.initView reaches inject. For
 * each id, inject looks the view up in source and casts it to the field's declared type, and reset
 * sets the same fields back to null. An id or field added to LoginActivity needs a matching lookup
 * here and a matching null in reset.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.widget.ClearEditText;

public class LoginActivity$$ViewInjector<T extends LoginActivity> implements ButterKnife.Injector<T> {
  /**
   * Each pair of calls first requires the view to exist under the id, then casts it. The quoted
   * field name is what the finder reports if either step fails. A layout that lacks one of these
   * ids, or holds the wrong widget type, stops injection instead of leaving a field null.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.tv_login_countrycode, "field 'country_mobile_prefix_text'");
    target.country_mobile_prefix_text = (TextView) finder.castView(view, R.id.tv_login_countrycode, "field 'country_mobile_prefix_text'");
    view = (View) finder.findRequiredView(source, R.id.edit_login_username, "field 'username_text'");
    target.username_text = (EditText) finder.castView(view, R.id.edit_login_username, "field 'username_text'");
    view = (View) finder.findRequiredView(source, R.id.tv_login_error, "field 'error_textview'");
    target.error_textview = (TextView) finder.castView(view, R.id.tv_login_error, "field 'error_textview'");
    view = (View) finder.findRequiredView(source, R.id.tv_login_forgotpwd, "field 'forget_password_textview'");
    target.forget_password_textview = (TextView) finder.castView(view, R.id.tv_login_forgotpwd, "field 'forget_password_textview'");
    view = (View) finder.findRequiredView(source, R.id.linear_login_choose, "field 'country_mobile_prefix_llayout'");
    target.country_mobile_prefix_llayout = (LinearLayout) finder.castView(view, R.id.linear_login_choose, "field 'country_mobile_prefix_llayout'");
    view = (View) finder.findRequiredView(source, R.id.iv_login_status, "field 'status_icon'");
    target.status_icon = (ImageView) finder.castView(view, R.id.iv_login_status, "field 'status_icon'");
    view = (View) finder.findRequiredView(source, R.id.btn_login_loging, "field 'button_next'");
    target.button_next = (Button) finder.castView(view, R.id.btn_login_loging, "field 'button_next'");
    view = (View) finder.findRequiredView(source, R.id.tbtn_login_pwd, "field 'pwd_icon'");
    target.pwd_icon = (ToggleButton) finder.castView(view, R.id.tbtn_login_pwd, "field 'pwd_icon'");
    view = (View) finder.findRequiredView(source, R.id.edit_login_pwd, "field 'password_text'");
    target.password_text = (ClearEditText) finder.castView(view, R.id.edit_login_pwd, "field 'password_text'");
  }

  /**
   * Nulls every field that inject assigned, so the activity no longer references the views after a
   * reset.
   */
  @Override public void reset(T target) {
    target.country_mobile_prefix_text = null;
    target.username_text = null;
    target.error_textview = null;
    target.forget_password_textview = null;
    target.country_mobile_prefix_llayout = null;
    target.status_icon = null;
    target.button_next = null;
    target.pwd_icon = null;
    target.password_text = null;
  }
}
