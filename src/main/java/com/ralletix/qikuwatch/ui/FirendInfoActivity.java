/*
 * Shows one friend's profile, lets the user edit six text fields, and saves or deletes the friend
 * on the server. It also mirrors the outcome in the local database and in the result returned to
 * the caller. firendModel holds the last saved values while firendModelBackup collects the edits:
 * text watchers and onSaveClick copy field text into the backup, and any difference between the
 * two marks unsaved changes. The title-bar right button either enters edit mode or offers
 * deletion, depending on isEdit. After a successful save the backup is cloned into firendModel and
 * written to tb_firend; a successful delete also removes the friend's chat rows.
 */
package com.ralletix.qikuwatch.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.Chat;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.provider.ContactsProvider;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialog;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialogClickListener;
import com.ralletix.qikuwatch.widget.dialog.ConfirmAnimationDialog;
import com.ralletix.qikuwatch.widget.dialog.DialogFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FirendInfoActivity extends BaseActivity {

    /**
     * Last values the server accepted; read from the launching intent and replaced by a clone of
     * the backup after each successful save.
     */
    FirendModel firendModel;
    /**
     * Working copy that receives the edits; saveFriendInfo sends its values, and comparing it with
     * firendModel tells whether edits are pending.
     */
    FirendModel firendModelBackup;

    @InjectView(R.id.iv_friendinfo_logo)
    ImageView mLogoImage;
    @InjectView(R.id.edit_friend_info_remarks)
    EditText mRemarkEdit;
    @InjectView(R.id.edit_friend_info_companys)
    EditText mCompanyEdit;
    @InjectView(R.id.edit_friendinfo_jobs)
    EditText mJobEdit;
    @InjectView(R.id.edit_friendinfo_mobiles)
    EditText mMobileEdit;
    @InjectView(R.id.edit_friendinfo_emails)
    EditText mEmailEdit;
    @InjectView(R.id.edit_friendinfo_ids)
    EditText mWeChatIdText;

    @InjectView(R.id.btn_firendinfo_save)
    Button mSaveBtn;
    @InjectView(R.id.btn_firendinfo_sendletter)
    Button mSendLetterBtn;
    @InjectView(R.id.btn_firendinfo_addtocontacts)
    Button mAddToContactsBtn;
    @InjectView(R.id.linear_friendinfo)
    LinearLayout mSendLayout;

    /**
     * Title-bar right button; its image shows which action the next tap runs, edit or delete.
     */
    ImageButton rightBtn;

    /**
     * True while the fields are editable. It is set by onRightEditClick and cleared by a save that
     * succeeds, one that gets code 4043, or a save with nothing changed.
     */
    boolean isEdit = false;
    boolean isFromChat = false;
    /**
     * Set once a save succeeds, so leaving with no pending edits still returns the updated model
     * through onResultOk.
     */
    boolean hasChanged = false;

    /**
     * Phone number at start or at the last add-to-contacts. A save whose phone differs from it
     * re-enables that button; for example, lastMobile "123" and a saved phone "456" enable it.
     */
    String lastMobile = "";

    @Override
    public void initView() {
        setContentView(R.layout.friend_info);
        ButterKnife.inject(this);
        firendModel = getIntent().getParcelableExtra("model");
        isFromChat = getIntent().getBooleanExtra("isfromchat", false);

        // Without a model there is nothing to show, so the screen closes; the backup and rightBtn
        // are then never set.
        if (firendModel == null) {
            finish();
        } else {
            lastMobile = firendModel.getContactphone();
            // The backup is a clone, so edits written into it leave firendModel untouched until a
            // save succeeds.
            firendModelBackup = (FirendModel) firendModel.clone();
            String title = firendModel.getName();
            CommonTitleBar.addLeftBackAndMidTitleAndRightImg(this, 0, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pending edits trigger a question first. With none, a screen that saved
                    // earlier returns the new model, and otherwise it just closes.
                    if (!firendModel.equals(firendModelBackup)) {
                        onBackDialog();
                    } else {
                        if (hasChanged) {
                            onResultOk();
                        } else {
                            finish();
                        }
                    }
                }
            }, title, R.drawable.selector_edit, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode the right button offers deletion; in view mode it enters
                    // editing.
                    if (isEdit) {
                        onRightDeleteClick();
                    } else {
                        onRightEditClick();
                    }
                }
            });
            // right image button added by the title bar
            rightBtn = (ImageButton) findViewById(CommonTitleBar.rightDrawableId);
        }
    }

    @Override
    public void initData() {
        setInfo();
        // A friend already in the phone's contacts can't be added again, so the button starts
        // disabled.
        if (ContactsProvider.isContacter(getApplicationContext(), firendModel)) {
            mAddToContactsBtn.setEnabled(false);
        }
        // Fields start read-only; only onRightEditClick enables them.
        enableEidt(false);
    }

    @Override
    public void initEvent() {
        // Each watcher is keyed by its view's id, so one class can route the text to the matching
        // backup field.
        mCompanyEdit.addTextChangedListener(new MyTextWatcher(mCompanyEdit.getId()));
        mEmailEdit.addTextChangedListener(new MyTextWatcher(mEmailEdit.getId()));
        mJobEdit.addTextChangedListener(new MyTextWatcher(mJobEdit.getId()));
        mMobileEdit.addTextChangedListener(new MyTextWatcher(mMobileEdit.getId()));
        mRemarkEdit.addTextChangedListener(new MyTextWatcher(mRemarkEdit.getId()));
        mWeChatIdText.addTextChangedListener(new MyTextWatcher(mWeChatIdText.getId()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same check as the title-bar back button. The key is taken while the dialog asks,
            // so the screen stays open until the dialog's choice.
            if (!firendModel.equals(firendModelBackup)) {
                onBackDialog();
                return true;
            } else {
                // With no pending edits but an earlier save, the result is set and the screen
                // finishes; the key then still goes on to super.
                if (hasChanged) {
                    onResultOk();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.btn_firendinfo_save)
    @Optional
    public void onSaveClick() {
        // Leaving edit mode brings the send-letter button back unless the screen was opened from a
        // chat.
        if (!isFromChat) {
            mSendLetterBtn.setVisibility(View.VISIBLE);
        } else {
            mSendLetterBtn.setVisibility(View.GONE);
        }

        // Copies all six fields into the backup, so the comparison and the request below use
        // exactly the text on screen.
        firendModelBackup.setCompany(mCompanyEdit.getText().toString());
        firendModelBackup.setContactphone(mMobileEdit.getText().toString());
        firendModelBackup.setEmail(mEmailEdit.getText().toString());
        firendModelBackup.setWechatid(mWeChatIdText.getText().toString());
        firendModelBackup.setJob(mJobEdit.getText().toString());
        firendModelBackup.setRemarkname(mRemarkEdit.getText().toString());

        // Only a real change goes to the server; an unchanged form just returns to view mode
        // without a request.
        if (!firendModel.equals(firendModelBackup)) {
            saveFriendInfo(false);
        } else {
            isEdit = false;
            rightBtn.setImageResource(R.drawable.selector_edit);
            mSaveBtn.setVisibility(View.GONE);
            mSendLayout.setVisibility(View.VISIBLE);
            enableEidt(false);
        }
    }

    @OnClick(R.id.btn_firendinfo_addtocontacts)
    @Optional
    public void onAddToContactClick() {
        // Records the number that is now in contacts; saveFriendInfo compares later phone changes
        // with it.
        lastMobile = firendModel.getContactphone();
        ContactsProvider.addContacter(getApplicationContext(), firendModel);
        mAddToContactsBtn.setEnabled(false);
    }

    @OnClick(R.id.btn_firendinfo_sendletter)
    @Optional
    public void onSendLetterClick() {
        Intent chatIntent = new Intent();
        chatIntent.setClass(getApplicationContext(), LetterChatActivity.class);
        Chat chat = new Chat();
        chat.setToid(firendModel.getId());
        chat.setTologo(firendModel.getImg());
        // The chat is titled with the remark name, or with the friend's name when the remark is
        // empty.
        chat.setToname(TextUtils.isEmpty(firendModel.getRemarkname()) ? firendModel.getName() : firendModel
                .getRemarkname());
        chat.setUid(SmartWatchApplication.UserSession.Uid);
        chatIntent.putExtra("chat", chat);
        startActivityForResult(chatIntent, 100);
    }

    /**
     * Asks what to do with unsaved edits. The left button discards them and closes; the middle one
     * saves with isExit true, so a successful save closes with the result.
     */
    private void onBackDialog() {
        ConfirmAnimationDialog dialog = DialogFactory.createConfirmDialog(this);
        dialog.setTitle(getString(R.string.friend_info_dialog_alarm));
        dialog.setContentText(getString(R.string.friend_info_dialog_content));
        dialog.setMidBtnText(getString(R.string.friend_info_dialog_save));
        dialog.setLeftListener(new AnimationDialogClickListener() {
            @Override
            public void onAnimationDialogClick(Object oj) {
                finish();
            }
        });
        dialog.setMiddleListener(new AnimationDialogClickListener() {
            @Override
            public void onAnimationDialogClick(Object oj) {
                FirendInfoActivity.this.saveFriendInfo(true);
            }
        });
        dialog.show();
    }

    private void onResultOk() {
        // Reuses the launching intent as the result, so its extras travel back together with the
        // updated model.
        Intent data = getIntent();
        data.putExtra("model", firendModel);
        setResult(RESULT_OK, data);
        finish();
    }

    private void onDeleteResultOk() {
        // The caller learns of the deletion from the isdelete extra on RESULT_OK.
        Intent data = getIntent();
        data.putExtra("isdelete", true);
        setResult(RESULT_OK, data);
        finish();
    }

    private void onRightEditClick() {
        // Enters edit mode: the right button turns into delete, the send layout gives way to the
        // save button, and the fields become editable.
        isEdit = true;
        rightBtn.setImageResource(R.drawable.selector_delete);
        mSendLayout.setVisibility(View.GONE);
        mSaveBtn.setVisibility(View.VISIBLE);
        enableEidt(true);
    }

    private void enableEidt(boolean enabled) {
        // Toggles all six editable fields together; the logo image is never made editable.
        mRemarkEdit.setEnabled(enabled);
        mCompanyEdit.setEnabled(enabled);
        mEmailEdit.setEnabled(enabled);
        mJobEdit.setEnabled(enabled);
        mWeChatIdText.setEnabled(enabled);
        mMobileEdit.setEnabled(enabled);
    }

    private void onRightDeleteClick() {
        // Confirms deletion with the remark name, or the name when the remark is empty; only the
        // middle button starts deleteFriend.
        AnimationDialog dialog = DialogFactory.createConfirmDialog(FirendInfoActivity.this);
        dialog.setTitle(getString(R.string.friend_info_delete_title));
        dialog.setContentText(getString(
                R.string.friend_info_delete_content,
                TextUtils.isEmpty(firendModel.getRemarkname()) ? firendModel.getName() : firendModel
                        .getRemarkname()));
        dialog.setLeftBtnText(getString(R.string.friend_info_cancel));
        dialog.setMidBtnText(getString(R.string.friend_info_delete));
        dialog.setMiddleListener(new AnimationDialogClickListener() {
            @Override
            public void onAnimationDialogClick(Object oj) {
                deleteFriend();
            }
        });
        dialog.show();
    }

    private void deleteFriend() {
        // The loading dialog stays up until the server answers with either a response or an error.
        showLoadingDialog(getString(R.string.friend_info_deleting));
        RequestWrapper requestWrapper = new RequestWrapper(getApplicationContext());
        Map<String, String> params = new HashMap<String, String>();
        params.put("friendId", firendModel.getId());
        String request_url = ApiBuilder.buildParaMapToRequestURL("friend/removeFriend", params);
        requestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {

            @Override
            public void onResponse(JSONObject t) {
                hideLoadingDialog();
                int code = ResponseResult.buildResponse(t)._code;
                // Codes 8003 and 4043 are handled like Ok, so local rows are removed for them too.
                // Any other code only hides the loading dialog and leaves the screen open.
                if (code == ResponseResultCode.Ok ||
                        code == 8003 ||
                        code == 4043) {
                    // 删除联系人所有信息
                    Query dbProcesstor = new Query();
                    dbProcesstor.delete("tb_firend", " id = ?",
                            new String[] {
                                firendModel.getId()
                            });
                    // 用户id
                    String uid = SmartWatchApplication.UserSession.Uid;
                    // Removes the messages in both directions between the current user and this
                    // friend.
                    dbProcesstor
                            .delete("tb_chat", "(fromsubjid = ? and tosubjid = ?) or (fromsubjid = ? and tosubjid = ?)",
                                    new String[] {
                                            uid, firendModel.getId(), firendModel.getId(), uid
                                    });
                    onDeleteResultOk();
                }
            }
        }, new RequestWrapper.WrapperErrorListener() {

            @Override
            public void onErrorResponse(String jsonError) {
                hideLoadingDialog();
                // On a request error the error text is shown and all local data stays in place.
                showTipToast(jsonError, Toast.LENGTH_SHORT);
            }
        });
    }

    private void setInfo() {
        if (firendModel != null) {
            UniversalImageLoadTool.displayImage(firendModel.getImg(), mLogoImage, R.drawable.face_default_small);
            mRemarkEdit.setText(firendModel.getRemarkname());
            mCompanyEdit.setText(firendModel.getCompany());
            mJobEdit.setText(firendModel.getJob());
            mMobileEdit.setText(firendModel.getContactphone());
            mWeChatIdText.setText(firendModel.getWechatid());
            mEmailEdit.setText(firendModel.getEmail());
        }

        if (isFromChat) {
            mSendLetterBtn.setVisibility(View.GONE);
        }
    }

    /**
     * isExit is true when called from the back dialog; a successful save then closes the screen
     * with the result. With false the screen stays and returns to view mode.
     */
    private void saveFriendInfo(final boolean isExit) {
        showLoadingDialog(getString(R.string.friend_info_saving));
        RequestWrapper requestWrapper = new RequestWrapper(getApplicationContext());
        Map<String, String> params = new HashMap<String, String>();
        // Every value comes from the backup, that is the edited text, and not from firendModel.
        params.put("friendId", firendModelBackup.getId());
        params.put("company", firendModelBackup.getCompany());
        params.put("position", firendModelBackup.getJob());
        params.put("phone", firendModelBackup.getContactphone());
        params.put("email", firendModelBackup.getEmail());
        params.put("wechat", firendModelBackup.getWechatid());
        params.put("markName", firendModelBackup.getRemarkname());
        String request_url = ApiBuilder.buildParaMapToRequestURL("friend/setInfo", params);
        requestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {

            @Override
            public void onResponse(JSONObject t) {
                hideLoadingDialog();
                Debugger.d("info", "get update info response:" + t.toString());
                int code = ResponseResult.buildResponse(t)._code;
                if (code == ResponseResultCode.Ok) {
                    // Marks that the caller must receive the new model even if the user later
                    // leaves without further edits.
                    hasChanged = true;
                    if (isExit) {
                        // Cloning keeps firendModel separate from the backup, so later edits go
                        // only into the backup.
                        firendModel = (FirendModel) firendModelBackup.clone();
                        updateLocalFriend(firendModel);
                        onResultOk();
                    } else {
                        isEdit = false;
                        rightBtn.setImageResource(R.drawable.selector_edit);
                        mSaveBtn.setVisibility(View.GONE);
                        mSendLayout.setVisibility(View.VISIBLE);
                        enableEidt(false);
                        firendModel = (FirendModel) firendModelBackup.clone();
                        // The phone moved away from the one last added to contacts, so adding to
                        // contacts is offered again.
                        if (!lastMobile.equals(firendModel.getContactphone())) {
                            mAddToContactsBtn.setEnabled(true);
                        }
                        updateLocalFriend(firendModel);
                    }

                } else if (code == 4043) {
                    // Code 4043 drops the edits: the fields are refilled from firendModel, their
                    // watchers copy those values back into the backup, and the screen returns to
                    // view mode. Any other code keeps edit mode and the user's text.
                    showTipToast(getString(R.string.friend_info_savefauiler), Toast.LENGTH_SHORT);
                    isEdit = false;
                    rightBtn.setImageResource(R.drawable.selector_edit);
                    mSaveBtn.setVisibility(View.GONE);
                    mSendLayout.setVisibility(View.VISIBLE);
                    mRemarkEdit.setText(firendModel.getRemarkname());
                    mCompanyEdit.setText(firendModel.getCompany());
                    mEmailEdit.setText(firendModel.getEmail());
                    mJobEdit.setText(firendModel.getJob());
                    mWeChatIdText.setText(firendModel.getWechatid());
                    mMobileEdit.setText(firendModel.getContactphone());
                    enableEidt(false);

                }
            }
        }, new RequestWrapper.WrapperErrorListener() {
            @Override
            public void onErrorResponse(String jsonError) {
                // On error only the loading dialog is hidden; the fields stay editable with the
                // user's text.
                hideLoadingDialog();
            }
        });
    }

    /**
     * Writes the six editable columns to the tb_firend row whose id matches; the row's other
     * columns are left as they are.
     */
    private void updateLocalFriend(FirendModel model) {
        Query dbProcesstor = new Query();
        ContentValues cv = new ContentValues();
        cv.put("remarkname", model.getRemarkname());
        cv.put("wechatid", model.getWechatid());
        cv.put("job", model.getJob());
        cv.put("email", model.getEmail());
        cv.put("company", model.getCompany());
        cv.put("contactphone", model.getContactphone());
        dbProcesstor.update("tb_firend", cv,
                "id = ?",
                new String[] {
                    model.getId()
                });
    }

    /**
     * Routes text changes from one field into the matching backup field, chosen by the view id
     * given at construction.
     */
    private class MyTextWatcher implements TextWatcher {
        int id;

        public MyTextWatcher(int id) {
            this.id = id;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An id not listed falls to default and changes nothing.
            switch (id) {
                case R.id.edit_friend_info_remarks:
                    firendModelBackup.setRemarkname(s.toString());
                    break;
                case R.id.edit_friend_info_companys:
                    firendModelBackup.setCompany(s.toString());
                    break;
                case R.id.edit_friendinfo_jobs:
                    firendModelBackup.setJob(s.toString());
                    break;
                case R.id.edit_friendinfo_mobiles:
                    firendModelBackup.setContactphone(s.toString());
                    break;
                case R.id.edit_friendinfo_emails:
                    firendModelBackup.setEmail(s.toString());
                    break;
                case R.id.edit_friendinfo_ids:
                    firendModelBackup.setWechatid(s.toString());
                    break;
                default:
                    break;
            }

        }
    }
}
