/*
 * Binds the three FriendActivity views marked with @InjectView: inject finds each id in the source
 * through the finder and casts it into the matching field, and reset sets the same fields back to
 * null.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;

public class FriendActivity$$ViewInjector<T extends com.ralletix.qikuwatch.ui.FriendActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // The quoted field name is the description the finder uses in the error it raises when a
    // required view is absent from the layout.
    view = finder.findRequiredView(source, R.id.linear, "field 'mLayout'");
    target.mLayout = finder.castView(view, R.id.linear, "field 'mLayout'");
    view = finder.findRequiredView(source, R.id.stub_friend_content, "field 'mStubContent'");
    target.mStubContent = finder.castView(view, R.id.stub_friend_content, "field 'mStubContent'");
    view = finder.findRequiredView(source, R.id.stub_friend_tip, "field 'mStubTip'");
    target.mStubTip = finder.castView(view, R.id.stub_friend_tip, "field 'mStubTip'");
  }

  @Override public void reset(T target) {
    target.mLayout = null;
    target.mStubContent = null;
    target.mStubTip = null;
  }
}
