/*
 * Binds MyFeedbackActivity's views for ButterKnife. inject looks up the message EditText and the
 * XListView by ID from source, casts them and stores them in the target's fields, then wires the
 * send button's clicks to onSendFeedback. reset clears both fields.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.widget.XListView;

public class MyFeedbackActivity$$ViewInjector<T extends com.ralletix.qikuwatch.ui.MyFeedbackActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.edit_chat_edittext, "field 'mContentEditText'");
    target.mContentEditText = (EditText) finder.castView(view, R.id.edit_chat_edittext, "field 'mContentEditText'");
    view = (View) finder.findRequiredView(source, R.id.xlist_chat_listview, "field 'mListView'");
    target.mListView = (XListView) finder.castView(view, R.id.xlist_chat_listview, "field 'mListView'");
    // The send button is looked up as optional, so a layout without it binds no click handler
    // instead of failing. Its clicks pass through DebouncingOnClickListener before reaching
    // onSendFeedback.
    view = (View) finder.findOptionalView(source, R.id.btn_chat_sendmsg, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.onSendFeedback();
          }
        });
    }
  }

  @Override public void reset(T target) {
    target.mContentEditText = null;
    target.mListView = null;
  }
}
