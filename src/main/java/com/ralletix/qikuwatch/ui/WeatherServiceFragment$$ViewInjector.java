/*
 * Binds the seven views that WeatherServiceFragment marks with @InjectView to its fields, and
 * clears them again. inject looks up each view by its resource id through ButterKnife's finder,
 * which fails when a required view is absent, and then casts the view to the field's type. reset
 * sets the same seven fields back to null.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.widget.swipemenu.XSwipeMenuListView;

public  class WeatherServiceFragment$$ViewInjector<T extends WeatherServiceFragment> implements ButterKnife.Injector<T> {
  /**
   * The resource id decides which view is bound. The quoted field name passed with each lookup is
   * the description the finder uses in its error message.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_weatherservice_temperature, "field 'mCurrWeatherTemperature'");
    target.mCurrWeatherTemperature = finder.castView(view, R.id.tv_weatherservice_temperature, "field 'mCurrWeatherTemperature'");
    view = finder.findRequiredView(source, R.id.iv_weatherservice_stateimg, "field 'mCurrWeatherImg'");
    target.mCurrWeatherImg = finder.castView(view, R.id.iv_weatherservice_stateimg, "field 'mCurrWeatherImg'");
    view = finder.findRequiredView(source, R.id.tv_weatherservice_state, "field 'mCurrWeatherDesc'");
    target.mCurrWeatherDesc = finder.castView(view, R.id.tv_weatherservice_state, "field 'mCurrWeatherDesc'");
    view = finder.findRequiredView(source, R.id.gv_weatherservice_recently, "field 'mRecentlyWeatherList'");
    target.mRecentlyWeatherList = finder.castView(view, R.id.gv_weatherservice_recently, "field 'mRecentlyWeatherList'");
    // The swipe list is cast to XSwipeMenuListView, the type the fragment uses for its
    // pull-refresh and swipe-menu calls.
    view = finder.findRequiredView(source, R.id.xlist_weatherservice_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.xlist_weatherservice_list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.tv_weatherservice_temputers, "field 'mCurrWeatherValue'");
    target.mCurrWeatherValue = finder.castView(view, R.id.tv_weatherservice_temputers, "field 'mCurrWeatherValue'");
    view = finder.findRequiredView(source, R.id.tv_weatherservice_cityname, "field 'mCurrWeatherCity'");
    target.mCurrWeatherCity = finder.castView(view, R.id.tv_weatherservice_cityname, "field 'mCurrWeatherCity'");
  }

  /**
   * After this call every view field is null. WeatherServiceFragment.onWeatherCityChanged checks
   * mCurrWeatherImg for null before it touches the views.
   */
  @Override public void reset(T target) {
    target.mCurrWeatherTemperature = null;
    target.mCurrWeatherImg = null;
    target.mCurrWeatherDesc = null;
    target.mRecentlyWeatherList = null;
    target.mListView = null;
    target.mCurrWeatherValue = null;
    target.mCurrWeatherCity = null;
  }
}
