/*
 * Binds the views in MyInfoActivity's layout to its fields and attaches its click handlers, and
 * can clear those fields again. inject finds each view by id in source through the Finder and
 * casts it into the matching field. It also attaches debounced click listeners that call
 * onLogoClick, onSexLayoutClick, onLoginOut and onBirthdayLayoutClick on the target. reset nulls
 * the nine fields that inject filled, and nothing else.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;

public class MyInfoActivity$$ViewInjector<T extends MyInfoActivity> implements ButterKnife.Injector<T> {
  /**
   * Required views are looked up with findRequiredView, which fails when the id is absent and uses
   * the quoted field name in its message. The three optional views get a listener only when
   * findOptionalView returns one, so a layout without them still binds.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_myinfo_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.et_myinfo_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.iv_myinfo_logo, "field 'mLogoImage'");
    target.mLogoImage = finder.castView(view, R.id.iv_myinfo_logo, "field 'mLogoImage'");
    // At this point view still holds the logo ImageView, so the listener goes on the same view
    // just stored in mLogoImage. DebouncingOnClickListener drops a click that comes too soon after
    // the previous one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onLogoClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_myinfo_sex, "field 'mSex'");
    target.mSex = finder.castView(view, R.id.tv_myinfo_sex, "field 'mSex'");
    view = finder.findRequiredView(source, R.id.et_myinfo_height, "field 'mHeight'");
    target.mHeight = finder.castView(view, R.id.et_myinfo_height, "field 'mHeight'");
    view = finder.findRequiredView(source, R.id.myinfo_name_image, "field 'myinfo_name_image'");
    target.myinfo_name_image = finder.castView(view, R.id.myinfo_name_image, "field 'myinfo_name_image'");
    view = finder.findRequiredView(source, R.id.myinfo_weight_image, "field 'myinfo_weight_image'");
    target.myinfo_weight_image = finder.castView(view, R.id.myinfo_weight_image, "field 'myinfo_weight_image'");
    view = finder.findRequiredView(source, R.id.myingo_height_image, "field 'myingo_height_image'");
    target.myingo_height_image = finder.castView(view, R.id.myingo_height_image, "field 'myingo_height_image'");
    view = finder.findRequiredView(source, R.id.tv_myinfo_birthday, "field 'mBirthday'");
    target.mBirthday = finder.castView(view, R.id.tv_myinfo_birthday, "field 'mBirthday'");
    view = finder.findRequiredView(source, R.id.et_myinfo_weight, "field 'mWeight'");
    target.mWeight = finder.castView(view, R.id.et_myinfo_weight, "field 'mWeight'");
    // These three layouts are looked up only to receive click handlers and are not stored in
    // fields, so reset has nothing to clear for them.
    view = finder.findOptionalView(source, R.id.relative_myinfo_sex, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onSexLayoutClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.btn_my_info_exist, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onLoginOut();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.relative_myinfo_birthday, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onBirthdayLayoutClick();
        }
      });
    }
  }

  /**
   * Only the field references are cleared; listeners already set on the views stay attached.
   */
  @Override public void reset(T target) {
    target.mName = null;
    target.mLogoImage = null;
    target.mSex = null;
    target.mHeight = null;
    target.myinfo_name_image = null;
    target.myinfo_weight_image = null;
    target.myingo_height_image = null;
    target.mBirthday = null;
    target.mWeight = null;
  }
}
