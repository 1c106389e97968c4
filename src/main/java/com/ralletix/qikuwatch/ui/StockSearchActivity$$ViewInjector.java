package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.widget.XListView;

/**
 * Binds mListView and mSearchEditText from the content view. findRequiredView fails when an id is
 * absent, so inject must follow setContentView. reset clears both fields.
 */
public class StockSearchActivity$$ViewInjector<T extends StockSearchActivity> implements ButterKnife.Injector<T> {

    @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.xlist_common_list, "field 'mListView'");
        target.mListView = (XListView) finder.castView(view, R.id.xlist_common_list, "field 'mListView'");
        view = finder.findRequiredView(source, R.id.edit_stock_search, "field 'mSearchEditText'");
        target.mSearchEditText = (EditText) finder.castView(view, R.id.edit_stock_search, "field 'mSearchEditText'");
    }

    @Override public void reset(T target) {
        target.mListView = null;
        target.mSearchEditText = null;
    }
}
