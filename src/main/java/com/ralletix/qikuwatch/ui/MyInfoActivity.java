/*
 * Shows the signed-in user's profile (nickname, photo, sex, birthday, height, weight), lets the
 * user edit it, and sends changes to the server. The "forLogin" intent extra picks one of two
 * modes. In login mode the form is editable at once, the back key and the back and logout buttons
 * do nothing or are hidden, and a finish button saves and then opens HomeActivity. Otherwise the
 * logged-in user is shown read-only until the title bar edit image switches on edit mode. A new
 * photo goes from camera or gallery through a crop, then a background upload whose reply, passed
 * through a Handler, sets strUrlMax; setUserInfo later sends the update only if the photo or any
 * field differs from the loaded values.
 */
package com.ralletix.qikuwatch.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.AppManager;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;
import com.ralletix.qikuwatch.bluetooth.CmdSyncTool;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.UserInfo;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonURL;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.RequestWrapper.WrapperErrorListener;
import com.ralletix.qikuwatch.pub.RequestWrapper.WrapperResponseListener;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.HttpRequest;
import com.ralletix.qikuwatch.toolbox.SetPhotoUtil;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialogClickListener;
import com.ralletix.qikuwatch.widget.dialog.ConfirmAnimationDialog;
import com.ralletix.qikuwatch.widget.dialog.DialogFactory;
import com.ralletix.qikuwatch.widget.popup.APopupWindow.ItemPosition;
import com.ralletix.qikuwatch.widget.popup.APopupWindow.onClickItemListener;
import com.ralletix.qikuwatch.widget.popup.BottomPopupWindow;
import com.ralletix.qikuwatch.widget.popup.DatePickerPopupWindow;
import com.ralletix.qikuwatch.widget.popup.DatePickerPopupWindow.OnDatePickerInfoListener;
import com.ralletix.qikuwatch.widget.popup.PopupWindowFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click and focus listener, so the three clear icons share one onClick
 * and the three edit fields share one onFocusChange, each dispatched by view id.
 */
public class MyInfoActivity extends BaseActivity implements OnClickListener, OnFocusChangeListener {

	/**
	 * These fields are filled by ButterKnife.inject in initView. They cannot be private because
	 * the injector assigns them directly.
	 */
	@InjectView(R.id.et_myinfo_name)
	EditText mName;
	@InjectView(R.id.iv_myinfo_logo)
	ImageView mLogoImage;
	@InjectView(R.id.tv_myinfo_sex)
	TextView mSex;
	@InjectView(R.id.et_myinfo_height)
	EditText mHeight;
	@InjectView(R.id.myinfo_name_image)
	ImageView myinfo_name_image;
	@InjectView(R.id.myinfo_weight_image)
	ImageView myinfo_weight_image;
	@InjectView(R.id.myingo_height_image)
	ImageView myingo_height_image;
	@InjectView(R.id.tv_myinfo_birthday)
	TextView mBirthday;
	@InjectView(R.id.et_myinfo_weight)
	EditText mWeight;

	private TextView rTextView;
	private ImageButton rImageButton;
	private LinearLayout rLayout;

	private boolean isForLogin;

	/**
	 * strUrl is the photo URL loaded at start. strUrlMax stays null until a photo upload succeeds,
	 * and setUserInfo treats any non-null value as a change to save.
	 */
	private String strUrl;
	private String strUrlMax;
	private UserInfo user;

	/**
	 * These hold the values loaded in initData. setUserInfo compares the trimmed field text
	 * against them, so a null value here always counts as changed: a null strHeight with "170" in
	 * the field makes equals false and sends an update.
	 */
	private String strNickname;
	private String strBirthday;
	private String strSex;
	private String strHeight;
	private String strWeight;

	
	/**
	 * These are the request codes for startActivityForResult. onActivityResult uses them to tell a
	 * camera result, a gallery pick and a crop result apart.
	 */
	private final int CAMERA_FOR_PHOTO=3017, PHOTO_FOR_PHOTO=3018, PHOTO_FOR_CROP=3019;
	/**
	 * imageUri is set in initData only when a user is loaded. It is both the camera's output file
	 * and the crop destination.
	 */
	private Uri imageUri;
	private Bitmap photoBitmap = null;

	@Override
	public void initView() {
		// The layout must be set before inject, because the finder searches the activity's content
		// view.
		setContentView(R.layout.my_info);
		ButterKnife.inject(this);
	}

