/*
 * Shows the splash screen while an app-start request decides where to go next. startIntent starts
 * out aimed at LoginActivity, and the response callbacks retarget it and add extras. startMain
 * then waits until the splash has been up for at least 1800 ms and messages the handler, which
 * starts that intent and finishes this activity. Push work starts in onCreate, and bindPush
 * registers the stored push ids only for an approved doctor.
 */
package com.peltavia.doctor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.peltavia.doctor.register.Register2Activity;
import com.peltavia.doctor.register.RegisterCompleteActivity;
import com.peltavia.doctor.util.DataUtil;
import com.peltavia.doctor.util.HXHelper;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎页面
 *
 */
public class WelcomeActivity extends BaseActivity {
	private Intent startIntent;
	private Handler handler;
	private long startTime;
	private boolean toLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		startTime = System.currentTimeMillis();
		initView();
		initPush();
	}

	private void initPush() {
		PushManager.startWork(getApplicationContext(),
				0,
				"YOUR_BAIDU_PUSH_API_KEY");
	}

	private void initView() {
		// Login unless the answer routes elsewhere.
		startIntent = new Intent(this, LoginActivity.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Created on the main thread, so the message sent from the Timer thread is handled there.
		// When toLogin is set, LoginActivity is started first so that it lies beneath the
		// registration screen in the back stack.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					if (toLogin) {
						startActivity(new Intent(WelcomeActivity.this,
								LoginActivity.class));
					}
					startActivity(startIntent);
					finish();
				}
			}
		};
		getData();
	}

	/**
	 * 获取用户信息
	 */
	private void getData() {
		HttpInterface.post(this, HttpInterface.RequestMethod.appStart_doctorAppStart, null, new HttpResponseHandler(this, HttpInterface.RequestMethod.appStart_doctorAppStart.toString(), "获取信息失败") {
			@Override
			public void onSuccessOk(JSONObject response) throws JSONException {
				JSONObject value = response.getJSONObject("value");
				int userErrorCode = value.getInt("userErrorCode");
				// Code 1008 sends the user to login after clearing stored data and logging out of
				// chat; the expiry toast shows only if a token had been stored. Any code other
				// than 1008 or 0 keeps the login target.
				if (userErrorCode == 1008) {
					// 登录已过期
					if (!TextUtils.isEmpty(app.mUser.token)) {
						WelcomeActivity.this.toast("您的账号已失效，请重新登录");
					}
					startIntent.setClass(WelcomeActivity.this,
							LoginActivity.class);
					// 清除用户信息
					DataUtil.clearUserData();
					// 退出环信
					HXHelper.logoutHuanxin();
				} else if (userErrorCode == 0) {
					int fillStep = value.getInt("fillStep");// 1-基本信息待完善，2-医生信息待完善
					int state = value.getInt("state");// 1-审核通过
					// fillStep is checked before state: 1 goes to Register2Activity and 2 to
					// RegisterCompleteActivity with result 3. Otherwise state 1 opens
					// MainActivity, and any other state goes to RegisterCompleteActivity with that
					// state as the result, e.g. fillStep 0 and state 2 gives result 2.
					if (fillStep == 1) {
						// 基本信息未填写
						toLogin = true;
						startIntent.setClass(WelcomeActivity.this,
								Register2Activity.class);
					} else if (fillStep == 2) {
						// 资料未完善
						toLogin = true;
						startIntent.putExtra("result", 3);
						startIntent.setClass(WelcomeActivity.this,
								RegisterCompleteActivity.class);
					} else if (state == 1) {

						DataUtil.initSetInfo(response.getJSONObject("value")
								.getString("messageSetInfo"));// 存放用户消息通知配置
						// 审核通过 绑定百度推送
						bindPush();
						boolean updatable = value.getBoolean("updatable");
						if (updatable) {
							String url = value.getString("url");
							// MainActivity offers a browser update from this url when it starts.
							startIntent.putExtra("url", url);
						}
						startIntent.setClass(WelcomeActivity.this,
								MainActivity.class);
					} else {
						toLogin = true;
						startIntent.putExtra("result", state);
						startIntent.setClass(WelcomeActivity.this,
								RegisterCompleteActivity.class);
					}
				}
				startMain();
			}

			@Override
			public void onFail(int errorcode) {
				super.onFail(errorcode);
				// Any request failure falls back to the login screen, started once.
				startIntent.setClass(WelcomeActivity.this, LoginActivity.class);
				startMain();
			}
		});

	}

	private void bindPush() {
		SharedPreferences preferences = getSharedPreferences(Util.PreferencesConstant.PUSH,
				Context.MODE_PRIVATE);
		// The ids are read from the push preferences, defaulting to empty strings when absent, and
		// posted with the doctor id; the handler adds no behaviour of its own.
		String channelId = preferences.getString("channelId", "");
		String appid = preferences.getString("appid", "");
		String userId = preferences.getString("userId", "");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorId", app.mUser.doctorId);
		params.put("pushChannelId", channelId);
		params.put("pushUserId", userId);
		params.put("pushAppId", appid);
		HttpInterface.post(this, HttpInterface.RequestMethod.doctorOperator_bindPush, params, new HttpResponseHandler(this, HttpInterface.RequestMethod.doctorOperator_bindPush.toString()) {
		});
	}

	private void startMain() {
		// Keeps the splash up for at least 1800 ms from startTime: a reply after 500 ms schedules
		// the message 1300 ms later, and one after 2000 ms sends it at once.
		long time = System.currentTimeMillis() - startTime;
		if (time < 1800) {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
			}, 1800 - time);
		} else {
			handler.sendEmptyMessage(0);
		}
	}
}
