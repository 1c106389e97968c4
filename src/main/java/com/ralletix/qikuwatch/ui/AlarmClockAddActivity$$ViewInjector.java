/*
 * Binds AlarmClockAddActivity to its layout through ButterKnife's Finder. inject looks up the two
 * wheels and two text views as required views, casts them and stores them in the target's fields.
 * It then wires two optional rows to the target's name and repeat handlers. reset nulls the four
 * view fields again.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;

public class AlarmClockAddActivity$$ViewInjector<T extends AlarmClockAddActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each required view is found and then cast under the same id; the string names the field
        // it fills.
        view = finder.findRequiredView(source, R.id.wheel_minute, "field 'mMinuteWheelView'");
        target.mMinuteWheelView = finder.castView(view, R.id.wheel_minute, "field 'mMinuteWheelView'");
        view = finder.findRequiredView(source, R.id.tv_addclock_reapetname, "field 'mRepeatText'");
        target.mRepeatText = finder.castView(view, R.id.tv_addclock_reapetname, "field 'mRepeatText'");
        view = finder.findRequiredView(source, R.id.tv_addclock_clockname, "field 'mClockNameText'");
        target.mClockNameText = finder.castView(view, R.id.tv_addclock_clockname, "field 'mClockNameText'");
        view = finder.findRequiredView(source, R.id.wheel_hour, "field 'mHourWheelView'");
        target.mHourWheelView = finder.castView(view, R.id.wheel_hour, "field 'mHourWheelView'");
        // An optional lookup gives null when the layout lacks the row, and then no listener is
        // attached, so that screen has no name editing.
        view = finder.findOptionalView(source, R.id.relative_addclock_clockname, null);
        if (view != null) {
          // The debouncing listener calls the target's handler, which drops rapid repeat taps
          // instead of opening the picker screen twice.
          view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(
                View p0
              ) {
                target.onAlarmNameUpdate();
              }
            });
        }
        view = finder.findOptionalView(source, R.id.relative_addclock_repeat, null);
        if (view != null) {
          view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(
                View p0
              ) {
                target.onRepeatSelect();
              }
            });
        }
      }
      /**
       * Only the four view fields are cleared; the click listeners stay on the views themselves.
       */
      @Override public void reset(T target) {
        target.mMinuteWheelView = null;
        target.mRepeatText = null;
        target.mClockNameText = null;
        target.mHourWheelView = null;
      }
    }
