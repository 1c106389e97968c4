/*
 * Binds the friend-info screen's views to fields of the activity and wires its three buttons to
 * the activity's click methods. inject looks up each view by id in the source, casts it to the
 * field's type and stores it on the target. reset later clears every one of those fields. Views
 * must be bound through inject before the activity reads any of them.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralletix.qikuwatch.R;

public class FirendInfoActivity$$ViewInjector<T extends com.ralletix.qikuwatch.ui.FirendInfoActivity>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.edit_friendinfo_mobiles, "field 'mMobileEdit'");
        target.mMobileEdit = finder.castView(view, R.id.edit_friendinfo_mobiles, "field 'mMobileEdit'");
        view = finder.findRequiredView(source, R.id.linear_friendinfo, "field 'mSendLayout'");
        target.mSendLayout = finder.castView(view, R.id.linear_friendinfo, "field 'mSendLayout'");
        view = finder.findRequiredView(source, R.id.btn_firendinfo_addtocontacts,
                "field 'mAddToContactsBtn'");
        target.mAddToContactsBtn = finder.castView(view, R.id.btn_firendinfo_addtocontacts, "field 'mAddToContactsBtn'");
        // The listener is attached to the view just looked up, so it must come before view is
        // reassigned by the next lookup; DebouncingOnClickListener ignores a click that follows
        // another too quickly and otherwise calls doClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View p0) {
                target.onAddToContactClick();
            }
        });

        view = finder.findRequiredView(source, R.id.edit_friend_info_remarks, "field 'mRemarkEdit'");
        target.mRemarkEdit = finder.castView(view, R.id.edit_friend_info_remarks, "field 'mRemarkEdit'");
        view = finder.findRequiredView(source, R.id.edit_friend_info_companys, "field 'mCompanyEdit'");
        target.mCompanyEdit = finder.castView(view, R.id.edit_friend_info_companys, "field 'mCompanyEdit'");
        view = finder.findRequiredView(source, R.id.btn_firendinfo_save, "field 'mSaveBtn'");
        target.mSaveBtn = finder.castView(view, R.id.btn_firendinfo_save, "field 'mSaveBtn'");
        // Same pattern for the save button, forwarding to onSaveClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View p0) {
                target.onSaveClick();
            }
        });

        view = finder.findRequiredView(source, R.id.edit_friendinfo_jobs, "field 'mJobEdit'");
        target.mJobEdit = finder.castView(view, R.id.edit_friendinfo_jobs, "field 'mJobEdit'");
        view = finder.findRequiredView(source, R.id.btn_firendinfo_sendletter, "field 'mSendLetterBtn'");
        target.mSendLetterBtn = finder.castView(view, R.id.btn_firendinfo_sendletter, "field 'mSendLetterBtn'");
        // Same pattern for the send-letter button, forwarding to onSendLetterClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View p0) {
                target.onSendLetterClick();
            }
        });

        view = finder.findRequiredView(source, R.id.edit_friendinfo_emails, "field 'mEmailEdit'");
        target.mEmailEdit = finder.castView(view, R.id.edit_friendinfo_emails, "field 'mEmailEdit'");
        view = finder.findRequiredView(source, R.id.edit_friendinfo_ids, "field 'mWeChatIdText'");
        target.mWeChatIdText = finder.castView(view, R.id.edit_friendinfo_ids, "field 'mWeChatIdText'");
        view = finder.findRequiredView(source, R.id.iv_friendinfo_logo, "field 'mLogoImage'");
        target.mLogoImage = finder.castView(view, R.id.iv_friendinfo_logo, "field 'mLogoImage'");
    }

    @Override
    public void reset(T target) {
        // Every field set in inject is nulled here, eleven in all, so the activity keeps no
        // reference to the views afterwards.
        target.mMobileEdit = null;
        target.mSendLayout = null;
        target.mAddToContactsBtn = null;
        target.mRemarkEdit = null;
        target.mCompanyEdit = null;
        target.mSaveBtn = null;
        target.mJobEdit = null;
        target.mSendLetterBtn = null;
        target.mEmailEdit = null;
        target.mWeChatIdText = null;
        target.mLogoImage = null;
    }
}
