/*
 * Runs the second step of sign-up or password reset: the user enters the SMS code and a password
 * twice, and the screen then either registers a new account or resets the password, and after that
 * logs in. onCreate reads the mode, country code and phone number from the launching intent,
 * requests an SMS code at once and wires both buttons. An SMS request disables the resend label,
 * and its listeners either start a 120-second TimeCount or re-enable the label. A successful
 * register or reset leads into userLogin, which stores the session and opens either the profile
 * screen or the home screen.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.UserInfo;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonURL;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.widget.ClearEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSetPasswordActivity extends BaseActivity {
    private final String TAG = "RegisterNewAccountActivity";

    @InjectView(R.id.edit_register_vercode)
    EditText smscode_text;

    @InjectView(R.id.edit_register_firstinput)
    ClearEditText password_text;

    @InjectView(R.id.edit_register_agianinput)
    ClearEditText password_againtext;

    @InjectView(R.id.button_next)
    Button button_next;

    @InjectView(R.id.register_new_account_mobile)
    TextView register_new_account_tip;

    @InjectView(R.id.send_sms_again)
    TextView send_sms_again;

    /**
     * The countdown started by the latest successful SMS request; onDestroy cancels it.
     */
    private TimeCount time;
    /**
     * 120000 ms in total with a tick every 1000 ms, so the resend label counts down one second at
     * a time from about 120 s before onFinish restores its text.
     */
    private static final int COUNT_TOTAL = 1000 * 120;
    private static final int COUNT_INTERVAL = 1000;

    /**
     * countryno and mobileno are joined into the account name. For example, "+1" and "2345" give
     * "+12345", which the request builders strip to "12345".
     */
    private String countryno;
    private String mobileno;
    private String password, againpassword;
    /**
     * RegisterActivity.REGISTER_SMS_NEWACCOUNT means registration, and any other value means
     * reset. It picks the title, the button label and the request sent on submit, and it is also
     * passed along with the SMS request.
     */
    private int ver_type;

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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_register_setpassword);
        ButterKnife.inject(this);

        // Without a "vertype" extra the screen defaults to new-account registration.
        ver_type = getIntent().getIntExtra("vertype", RegisterActivity.REGISTER_SMS_NEWACCOUNT);

        if (ver_type == RegisterActivity.REGISTER_SMS_NEWACCOUNT) {
            CommonTitleBar.addLeftBackAndMidTitle(this, 0, null,
                    getResources().getString(R.string.register_ver_login));
            button_next.setText(getString(R.string.register_commint_login));
        } else {
            CommonTitleBar.addLeftBackAndMidTitle(this, 0, null,
                    getResources().getString(R.string.forgetpwd_ver_login));
            button_next.setText(getString(R.string.register_reset_login));
        }
        countryno = getIntent().getStringExtra("countrycode");
        Debugger.d(TAG, "get countrycode:" + countryno);

        mobileno = getIntent().getStringExtra("mobileno");

        // An empty phone number makes the screen show a tip and close, without sending an SMS or
        // setting any listeners.
        if (mobileno.length() == 0) {
            Toast.makeText(this, getString(R.string.login_username_tip),
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            register_new_account_tip.setText(countryno + " " + mobileno);

            button_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    closeSoftKeyBoard();
                    password = password_text.getText().toString();
                    againpassword = password_againtext.getText().toString();
                    Debugger.d(TAG, "password length=" + password.length());

                    // isRegistered is true only after a successful registration; a later click
                    // then just opens LoginActivity with the country code and number and skips all
                    // validation.
                    if (isRegistered) { // 用户已注册 点击返回登陆
                        Intent mIntent = new Intent();
                        mIntent.putExtra("countrycode", countryno);
                        mIntent.putExtra("mobile", mobileno);
                        mIntent.setClass(RegisterSetPasswordActivity.this, LoginActivity.class);
                        startActivity(mIntent);
                        finish();
                        return;
                    }

                    String smscode = smscode_text.getText().toString().trim();
                    // Checks run in order: first the trimmed SMS code must have at least four
                    // characters, then verPwd must pass. Only when both pass is a network request
                    // sent.
                    if (smscode.length() < 4) {
                        showTipToast(
                                getString(R.string.register_sms_codetip), Toast.LENGTH_SHORT);
                    } else {
                        Debugger.d(TAG, "smdcode=" + smscode);

                        if (verPwd(password, againpassword)) {
                            String username = countryno + mobileno;
                            if (ver_type == RegisterActivity.REGISTER_SMS_NEWACCOUNT) {
                                register_new_account(username, password, smscode);
                            } else {
                                reset_pwd(username, password, smscode);
                            }
                        }
                    }
                }
            });

            // Resending takes the same path as the automatic first send below, so the label stays
            // disabled until the server answers.
            send_sms_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SendSMS_CoundDown();
                }
            });

            // Sends the first code as soon as the screen opens.
            SendSMS_CoundDown();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer reach this activity's views after it is
        // destroyed.
        if (time != null) {
            time.cancel();
            time = null;
        }
    }

    /**
     * Requests an SMS for countryno plus mobileno with the current ver_type. The label stays
     * disabled while waiting, and the loading dialog is hidden by request_sms_listener or
     * error_listener, not here.
     */
    public void SendSMS_CoundDown() {

        send_sms_again.setEnabled(false); // 按钮不可点击
        send_sms_again.setBackgroundResource(R.drawable.editview_press_bg);

        showLoadingDialog(getString(R.string.register_sendsms), false);
        String username = countryno + mobileno;
        // 发送验证码
        ApiBuilder.requre_sms_code(this, request_sms_listener, error_listener,
                username, ver_type);
    }

    /**
     * The "_status._code" string is parsed to an int. When it equals ResponseResultCode.Ok a new
     * TimeCount starts; any other code, or a JSONException, re-enables the resend label so the
     * user can try again. The loading dialog is hidden in both cases.
     */
    Response.Listener<JSONObject> request_sms_listener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Debugger.d(TAG, "response=" + response);
            try {

                int resp_code = Integer.valueOf(response.getJSONObject("_status").getString(
                        "_code"));
                Debugger.d(TAG, "code=" + resp_code);
                if (resp_code == ResponseResultCode.Ok) {
                    time = new TimeCount(COUNT_TOTAL, COUNT_INTERVAL);
                    time.start();
                } else {
                    send_sms_again.setEnabled(true); // 按钮可点击
                    send_sms_again.setBackgroundResource(R.drawable.editview_bg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                send_sms_again.setEnabled(true); // 按钮可点击
                send_sms_again.setBackgroundResource(R.drawable.editview_bg);
            }
            hideLoadingDialog();
        }
    };

    /**
     * Handles a failed SMS request: it shows Volley's message, hides the dialog and re-enables
     * resend.
     */
    Response.ErrorListener error_listener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            Toast.makeText(RegisterSetPasswordActivity.this,
                    error.getMessage(), Toast.LENGTH_SHORT).show();

            Debugger.e(TAG, "error:" + error.toString());

            hideLoadingDialog();

            send_sms_again.setEnabled(true); // 按钮可点击
            send_sms_again.setBackgroundResource(R.drawable.editview_bg);
        }
    };

    // 验证密码
    private boolean verPwd(String password, String againpassword) {
        // Returns true only when both entries have at least six characters and are equal. Each
        // failure shows its own tip, checked in order: the password first, then the repeat, then
        // the match. For example, "abc123" and "abc124" pass both length checks and fail on
        // equals.
        boolean result = false;
        if (password.length() < 6) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.register_pwd_tip1), Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (againpassword.length() < 6) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.register_pwd_tip2),
                        Toast.LENGTH_SHORT).show();
            } else {
                if (!password.equals(againpassword)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.register_pwd_tip3),
                            Toast.LENGTH_SHORT).show();
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Posts the username without "+" or spaces, the new password and the SMS code through
     * RequestWrapper. The mobileno parameter is the full account name, country code included. A
     * "_code" of "200" logs in with the new password, any other code shows the server's
     * "_message", and a transport error shows the error text.
     */
    private void reset_pwd(final String mobileno, final String newPwd, String smscode) {
        Map<String, String> inputParams = new HashMap<String, String>();

        inputParams.put("username", mobileno.replace("+", "").replace(" ", ""));
        inputParams.put("newPassword", newPwd);
        inputParams.put("smsCode", smscode);

        RequestWrapper requestWrapper = new RequestWrapper(getApplicationContext());

        // The loading dialog reuses the registering text and is hidden at the start of either
        // callback.
        showLoadingDialog(getString(R.string.register_registing), false);

        // the new password travels in the POST body, not in the URL
        String request_url = ApiBuilder.buildParaMapToRequestURL("user/reset_pwd", null);

        requestWrapper.doPost(request_url, new JSONObject(inputParams), new RequestWrapper.WrapperResponseListener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Debugger.d("ApiBuilder", "response=" + response);
                hideLoadingDialog();
                try {
                    // Compares the code as the string "200", while the other handlers read it as
                    // an int and compare it with ResponseResultCode.Ok.
                    if (response.getJSONObject("_status").getString("_code").equals("200")) {
                        userLogin(mobileno, newPwd); // 登陆
                    } else {
                        showTipToast(response.getJSONObject("_status").getString("_message"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new RequestWrapper.WrapperErrorListener() {

            @Override
            public void onErrorResponse(String jsonError) {
                Debugger.e("ApiBuilder", "error:" + jsonError.toString());
                hideLoadingDialog();
                showTipToast(jsonError, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Set only after a successful registration, and read by the submit button's click handler.
     */
    boolean isRegistered = false;

    /**
     * Sends a Volley POST to BASE_URL plus user/register with the stripped username, the password,
     * the SMS code, type "phone", the country code without "+" and clientId "2". On
     * ResponseResultCode.Ok it marks the account as registered and logs in with the unstripped
     * username; otherwise it shows "_message".
     */
    private void register_new_account(final String mobileno, final String password, String smscode) {
        Map<String, String> inputParams = new HashMap<String, String>();

        inputParams.put("username", mobileno.replace("+", "").replace(" ", ""));
        inputParams.put("password", password);
        inputParams.put("smsCode", smscode);
        inputParams.put("type", "phone");
        // "+1" becomes "1"; unlike the username, spaces are not removed here.
        inputParams.put("countryCode", countryno.replace("+", ""));
        inputParams.put("clientId", "2");

        // the password travels in the POST body, not in the URL
        String request_url = CommonURL.BASE_URL + "user/register";

        Debugger.d("ApiBuilder", CommonURL.BASE_URL + "user/register");

        showLoadingDialog(getString(R.string.register_newaccount));

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                request_url, new JSONObject(inputParams), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Debugger.d("ApiBuilder", "response=" + response);
                // The dialog is hidden before parsing, and userLogin then shows its own login
                // dialog.
                hideLoadingDialog();
                try {
                    JSONObject json = response.getJSONObject("_status");
                    int resp_code = json.getInt("_code");

                    if (resp_code == ResponseResultCode.Ok) {
                        isRegistered = true; // 注册成功,点击返回登陆
                        userLogin(mobileno, password); // 登陆
                    } else {
                        String message = json.getString("_message");
                        Toast.makeText(getApplicationContext(),
                                message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingDialog();
                Debugger.e(TAG, "error:" + error.toString());
                Toast.makeText(getApplicationContext(), error.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });

        // A 10000 ms timeout with zero retries, so a slow answer reaches the error listener once
        // instead of being sent again.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsonObjectRequest.setRetryPolicy(retryPolicy);

        // Uses the shared request queue held by RequestWrapper.
        RequestWrapper.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Logs in with the stripped username and the password. On Ok it parses the session from the
     * response and fills a UserInfo from the response plus the given username and password. When
     * the nickname is empty it opens MyInfoActivity to complete the profile; otherwise it stores
     * the info as the login info and opens HomeActivity. This screen then finishes.
     */
    private void userLogin(final String username, final String pwd) {
        Map<String, String> inputParams = new HashMap<String, String>();

        inputParams.put("username", username.replace("+", "").replace(" ", ""));
        inputParams.put("password", pwd);
        inputParams.put("clientId", "2");

        String request_url = CommonURL.BASE_URL + "user/login";
        Log.d("ApiBuilder", CommonURL.BASE_URL + "user/login");

        showLoadingDialog(getString(R.string.login_logining));

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                request_url, new JSONObject(inputParams),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Debugger.d("ApiBuilder", "response=" + response);

                        // hideLoadingDialog after the try block runs for success, for an error
                        // code and for a JSONException alike.
                        try {
                            if (response.getJSONObject("_status").getInt("_code") == ResponseResultCode.Ok) {
                                SmartWatchApplication.parseSession(response);
                                UserInfo userInfo = new UserInfo();
                                userInfo.setMobile_No(username);
                                userInfo.setPassword(pwd);
                                UserInfo.parseInfo(response, userInfo);
                                // Only the home path calls setLoginInfo. The profile path passes
                                // userInfo in the "info" extra with "forLogin" set to true.
                                if (TextUtils.isEmpty(userInfo.getNick())) {
                                    Intent info = new Intent();
                                    info.setClass(getApplicationContext(), MyInfoActivity.class);
                                    info.putExtra("info", userInfo);
                                    info.putExtra("forLogin", true);// 登录注册后完善信息
                                    startActivity(info);
                                } else {
                                    SmartWatchApplication.setLoginInfo(userInfo);
                                    startActivity(new Intent(getApplicationContext(),
                                            HomeActivity.class));
                                }
                                finish();
                            } else {
                                String message = response.getJSONObject("_status")
                                        .getString("_message");
                                Toast.makeText(getApplicationContext(),
                                        message, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        hideLoadingDialog();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingDialog();
                Toast.makeText(getApplicationContext(), error.toString(),
                        Toast.LENGTH_SHORT).show();

            }
        });

        // Uses the same timeout and no-retry policy as registration.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsonObjectRequest.setRetryPolicy(retryPolicy);

        RequestWrapper.getRequestQueue().add(jsonObjectRequest);
    }

    // 定义内部类继承CountDownTimer
    public class TimeCount extends CountDownTimer {
        /**
         * The constructor itself disables the resend label, so creating the timer locks the label
         * even before start is called.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
            send_sms_again.setEnabled(false);
            send_sms_again.setBackgroundResource(R.drawable.editview_press_bg);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // The view field is null after the injector's reset, and this check skips the update
            // in that case.
            if (send_sms_again != null) {
                // Integer division drops the fraction, so 119400 ms left shows "119 s".
                send_sms_again.setText((millisUntilFinished / 1000) + " s");
            }
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // Restores the same enabled state and background that the SMS failure handlers
            // restore, and puts back the resend text.
            if (send_sms_again != null) {
                send_sms_again.setText(getResources().getString(R.string.sent_again));
                send_sms_again.setEnabled(true); // 按钮可点击
                send_sms_again.setBackgroundResource(R.drawable.editview_bg);
            }
        }
    }

}
