/*
 * Splash screen that fades in a logo and waits about two seconds. It then either tries an
 * automatic login with the stored credentials or opens LoginActivity. A background thread sleeps
 * and then posts SWITCH_MAINACTIVITY to mHandler, which does nothing once the activity is
 * finishing. login posts the stored mobile number and password. Success moves on to MyInfoActivity
 * or HomeActivity, and any failure goes through loginOut back to LoginActivity. onDestroy stops
 * the pending request and recycles the splash bitmap.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralletix.qikuwatch.AppManager;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.model.UserInfo;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.ImageTool;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    private static final int SWITCH_MAINACTIVITY = 1000;
    private static final int SWITCH_GUIDACTIVITY = 1001;
    private ImageView splash;
    private RequestWrapper mRequestWrapper;
    /**
     * Only a weak reference to the bitmap is kept, so onDestroy checks whether it is still
     * reachable before recycling it.
     */
    private WeakReference<Bitmap> mBitmapWeakReference = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        splash = (ImageView) findViewById(R.id.iv_spalsh);
        Bitmap bitmap = ImageTool.readLocalDrawable(this,
				R.drawable.alpha_watch_app);
		mBitmapWeakReference = new WeakReference<Bitmap>(bitmap);
		splash.setImageBitmap(mBitmapWeakReference.get());
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        // The 1500 ms fade ends before the thread's 2000 ms sleep does, so the logo is fully shown
        // before the screen switches.
        alpha.setDuration(1500);
        splash.startAnimation(alpha);
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A delay of 0 posts at once; handling happens on the looper mHandler was built
                // on, not on this thread.
                mHandler.sendEmptyMessageDelayed(SWITCH_MAINACTIVITY, 0);
            }

            ;
        }.start();
    }

    /**
     * Built by a field initializer while the activity is constructed on the main thread, so it
     * binds to the main looper and its handleMessage may start activities.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SWITCH_MAINACTIVITY:
                    // left with back during the delay: neither log in nor open another screen
                    if (isFinishing()) {
                        break;
                    }
                    UserInfo info = SmartWatchApplication.getLoginInfo();
                    // With saved login info, the uid is copied into the session and an automatic
                    // login is tried. Without it, the user goes straight to LoginActivity and the
                    // splash closes.
                    if (info!=null) {
                        SmartWatchApplication.UserSession.Uid = SmartWatchApplication.getLoginInfo().getUid();
                        login(info.getMobile_No(), info.getPassword());
                    }else{
                        Intent mIntent = new Intent();
                        mIntent.setClass(SplashActivity.this, LoginActivity.class);
                        startActivity(mIntent);
                        finish();
                    }
                break;

                default:
                    break;

            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void initView() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any login request still pending and drops the wrapper.
        if (mRequestWrapper!=null) {
            mRequestWrapper.stopRequest();
            mRequestWrapper = null;
        }
        // The ImageView releases the bitmap before it is recycled, so it never draws a recycled
        // bitmap.
        splash.setImageBitmap(null);
		Bitmap bmp = mBitmapWeakReference.get();
		if (bmp!=null&&!bmp.isRecycled()) {
			bmp.recycle();
		}
		mBitmapWeakReference = null;
    }

    /**
     * 登陆请求
     * @param mobile
     * @param pwd
     */
    private void login(final String mobile,final String pwd) {

        Map<String, String> inputParams = new HashMap<String, String>();
        // Plus signs and spaces are stripped from the stored number, so "+12 345 678" is sent as
        // "12345678".
        inputParams.put("username", mobile.replace("+", "").replace(" ", ""));
        inputParams.put("password", pwd);
        inputParams.put("clientId", "2");

        mRequestWrapper = new RequestWrapper(getApplicationContext());
        // the password travels in the POST body, not in the URL
        String request_url = ApiBuilder.buildParaMapToRequestURL("user/login", null);
        Debugger.e("login","get request url");

        mRequestWrapper.doPost(request_url, new JSONObject(inputParams), new RequestWrapper.WrapperResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject t) {
            	Debugger.e("login","get response:"+t);
                // Three outcomes: Ok completes the login, Server_Error shows a toast and then logs
                // out, and any other code logs out without a message.
                int code = ResponseResult.buildResponse(t)._code;
                if (code == ResponseResultCode.Ok) {

                    SmartWatchApplication.parseSession(t);
                    UserInfo userInfo = SmartWatchApplication.getLoginInfo();
                    UserInfo.parseInfo(t,userInfo);
                    
                    // An empty nickname opens MyInfoActivity with forLogin set, and the info is
                    // not stored through setLoginInfo. Otherwise the info is saved, HomeActivity
                    // opens and the friend list is requested.
                    if (TextUtils.isEmpty(userInfo.getNick())) {
                    	Intent intent = new Intent();
						intent.setClass(getApplicationContext(), MyInfoActivity.class);
						intent.putExtra("info", userInfo);
						intent.putExtra("forLogin", true);
						startActivity(intent);
                    }else{
                    	SmartWatchApplication.setLoginInfo(userInfo);//保存已验证账号信息
                    	startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                        FirendModel.getFriendList();
                    }
                    
                    // The splash closes after a successful login on either path.
                    finish();

                }else if(code==ResponseResultCode.Server_Error)  {
                    showTipToast(getString(R.string.common_servererror_text),Toast.LENGTH_LONG);
                    loginOut(mobile, pwd);
                }else {
                    loginOut(mobile, pwd);
                }
            }
        }, new RequestWrapper.WrapperErrorListener() {
            @Override
            public void onErrorResponse(String jsonError) {
            	Debugger.e("login","get error:"+jsonError);
                // A transport error is handled the same way as a rejected login.
                loginOut(mobile, pwd);
            }
        });
    }

    /**
     * 自动登陆失败后,提示用户重新登陆
     */
    private void loginOut(String mobile,String pwd){
        //退出app
        Intent mIntent = new Intent();
        mIntent.setClass(this, LoginActivity.class);
        mIntent.putExtra("mobile", mobile);
        mIntent.putExtra("pwd", pwd);
        startActivity(mIntent);

        SmartWatchApplication.loginOut();
        finish();
        AppManager.getAppManager().finishAllActivity("LoginActivity");

    }
}
