/*
 * Connects MyBindedWatchActivity to its layout. Three text fields are looked up as required views,
 * and four optional views get click listeners that call the activity's handlers. reset clears only
 * the three fields; the listeners stay on their views.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;

/** Finds Views for {@link MyBindedWatchActivity}. */
public class MyBindedWatchActivity$$ViewInjector<T extends MyBindedWatchActivity> implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;

        // Required lookups fail with the quoted field name if the id is absent or the view is not
        // a TextView.
        view = (View) finder.findRequiredView(source, R.id.tv_ble_ver, "field 'mWatchBleVer'");
        target.mWatchBleVer = (TextView) finder.castView(view, R.id.tv_ble_ver, "field 'mWatchBleVer'");

        view = (View) finder.findRequiredView(source, R.id.tv_mywatch_ver, "field 'mWatchVer'");
        target.mWatchVer = (TextView) finder.castView(view, R.id.tv_mywatch_ver, "field 'mWatchVer'");

        view = (View) finder.findRequiredView(source, R.id.tv_mywatchname, "field 'mWatchNameAddr'");
        target.mWatchNameAddr = (TextView) finder.castView(view, R.id.tv_mywatchname, "field 'mWatchNameAddr'");

        // An optional lookup returns null when the source has no such id, so the listener is
        // attached only when the view exists, and a missing button is not an error.
        view = (View) finder.findOptionalView(source, R.id.btn_mywatch_unbind, null);
        if (view != null) {
            // DebouncingOnClickListener ignores clicks that follow too quickly after a handled
            // one, so a fast double tap calls onUnbindWatch once.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override public void doClick(View p0) {
                    target.onUnbindWatch();
                }
                });
        }
        // The same optional pattern applies to the alarm, weather and world-clock rows, each
        // calling its own handler on the target.
        view = (View) finder.findOptionalView(source, R.id.rel_my_clock, null);
        if (view != null) {
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override public void doClick(View p0) {
                    target.onAlarmClockClick();
                }
                });
        }
        view = (View) finder.findOptionalView(source, R.id.rel_weather, null);
        if (view != null) {
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override public void doClick(View p0) {
                    target.onWeatherClick();
                }
                });
        }
        view = (View) finder.findOptionalView(source, R.id.rel_my_worldclock, null);
        if (view != null) {
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override public void doClick(View p0) {
                    target.onWorldClockClick();
                }
                });
        }
    }

    @Override
    public void reset(T target) {
        target.mWatchBleVer = null;
        target.mWatchVer = null;
        target.mWatchNameAddr = null;
    }
}
