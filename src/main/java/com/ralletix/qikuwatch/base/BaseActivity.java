/*
 * Base for the app's activities. onCreate makes the status and navigation bars translucent on
 * KitKat and later, runs startInit (initView, initData, initEvent) and registers the activity with
 * AppManager, and onDestroy unregisters it. onResume and onPause resume and pause the shared image
 * loader, and it is stopped only when the activity stack is down to one. One lazily created
 * loading dialog is reused by the showLoadingDialog overloads, hidden by hideLoadingDialog and
 * dismissed in onDestroy.
 */
package com.ralletix.qikuwatch.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.AppManager;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.pub.CommonPrompt;
import com.ralletix.qikuwatch.push.PushMessageManager;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;
import com.ralletix.qikuwatch.widget.dialog.DialogFactory;
import com.ralletix.qikuwatch.widget.dialog.LoadingAnimationDialog;

public abstract class BaseActivity extends ActionBarActivity {
	
	public static final boolean LOG_TOGGLE = false;
    /**
     * Kept so the argument-less init methods can read the restore bundle; it is set before
     * startInit runs.
     */
    protected Bundle savedInstance;
    private LoadingAnimationDialog mLoadingAnimationDialog;

    @Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        savedInstance = savedInstanceState;
        startInit();
        
        // The check keeps an activity from being registered twice in the AppManager stack.
        if (!AppManager.getAppManager().isExists(this))
			AppManager.getAppManager().addActivity(this);
	
    }
	
    @Override
	protected void onResume() {
		super.onResume();
      	SmartWatchApplication.mRunBackgroundWithHome = false;
        // Chat and request notifications are cancelled whenever any activity of the app resumes.
        PushMessageManager.getInstance().cancelChatMsgNotification();
        PushMessageManager.getInstance().cancelRequestMsgNotification();
       
        UniversalImageLoadTool.resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

       UniversalImageLoadTool.pause();
	}
	
    @Override
	protected void onDestroy() {
        super.onDestroy();

        // Stopped only with the last activity: another one may still be loading its images.
        if (AppManager.getAppManager().getCurrentStackSize() <= 1)
            UniversalImageLoadTool.stop();

        if (mLoadingAnimationDialog != null) {
            mLoadingAnimationDialog.dismiss();
            mLoadingAnimationDialog = null;
        }
        
        // Unregisters this activity, the counterpart of the registration in onCreate.
        AppManager.getAppManager().finishActivity(this);
        ButterKnife.reset(this);
        System.gc();
    }
    
    protected void closeSoftKeyBoard(EditText et) {
    	InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only when the input method manager reports active, using the window token of the
        // given EditText.
        if (m.isActive()) {
            // 隐藏软键盘
            m.hideSoftInputFromWindow(et.getApplicationWindowToken(), 0);
        }
    }
    
    protected void closeSoftKeyBoard() {
    	// With no focused view there is no window token to hide from, so the call does nothing.
    	if (getCurrentFocus() != null) {
			InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
    }
    
    protected boolean isSoftkeyBoardOpen() {
    	
    	 boolean active = false;
		 // Returns false when nothing has focus, otherwise whatever InputMethodManager.isActive
		 // reports.
		 if (getCurrentFocus() != null) {
			InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			active = m.isActive();
		 }
		 return active;
	}
    
    /**
     * 回收对应view背景内存空间
     * 
     * @param view 指定背景回收的View
     */
    protected void recyleBackgroundMemory(View view) {
        if (view != null) {
            // Resource id 0 removes the background so its drawable is no longer held by the view.
            view.setBackgroundResource(0);
            System.gc();
        }
    }
    
    /**
     * 保持屏幕一直处于开机状态
     */
    protected void keepScreenOn() {
       Window win = getWindow();
       // Lets the window show over the lock screen and dismiss a non-secure keyguard.
       win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
           | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
       // Turns the screen on when the window shows and keeps it on while visible, while still
       // allowing the device to lock.
       win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
           | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }
    
    /**
     * 回收imageview图片内存空间
     * 
     * @param view 指定图片资源回收的iamgview
     */
    protected void recyleSrcMemory(ImageView view) {
        if (view != null) {
            view.setImageResource(0);
            view.setImageBitmap(null);
        }
        // Runs even when view is null.
        System.gc();
    }
    
    public void showTipToast(String text, int duration) {
        Toast.makeText(getApplicationContext(), text, duration).show();
    }
    
    /**
     * 显示默认的loading框
     *
     * @return
     */
    public LoadingAnimationDialog showLoadingDialog() {
    	// The default text comes from CommonPrompt, and the shared instance is returned so callers
    	// can adjust or hide it.
    	String loading = CommonPrompt.getNetworkLoading();
        showLoadingDialog(loading);
        return mLoadingAnimationDialog;
    }

    /**
     * 显示自定义内容的loading框，模式对话框
     *
     * @param text
     */
    public void showLoadingDialog(String text) {
        // Created once and reused; a null text shows as an empty title.
        if (mLoadingAnimationDialog == null) {
            mLoadingAnimationDialog = DialogFactory.createLoadingDialog(this);
        }
        mLoadingAnimationDialog.setTitle(text == null ? "" : text);
        mLoadingAnimationDialog.show();
    }

    /**
     * 显示自定义内容的loading框。 如果enableCanceled为true,则可以通过按返回键的方式取消loading框
     *
     * @param text
     * @param enableCanceled
     */
    public void showLoadingDialog(String text, boolean enableCanceled) {
        // The cancel settings are applied only when this call creates the dialog; if another
        // overload created it first, enableCanceled is ignored and the earlier settings stay.
        if (mLoadingAnimationDialog == null) {
            mLoadingAnimationDialog = DialogFactory.createLoadingDialog(this);
            /*设置是否可以返回，取消*/
            mLoadingAnimationDialog.setCancelable(enableCanceled);
            /*设置触屏不取消*/
            mLoadingAnimationDialog.setCanceledOnTouchOutside(false);
        }
        mLoadingAnimationDialog.setTitle(text == null ? "" : text);
        mLoadingAnimationDialog.show();
    }

    public void hideLoadingDialog() {
        if (mLoadingAnimationDialog != null && mLoadingAnimationDialog.isShowing()) {
            // hide keeps the instance for the next showLoadingDialog; only onDestroy dismisses it.
            mLoadingAnimationDialog.hide();
        }
    }
    
    protected void print(String tag, String msg){
    }
    
    protected void startInit() {
		// Views are built first, then the data that fills them, then the listeners that act on
		// both.
		initView();
		initData();
		initEvent();
	}
	
	/**
	 * 初始化UI
	 */
	public abstract void initView();
	
    /**
     * 初始化数据
     */
	public abstract void initData();
	
    /**
     * 初始化事件
     */
	public abstract void initEvent();

}
