/*
 * Binds the detail screen's radio group, its two radio buttons and its pager to the activity, and
 * wires up the optional date and back buttons. The four fields use findRequiredView, so injection
 * fails if the layout lacks one of them. The buttons use findOptionalView and only get a listener
 * when they are present. DebouncingOnClickListener drops rapid repeat clicks, so one tap leads to
 * one onSelectDate or onBack call.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;

public class MovementDetailActivity$$ViewInjector<T extends MovementDetailActivity>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.rb_movement_b, "field 'rb_movement_b'");
        target.rb_movement_b = finder.castView(view, R.id.rb_movement_b, "field 'rb_movement_b'");
        view = finder.findRequiredView(source, R.id.movement_viewPager, "field 'viewPager'");
        target.viewPager = finder.castView(view, R.id.movement_viewPager, "field 'viewPager'");
        view = finder.findRequiredView(source, R.id.rb_movement_a, "field 'rb_movement_a'");
        target.rb_movement_a = finder.castView(view, R.id.rb_movement_a, "field 'rb_movement_a'");
        view = finder.findRequiredView(source, R.id.movement_rg, "field 'rg_title'");
        target.rg_title = finder.castView(view, R.id.movement_rg, "field 'rg_title'");
        // A layout without this id is not an error. The date button then simply has no handler.
        view = finder.findOptionalView(source, R.id.iv_movement_date, null);
        if (view != null) {
            view.setOnClickListener(
                    new DebouncingOnClickListener() {
                        @Override
                        public void doClick(View p0) {
                            target.onSelectDate();
                        }
                    });
        }
        view = finder.findOptionalView(source, R.id.iv_movement_back, null);
        if (view != null) {
            view.setOnClickListener(
                    new DebouncingOnClickListener() {
                        @Override
                        public void doClick(View p0) {
                            target.onBack();
                        }
                    });
        }
    }

    /**
     * Clears only the four bound fields. The click listeners set in inject are not removed here.
     */
    @Override
    public void reset(T target) {
        target.rb_movement_b = null;
        target.viewPager = null;
        target.rb_movement_a = null;
        target.rg_title = null;
    }
}
