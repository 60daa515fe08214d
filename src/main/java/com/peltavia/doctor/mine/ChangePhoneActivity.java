/*
 * Changes the phone number bound to the doctor's account. A verification code is sent to the new
 * number, gated by a phone pattern and a 30-second resend countdown. The form checks the old
 * phone, password, new phone and code before posting them together. The inCountdown flag is shared
 * by the new-phone TextWatcher, the timer and getCode, so the send button stays disabled while a
 * countdown runs. On success the form is hidden and the new number is shown.
 */
package com.peltavia.doctor.mine;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneActivity extends BaseActivity {
    private EditText mPwd;
    private TextView mSendCode;
    private EditText mNewPhone;
    private EditText mCode;
    private EditText mOldPhone;
    /**
     * True from a successful code send until the timer finishes. While set, it stops the
     * TextWatcher from re-enabling the send button.
     */
    private boolean inCountdown;
    private CountDownTimer timer;
    /**
     * Accepts 11 digits starting with 1 and a second digit of 3, 4, 5, 7 or 8. For example,
     * 15000000000 passes and 12000000000 fails.
     */
    private String regexPhone = "^1[34578][0-9]\\d{8}$";
    private View mCommit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks from touching views after the screen is destroyed. The timer always
        // exists here because initView creates it in onCreate.
        timer.cancel();
        super.onDestroy();
    }

    private void initView() {
        // Runs for 30 seconds with a tick per second. Integer division shows whole seconds left,
        // so 29999 ms displays "29s".
        timer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mSendCode.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                // Re-enables the button without rechecking the current phone; getCode checks the
                // pattern again before sending.
                inCountdown = false;
                mSendCode.setEnabled(true);
                mSendCode.setText("获取验证码");
            }
        };

        mPwd = (EditText) findViewById(R.id.change_phone_pwd_edit);
        mSendCode = (TextView) findViewById(R.id.change_phone_getcode);
        // Disabled until the TextWatcher sees a valid new phone.
        mSendCode.setEnabled(false);
        mNewPhone = (EditText) findViewById(R.id.change_phone_new_edit);
        mOldPhone = (EditText) findViewById(R.id.change_phone_old_edit);
        mCode = (EditText) findViewById(R.id.change_phone_code_edit);
        mCommit = findViewById(R.id.change_phone_commit);

        MyListener listener = new MyListener();
        mSendCode.setOnClickListener(listener);
        findViewById(R.id.change_phone_back).setOnClickListener(listener);
        mCommit.setOnClickListener(listener);

        // The send-code button is enabled only for a valid new phone outside the countdown
        mNewPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = mNewPhone.getText().toString();
                if (Pattern.matches(regexPhone, phone) && !inCountdown) {
                    mSendCode.setEnabled(true);
                } else {
                    mSendCode.setEnabled(false);
                }
            }
        });
    }

    private class MyListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.change_phone_back:
                    finish();
                    break;
                case R.id.change_phone_commit:
                    next();
                    break;
                case R.id.change_phone_getcode:
                    getCode();
                    break;
            }
        }
    }

    /**
     * Validates in order and stops at the first failure with a toast. The checks are the old phone
     * pattern, a non-blank password, the new phone pattern, old and new numbers differing, and a
     * non-blank code. Blank checks use trimmed text, but the untrimmed values are posted.
     */
    private void next() {
        String oldPhone = mOldPhone.getText().toString();
        if (!Pattern.matches(regexPhone, oldPhone)) {
            toast("请输入有效手机号");
            return;
        }
        String pwd = mPwd.getText().toString();
        if (TextUtils.isEmpty(pwd.trim())) {
            toast("请输入密码");
            return;
        }
        String newPhone = mNewPhone.getText().toString();
        if (!Pattern.matches(regexPhone, newPhone)) {
            toast("请输入有效手机号");
            return;
        }
        if(oldPhone.equals(newPhone)){
            toast("新旧手机号不能一样哦");
            return;
        }
        String code = mCode.getText().toString();
        if (TextUtils.isEmpty(code.trim())) {
            toast("请输入验证码");
            return;
        }
        post(newPhone, oldPhone, pwd, code);
    }

    /**
     * newPhone is final because the success callback shows it in the confirmation text.
     */
    private void post(final String newPhone, String oldPhone, String pwd, String code) {
        showPro();
        Map<String, Object> params = new HashMap<>();
        params.put("doctorId", app.mUser.doctorId);
        params.put("passWord", pwd);
        params.put("newPhone", newPhone);
        params.put("oldPhone", oldPhone);
        params.put("validationCode", code);
        HttpInterface.post(this, HttpInterface.RequestMethod.doctorOperator_changePhone, params, new HttpResponseHandler(this, HttpInterface.RequestMethod.doctorOperator_changePhone.toString(), "修改失败") {
            @Override
            public void onSuccessOk(JSONObject response) throws JSONException {
                super.onSuccessOk(response);
                findViewById(R.id.change_phone_defultLayout).setVisibility(View.GONE);
                TextView mAlertText = (TextView) findViewById(R.id.change_phone_alert);
                mAlertText.setText("此绑定手机号将作为登录账号");
                TextView mAlertText2 = (TextView) findViewById(R.id.change_phone_alertText);
                mAlertText2.setText("已修改\n您的绑定手机修改为\n" + newPhone);
                mCommit.setVisibility(View.GONE);
            }

            @Override
            public void onResult() {
                super.onResult();
                hidePro();
            }
        });
    }

    /**
     * Sends a code to the new phone with validateCodeType 3. The countdown starts only on success,
     * so a failed request leaves the button enabled for a retry.
     */
    private void getCode() {
        String phone = mNewPhone.getText().toString();
        if (!Pattern.matches(regexPhone, phone)) {
            toast("请输入有效手机号");
            return;
        }
        showPro();
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("validateCodeType", 3);
        HttpInterface.post(this, HttpInterface.RequestMethod.commonQuery_sendValidateCode, params, new HttpResponseHandler(this, HttpInterface.RequestMethod.commonQuery_sendValidateCode.toString(), "获取验证码失败") {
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
                hidePro();
            }
        });
    }
}
