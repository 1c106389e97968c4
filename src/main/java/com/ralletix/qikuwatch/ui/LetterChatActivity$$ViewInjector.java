/*
 * Binds LetterChatActivity's views through ButterKnife: inject looks up the required edit text and
 * list view by id and wires the optional send button to onSendMsg, and reset nulls the two view
 * fields.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;

public class LetterChatActivity$$ViewInjector<T extends LetterChatActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit_chat_edittext, "field 'mContentEditText'");
    target.mContentEditText = finder.castView(view, R.id.edit_chat_edittext, "field 'mContentEditText'");
    view = finder.findRequiredView(source, R.id.xlist_chat_listview, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.xlist_chat_listview, "field 'mListView'");
    // The send button may be missing from the layout; when findOptionalView returns null, no
    // listener is attached and this code never calls onSendMsg.
    view = finder.findOptionalView(source, R.id.btn_chat_sendmsg, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.onSendMsg();
          }
        });
    }
  }

  @Override public void reset(T target) {
    target.mContentEditText = null;
    target.mListView = null;
  }
}
