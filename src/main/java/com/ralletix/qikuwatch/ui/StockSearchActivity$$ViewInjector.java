/*
 * Binds the search screen's list and search box: inject looks up each required view by id in the
 * source and casts it into the target's field, and reset clears both fields back to null for the
 * same target that inject filled.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class StockSearchActivity$$ViewInjector<T extends StockSearchActivity> implements ButterKnife.Injector<T> {

    @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.xlist_common_list, "field 'mListView'");
        target.mListView = finder.castView(view, R.id.xlist_common_list, "field 'mListView'");
        view = finder.findRequiredView(source, R.id.edit_stock_search, "field 'mSearchEditText'");
        target.mSearchEditText = finder.castView(view, R.id.edit_stock_search, "field 'mSearchEditText'");
    }

    @Override public void reset(T target) {
        target.mListView = null;
        target.mSearchEditText = null;
    }
}
