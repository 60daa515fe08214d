/*
 * Logs the app's current user into and out of the Easemob chat service, using credentials held in
 * MyApplication.mUser. init must run first, because loginHuanxin reads the static application
 * reference it sets. Login is asynchronous: on success the in-memory id and password are cleared
 * and all conversations are loaded, and failures are only logged.
 */
package com.peltavia.doctor.util;

import android.content.Context;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.peltavia.doctor.MyApplication;

public class HXHelper {
	private static Context mContext;
	private static MyApplication app;

	public static void init(Context context){
		mContext = context;
		app = (MyApplication)mContext.getApplicationContext();
	}
	
	public static boolean isLogin(){
		return EMChat.getInstance().isLoggedIn();
	}
	
	public static void loginHuanxin(){
		// Both the id and the password must be non-empty; the id is lowercased before it is sent.
		if (!TextUtils.isEmpty(app.mUser.huanxinId) && !TextUtils.isEmpty(app.mUser.huanxinPwd)) {
			// 异步登陆环信聊天服务器
			EMChatManager.getInstance().login(app.mUser.huanxinId.toLowerCase(), app.mUser.huanxinPwd, new EMCallBack() {

				@Override
				public void onSuccess() {
					Util.e("登录环信聊天服务器成功！");
					// After this, another loginHuanxin call logs a failure unless both fields are
					// set again.
					app.mUser.huanxinId = "";
					app.mUser.huanxinPwd = "";
					try {
						EMChatManager.getInstance().loadAllConversations();
					} catch (Exception e) {
						Util.e("登录获取聊天记录失败：" + e.getMessage());
					}
				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(int code, String message) {
					Util.e("登录环信聊天服务器失败！" + message);
				}
			});
		} else {
			Util.e("登录环信聊天服务器失败！环信id或密码为空");
		}
	}
	
	public static void logoutHuanxin(){
		EMChatManager.getInstance().logout(new EMCallBack() {

			@Override
			public void onSuccess() {
				Util.e("退出环信聊天服务器成功！");
			}

			@Override
			public void onProgress(int progress, String status) {
				
			}

			@Override
			public void onError(int code, String message) {
				Util.e("退出环信聊天服务器失败！");
			}
		});
	}
}
