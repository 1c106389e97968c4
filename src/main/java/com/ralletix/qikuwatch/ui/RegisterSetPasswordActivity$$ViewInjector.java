/*
 * Binds the six views of RegisterSetPasswordActivity's layout to its package-visible fields, and
 * clears them again. inject looks up each resource id in the given source through ButterKnife's
 * finder and casts the view to the field's type, using the quoted field description when it
 * reports a failure. reset nulls the same fields so the activity no longer holds its views.
 */
package com.ralletix.qikuwatch.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.widget.ClearEditText;

public class RegisterSetPasswordActivity$$ViewInjector<T extends RegisterSetPasswordActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The edit text with id edit_register_vercode holds the SMS code, which the activity
        // requires to have at least four characters after trimming.
        view = (View) finder.findRequiredView(source, R.id.edit_register_vercode, "field 'smscode_text'");
        target.smscode_text = (EditText) finder.castView(view, R.id.edit_register_vercode, "field 'smscode_text'");
        view = (View) finder.findRequiredView(source, R.id.edit_register_firstinput, "field 'password_text'");
        target.password_text = (ClearEditText) finder.castView(view, R.id.edit_register_firstinput, "field 'password_text'");
        view = (View) finder.findRequiredView(source, R.id.edit_register_agianinput, "field 'password_againtext'");
        target.password_againtext = (ClearEditText) finder.castView(view, R.id.edit_register_agianinput, "field 'password_againtext'");
        view = (View) finder.findRequiredView(source, R.id.button_next, "field 'button_next'");
        target.button_next = (Button) finder.castView(view, R.id.button_next, "field 'button_next'");
        // The view with id register_new_account_mobile goes into register_new_account_tip, which
        // the activity fills with the country code and phone number.
        view = (View) finder.findRequiredView(source, R.id.register_new_account_mobile, "field 'register_new_account_tip'");
        target.register_new_account_tip = (TextView) finder.castView(view, R.id.register_new_account_mobile, "field 'register_new_account_tip'");
        view = (View) finder.findRequiredView(source, R.id.send_sms_again, "field 'send_sms_again'");
        target.send_sms_again = (TextView) finder.castView(view, R.id.send_sms_again, "field 'send_sms_again'");
    }

    @Override
    public void reset(T target) {
        // Clears every field bound in inject; TimeCount's tick and finish handlers check
        // send_sms_again for null before using it.
        target.smscode_text = null;
        target.password_text = null;
        target.password_againtext = null;
        target.button_next = null;
        target.register_new_account_tip = null;
        target.send_sms_again = null;
    }
}
