/*
 * Reuses the registration layout to reset a forgotten password. The user requests a verification
 * code for a phone number, then sends phone, code and new password to the reset endpoint. Text
 * watchers on the four fields gate both buttons. The send-code button is enabled only for a valid
 * phone outside the 30-second countdown. The finish button needs a valid phone, a six-character
 * code, a password passing Util.isPassword and a matching repeat. The flags isPhoneRight and
 * inCountdown are shared by the watchers, the click listener and the timer.
 */
package com.peltavia.doctor.register;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.EditTextChangedListener;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindBackPwdActivity extends BaseActivity {

	private EditText reg1_phone_edit, reg1_code_edit, reg1_pwd_edit;
	private EditText reg1_pwdrepeat_edit;
	private TextView reg1_code_send, reg1_next;
	private CountDownTimer timer;
	/**
	 * Set only by the phone-field watcher; read when the other fields change.
	 */
	private boolean isPhoneRight = false;
	/**
	 * True from a send-code click until the timer finishes, so editing the phone during the
	 * countdown cannot re-enable the button.
	 */
	private boolean inCountdown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register1);
		initData();
		initView();
	}

	@Override
	protected void onDestroy() {
		// timer is created in onCreate, so it is non-null here; cancelling stops ticks from
		// writing to views after destroy.
		timer.cancel();
		super.onDestroy();
	}

	private void initView() {
		MyClickListener listener = new MyClickListener();
		TextView textview = (TextView) findViewById(R.id.reg1_title_text);
		textview.setText("忘记密码");
		textview = (TextView) findViewById(R.id.reg1_phone_text);
		textview.setText("用户名");
		textview = (TextView) findViewById(R.id.reg1_code_text);
		textview.setText("验证码");
		textview = (TextView) findViewById(R.id.reg1_pwd_text);
		textview.setText("设置新密码");
		textview = (TextView) findViewById(R.id.reg1_pwdrepeat_text);
		textview.setText("重复新密码");

		findViewById(R.id.alert_text).setVisibility(View.GONE);

		findViewById(R.id.reg1_back).setOnClickListener(listener);
		reg1_code_send = (TextView) findViewById(R.id.reg1_code_send);
		reg1_next = (TextView) findViewById(R.id.reg1_next);
		reg1_phone_edit = (EditText) findViewById(R.id.reg1_phone_edit);
		reg1_code_edit = (EditText) findViewById(R.id.reg1_code_edit);
		reg1_pwd_edit = (EditText) findViewById(R.id.reg1_pwd_edit);
		reg1_pwdrepeat_edit = (EditText) findViewById(R.id.reg1_pwdrepeat_edit);

		reg1_phone_edit.addTextChangedListener(new MyEditChangedListener(1));
		reg1_code_edit.addTextChangedListener(new MyEditChangedListener(2));
		reg1_pwd_edit.addTextChangedListener(new MyEditChangedListener(3));
		reg1_pwdrepeat_edit
				.addTextChangedListener(new MyEditChangedListener(4));

		reg1_phone_edit.setHint("输入您的手机号用户名");

		reg1_code_send.setOnClickListener(listener);
		reg1_next.setOnClickListener(listener);

		// Both buttons start disabled until the watchers see valid input.
		reg1_code_send.setEnabled(false);
		reg1_next.setEnabled(false);

		reg1_next.setText("完成");
	}

	private void initData() {
		// Runs 30000 ms with a tick every 1000 ms; integer division turns 29500 ms left into
		// "(29s)".
		timer = new CountDownTimer(30000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				reg1_code_send.setText("获取验证码("
						+ (millisUntilFinished / 1000) + "s)");
			}

			@Override
			public void onFinish() {
				inCountdown = false;
				reg1_code_send.setEnabled(true);
				reg1_code_send.setText("获取验证码");
			}
		};
	}

	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.reg1_back:
				finish();
				break;
			case R.id.reg1_code_send:
				// The button is disabled and the countdown begins before the request is sent,
				// blocking repeat taps for 30 seconds.
				reg1_code_send.setEnabled(false);
				timer.start();
				inCountdown = true;
				getCode();
				break;
			case R.id.reg1_next:
				// resetPwd checks nothing itself; it relies on the finish button being enabled
				// only when the watcher conditions hold.
				resetPwd();
				break;

			}

		}
	}

	/**
	 * 获取验证码
	 */
	private void getCode() {
		String phone = reg1_phone_edit.getText().toString();
		// The phone number is checked again here, since the click can come after the field was
		// edited.
		if (!Util.isPhoneNumber(phone)) {
			toast("请输入有效手机号");
		} else {
			showPro();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("phone", phone);
			params.put("validateCodeType", 2);
			HttpInterface.post(
					this,
					HttpInterface.RequestMethod.commonQuery_sendValidateCode,
					params,
					new HttpResponseHandler(
							this,
							HttpInterface.RequestMethod.commonQuery_sendValidateCode
									.toString(), "操作失败") {
						@Override
						public void onSuccessOk(JSONObject response)
								throws JSONException {
							super.onSuccessOk(response);
						}

						// onResult hides the progress dialog that showPro opened above.
						@Override
						public void onResult() {
							super.onResult();
							hidePro();
						}
					});
		}
	}

	/**
	 * 重置密码
	 */
	private void resetPwd() {
		String phone = reg1_phone_edit.getText().toString();
		String code = reg1_code_edit.getText().toString();
		String pwd = reg1_pwd_edit.getText().toString();
		showPro();
		Map<String, Object> params = new HashMap<String, Object>();
		// The phone number is sent as userName, matching the field relabelled "用户名".
		params.put("userName", phone);
		params.put("passWord", pwd);
		params.put("validationCode", code);
		HttpInterface.post(this,
				HttpInterface.RequestMethod.doctorOperator_resetPassword,
				params, new HttpResponseHandler(this,
						HttpInterface.RequestMethod.doctorOperator_resetPassword
								.toString(), "操作失败") {
					@Override
					public void onSuccessOk(JSONObject response)
							throws JSONException {
						super.onSuccessOk(response);
						// A successful reset closes the page so the user can log in with the new
						// password.
						toast("密码设置成功，请登录");
						finish();
					}

					@Override
					public void onResult() {
						super.onResult();
						hidePro();
					}
				});
	}

	private class MyEditChangedListener extends EditTextChangedListener {

		public MyEditChangedListener(int tag) {
			super(tag);
		}

		@Override
		public void onEditTextChanged(Editable s, int tag) {
			// Tags 1 to 4 are the phone, code, password and repeat fields, in the order registered
			// in initView.
			switch (tag) {
			case 1:
				if (Util.isPhoneNumber(s.toString())) {
					isPhoneRight = true;
					// Example: a valid number typed while the countdown runs sets isPhoneRight but
					// leaves the button disabled.
					reg1_code_send.setEnabled(!inCountdown);
				} else {
					isPhoneRight = false;
					reg1_code_send.setEnabled(false);
				}
				break;
			case 2:
			case 3:
			case 4:
				String pwd = reg1_pwd_edit.getText().toString();
				// Example: a five-character code such as "12345" keeps the button disabled even
				// with matching valid passwords.
				if (isPhoneRight && reg1_code_edit.getText().length() == 6
						&& Util.isPassword(pwd)
						&& pwd.equals(reg1_pwdrepeat_edit.getText().toString())) {
					reg1_next.setEnabled(true);
				} else {
					reg1_next.setEnabled(false);
				}
				break;
			}
		}
	}
}
