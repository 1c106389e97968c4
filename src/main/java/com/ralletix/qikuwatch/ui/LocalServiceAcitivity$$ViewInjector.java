/*
 * Connects the local services screen: three radio buttons and their radio group are bound as
 * required views. The back and add image views are optional and, when present, get click listeners
 * that call onBackClick and onAddClick. reset clears only the four view fields and leaves the
 * click listeners attached.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;

public class LocalServiceAcitivity$$ViewInjector<T extends com.ralletix.qikuwatch.ui.LocalServiceAcitivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rb_localservice_a, "field 'rb_a'");
    target.rb_a = finder.castView(view, R.id.rb_localservice_a, "field 'rb_a'");
    view = finder.findRequiredView(source, R.id.rb_localservice_c, "field 'rb_c'");
    target.rb_c = finder.castView(view, R.id.rb_localservice_c, "field 'rb_c'");
    view = finder.findRequiredView(source, R.id.tabs_rg, "field 'rgs'");
    target.rgs = finder.castView(view, R.id.tabs_rg, "field 'rgs'");
    view = finder.findRequiredView(source, R.id.rb_localservice_b, "field 'rb_b'");
    target.rb_b = finder.castView(view, R.id.rb_localservice_b, "field 'rb_b'");
    // findOptionalView returns null when the layout has no view with this id. In that case no
    // listener is set and the back button does nothing.
    view = finder.findOptionalView(source, R.id.iv_localservice_back, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onBackClick();
          }
        });
    }
    // The add button works the same way: it is optional, and its clicks go to target.onAddClick.
    view = finder.findOptionalView(source, R.id.iv_localservice_add, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onAddClick();
          }
        });
    }
  }

  /**
   * The click handlers are not removed here.
   */
  @Override public void reset(T target) {
    target.rb_a = null;
    target.rb_c = null;
    target.rgs = null;
    target.rb_b = null;
  }
}
