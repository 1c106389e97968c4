/*
 * Binds six views of the day-record layout to fields of the fragment and clears those fields
 * again. inject looks up each id with findRequiredView, so a layout that lacks one of them fails
 * injection rather than leaving a null field. castView then turns each view into the field's
 * declared type. The quoted labels only name the field in failure messages, which is why an id and
 * its label can differ, as the movement_today_k view does. reset nulls every field that inject
 * filled.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class MovementDayRecordFragment$$ViewInjector<T extends MovementDayRecordFragment>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.record_dacal, "field 'record_dacal'");
        target.record_dacal = finder.castView(view, R.id.record_dacal, "field 'record_dacal'");
        view = finder.findRequiredView(source, R.id.record_steps, "field 'record_steps'");
        target.record_steps = finder.castView(view, R.id.record_steps, "field 'record_steps'");
        view = finder.findRequiredView(source, R.id.movement_today_k, "field 'mKUnitTextView'");
        target.mKUnitTextView = finder.castView(view, R.id.movement_today_k, "field 'mKUnitTextView'");
        view = finder.findRequiredView(source, R.id.record_time, "field 'mDateTextView'");
        target.mDateTextView = finder.castView(view, R.id.record_time, "field 'mDateTextView'");
        view = finder.findRequiredView(source, R.id.record_distance, "field 'record_distance'");
        target.record_distance = finder.castView(view, R.id.record_distance, "field 'record_distance'");
        view = finder.findRequiredView(source, R.id.xlist_common_list, "field 'mListView'");
        target.mListView = finder.castView(view, R.id.xlist_common_list, "field 'mListView'");
    }

    /**
     * Must clear the same six fields that inject sets, so that no field keeps a released view
     * reachable.
     */
    @Override
    public void reset(T target) {
        target.record_dacal = null;
        target.record_steps = null;
        target.mKUnitTextView = null;
        target.mDateTextView = null;
        target.record_distance = null;
        target.mListView = null;
    }
}
