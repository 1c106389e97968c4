/*
 * Binds HomeActivity's layout views and click handlers. inject looks up each id in source through
 * the Finder, casts the view into the matching activity field and attaches debounced click
 * listeners that call back into the activity. reset nulls those same fields. Required ids make
 * injection fail when absent, while the four tab ids are optional and only get a listener when the
 * layout has them.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;

// Generated code from Butter Knife. Do not modify!
public class HomeActivity$$ViewInjector<T extends com.ralletix.qikuwatch.ui.HomeActivity> implements ButterKnife.Injector<T> {
  /**
   * Each required lookup passes a description string, which the Finder uses in its error message
   * when the id is missing. The local view variable is reused, so each listener attaches to the
   * view found just before it.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.main_center_lin_watch_hint, "field 'main_center_lin_watch_hint'");
    target.main_center_lin_watch_hint = finder.castView(view, R.id.main_center_lin_watch_hint, "field 'main_center_lin_watch_hint'");
    view = finder.findRequiredView(source, R.id.tv_home_time, "field 'mTimeTextView'");
    target.mTimeTextView = finder.castView(view, R.id.tv_home_time, "field 'mTimeTextView'");
    view = finder.findRequiredView(source, R.id.iv_home_friendhot, "field 'mFriendHot'");
    target.mFriendHot = finder.castView(view, R.id.iv_home_friendhot, "field 'mFriendHot'");
    view = finder.findRequiredView(source, R.id.mian_center_lin, "field 'mian_center_lin'");
    target.mian_center_lin = finder.castView(view, R.id.mian_center_lin, "field 'mian_center_lin'");
    view = finder.findRequiredView(source, R.id.linear_home_bg, "field 'mBackgroundView'");
    target.mBackgroundView = finder.castView(view, R.id.linear_home_bg, "field 'mBackgroundView'");
    view = finder.findRequiredView(source, R.id.tv_home_date, "field 'mDateTextView'");
    target.mDateTextView = finder.castView(view, R.id.tv_home_date, "field 'mDateTextView'");
    view = finder.findRequiredView(source, R.id.tv_home_week, "field 'mWeekTextView'");
    target.mWeekTextView = finder.castView(view, R.id.tv_home_week, "field 'mWeekTextView'");
    view = finder.findRequiredView(source, R.id.main_center_lin_connect, "field 'main_center_lin_connect'");
    target.main_center_lin_connect = finder.castView(view, R.id.main_center_lin_connect, "field 'main_center_lin_connect'");
    // The connect status text doubles as a button. A debounced click, where rapid repeats are
    // suppressed, calls onConnectClick, which only starts a new scan when nothing is in progress.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onConnectClick();
        }
      });
    view = finder.findRequiredView(source, R.id.iv_home_power, "field 'mPowerImageView'");
    target.mPowerImageView = finder.castView(view, R.id.iv_home_power, "field 'mPowerImageView'");
    view = finder.findRequiredView(source, R.id.main_pro, "field 'main_pro'");
    target.main_pro = finder.castView(view, R.id.main_pro, "field 'main_pro'");
    view = finder.findRequiredView(source, R.id.btn_start, "field 'startBtn'");
    target.startBtn = finder.castView(view, R.id.btn_start, "field 'startBtn'");
    // The start and stop buttons share one handler, which tells them apart by the id of the
    // clicked view passed as p0.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onEvenseOnclickMethodTest(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tv_home_city, "field 'mCityTextView'");
    target.mCityTextView = finder.castView(view, R.id.tv_home_city, "field 'mCityTextView'");
    view = finder.findRequiredView(source, R.id.btn_stop, "field 'stopBtn'");
    target.stopBtn = finder.castView(view, R.id.btn_stop, "field 'stopBtn'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onEvenseOnclickMethodTest(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.iv_home_weather, "field 'mWeatherImageView'");
    target.mWeatherImageView = finder.castView(view, R.id.iv_home_weather, "field 'mWeatherImageView'");
    view = finder.findRequiredView(source, R.id.mian_center_rel, "field 'mian_center_rel'");
    target.mian_center_rel = finder.castView(view, R.id.mian_center_rel, "field 'mian_center_rel'");
    // The connected-watch panel is clickable and opens the local service screen.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onLocalServiceClick();
        }
      });
    view = finder.findRequiredView(source, R.id.iv_home_letterhot, "field 'mLetterHot'");
    target.mLetterHot = finder.castView(view, R.id.iv_home_letterhot, "field 'mLetterHot'");
    // Optional lookup: when the layout lacks this id the result is null and no listener is set.
    // These views have no field, so reset has nothing to clear for them.
    view = finder.findOptionalView(source, R.id.tv_home_manage, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onManageClick();
          }
        });
    }
    view = finder.findOptionalView(source, R.id.tv_home_frined, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onFriendClick();
          }
        });
    }
    view = finder.findOptionalView(source, R.id.tv_home_wechat, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onLetterClick();
          }
        });
    }
    view = finder.findOptionalView(source, R.id.tv_home_sport, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onSportClick();
          }
        });
    }
  }

  /**
   * Clears only the fields that inject assigned. Click listeners set in inject remain on the views
   * themselves.
   */
  @Override public void reset(T target) {
    target.main_center_lin_watch_hint = null;
    target.mTimeTextView = null;
    target.mFriendHot = null;
    target.mian_center_lin = null;
    target.mBackgroundView = null;
    target.mDateTextView = null;
    target.mWeekTextView = null;
    target.main_center_lin_connect = null;
    target.mPowerImageView = null;
    target.main_pro = null;
    target.startBtn = null;
    target.mCityTextView = null;
    target.stopBtn = null;
    target.mWeatherImageView = null;
    target.mian_center_rel = null;
    target.mLetterHot = null;
  }
}
