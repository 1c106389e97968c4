/*
 * Binds the single list view of the exercise selection screen. inject finds the required view by
 * id, casts it to the ListView field and stores it; reset sets that field back to null.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class MovementSelectExerciseActivity$$ViewInjector<T extends MovementSelectExerciseActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.movement_select_list, "field 'movement_select_list'");
    target.movement_select_list = finder.castView(view, R.id.movement_select_list, "field 'movement_select_list'");
  }

  @Override public void reset(T target) {
    target.movement_select_list = null;
  }
}
