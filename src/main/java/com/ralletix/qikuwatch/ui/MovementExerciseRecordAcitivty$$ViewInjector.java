/*
 * Binds every view field of the exercise record screen to its layout view by id, and clears those
 * bindings again. inject looks each id up in the given source, requires the view to exist, casts
 * it to the field's declared type and stores it on the target. reset sets the same twenty fields
 * back to null. inject has to run after the target's layout is in place, since every lookup
 * searches the source as it is at that moment.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

/**
 * Typed on any subclass of the record activity, so it can assign the package-private fields
 * declared there.
 */
public class MovementExerciseRecordAcitivty$$ViewInjector<T extends MovementExerciseRecordAcitivty> implements ButterKnife.Injector<T> {
  /**
   * The one local view is reused for each find-then-cast pair. A missing id or a view of another
   * class throws at that pair, so the fields after it stay unset.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The id and the field name often differ, as here where the end-time id fills the rate
    // end-time field. The quoted text names the field, so a failure message points at the field
    // rather than the id.
    view = finder.findRequiredView(source, R.id.exercise_end_time, "field 'exercise_rate_etime'");
    target.exercise_rate_etime = finder.castView(view, R.id.exercise_end_time, "field 'exercise_rate_etime'");
    view = finder.findRequiredView(source, R.id.exercise_max, "field 'exercise_rate_max'");
    target.exercise_rate_max = finder.castView(view, R.id.exercise_max, "field 'exercise_rate_max'");
    view = finder.findRequiredView(source, R.id.exercise_start_time, "field 'exercise_rate_stime'");
    target.exercise_rate_stime = finder.castView(view, R.id.exercise_start_time, "field 'exercise_rate_stime'");
    view = finder.findRequiredView(source, R.id.exercise_record_dacal, "field 'exercise_record_carioles'");
    target.exercise_record_carioles = finder.castView(view, R.id.exercise_record_dacal, "field 'exercise_record_carioles'");
    view = finder.findRequiredView(source, R.id.tv_movement_kk, "field 'kkUnitText'");
    target.kkUnitText = finder.castView(view, R.id.tv_movement_kk, "field 'kkUnitText'");
    view = finder.findRequiredView(source, R.id.exercise_record_tfat, "field 'exercise_record_fat'");
    target.exercise_record_fat = finder.castView(view, R.id.exercise_record_tfat, "field 'exercise_record_fat'");
    // Cast to the chart class. If the layout holds a different view class under this id, injection
    // fails here rather than later when data is set.
    view = finder.findRequiredView(source, R.id.smoothChartES_rate, "field 'mRateChartEquallySpaced'");
    target.mRateChartEquallySpaced = finder.castView(view, R.id.smoothChartES_rate, "field 'mRateChartEquallySpaced'");
    view = finder.findRequiredView(source, R.id.exercise_speed_end_time, "field 'exercise_speed_etime'");
    target.exercise_speed_etime = finder.castView(view, R.id.exercise_speed_end_time, "field 'exercise_speed_etime'");
    view = finder.findRequiredView(source, R.id.exercise_speed_max, "field 'exercise_speed_max'");
    target.exercise_speed_max = finder.castView(view, R.id.exercise_speed_max, "field 'exercise_speed_max'");
    view = finder.findRequiredView(source, R.id.exercise_speed_min, "field 'exercise_speed_min'");
    target.exercise_speed_min = finder.castView(view, R.id.exercise_speed_min, "field 'exercise_speed_min'");
    view = finder.findRequiredView(source, R.id.exercise_record_foot, "field 'exercise_record_steps'");
    target.exercise_record_steps = finder.castView(view, R.id.exercise_record_foot, "field 'exercise_record_steps'");
    view = finder.findRequiredView(source, R.id.movement_today_k, "field 'mKUnitTextView'");
    target.mKUnitTextView = finder.castView(view, R.id.movement_today_k, "field 'mKUnitTextView'");
    view = finder.findRequiredView(source, R.id.exercise_speed_start_time, "field 'exercise_speed_stime'");
    target.exercise_speed_stime = finder.castView(view, R.id.exercise_speed_start_time, "field 'exercise_speed_stime'");
    // These two ids are containers, not text views; onUiChanged shows one and hides the other
    // depending on the target type.
    view = finder.findRequiredView(source, R.id.linear_ttime, "field 'exercise_time'");
    target.exercise_time = finder.castView(view, R.id.linear_ttime, "field 'exercise_time'");
    view = finder.findRequiredView(source, R.id.linear_tiller, "field 'exercise_killer'");
    target.exercise_killer = finder.castView(view, R.id.linear_tiller, "field 'exercise_killer'");
    view = finder.findRequiredView(source, R.id.exercise_min, "field 'exercise_rate_min'");
    target.exercise_rate_min = finder.castView(view, R.id.exercise_min, "field 'exercise_rate_min'");
    view = finder.findRequiredView(source, R.id.exercise_record_tiem, "field 'exercise_record_durations'");
    target.exercise_record_durations = finder.castView(view, R.id.exercise_record_tiem, "field 'exercise_record_durations'");
    view = finder.findRequiredView(source, R.id.smoothChartES_speed, "field 'mSpeedChartEquallySpaced'");
    target.mSpeedChartEquallySpaced = finder.castView(view, R.id.smoothChartES_speed, "field 'mSpeedChartEquallySpaced'");
    view = finder.findRequiredView(source, R.id.exercise_record_dist, "field 'exercise_record_distance'");
    target.exercise_record_distance = finder.castView(view, R.id.exercise_record_dist, "field 'exercise_record_distance'");
    view = finder.findRequiredView(source, R.id.exercise_record_time, "field 'exercise_record_time'");
    target.exercise_record_time = finder.castView(view, R.id.exercise_record_time, "field 'exercise_record_time'");
  }

  /**
   * Nulls the same fields inject set, in any order since none depends on another, so the target
   * stops holding views of its layout. Code that reads these fields after reset will find null.
   */
  @Override public void reset(T target) {
    target.exercise_rate_etime = null;
    target.exercise_rate_max = null;
    target.exercise_rate_stime = null;
    target.exercise_record_carioles = null;
    target.kkUnitText = null;
    target.exercise_record_fat = null;
    target.mRateChartEquallySpaced = null;
    target.exercise_speed_etime = null;
    target.exercise_speed_max = null;
    target.exercise_speed_min = null;
    target.exercise_record_steps = null;
    target.mKUnitTextView = null;
    target.exercise_speed_stime = null;
    target.exercise_time = null;
    target.exercise_killer = null;
    target.exercise_rate_min = null;
    target.exercise_record_durations = null;
    target.mSpeedChartEquallySpaced = null;
    target.exercise_record_distance = null;
    target.exercise_record_time = null;
  }
}
