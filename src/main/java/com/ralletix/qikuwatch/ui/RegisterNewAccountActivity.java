/*
 * Shows the country code and mobile number passed in by RegisterActivity and, once the user
 * confirms in a dialog, moves on to RegisterSetPasswordActivity as a new-account registration.
 * initView sets the layout, binds the views and wires the button; initData reads the "countrycode"
 * and "mobileno" extras into fields and the bound views, so it relies on initView having run
 * first. The two fields are the only shared state, and register forwards them unchanged.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialog;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialogClickListener;
import com.ralletix.qikuwatch.widget.dialog.DialogFactory;

public class RegisterNewAccountActivity extends BaseActivity {

    @InjectView(R.id.tv_register_countrycode)
    TextView country_mobile_prefix_text;
    @InjectView(R.id.tv_register_mobile)
    TextView mobile_prefix_text;
    @InjectView(R.id.btn_register)
    Button button_next;

    /**
     * Hold the extras as received, so register passes on the same prefix and number that are
     * displayed.
     */
    String mobileno, countorycode;

    @Override
    public void initView() {
        setContentView(R.layout.login_register_new_account);
        ButterKnife.inject(this);

        CommonTitleBar.addLeftBackAndMidTitle(this, getString(R.string.register_newaccount));
        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    @Override
    public void initData() {
        countorycode = getIntent().getStringExtra("countrycode");
        mobileno = getIntent().getStringExtra("mobileno");
        country_mobile_prefix_text.setText(countorycode);
        mobile_prefix_text.setText(mobileno);
    }

    @Override
    public void initEvent() {

    }

    /**
     * The confirm dialog repeats the number; nothing moves on until its middle button is pressed.
     */
    private void register(){
        AnimationDialog dialog = DialogFactory.createConfirmDialog(RegisterNewAccountActivity.this);
        dialog.setTitle(getString(R.string.register_confirmsend_title));
        String content = getString(R.string.register_confirmsend_contenttip) + "\n" + mobileno;
        dialog.setContentText(content);
        dialog.setMiddleListener(new AnimationDialogClickListener() {
            @Override
            public void onAnimationDialogClick(Object obj) {
                Intent mIntent = new Intent();
                mIntent.setClass(getApplicationContext(), RegisterSetPasswordActivity.class);

                mIntent.putExtra("countrycode", countorycode);
                mIntent.putExtra("mobileno", mobileno);
                // Fixed to the new-account type, where RegisterActivity passes its own
                // register_type.
                mIntent.putExtra("vertype", RegisterActivity.REGISTER_SMS_NEWACCOUNT);
                startActivity(mIntent);
                // Closes this screen so going back from the password screen skips it.
                finish();
            }
        });
        dialog.show();
    }
}
