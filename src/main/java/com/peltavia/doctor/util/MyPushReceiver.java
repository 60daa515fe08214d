/*
 * When push binding succeeds (error code 0), stores appid, userId and channelId in the PUSH
 * preferences that LoginActivity sends at login. A failed bind leaves earlier values in place.
 */
package com.peltavia.doctor.util;

import android.content.Context;

import com.baidu.android.pushservice.PushServiceReceiver;

/**
 * 推送绑定成功后保存推送id，登录和绑定推送时发送
 */
public class MyPushReceiver extends PushServiceReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId) {
		if (errorCode == 0) {
			context.getSharedPreferences(Util.PreferencesConstant.PUSH, Context.MODE_PRIVATE).edit()
					.putString("appid", appid).putString("userId", userId).putString("channelId", channelId).commit();
		}
	}
}
