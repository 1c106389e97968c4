/*
 * Binds AlarmClockServiceFragment to its layout through ButterKnife. inject finds each of the six
 * views as a required view: the tip layout, the four digit texts and the swipe list. It casts each
 * one and stores it in the fragment's matching field. reset nulls the same six fields.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class AlarmClockServiceFragment$$ViewInjector<T extends AlarmClockServiceFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each lookup is required, so the layout must contain every one of these ids for inject to
        // bind them all.
        view = finder.findRequiredView(source, R.id.linear_clocksevice_tip, "field 'mTipLayout'");
        target.mTipLayout = finder.castView(view, R.id.linear_clocksevice_tip, "field 'mTipLayout'");
        view = finder.findRequiredView(source, R.id.tv_clockservice_three, "field 'mThreeText'");
        target.mThreeText = finder.castView(view, R.id.tv_clockservice_three, "field 'mThreeText'");
        view = finder.findRequiredView(source, R.id.tv_clockservice_four, "field 'mFourText'");
        target.mFourText = finder.castView(view, R.id.tv_clockservice_four, "field 'mFourText'");
        view = finder.findRequiredView(source, R.id.tv_clockservice_one, "field 'mOneText'");
        target.mOneText = finder.castView(view, R.id.tv_clockservice_one, "field 'mOneText'");
        view = finder.findRequiredView(source, R.id.tv_clockservice_two, "field 'mTowText'");
        target.mTowText = finder.castView(view, R.id.tv_clockservice_two, "field 'mTowText'");
        view = finder.findRequiredView(source, R.id.xlist_localserviceclock_alarms, "field 'mListView'");
        target.mListView = finder.castView(view, R.id.xlist_localserviceclock_alarms, "field 'mListView'");
      }
      /**
       * Clearing the fields keeps the fragment from holding views of a layout it no longer shows.
       */
      @Override public void reset(T target) {
        target.mTipLayout = null;
        target.mThreeText = null;
        target.mFourText = null;
        target.mOneText = null;
        target.mTowText = null;
        target.mListView = null;
      }
    }
