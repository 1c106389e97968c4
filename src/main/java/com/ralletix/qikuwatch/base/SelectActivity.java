/*
 * Activity base that adds request codes, a dialer and SMS composer launcher, and a loading dialog
 * field of its own, separate from BaseActivity's, which its showLoadingDialog overrides and
 * dismissDialog use.
 */
package com.ralletix.qikuwatch.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ralletix.qikuwatch.widget.dialog.DialogFactory;
import com.ralletix.qikuwatch.widget.dialog.LoadingAnimationDialog;

public abstract class SelectActivity extends BaseActivity {
    /**
     * Request codes for startActivityForResult; this class itself uses only REQUEST_CODE_SENDSMS.
     */
    public final static int REQUEST_CODE_TAKEPICTURE = 0x100;
    public final static int REQUEST_CODE_OPENALUME = 0x101;
    public final static int REQUEST_CODE_GETVIDEO_BYCAMERA = 0X102;
    public final static int REQUEST_CODE_GETCONTACTS= 0X103;
    public final static int REQUEST_CODE_SENDSMS= 0X104;
    /**
     * This is a different dialog from the private one in BaseActivity: the inherited
     * hideLoadingDialog and the two-argument showLoadingDialog act on that other instance.
     */
    private LoadingAnimationDialog mLoadingAnimationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * show default loading dialog
     */
    @Override
    public LoadingAnimationDialog showLoadingDialog() {
        // Uses fixed text instead of the CommonPrompt text used by the base class.
        String loading = "loading...";
        showLoadingDialog(loading);
        return mLoadingAnimationDialog;
    }

    @Override
    public void showLoadingDialog(String text) {
        if (mLoadingAnimationDialog == null) {
            mLoadingAnimationDialog = DialogFactory.createLoadingDialog(this);
        }
        mLoadingAnimationDialog.setTitle(text == null ? "" : text);
        mLoadingAnimationDialog.show();
    }

    /**
     * close loading
     */
    public void dismissDialog() {
        if (mLoadingAnimationDialog != null) {
            mLoadingAnimationDialog.hide();
        }
    }

    /**
     * dialUp
     */
    protected void callPhone(String mobile) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + mobile));
        startActivity(intent);
    }

    protected void sendSMS(String mobile, String body) {
        Uri smsToUri = Uri.parse("smsto:" + mobile);
        Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        mIntent.putExtra("sms_body", body);
        // The result comes back to onActivityResult under REQUEST_CODE_SENDSMS.
        startActivityForResult(mIntent, REQUEST_CODE_SENDSMS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadingAnimationDialog != null) {
            mLoadingAnimationDialog.dismiss();
            mLoadingAnimationDialog = null;
        }
        System.gc();
    }

}
