/*
 * Login screen. It checks the phone and password, then posts them together with the push ids saved
 * by MyPushReceiver. On success it stores the returned user, calls HXHelper.loginHuanxin and opens
 * the next screen according to the user's registration progress. The register and forgot-password
 * links open their own screens. The dialog shown before the request is hidden in the handler's
 * onResult callback.
 */
package com.peltavia.doctor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.peltavia.doctor.entity.User;
import com.peltavia.doctor.register.FindBackPwdActivity;
import com.peltavia.doctor.register.Register1Activity;
import com.peltavia.doctor.register.Register2Activity;
import com.peltavia.doctor.register.RegisterCompleteActivity;
import com.peltavia.doctor.util.DataUtil;
import com.peltavia.doctor.util.HXHelper;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity {
	private EditText mPhone;
	private EditText mPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mPhone = (EditText) findViewById(R.id.login_phone);
		mPwd = (EditText) findViewById(R.id.login_pwd);
		MyListener listener = new MyListener();
		findViewById(R.id.login_commit).setOnClickListener(listener);
		findViewById(R.id.login_register).setOnClickListener(listener);
		findViewById(R.id.login_forget).setOnClickListener(listener);
	}

	/**
	 * A single listener serves all three clickable views and dispatches on the view id.
	 */
	private class MyListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_commit:
				login();
				break;
			case R.id.login_register:
				startActivity(new Intent(LoginActivity.this, Register1Activity.class));
				break;
			case R.id.login_forget:
				startActivity(new Intent(LoginActivity.this, FindBackPwdActivity.class));
				break;
			}
		}
	}

	private void login() {
		String phone = mPhone.getText().toString();
		String pwd = mPwd.getText().toString();
		// The phone is checked after trimming, so input made only of spaces counts as empty, but
		// the untrimmed text is what gets sent. The password is not trimmed.
		if (TextUtils.isEmpty(phone.trim())) {
			toast("请输入手机号");
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			toast("请输入密码");
			return;
		}
		showPro();
		// MyPushReceiver writes these preferences when push binding succeeds. Until then, each id
		// is sent as an empty string.
		SharedPreferences preferences = getSharedPreferences(Util.PreferencesConstant.PUSH, Context.MODE_PRIVATE);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userName", phone);
		params.put("passWord", pwd);
		params.put("pushChannelId", preferences.getString("channelId", ""));
		params.put("pushUserId", preferences.getString("userId", ""));
		params.put("pushAppId", preferences.getString("appid", ""));
		HttpInterface.post(this, HttpInterface.RequestMethod.doctorLogin_loginWithPush, params, new HttpResponseHandler(this, HttpInterface.RequestMethod.doctorLogin_loginWithPush.toString(), "登录失败") {
			@Override
			public void onSuccessOk(JSONObject response) throws JSONException {
				super.onSuccessOk(response);
				// The user is parsed from the "value" member. If that member is missing,
				// getJSONObject throws JSONException, which this method declares.
				JSONObject value = response.getJSONObject("value");
				User user = JSON.parseObject(value.toString(), User.class);
				app.mUser = user;
				DataUtil.initUserData(user);
				HXHelper.loginHuanxin();
				// 与启动页相同的跳转：资料未填完的去注册流程，审核通过的进主页
				Intent intent = new Intent();
				// fillStep is checked before state. fillStep 1 opens the second registration step,
				// and fillStep 2 opens the completion screen with result 3. Otherwise state 1
				// opens the main screen, and any other state is passed as result to the completion
				// screen. For example, fillStep 0 with state 2 opens RegisterCompleteActivity with
				// result 2.
				if (user.fillStep == 1) {
					intent.setClass(LoginActivity.this, Register2Activity.class);
				} else if (user.fillStep == 2) {
					intent.putExtra("result", 3);
					intent.setClass(LoginActivity.this, RegisterCompleteActivity.class);
				} else if (user.state == 1) {
					// Message settings are loaded only on the approved path. optString gives an
					// empty string if "messageSetInfo" is absent.
					DataUtil.initSetInfo(value.optString("messageSetInfo"));
					intent.setClass(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					// Only the main-screen path closes the login activity.
					finish();
					return;
				} else {
					intent.putExtra("result", user.state);
					intent.setClass(LoginActivity.this, RegisterCompleteActivity.class);
				}
				// In the registration and review cases the login screen stays underneath, so
				// pressing back returns here.
				startActivity(intent);
			}

			@Override
			public void onResult() {
				super.onResult();
				hidePro();
			}
		});
	}
}