	@Override
	public void initData() {
		// This method reads the injected views, so it has to run after initView.
		isForLogin = getIntent().getBooleanExtra("forLogin", false);

		if (isForLogin) {
			// The "info" extra must be present in login mode, because the next lines call it
			// directly. Sex and birthday are overwritten, so the form always starts with sex code
			// 1 and the date from TimeTool.
			user = (UserInfo) getIntent().getSerializableExtra("info");
			findViewById(R.id.btn_my_info_exist).setVisibility(View.GONE);
			
			user.setSex(1);
			user.setBirthday(TimeTool.getYearMonthDay());
		}
		else {
			user = SmartWatchApplication.getLoginInfo();
		}

		if (user != null) {
			strUrl = user.getPhotoUrl();
			UniversalImageLoadTool.displayImage(strUrl, mLogoImage, R.drawable.face_default_small);

			strNickname = user.getNick();
			strBirthday = user.getBirthday();
			strHeight = user.getHeight();
			strWeight = user.getWeight();

			if (strNickname != null) {
				mName.setText(strNickname);
			}
			if (strBirthday != null) {
				mBirthday.setText(strBirthday);
			}
			// Codes 1 and 2 map to fixed labels. Any other code leaves strSex null, and
			// setText(null) shows an empty sex field.
			if (user.getSex() == 1) {
				strSex = "男";
			} else if (user.getSex() == 2) {
				strSex = "女";
			}
			mSex.setText(strSex);
			if (strHeight != null) {
				mHeight.setText(strHeight);
			}
			if (strWeight != null) {
				mWeight.setText(strWeight);
			}

			// This points at photo.png under getPath(). onActivityResult later decodes the same
			// file after cropping and uploads it.
			imageUri = Uri.parse("file://" + getPath() + "/photo.png");
		}
	}

	@Override
	public void initEvent() {
		// Each clear icon empties its own field through onClick.
		myinfo_name_image.setOnClickListener(this);
		myingo_height_image.setOnClickListener(this);
		myinfo_weight_image.setOnClickListener(this);

		mName.setOnFocusChangeListener(this);
		mHeight.setOnFocusChangeListener(this);
		mWeight.setOnFocusChangeListener(this);

		// These watchers empty the field whenever a value over the limit is typed.
		mHeight.addTextChangedListener(heightTextWatcher);
		mWeight.addTextChangedListener(weightTextWatcher);

		// The title bar gets a back button that finishes the activity and an edit image wired to
		// rightImageListener.
		CommonTitleBar.addLeftBackAndMidTitleAndRightImg(MyInfoActivity.this, 0, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, getString(R.string.my_info_title), R.drawable.btn_right_edit, rightImageListener);

		rLayout = CommonTitleBar.getTitleLayoutRight(MyInfoActivity.this);
		ImageButton left = (ImageButton) findViewById(CommonTitleBar.leftId);
		// In login mode the edit image is replaced by the finish text and the back button is
		// hidden. Together with onKeyDown, this means the form can only be left by saving.
		// Otherwise the inputs start disabled until the user enters edit mode.
		if (isForLogin) {
			left.setVisibility(View.GONE);
			rLayout.removeAllViews();
			rTextView = CommonTitleBar.newRightTextView(this, getString(R.string.my_info_finish), CommonTitleBar.righttextSize, 0,
					rightTextListener);
			rLayout.addView(rTextView);
		}
		else {
			mLogoImage.setEnabled(false);
			mName.setEnabled(false);
			mHeight.setEnabled(false);
			mWeight.setEnabled(false);
			findViewById(R.id.relative_myinfo_sex).setEnabled(false);
			findViewById(R.id.relative_myinfo_birthday).setEnabled(false);
		}

	}

	/**
	 * This is true from a press on the edit image until a save passes validation.
	 */
	private boolean isEditting = false;

