/*
 * Binds the ten view fields of MyActivity to views in its layout and clears them again. inject
 * looks up each id on the given source, casts it to the field's declared type and stores it on the
 * target; reset sets the same ten fields back to null. inject has to run after the layout is set,
 * because every lookup here is required.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.base.FontTextView;

/** Finds Views for {@link MyActivity}. */
public class MyActivity$$ViewInjector<T extends MyActivity> implements ButterKnife.Injector<T> {

    /**
     * Each lookup uses findRequiredView, so an id missing from the source makes the call fail with
     * the quoted field description in its message, rather than leaving a field null.
     */
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        // One scratch variable is reused for every lookup; only the cast result is kept on the
        // target.
        View view;

        view = (View) finder.findRequiredView(source, R.id.tv_my_binding, "field 'tv_my_binding'");
        // castView checks the found view against the field type, so a layout that declares
        // tv_my_binding as a different widget class fails here instead of later on first use.
        target.tv_my_binding = (FontTextView) finder.castView(view, R.id.tv_my_binding, "field 'tv_my_binding'");

        view = (View) finder.findRequiredView(source, R.id.image_my_binding, "field 'image_my_binding'");
        target.image_my_binding = (ImageView) finder.castView(view, R.id.image_my_binding, "field 'image_my_binding'");

        view = (View) finder.findRequiredView(source, R.id.rel_my_stock, "field 'rel_my_stock'");
        target.rel_my_stock = (RelativeLayout) finder.castView(view, R.id.rel_my_stock, "field 'rel_my_stock'");

        view = (View) finder.findRequiredView(source, R.id.rel_binding, "field 'rel_binding'");
        target.rel_binding = (RelativeLayout) finder.castView(view, R.id.rel_binding, "field 'rel_binding'");

        view = (View) finder.findRequiredView(source, R.id.tv_my_softversion, "field 'tv_my_softversion'");
        target.tv_my_softversion = (FontTextView) finder.castView(view, R.id.tv_my_softversion, "field 'tv_my_softversion'");

        view = (View) finder.findRequiredView(source, R.id.rel_my_feedback, "field 'rel_my_feedback'");
        target.rel_my_feedback = (RelativeLayout) finder.castView(view, R.id.rel_my_feedback, "field 'rel_my_feedback'");

        view = (View) finder.findRequiredView(source, R.id.btn_my_binding, "field 'btn_my_binding'");
        target.btn_my_binding = (FontTextView) finder.castView(view, R.id.btn_my_binding, "field 'btn_my_binding'");

        view = (View) finder.findRequiredView(source, R.id.rel_my_info, "field 'rel_my_info'");
        target.rel_my_info = (RelativeLayout) finder.castView(view, R.id.rel_my_info, "field 'rel_my_info'");

        view = (View) finder.findRequiredView(source, R.id.myinfo1, "field 'myinfo1'");
        target.myinfo1 = (FontTextView) finder.castView(view, R.id.myinfo1, "field 'myinfo1'");

        view = (View) finder.findRequiredView(source, R.id.rel_softversion, "field 'rel_softversion'");
        target.rel_softversion = (RelativeLayout) finder.castView(view, R.id.rel_softversion, "field 'rel_softversion'");
    }

    @Override
    public void reset(T target) {
        // Clears exactly the fields inject assigned; inject set no click listeners, so nothing
        // else needs undoing.
        target.tv_my_binding = null;
        target.image_my_binding = null;
        target.rel_my_stock = null;
        target.rel_binding = null;
        target.tv_my_softversion = null;
        target.rel_my_feedback = null;
        target.btn_my_binding = null;
        target.rel_my_info = null;
        target.myinfo1 = null;
        target.rel_softversion = null;
    }
}
