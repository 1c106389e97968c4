/*
 * Binds the two views this screen needs: inject finds each required view by id in the source and
 * casts it into the matching field of the target, and reset sets both fields back to null.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class StockActivity$$ViewInjector<T extends StockActivity> implements ButterKnife.Injector<T> {

    @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.edit_stock, "field 'edit_stock'");
        target.edit_stock = finder.castView(view, R.id.edit_stock, "field 'edit_stock'");
        view = finder.findRequiredView(source, R.id.list_stock, "field 'list_stock'");
        target.list_stock = finder.castView(view, R.id.list_stock, "field 'list_stock'");
    }

    @Override public void reset(T target) {
        target.edit_stock = null;
        target.list_stock = null;
    }
}
