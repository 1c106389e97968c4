/*
 * Lets the user enter a mobile number and country prefix, then asks the server whether that
 * username exists before sending them on to new-account registration or password recovery, the
 * flow chosen by the "regtype" extra. onCreate builds the title bar and wires every listener; the
 * next button joins prefix and number and calls check_identifier, whose Volley response either
 * redirects to login or calls check_Succ to open the next screen. The prefix comes back from
 * CountryActivity through onActivityResult. register_type, set once in onCreate, steers the title,
 * the agreement checkbox, the button enable rule and the response branches.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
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
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonURL;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.TypeFaceUtil;
import com.ralletix.qikuwatch.widget.ClearEditText;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialog;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialogClickListener;
import com.ralletix.qikuwatch.widget.dialog.DialogFactory;
import com.ralletix.qikuwatch.widget.sorter.CountryActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private final String TAG = "register";

    /**
     * Request code for the country picker; onActivityResult only reads results that carry it.
     */
    private final int GET_CODE = 1000;

    // 新用户注册
    public static final int REGISTER_SMS_NEWACCOUNT = 1;

    // 忘记密码
    public static final int REGISTER_SMS_FORGETPASSWORD = 2;

    /**
     * Number typed without its prefix; its length drives whether button_next is enabled.
     */
    @InjectView(R.id.eidt_register_mobile)
    ClearEditText mobile_num_tv;

    @InjectView(R.id.cb_register_sns)
    CheckBox sns_check;

    @InjectView(R.id.tv_register_countrycode)
    TextView country_mobile_prefix_text;

    @InjectView(R.id.tv_register_snss)
    TextView snss_check;

    /**
     * Re-read from the prefix text each time it is needed, in the button handler and in
     * check_Succ, so it holds whichever prefix was read last.
     */
    private String country_code;

    @InjectView(R.id.btn_register)
    Button button_next;

    @InjectView(R.id.linear_register_choose)
    LinearLayout country_mobile_prefix_llayout;

    /**
     * Read once from the "regtype" extra, defaulting to REGISTER_SMS_NEWACCOUNT; every branch
     * tests only for that value, so any other number takes the recovery path.
     */
    private int register_type;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_register);
        // inject has to follow setContentView because the bound views are looked up in the layout
        // just set.
        ButterKnife.inject(this);
        register_type = getIntent().getIntExtra("regtype", REGISTER_SMS_NEWACCOUNT);
        Debugger.e(TAG, "get register type:" + register_type);

        // Default prefix; only a picker result replaces it.
        country_mobile_prefix_text.setText("+86");

        if(register_type == REGISTER_SMS_NEWACCOUNT) {
            // When LoginActivity opened this screen only a back button is shown; otherwise the bar
            // also carries a login text leading to LoginActivity.
            boolean isfromLogin = getIntent().getBooleanExtra("fromlogin", false);
            if(isfromLogin == true) {
                CommonTitleBar.addLeftBackAndMidTitle(this, 0, null, getResources().getString(R.string.register_title));
            }else {
                // 添加统一的标题栏
                CommonTitleBar.addLeftBackAndMidTitleAndRightText(this, 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The left button goes to HomeActivity and closes this screen.
                        Intent login = new Intent();
                        login.setClass(getApplicationContext(), HomeActivity.class);
                        startActivity(login);
                        finish();
                    }
                }, getResources().getString(R.string.register_title), getResources().getString(R.string.login_title), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The right text opens LoginActivity and closes this screen.
                        Intent login = new Intent();
                        login.setClass(getApplicationContext(), LoginActivity.class);
                        startActivity(login);
                        finish();
                    }

                });
            }

            button_next.setText(getResources().getString(R.string.register_title));
            // The agreement checkbox only matters for new accounts; recovery hides it and its
            // link.
            sns_check.setVisibility(View.VISIBLE);
        }else {
            CommonTitleBar.addLeftBackAndMidTitle(this, 0, null, getResources().getString(R.string.forgetpwd_title));
            button_next.setText(getResources().getString(R.string.register_next));
            sns_check.setVisibility(View.INVISIBLE);
            snss_check.setVisibility(View.INVISIBLE);
        }

        country_mobile_prefix_llayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen prefix arrives in onActivityResult under GET_CODE.
                startActivityForResult(new Intent(getApplicationContext(), CountryActivity.class),GET_CODE);
            }
        });

        mobile_num_tv.setTextLenChangedListener(new ClearEditText.OnTextLenChangedListener() {
            @Override
            public void onTextLenChanged(int len) {
                // Enable rule: more than 8 characters, so 9 or more, and for new accounts the
                // agreement ticked as well; e.g. 11 digits with the box unticked stays disabled,
                // while recovery needs only the length.
                if(register_type == REGISTER_SMS_NEWACCOUNT) {
                    if(len > 8 && sns_check.isChecked()) {
                        button_next.setEnabled(true);
                    }else {
                        button_next.setEnabled(false);
                    }
                }else {
                    if(len > 8) {
                        button_next.setEnabled(true);
                    }else {
                        button_next.setEnabled(false);
                    }
                }
            }
        });

        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSoftKeyBoard();
                // verMobile only rejects empty text; the length rule is enforced by the button's
                // enabled state instead.
                boolean isable_mobilenum = verMobile(mobile_num_tv.getText().toString());
                if(isable_mobilenum) {
                    // Both branches store the trimmed prefix text.
                    if(country_mobile_prefix_text.getText().toString().trim().equalsIgnoreCase("+86")) {
                        country_code = "+86";
                    }else {
                        country_code = country_mobile_prefix_text.getText().toString().trim();
                    }


                    // E.g. "+86" and "12345678901" give "+86 12345678901"; check_identifier strips
                    // the plus and spaces for the query and splits on the space when redirecting
                    // to login.
                    String mobileno = country_code + " " +mobile_num_tv.getText().toString();
                    // Hidden again by whichever Volley listener runs.
                    showLoadingDialog(getString(R.string.register_check_user), false);
                    check_identifier(mobileno);
                }
            }
        });

        // 默认注册不可用
        button_next.setEnabled(false);

        // 用户是否同意《用户协议》
        sns_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking enables only with more than 8 characters typed; unticking always
                // disables; ticking with a short number leaves the button as it was.
                if (isChecked && mobile_num_tv.getText().toString().length() > 8) {
                    button_next.setEnabled(true);
                } else if (!isChecked){
                    button_next.setEnabled(false);
                }
            }
        });

        // 跳转《用户协议》
        snss_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MyWebViewActivity with a title and the page name "web/agreement.html".
                Intent web = new Intent();
                web.setClass(getApplicationContext(), MyWebViewActivity.class);
                web.putExtra("title", getString(R.string.register_snss));
                web.putExtra("name", "web/agreement.html");
                startActivity(web);
            }
        });

        // Draws the link text underlined.
        TypeFaceUtil.addTextUnderLine(snss_check);
    }

    /**
     * Left empty, like initData and initEvent; all setup happens in onCreate.
     */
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns the chosen prefix as the intent's action string.
        if(requestCode == GET_CODE) {
            // Cancelled or data-less results keep the current prefix.
            if(resultCode != RESULT_CANCELED && data != null){
                country_mobile_prefix_text.setText(data.getAction());
            }
        }
    }

    /**
     * Returns false and shows a toast only for empty input; any non-empty text passes, since
     * neither length nor characters are checked here.
     */
    private boolean verMobile(String mobilenum) {
        boolean isable_mobilenum = false;
        if (mobilenum.length()==0) {
            Toast.makeText(getApplicationContext(), getString(R.string.register_mobile_isnull),
                    Toast.LENGTH_SHORT).show();
        } else {
            isable_mobilenum = true;
        }
        return isable_mobilenum;
    }

    /**
     * Runs once the username check allows the flow to go on. New accounts go straight to
     * RegisterNewAccountActivity with prefix and number as separate extras; recovery first shows a
     * confirm dialog and, on its middle button, opens RegisterSetPasswordActivity with "vertype"
     * as well. Both paths finish this screen after starting the next one.
     */
    private void check_Succ() {
        if(register_type == REGISTER_SMS_NEWACCOUNT) {
            Intent mIntent = new Intent();
            mIntent.setClass(getApplicationContext(), RegisterNewAccountActivity.class);

            if(country_mobile_prefix_text.getText().toString().trim().equalsIgnoreCase("+86")) {
                country_code = "+86";
            }else {
                country_code = country_mobile_prefix_text.getText().toString().trim();
            }
            mIntent.putExtra("countrycode", country_code);
            mIntent.putExtra("mobileno", mobile_num_tv.getText().toString());

            startActivity(mIntent);
            finish();
        }else {
            AnimationDialog dialog = DialogFactory.createConfirmDialog(RegisterActivity.this);
            dialog.setTitle(getString(R.string.register_confirmsend_title));
            // The dialog shows the number without its prefix, on its own line below the tip.
            String content = getString(R.string.register_confirmsend_contenttip) + "\n" + mobile_num_tv.getText().toString();
            dialog.setContentText(content);
            dialog.setMiddleListener(new AnimationDialogClickListener() {
                @Override
                public void onAnimationDialogClick(Object obj) {
                    Intent mIntent = new Intent();
                    mIntent.setClass(getApplicationContext(), RegisterSetPasswordActivity.class);

                    if(country_mobile_prefix_text.getText().toString().trim().equalsIgnoreCase("+86")) {
                        country_code = "+86";
                    }else {
                        country_code = country_mobile_prefix_text.getText().toString().trim();
                    }
                    mIntent.putExtra("countrycode", country_code);
                    mIntent.putExtra("mobileno", mobile_num_tv.getText().toString());
                    // Passes the current flow so the password screen knows it is recovery.
                    mIntent.putExtra("vertype", register_type);
                    startActivity(mIntent);
                    finish();
                }
            });
            dialog.show();
        }
    }


    /**
     * Asks the server whether identifier is already a username, using one GET request with no
     * retry.
     */
    private void check_identifier(final String identifier) {
        Map<String, String> inputParams = new HashMap<>();
        // E.g. "+86 12345678901" is sent as "8612345678901".
        inputParams.put("username",identifier.replace("+", "").replace(" ",""));
        String request_url = CommonURL.BASE_URL + "user/check_username?" + ApiBuilder.appendToString(inputParams);
        Debugger.d(TAG, request_url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, request_url, "", new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Debugger.d(TAG, "response=" + response);
                try {
                    JSONObject status = response.getJSONObject("_status");
                    // _code is read as a string and parsed to an int before comparing with the
                    // ResponseResultCode values.
                    int error_code = Integer.valueOf(status.getString("_code"));
                    // User_Does_Exist: new accounts are sent to login, while recovery goes on.
                    // User_Not_Exist lets new accounts go on and shows the server message in
                    // recovery. Any other code only hides the loading dialog.
                    if(error_code == ResponseResultCode.User_Does_Exist) {
                        if(register_type == REGISTER_SMS_NEWACCOUNT) {

                            // 用户已存在，跳转登录
                            Intent mIntent = new Intent();
                            // Splits on spaces: for "+86 12345678901" mobiles[0] is "+86" and
                            // mobiles[1] is "12345678901", passed to the login screen as separate
                            // extras.
                            String[] mobiles = identifier.split(" ");
                            Debugger.d("mobile", "get mobiles len:" + mobiles.length);
                            mIntent.putExtra("countrycode", mobiles[0]);
                            mIntent.putExtra("mobile", mobiles[1]);

                            mIntent.setClass(RegisterActivity.this, LoginActivity.class);
                            // This screen is not finished here, so going back returns to it.
                            showTipToast(getString(R.string.register_exitsuser_tip), Toast.LENGTH_SHORT);
                            startActivity(mIntent);
                        }else {
                            // In recovery an existing account is exactly what is wanted, so the
                            // flow continues.
                            check_Succ();
                        }
                    }else if(error_code == ResponseResultCode.User_Not_Exist) {
                        if(register_type == REGISTER_SMS_NEWACCOUNT) {
                            check_Succ();
                        }else {
                            // In recovery a missing account stops the flow and shows the server's
                            // own message.
                            String error_message = status.getString("_message");
                            showTipToast(error_message, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    // Runs on every path through onResponse, including after check_Succ has
                    // started the next screen or a JSON key was missing.
                    hideLoadingDialog();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failures show the error text and drop the loading dialog,
                // leaving the user on this screen to try again.
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                Debugger.e(TAG, "onErrorResponse:" + error.getMessage());
                hideLoadingDialog();
            }
        });

        // 10000 ms timeout with 0 retries, so only one attempt is made and the backoff multiplier
        // has no effect.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(retryPolicy);

        RequestWrapper.getRequestQueue().add(jsonObjectRequest);
    }
}
