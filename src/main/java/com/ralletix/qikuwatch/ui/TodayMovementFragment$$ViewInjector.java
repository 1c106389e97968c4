/*
 * Binds the fragment's eight view fields to views found by id in the given source, and clears them
 * again. inject looks up each required view, casts it to the field's declared type and stores it.
 * It also attaches the refresh image's click handler, which calls onRefreshClick. reset is the
 * counterpart: it nulls the same fields so the fragment no longer holds those views.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.base.DigitalfontTextView;
import com.ralletix.qikuwatch.base.FontTextView;
import com.ralletix.qikuwatch.widget.ProgressWheel;
import com.ralletix.qikuwatch.widget.XListView;

public class TodayMovementFragment$$ViewInjector<T extends TodayMovementFragment> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the quoted field description when the id is absent from
        // source, so every one of these views must exist in the layout. castView then casts the
        // view to the field's type.
        view = finder.findRequiredView(source, R.id.movement_today_distance, "field 'movement_today_distance'");
        target.movement_today_distance = finder.castView(view, R.id.movement_today_distance, "field 'movement_today_distance'");
        view = finder.findRequiredView(source, R.id.movement_refresh, "field 'movement_refresh'");
        target.movement_refresh = finder.castView(view, R.id.movement_refresh, "field 'movement_refresh'");
        // The listener goes on the refresh view found just above, before the variable is reused.
        // DebouncingOnClickListener drops a repeat click that arrives right after one it has
        // already handled.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        target.onRefreshClick();
                    }
                });
        // Here the id and field names differ: movement_today_ka fills movement_cal, and
        // movement_today_k fills movement_k.
        view = finder.findRequiredView(source, R.id.movement_today_ka, "field 'movement_cal'");
        target.movement_cal = finder.castView(view, R.id.movement_today_ka, "field 'movement_cal'");
        view = finder.findRequiredView(source, R.id.movement_today_k, "field 'movement_k'");
        target.movement_k = finder.castView(view, R.id.movement_today_k, "field 'movement_k'");
        view = finder.findRequiredView(source, R.id.taday_progress_bar, "field 'taday_progress_bar'");
        target.taday_progress_bar = finder.castView(view, R.id.taday_progress_bar, "field 'taday_progress_bar'");
        view = finder.findRequiredView(source, R.id.movement_today_steps, "field 'movement_today_steps'");
        target.movement_today_steps = finder.castView(view, R.id.movement_today_steps, "field 'movement_today_steps'");
        view = finder.findRequiredView(source, R.id.movement_time, "field 'movement_time'");
        target.movement_time = finder.castView(view, R.id.movement_time, "field 'movement_time'");
        view = finder.findRequiredView(source, R.id.movement_list, "field 'movement_list'");
        target.movement_list = finder.castView(view, R.id.movement_list, "field 'movement_list'");
    }

    @Override
    public void reset(T target) {
        // Nulls exactly the fields that inject sets, so after reset the fragment keeps no
        // reference to the views.
        target.movement_today_distance = null;
        target.movement_refresh = null;
        target.movement_cal = null;
        target.movement_k = null;
        target.taday_progress_bar = null;
        target.movement_today_steps = null;
        target.movement_time = null;
        target.movement_list = null;
    }
}
