/*
 * Phone-and-password sign-in screen that prefills the form from the launching intent, enables the
 * login button once the input looks complete, and posts the credentials to the server's user/login
 * endpoint. initView wires the views and listeners, and initData picks the dialing prefix. The
 * button click joins the prefix and number, and userLogin sends them as JSON through the shared
 * Volley queue. On success the response stores the session and moves on to the profile or home
 * screen; on failure it shows a reason in the error line. The fields countrycode, mobileno and
 * password are shared by the listeners, the picker result callback and the response handler.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralletix.qikuwatch.AppManager;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.model.UserInfo;
import com.ralletix.qikuwatch.pub.CommonURL;
import com.ralletix.qikuwatch.pub.CommonPrompt;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;
import com.ralletix.qikuwatch.widget.ClearEditText;
import com.ralletix.qikuwatch.widget.sorter.CountryActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Filled by ButterKnife.inject in initView; these fields stay null before that call.
     */
    @InjectView(R.id.edit_login_username)
    EditText username_text;

    @InjectView(R.id.tv_login_error)
    TextView error_textview;

    @InjectView(R.id.tv_login_forgotpwd)
    TextView forget_password_textview;

    @InjectView(R.id.tv_login_countrycode)
    TextView country_mobile_prefix_text;

    @InjectView(R.id.iv_login_status)
    ImageView status_icon;

    @InjectView(R.id.btn_login_loging)
    Button button_next;

    @InjectView(R.id.linear_login_choose)
    LinearLayout country_mobile_prefix_llayout;

    @InjectView(R.id.tbtn_login_pwd)
    ToggleButton pwd_icon;

    @InjectView(R.id.edit_login_pwd)
    ClearEditText password_text;

    /**
     * Dialing prefix such as "+86". It is set from the intent in initData, from the country picker
     * in onActivityResult, or by the default on login click.
     */
    private String countrycode;
    /**
     * mobileno and password hold the values most recently read from the intent or the form, and
     * the response handler reads password when building UserInfo.
     */
    private String mobileno;
    private String password;

    private final String TAG = "login";
    /**
     * Request code for the country picker; onActivityResult only accepts results carrying it.
     */
    private final int GET_CODE = 100;

    @Override
    public void initView() {
        setContentView(R.layout.login);
        ButterKnife.inject(this);

        // The title bar's left action closes the screen, and its right text opens registration of
        // a new account.
        CommonTitleBar.addLeftBackAndMidTitleAndRightText(this, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backhandle();
            }
        }, getResources().getString(R.string.login_title), getResources().getString(R.string.register_title), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerOrfindPwd(RegisterActivity.REGISTER_SMS_NEWACCOUNT);

            }
        });
        password_text.setClearIconVisibled(false);

        // Stays disabled until a mobile number arrives in the intent or the text-length listener
        // sees valid input.
        button_next.setEnabled(false);

        String mobile = getIntent().getStringExtra("mobile");
        password = getIntent().getStringExtra("pwd");
        if (!TextUtils.isEmpty(mobile)){
            mobileno = mobile;
            // A number passed with the "+86" prefix is shown without it, so "+8612345678901"
            // becomes "12345678901"; any other prefix stays in the box.
            if (mobileno.startsWith("+86")){
                mobileno = mobile.substring(3,mobile.length());
            }
            username_text.setText(mobileno);
            status_icon.setVisibility(View.VISIBLE);
            // Enabled here even if no password came with the intent, because the length listener
            // only re-evaluates when the password text changes.
            button_next.setEnabled(true);
        }

        if (!TextUtils.isEmpty(password)){
            password_text.setText(password);
        }

        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileno = username_text.getText().toString().trim();
                password = password_text.getText().toString().trim();
                Debugger.d(TAG, "smdcode=" + mobileno);
                closeSoftKeyBoard();
                // Falls back to "+86" when initData and the picker left no prefix, so the username
                // is always prefix plus number, for example "+86" + "12345678901".
                if (TextUtils.isEmpty(countrycode)){
                    countrycode = "+86";
                }
                String username = countrycode + mobileno;
                userLogin(username, password);
            }
        });


        forget_password_textview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                registerOrfindPwd(RegisterActivity.REGISTER_SMS_FORGETPASSWORD);
            }
        });

        country_mobile_prefix_llayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Opens the country list, whose choice comes back through onActivityResult under
            // GET_CODE.
            Intent intent = new Intent(getApplicationContext(), CountryActivity.class);
            startActivityForResult(intent, GET_CODE);
            }
        });

        // Called with the new password length, and the username is checked on each call. No
        // listener here reacts to edits in the username box alone.
        password_text.setTextLenChangedListener(new ClearEditText.OnTextLenChangedListener() {
            @Override
            public void onTextLenChanged(int n) {
                if (username_text.getText().toString().length() > 0 && n >= 6) {// 用户名非空且密码至少6位时，按钮置为可用
                    status_icon.setVisibility(View.VISIBLE);
                    button_next.setEnabled(true);
                } else {
                    status_icon.setVisibility(View.GONE);
                    button_next.setEnabled(false);
                }
            }
        });

        pwd_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checked shows the password as plain text; unchecked restores the masked text
                // type.
                if (pwd_icon.isChecked()) {
                    password_text.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    password_text.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                }
            }
        });

    }

    @Override
    public void initData() {
        // A missing extra gives "+86", the same default the login click uses.
        countrycode = getIntent().getStringExtra("countrycode") == null? "+86" : getIntent().getStringExtra("countrycode")   ;
    }

    @Override
    public void initEvent() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debugger.d(TAG, "onActivityResult call");
        // Only a successful picker result with data changes the prefix. The code arrives in the
        // intent's action string and is also shown beside the number.
        if (requestCode == GET_CODE && resultCode == RESULT_OK) {
            if (data != null){
                countrycode = data.getAction();
                country_mobile_prefix_text.setText(data.getAction());
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When no activity remains on the app's stack, the image loader and pending requests are
        // torn down and the process exits.
        int size = AppManager.getAppManager().getCurrentStackSize();
        if (size == 0){
            UniversalImageLoadTool.destroy();
            RequestWrapper.clearQueue();
            System.exit(0);
        }
    }


    private void backhandle() {
        finish();
    }

    private void registerOrfindPwd(int type) {
        Intent it = new Intent();
        // The mode goes in "regtype", and only the new-account mode also gets "fromlogin".
        it.putExtra("regtype", type);
        if (type == RegisterActivity.REGISTER_SMS_NEWACCOUNT) {
            it.putExtra("fromlogin", true);
        }
        it.setClass(getApplicationContext(), RegisterActivity.class);
        startActivity(it);
    }


    private void userLogin(final String username, String pwd) {
        hideError();
        Map<String, String> inputParams = new HashMap<String, String>();
        // The server gets the username without "+" or spaces, so "+86" + "12345678901" is sent as
        // "8612345678901", while the UserInfo below keeps the "+" form.
        inputParams.put("username", username.replace("+", "").replace(" ", ""));
        inputParams.put("password", pwd);
        inputParams.put("clientId", "2");

        // the password travels in the POST body, not in the URL
        String request_url = CommonURL.BASE_URL + "user/login";
        Debugger.d("ApiBuilder", request_url);
        showLoadingDialog(getString(R.string.login_logining), false);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, request_url, new JSONObject(inputParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Debugger.d("ApiBuilder", "response=" + response);
                        try {
                            // A missing _status or _code throws JSONException, which is only
                            // logged; the dialog is still hidden after the catch.
                            JSONObject status = response
                                    .getJSONObject("_status");
                            int code = status.getInt("_code");

                            if (code == ResponseResultCode.Ok) {

                                // save session
                                SmartWatchApplication.parseSession(response);
                                // save info
                                UserInfo userInfo = new UserInfo();
                                userInfo.setMobile_No(username);
                                userInfo.setPassword(password);
                                UserInfo.parseInfo(response, userInfo);
                                // An account with no nickname goes to MyInfoActivity with the
                                // parsed info and a forLogin flag, without setLoginInfo being
                                // called. Otherwise the login info is stored, the home screen
                                // opens and the friend list is fetched.
                                if (TextUtils.isEmpty(userInfo.getNick())) {
                                    Intent it = new Intent();
                                    it.setClass(getApplicationContext(),
                                            MyInfoActivity.class);
                                    it.putExtra("info", userInfo);
                                    it.putExtra("forLogin", true);
                                    startActivity(it);
                                } else {
                                    SmartWatchApplication.setLoginInfo(userInfo);
                                    startActivity(new Intent(getApplicationContext(), HomeActivity.class));

                                    FirendModel.getFriendList();

                                }
                                // Both success paths close the login screen.
                                finish();

                            } else if (code == ResponseResultCode.User_Not_Exist) {
                                showError(getString(R.string.login_user_notexist));
                            } else if (code == ResponseResultCode.Login_Pwd_Error) {
                                showError(getString(R.string.login_user_psw_error));
                            } else if (code == ResponseResultCode.Server_Error) {
                                // Other result codes show no message; only the loading dialog is
                                // dismissed.
                                showError(getString(R.string.common_servererror_text));
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        hideLoadingDialog();

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Debugger.d("ApiBuilder", "response error=" + error.toString());
                // Any Volley failure, including the timeout set below, shows the generic
                // network-unavailable prompt.
                hideLoadingDialog();
                showError(CommonPrompt.getNetworkUnavailable());
            }
        });


        // One attempt with a 10000 ms timeout and zero retries, so a login POST is not resent
        // automatically.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(retryPolicy);
        RequestWrapper.getRequestQueue().add(jsonObjectRequest);
    }

    private void showError(String error) {
        error_textview.setVisibility(View.VISIBLE);
        error_textview.setText(error);
    }

    private void hideError() {
        // INVISIBLE rather than GONE keeps the error line's space, so the layout does not shift.
        error_textview.setVisibility(View.INVISIBLE);
        error_textview.setText("");
    }


}
