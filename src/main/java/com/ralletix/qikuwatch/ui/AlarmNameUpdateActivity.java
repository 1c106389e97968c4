/*
 * Lets the user edit an alarm name passed in through the "name" extra and hands the edited text
 * back to the caller. initView must run before initData, because initData writes into the field
 * that injection fills. Back, the title bar's back button and Enter all end in onBackClick, which
 * decides whether a result is returned.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.pub.CommonTitleBar;

public class AlarmNameUpdateActivity extends BaseActivity {

    @InjectView(R.id.edit_alarmnameupdate_content)
    EditText mContentEditText;

    String name;

    @Override
    public void initView() {
        setContentView(R.layout.manage_alramnameupdate);
        ButterKnife.inject(this);
        CommonTitleBar.addLeftBackAndMidTitle(this, 0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackClick();
            }
        }, getString(R.string.localservice_alarmnameupdate_title));
    }

    @Override
    public void initData() {
        // A missing extra becomes an empty string, so setText and length() below never see null.
        name = getIntent().getStringExtra("name") == null ? "" : getIntent().getStringExtra("name");
        mContentEditText.setText(name);
        // Puts the cursor after the last character; for "Alarm" it lands at index 5.
        mContentEditText.setSelection(name.length());
    }

    @Override
    public void initEvent() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter is caught here, before the focused EditText receives it. It hides the keyboard,
        // then saves and closes just as Back does.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            closeSoftKeyBoard();
            onBackClick();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void onBackClick() {
        // An empty field leaves the result unset, so the caller gets RESULT_CANCELED and keeps its
        // old name. Otherwise the launching intent, with its other extras, is returned carrying
        // the new name.
        if (!mContentEditText.getText().toString().equals("")) {
            name = mContentEditText.getText().toString();
            Intent data = getIntent();
            data.putExtra("name", name);
            setResult(RESULT_OK, data);
        }
        finish();
    }

}
