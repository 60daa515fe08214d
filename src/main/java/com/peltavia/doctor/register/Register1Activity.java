/*
 * First registration step: validates a mobile number and a password with regular expressions,
 * requests a verification code for that number, and submits phone, password and code as a
 * registration request. The send-code button is enabled only while the phone matches and no
 * countdown runs. A successful send starts a 30-second timer that re-enables the button when it
 * ends. A successful registration saves the returned user's token and ids to private preferences,
 * sets app.mUser, and replaces this page with Register2Activity.
 */
package com.peltavia.doctor.register;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.entity.User;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Register1Activity extends BaseActivity {

    private EditText mPhone;
    private EditText mCode;
    private EditText mPwd;
    private EditText mConfirmPwd;
    private TextView mSendCode;

    /**
     * Eleven digits: a leading 1, one of 3, 4, 5, 7 or 8, then nine more digits; 13812345678
     * matches, while 12812345678 and the ten-digit 1381234567 do not.
     */
    private String regexPhone = "^1[34578][0-9]\\d{8}$";
    /**
     * Six to twenty characters from letters, digits and !@#$%&*, with the lookaheads requiring at
     * least one digit and one letter; abc123 passes, while abcdef, 123456 and anything containing
     * a space fail.
     */
    private String regexPwd = "^((?=.*\\d)(?=.*[a-zA-Z])[a-zA-Z0-9!@#$%&*]{6,20})$";
    /**
     * True from a successful code request until the timer finishes; the phone watcher reads it, so
     * typing during the countdown cannot re-enable the send button.
     */
    private boolean inCountdown;
    private CountDownTimer timer;

    /*====================
     * 生命周期
	 *====================*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register1);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // The timer is created in onCreate, so it is not null here; cancelling stops onTick from
        // updating the view after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * 初始化计时器
     */
    private void initData() {
        // Thirty seconds in one-second ticks; getCode starts it, and only after a successful
        // request.
        timer = new CountDownTimer(30 * 1000, 1000) {
            @Override
            public void onTick(long time) {
                // Remaining milliseconds are floored to whole seconds, so 29400 ms shows 29s.
                mSendCode.setText("获取验证码(" + time / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                inCountdown = false;
                // Re-enables sending without checking the phone field again; the next edit applies
                // the regex again.
                mSendCode.setEnabled(true);
                mSendCode.setText("获取验证码");
            }
        };
    }

    /**
     * 初始化界面
     */
    private void initView() {
        mSendCode = (TextView) findViewById(R.id.reg1_code_send);
        mSendCode.setEnabled(false);
        mPhone = (EditText) findViewById(R.id.reg1_phone_edit);
        mCode = (EditText) findViewById(R.id.reg1_code_edit);
        mPwd = (EditText) findViewById(R.id.reg1_pwd_edit);
        mConfirmPwd = (EditText) findViewById(R.id.reg1_pwdrepeat_edit);
        MyListener listener = new MyListener();
        mSendCode.setOnClickListener(listener);
        findViewById(R.id.reg1_back).setOnClickListener(listener);
        findViewById(R.id.reg1_next).setOnClickListener(listener);
        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the button follows the current text and turns on only
                // for a complete valid number outside a countdown.
                String phone = mPhone.getText().toString();
                if (Pattern.matches(regexPhone, phone) && !inCountdown) {
                    mSendCode.setEnabled(true);
                } else {
                    mSendCode.setEnabled(false);
                }

            }
        });
    }

    /**
     * 获取验证码
     */
    private void getCode() {
        String phone = mPhone.getText().toString();
        // Checked again here because onFinish can enable the button whatever the field holds.
        if (!Pattern.matches(regexPhone, phone)) {
            toast("请输入有效手机号");
        } else {
            showPro();
            Map<String, Object> params = new HashMap<>();
            params.put("phone", phone);
            params.put("validateCodeType", 1);

            HttpInterface.post(this, HttpInterface.RequestMethod.commonQuery_sendValidateCode, params, new HttpResponseHandler(
                    this, HttpInterface.RequestMethod.commonQuery_sendValidateCode.toString(), "获取验证码失败") {
                @Override
                public void onSuccessOk(JSONObject response) throws JSONException {
                    super.onSuccessOk(response);
                    mSendCode.setEnabled(false);
                    inCountdown = true;
                    timer.start();
                }

                @Override
                public void onResult() {
                    super.onResult();
                    // Pairs with the showPro call made before posting.
                    hidePro();
                }
            });
        }
    }

    /**
     * 下一步
     */
    private void next() {
        // The checks run in a fixed order and stop at the first failure, which is the only one
        // shown in a toast; the request is sent only when all of them pass.
        String phone = mPhone.getText().toString();
        if (!Pattern.matches(regexPhone, phone)) {
            toast("请输入有效手机号");
        } else {
            String code = mCode.getText().toString();
            if (TextUtils.isEmpty(code.trim())) {
                toast("请输入验证码");
            } else {
                String pwd = mPwd.getText().toString();
                if (!Pattern.matches(regexPwd, pwd)) {
                    toast("密码必须包含字母和数字，6~20个字符哦");
                } else {
                    String confirmPwd = mConfirmPwd.getText().toString();
                    if (TextUtils.isEmpty(confirmPwd)) {
                        toast("请再次输入密码");
                    } else if (!pwd.equals(confirmPwd)) {
                        toast("两次输入的密码不一致");
                    } else {
                        post(phone, pwd, code);
                    }
                }

            }
        }
    }

    /**
     * 注册请求
     */
    private void post(final String phone, String pwd, String code) {
        showPro();
        Map<String, Object> params = new HashMap<>();
        params.put("userName", phone);
        params.put("passWord", pwd);
        params.put("validationCode", code);
        HttpInterface.post(this, HttpInterface.RequestMethod.doctorRegister_register, params, new HttpResponseHandler(this,
                HttpInterface.RequestMethod.doctorRegister_register.toString(), "注册失败") {
            @Override
            public void onSuccessOk(JSONObject response) throws JSONException {
                super.onSuccessOk(response);
                // The response's value field holds the user as JSON; phone is not taken from the
                // response but filled in from the form.
                User user = JSON.parseObject(response.getString("value"), User.class);
                user.phone = phone;
                SharedPreferences.Editor editor = getSharedPreferences(Util.PreferencesConstant.USER, Context.MODE_PRIVATE).edit();
                editor.putString("token", user.token).commit();
                editor.putString("id", user.doctorId).commit();
                editor.putString("huanxinId", user.huanxinId).commit();
                // Register3Activity reads app.mUser.doctorId when it submits the profile, so this
                // must be set before moving on.
                app.mUser = user;
                Intent intent = new Intent(Register1Activity.this, Register2Activity.class);
                startActivity(intent);
                // Finishing removes this form from the back stack, so Back from the next page does
                // not return to it.
                finish();
            }

            @Override
            public void onResult() {
                super.onResult();
                hidePro();
            }
        });
    }

    /*====================
     * 监听器
	 *====================*/
    private class MyListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dispatches on the ids of the three views this listener was attached to; any other id
            // does nothing.
            int id = v.getId();
            if (id == R.id.reg1_back) {
                finish();
            } else if (id == R.id.reg1_next) {
                next();
            } else if (id == R.id.reg1_code_send) {
                getCode();
            }
        }

    }

}