	private OnClickListener rightImageListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			isEditting = true;
			onEditUIChanged();
		}
	};

	/**
	 * Both branches validate before saving. In view mode the screen also drops back to read-only
	 * before the request goes out, so a failed save still leaves edit mode.
	 */
	private OnClickListener rightTextListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if (isForLogin) {
				if (checkUserInfForLogin()) {
					setUserInfo();
				}
			}
			else {
				if (checkUserInfForLogin()) {
					isEditting = false;
					onEditUIChanged();
					setUserInfo();
				}
			}
		}
	};

	/**
	 * The right title area is cleared first so it holds exactly one control: the finish text while
	 * editing, the edit image otherwise. Edit mode sets focusable and focusableInTouchMode again
	 * because read-only mode turned focusability off.
	 */
	private void onEditUIChanged() {
		rLayout.removeAllViews();
		if (isEditting) {
			rTextView = CommonTitleBar.newRightTextView(this, getString(R.string.my_info_finish), CommonTitleBar.righttextSize, 0,
					rightTextListener);
			rLayout.addView(rTextView);

			mLogoImage.setEnabled(true);
			mName.setFocusable(true);
			mName.setFocusableInTouchMode(true);
			mName.setEnabled(true);
			mHeight.setFocusable(true);
			mHeight.setFocusableInTouchMode(true);
			mHeight.setEnabled(true);
			mWeight.setFocusable(true);
			mWeight.setFocusableInTouchMode(true);
			mWeight.setEnabled(true);
			findViewById(R.id.relative_myinfo_sex).setEnabled(true);
			findViewById(R.id.relative_myinfo_birthday).setEnabled(true);
		}
		else {
			rImageButton = CommonTitleBar.newRightImageButton(this, R.drawable.btn_right_edit, rightImageListener);
			rLayout.addView(rImageButton);

			mLogoImage.setEnabled(false);
			mName.setEnabled(false);
			mName.setFocusable(false);
			mHeight.setEnabled(false);
			mHeight.setFocusable(false);
			mWeight.setEnabled(false);
			mWeight.setFocusable(false);
			findViewById(R.id.relative_myinfo_sex).setEnabled(false);
			findViewById(R.id.relative_myinfo_birthday).setEnabled(false);
		}
	}

	/**
	 * The fields are checked in the order name, height, weight, and only the first empty one gets
	 * a toast. Sex and birthday are not checked.
	 */
	private boolean checkUserInfForLogin() {
		boolean valid = false;

		if (TextUtils.isEmpty(mName.getText().toString())) {
			showTipToast(getString(R.string.my_info_nick_inputtip), Toast.LENGTH_SHORT);
		}
		else if (TextUtils.isEmpty(mHeight.getText().toString())) {
			showTipToast(getString(R.string.my_info_height_inputtip), Toast.LENGTH_SHORT);
		}
		else if (TextUtils.isEmpty(mWeight.getText().toString())) {
			showTipToast(getString(R.string.my_info_weight_inputtip), Toast.LENGTH_SHORT);
		}
		else {
			valid = true;
		}

		return valid;
	}

	/**
	 * The update is sent only if a photo was uploaded or any trimmed field differs from its loaded
	 * value. If nothing differs, nothing is sent, and in login mode HomeActivity is not opened
	 * either. Example: only weight changed from "60" to "65", so the update is sent with the
	 * user's current photo URL.
	 */
	protected void setUserInfo() {

		String nick, bir, sex, hei, wei;
		nick = mName.getText().toString().trim();
		bir = mBirthday.getText().toString().trim();
		sex = mSex.getText().toString().trim();
		hei = mHeight.getText().toString().trim();
		wei = mWeight.getText().toString().trim();

		/** 是否有修改用户信息 */
		if (strUrlMax != null || !nick.equals(strNickname) || !bir.equals(strBirthday) || !sex.equals(strSex) || !hei.equals(strHeight)
				|| !wei.equals(strWeight)) {
			int iSex = 0;
			// The shown sex text is compared with the my_info_man and my_info_woman strings to
			// give code 1 or 2. Any other text gives 0.
			if (sex.equals(getString(R.string.my_info_man))) {
				iSex = 1;
			}
			else if (sex.equals(getString(R.string.my_info_woman))) {
				iSex = 2;
			}
			/** 设置头像 */
			if (strUrlMax == null)
				strUrlMax = user.getPhotoUrl();

			setSaveUserInfo(strUrlMax, nick, bir, iSex, hei, wei);
		}
	}

	/* 返回手机内存路径 */
	private String getPath() {
		// Returns the external storage root when it is mounted, otherwise the device data
		// directory path.
		String path;
		boolean isExit = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);// 有SDcard
		if (isExit) {
			path = Environment.getExternalStorageDirectory().getPath();
		}
		else {
			path = Environment.getDataDirectory().getPath();
		}
		return path;
	}

	@Optional
	@OnClick(R.id.iv_myinfo_logo)
	public void onLogoClick() {
		showImageSelectPopupWindow();
	}

	@Optional
	@OnClick(R.id.relative_myinfo_sex)
	public void onSexLayoutClick() {
		closeSoftKeyBoard();
		showSexSelectPopupWindow();
	}

	@Optional
	@OnClick(R.id.relative_myinfo_birthday)
	public void onBirthdayLayoutClick() {
		closeSoftKeyBoard();
		showDatePickerPopupWindow();
	}

	@Optional
	@OnClick(R.id.btn_my_info_exist)
	public void onLoginOut() {
		showLoginOutDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In login mode the back key is consumed, so the user cannot leave the form without
		// saving.
		if (keyCode == KeyEvent.KEYCODE_BACK && isForLogin) {
			// 返回键是否可用
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* *****************************************Input Filter****************************************** */
	private TextWatcher heightTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Typing "251" shows a toast and empties the field. The setText("") call fires this
			// watcher again with empty text, which the isEmpty check skips.
			if (!TextUtils.isEmpty(s.toString()) && Integer.valueOf(s.toString()) > 250) {
				showTipToast(getString(R.string.my_info_height_inputerror), Toast.LENGTH_SHORT);
				mHeight.setText("");
			}
		}
	};
	private TextWatcher weightTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The same pattern applies here with a limit of 1000, so "1001" is cleared and "1000"
			// is kept.
			if (!TextUtils.isEmpty(s.toString()) && Integer.valueOf(s.toString()) > 1000) {
				showTipToast(getString(R.string.my_info_weight_inputerror), Toast.LENGTH_SHORT);
				mWeight.setText("");
			}
		}
	};

	/* *********************************Popup************************************************** */

	private void showLoginOutDialog() {
		ConfirmAnimationDialog dialog = DialogFactory.createConfirmDialog(this);
		dialog.setTitle(getString(R.string.my_info_loginout_title));
		dialog.setContentText(getString(R.string.my_info_loginout_content));
		dialog.setMiddleListener(new AnimationDialogClickListener() {
			@Override
			public void onAnimationDialogClick(Object value) {
				// The logout request is sent without waiting for it, and its response only clears
				// the request queue and stops the image loader. Mobile and password are read from
				// the login info before loginOut is called, then passed to LoginActivity.
				RequestWrapper requestWrapper = new RequestWrapper(getApplicationContext());
				String request_url = ApiBuilder.buildParaMapToRequestURL("user/logout", null);
				requestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						RequestWrapper.clearQueue();
						UniversalImageLoadTool.stop();
					}
				}, null);
				Intent login = new Intent();
				login.setClass(MyInfoActivity.this, LoginActivity.class);
				String mobile = SmartWatchApplication.getLoginInfo().getMobile_No();
				String pwd = SmartWatchApplication.getLoginInfo().getPassword();
				login.putExtra("mobile", mobile);
				login.putExtra("pwd", pwd);
				startActivity(login);

				SmartWatchApplication.loginOut();
				BluetoothLeServiceManager.getInstance().disconnectBluetooth(true);
				AppManager.getAppManager().finishAllActivity("LoginActivity");
			}
		});

		dialog.show();
	}

	private void showDatePickerPopupWindow() {
		// Both bottom popups and the date picker use mLogoImage as their anchor view.
		DatePickerPopupWindow popupWindow = PopupWindowFactory.buildDatePickerPopupWindow(MyInfoActivity.this, mLogoImage);
		popupWindow.setOnDatePickerInfoListener(new OnDatePickerInfoListener() {
			@Override
			public void onDateReceiver(String date) {
				Debugger.d("picker", "" + date);
				// The picked date string goes into the birthday field unchanged and is compared
				// with strBirthday when saving.
				mBirthday.setText(date);
			}
		});
		
		popupWindow.show();
	}

	private void showImageSelectPopupWindow() {
		BottomPopupWindow popupWindow = PopupWindowFactory.buildBottomPopupWindow(MyInfoActivity.this, mLogoImage);
		popupWindow.addItem(getString(R.string.popup_takephoto), new onClickItemListener() {
			@Override
			public void clickItem(View v) {
				// The camera writes the full-size image to imageUri. The gallery item instead
				// returns a content URI in the result intent.
				Intent intentp = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intentp.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intentp, CAMERA_FOR_PHOTO);
			}
		}, ItemPosition.TOP);
		popupWindow.addItem(getString(R.string.popup_alum), new onClickItemListener() {
			@Override
			public void clickItem(View v) {
				Intent intentg = new Intent(Intent.ACTION_PICK, null);
				intentg.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intentg, PHOTO_FOR_PHOTO);
			}
		}, ItemPosition.BOTTOM);
		popupWindow.addCancelItem(getString(R.string.popup_cancel), null, 10);
		popupWindow.show();
	}

	private void showSexSelectPopupWindow() {
		BottomPopupWindow popupWindow = PopupWindowFactory.buildBottomPopupWindow(MyInfoActivity.this, mLogoImage);
		popupWindow.addItem(getString(R.string.my_info_man), new onClickItemListener() {
			@Override
			public void clickItem(View v) {
				// Only the label text is set here; setUserInfo turns it back into a numeric code.
				mSex.setText(getString(R.string.my_info_man));
			}
		}, ItemPosition.TOP);
		popupWindow.addItem(getString(R.string.my_info_woman), new onClickItemListener() {
			@Override
			public void clickItem(View v) {
				mSex.setText(getString(R.string.my_info_woman));
			}
		}, ItemPosition.BOTTOM);
		popupWindow.addCancelItem(getString(R.string.popup_cancel), null, 10);
		popupWindow.show();
	}

	/* ********************************FocusListener************************************************* */
	@Override
	public void onClick(View v) {
		// Clearing height or weight also fires its watcher with empty text, which the watcher
		// ignores.
		switch (v.getId()) {
		case R.id.myinfo_name_image:
			mName.setText("");
			break;
		case R.id.myingo_height_image:
			mHeight.setText("");
			break;
		case R.id.myinfo_weight_image:
			mWeight.setText("");
			break;
		default:
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// While a field has focus its icon shows the edit image, and it shows the next icon
		// otherwise.
		switch (v.getId()) {
		case R.id.et_myinfo_name:
			if (hasFocus)
				myinfo_name_image.setImageResource(R.drawable.btn_edit_myinfo);
			else
				myinfo_name_image.setImageResource(R.drawable.next_icon);
			break;
		case R.id.et_myinfo_height:
			if (hasFocus)
				myingo_height_image.setImageResource(R.drawable.btn_edit_myinfo);
			else
				myingo_height_image.setImageResource(R.drawable.next_icon);
			break;
		case R.id.et_myinfo_weight:
			if (hasFocus)
				myinfo_weight_image.setImageResource(R.drawable.btn_edit_myinfo);
			else
				myinfo_weight_image.setImageResource(R.drawable.next_icon);
			break;
		default:
			break;
		}
	}
	/* *********************************** Photo ********************************** */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {


			switch (requestCode) {
			case CAMERA_FOR_PHOTO:
				Debugger.d("ApiBuilder", "get photo data:"+imageUri.getPath());
				// A camera photo is cropped in place, with imageUri as both source and
				// destination. A gallery pick is cropped from its URI into imageUri.
				SetPhotoUtil.doCrop(this, imageUri, imageUri);
				break;
			case PHOTO_FOR_PHOTO:
				Debugger.d("ApiBuilder", "get thumb data:"+data.getData());
				Debugger.d("ApiBuilder", "get dest data:"+imageUri.getPath());
				SetPhotoUtil.doCrop(this, data.getData(), imageUri);
				break;
			case PHOTO_FOR_CROP:
				// This builds the same file path as imageUri. The path is stored in
				// SetPhotoUtil.imagePath so that setUserPhoto uploads that file.
				SetPhotoUtil.imagePath = getPath() + "/photo.png";
				Debugger.d("ApiBuilder", "upload path:"+SetPhotoUtil.imagePath);

				if (resultCode == RESULT_OK) {
					photoBitmap = BitmapFactory.decodeFile(SetPhotoUtil.imagePath);
				}

				if (photoBitmap != null) {
					mLogoImage.setImageBitmap(photoBitmap);

					// The photo is uploaded only when a decoded bitmap is available to show.
					setUserPhoto();
				}

				break;

			}
		}


	}
	/**
	 * The Handler is created while the activity is being built on the main thread, so
	 * handleMessage runs there and can touch views and dialogs.
	 */
	private Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			hideLoadingDialog();

			switch (msg.what) {
			case 0:
				Debugger.e("", "---2----" + msg.obj);
				// Only message code 0 is handled. Null content is treated as a failed upload.
				if (null == msg.obj) {
					showTipToast(getString(R.string.my_info_upload_pic_failued), Toast.LENGTH_SHORT);
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					Debugger.d("ApiBuilder", "get upload picture response:"+jsonObject.toString());
					// The second assignment replaces the first, so strUrlMax ends up as
					// thumbnailUrl. The upload alone does not save the profile; the user still has
					// to press finish.
					if (null != jsonObject && ResponseResult.buildResponse(jsonObject)._code == ResponseResultCode.Ok) {
						JSONObject json = new JSONObject(jsonObject.getString("data"));
						strUrlMax = json.getString("pictureUrl");
						strUrlMax = json.getString("thumbnailUrl");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
	
	@SuppressLint("SdCardPath")
	private void setUserPhoto(){
		showLoadingDialog(getString(R.string.my_info_upload_pic));
		// The upload runs on a worker thread, and its reply text comes back to the UI thread as
		// message 0.
		new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                String userid= SmartWatchApplication.UserSession.Uid;
                String access_token=SmartWatchApplication.UserSession.User_Token;
                ApiBuilder.addTokenToMap(params, userid, access_token);
                params.put("type","1");

                String content=HttpRequest.uploadFile(new File(SetPhotoUtil.imagePath), CommonURL.update_user_photo, params);
                Debugger.d("ApiBuilder", "get uploadFile response:"+content);

                Message message = handler.obtainMessage();
                message.what = 0;
                message.obj = content;
                handler.sendMessage(message);

            };
        }.start();
	}
	
	
	 /**
	  * Sends the profile as a GET to user/update with the user's uid and token. On an Ok result it
	  * updates the shared login info and syncs the uid and nickname to the watch. In login mode
	  * HomeActivity opens on any response, whatever its code, but not on an error.
	  */
	 private void setSaveUserInfo( final String headUrl, final String nick, final String  bir, final int iSex, final String hei, final String wei) {

	        showLoadingDialog(getString(R.string.my_info_saveinfo));
	        Map<String, String> inputParams = new HashMap<String, String>();
	        inputParams.put("userid", String.valueOf(user.getUid()));
	        inputParams.put("access_token", user.getToken());
	        inputParams.put("nickName", nick);
	        inputParams.put("headimg", headUrl);
	        inputParams.put("gender", String.valueOf(iSex));
	        inputParams.put("birthday", bir);
	        inputParams.put("height", hei);
	        inputParams.put("weight",wei);

			RequestWrapper mRequestWrapper =new RequestWrapper(getApplicationContext());
			String request_url=ApiBuilder.buildParaMapToRequestURL("user/update", inputParams);
			Debugger.e("getversion","get request url: user/update");
			mRequestWrapper.doGet(request_url, new WrapperResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    hideLoadingDialog();
                    Debugger.e("user", "---get response:"+response);
                    if (ResponseResult.buildResponse(response)._code == ResponseResultCode.Ok) {
                        Debugger.e("user", "---修改用户信息成功");

                        // In login mode the app may have no stored login info yet, so the user
                        // from the intent is updated and stored instead.
                        UserInfo userInfo = SmartWatchApplication.getLoginInfo();
                        if(userInfo==null)
                            userInfo=user;
                        userInfo.setNick(nick);
                        userInfo.setPhotoUrl(headUrl);
                        userInfo.setSex(iSex);
                        userInfo.setBirthday(bir);
                        userInfo.setHeight(hei);
                        userInfo.setWeight(wei);

                        /* 更新手表中的昵称和userid */
                        CmdSyncTool.syncUserid(userInfo.getUid(),userInfo.getNick());
                        SmartWatchApplication.setLoginInfo(userInfo);
                    }
					if(isForLogin){
						startActivity(new Intent(getApplicationContext(),HomeActivity.class));
						AppManager.getAppManager().finishAllActivity("HomeActivity");
					}
				}
			}, new WrapperErrorListener() {
                @Override
                public void onErrorResponse(String jsonError) {
                    // On error the loading dialog is hidden and the fields keep the user's edits.
                    Debugger.e("user", "get error:" + jsonError);
                    hideLoadingDialog();
                }
            });


	    }
}
